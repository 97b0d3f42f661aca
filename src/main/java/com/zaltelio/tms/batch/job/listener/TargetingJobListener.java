package com.zaltelio.tms.batch.job.listener;

import com.zaltelio.tms.batch.job.constrants.JobParamConstrants;
import com.zaltelio.tms.batch.service.ScheduleService;
import com.zaltelio.tms.constrants.TargetStatus;

import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.listener.JobExecutionListenerSupport;

/**
 * When a targeting job ends: its message's status (CO completed, ER failed; a stopped job was cancelled and keeps
 * the writer's CC) and the running flag TargetingScheduler set before the launch is cleared.
 */
public class TargetingJobListener extends JobExecutionListenerSupport {

    private ScheduleService<?> scheduleService;

    @Override
    public void afterJob(JobExecution jobExecution) {
        String msgId = jobExecution.getJobParameters().getString(JobParamConstrants.MSG_ID);
        // COMPLETED becomes CO. STOPPED keeps its status, and every other status becomes ER.
        if (jobExecution.getStatus() == BatchStatus.COMPLETED) {
            scheduleService.updateScheduleStatus(msgId, TargetStatus.COMPLETE.getCode());
        } else if (jobExecution.getStatus() != BatchStatus.STOPPED) {
            scheduleService.updateScheduleStatus(msgId, TargetStatus.ERROR.getCode());
        }
        // Cleared for every outcome so the message can be scheduled again.
        scheduleService.setRunning(msgId, false);
    }

    public void setScheduleService(ScheduleService<?> scheduleService) {
        this.scheduleService = scheduleService;
    }
}
