package com.zaltelio.tms.batch.service;

import com.zaltelio.tms.batch.domain.PushQueue;

import java.util.List;

/**
 * Updates resend counts for one schedule's queue entries.
 */
public interface PushFcmResendService {
	
	/**
	 * 
	 * @param sql
	 * @param resendQueList
	 * @throws Exception
	 */
	int[] batchUpdateResendCnt(String sql, List<PushQueue> resendQueList) throws Exception;
}
