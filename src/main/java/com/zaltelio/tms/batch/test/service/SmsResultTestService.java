/*
 * Count query whose result above zero lets SmsResultJobLauncher launch.
 */
package com.zaltelio.tms.batch.test.service;

public interface SmsResultTestService {
	int selectSchdule();
}
