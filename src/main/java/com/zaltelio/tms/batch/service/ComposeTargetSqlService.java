package com.zaltelio.tms.batch.service;

import com.zaltelio.tms.common.model.target.TargetInfo;

import org.springframework.batch.item.ExecutionContext;

/**
 * Counts the target rows for a scenario detail and target type.
 */
public interface ComposeTargetSqlService {

	/**
	 * The step context is passed in so the count can use state held by the running batch step.
	 */
	int getCondTargetCount(String scenDtlId, String targetType, TargetInfo targetInfo, ExecutionContext  stepContext);
}
