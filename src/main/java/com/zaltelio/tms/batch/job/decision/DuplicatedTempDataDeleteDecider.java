/*
 * Maps the deduplication job parameter to a flow exit status, so a job flow can branch on whether
 * duplicated mail and push temp data are removed.
 */
package com.zaltelio.tms.batch.job.decision;

import com.zaltelio.tms.batch.job.constrants.JobParamConstrants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.job.flow.FlowExecutionStatus;
import org.springframework.batch.core.job.flow.JobExecutionDecider;

/**
 * <pre>
 * 메일, App Push  tmp 데이터 중복 제거 프로세스 실행여부를 판단.  
 *
 * </pre>
 *
 */
public class DuplicatedTempDataDeleteDecider implements JobExecutionDecider {

	private static final Logger log = LoggerFactory.getLogger(DuplicatedTempDataDeleteDecider.class);
	@Override
	public FlowExecutionStatus decide(JobExecution jobExecution, StepExecution stepExecution) {
		
		// The status is the parameter value with DUPLICATED_ in front; a missing parameter gives
		// DUPLICATED_null, because string concatenation renders null that way.
		String deduplicationYn = "DUPLICATED_" + stepExecution.getJobParameters().getString(JobParamConstrants.DEDUPLICATION_YN);
		log.info("[DuplicatedTempDataDeleteDecider] deduplicationYn : {}", deduplicationYn);
		return new FlowExecutionStatus(deduplicationYn);
	}

}
