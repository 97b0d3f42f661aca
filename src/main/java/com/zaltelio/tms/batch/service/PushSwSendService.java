package com.zaltelio.tms.batch.service;

import com.zaltelio.tms.batch.domain.PushResultLog;

import java.util.List;

import org.springframework.jdbc.core.namedparam.SqlParameterSource;

/**
 * Processes push results for resend, and updates check flags for a page key in batch or single
 * form.
 */
public interface PushSwSendService {
	/**
	 * Process PushSwSend
	 * @param dataInfo List
	 */
    void procPushSwSend(final List<PushResultLog> dataInfo);
 
    /**
	 * Update CheckFlag in Batch Mode
	 * @param query String
	 * @param data SqlParameterSource[]
	 * @return int
     */
	int batchUpdateResend(String query, SqlParameterSource[] data);
	
	/**
	 * Update CheckFlag 0 to 2
	 * @param query String
	 * @param data SqlParameterSource
	 * @return int
     */
	int updateResend(String query, SqlParameterSource data);
}
