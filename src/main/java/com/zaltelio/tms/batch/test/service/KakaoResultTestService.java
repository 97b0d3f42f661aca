/*
 * Count query whose result above zero lets KakaoResultJobLauncher launch.
 */
package com.zaltelio.tms.batch.test.service;

public interface KakaoResultTestService {
	int selectSchdule();
}
