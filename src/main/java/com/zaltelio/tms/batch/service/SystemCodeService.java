package com.zaltelio.tms.batch.service;

/**
 * Returns the ENCRYPY_YN flag as a string.
 */
public interface SystemCodeService {


	/**
	 * Get ENCRYPY_YN
	 * @return
	 */
	public String getDbEncryptYn();
}
