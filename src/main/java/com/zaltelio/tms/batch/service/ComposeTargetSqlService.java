package com.zaltelio.tms.batch.service;

import com.zaltelio.tms.common.model.target.TargetInfo;

import org.springframework.batch.item.ExecutionContext;

/**
 * Counts the target rows for a message and channel type.
 */
public interface ComposeTargetSqlService {

	/**
	 * The job execution context is passed in so the count can use state held by the running batch job.
	 */
	int getCondTargetCount(String msgId, String channelType, TargetInfo targetInfo, ExecutionContext  executionContext);
}
