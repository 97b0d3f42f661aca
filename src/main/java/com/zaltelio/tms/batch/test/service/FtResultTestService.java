/*
 * Declares the selectSchdule count query implemented by FtResultTestServiceImpl.
 */
package com.zaltelio.tms.batch.test.service;

public interface FtResultTestService {
	int selectSchdule();
}
