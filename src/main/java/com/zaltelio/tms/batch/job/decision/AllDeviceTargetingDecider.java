package com.zaltelio.tms.batch.job.decision;

import com.zaltelio.tms.batch.job.constrants.JobExecutionContextConstrants;

import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.job.flow.FlowExecutionStatus;
import org.springframework.batch.core.job.flow.JobExecutionDecider;
import org.springframework.batch.item.ExecutionContext;

/**
 * All-device condition targeting (USE_LOGIN 'A'): after the first pass (the non-members), marks step1 "pass" so
 * the init and raw-data steps run once more on the members' query.
 */
public class AllDeviceTargetingDecider implements JobExecutionDecider {

	@Override
	public FlowExecutionStatus decide(JobExecution jobExecution, StepExecution stepExecution) {
		ExecutionContext context = jobExecution.getExecutionContext();
		// This applies only to user type "A". A missing type completes the flow.
		if ("A".equals(context.getString(JobExecutionContextConstrants.TAGET_USER_TYPE, null))
				&& !"pass".equals(context.getString(JobExecutionContextConstrants.TAGET_ALL_DEVICE_STEP1, "unpass"))) {
			context.putString(JobExecutionContextConstrants.TAGET_ALL_DEVICE_STEP1, "pass");
			return new FlowExecutionStatus("ALL_DEVICE");
		}
		return FlowExecutionStatus.COMPLETED;
	}
}
