/*
 * Lowers the resend running flag when a resend job ends, whatever its final status.
 */
package com.zaltelio.tms.batch.job.listener;

import com.zaltelio.tms.batch.service.ScheduleService;

import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.listener.JobExecutionListenerSupport;

/**
 * 재발송 job 이 끝나면 scheduler 가 실행 전에 세운 running flag (appGrpKey-sendType-serverId) 를 내린다.
 */
public class ResendJobListener extends JobExecutionListenerSupport {

    private ScheduleService<?> scheduleService;

    @Override
    public void afterJob(JobExecution jobExecution) {
        JobParameters params = jobExecution.getJobParameters();
        // The key is rebuilt from the job parameters, e.g. "grp1-MQ-srv1". It must equal the key
        // the scheduler raised, or the flag stays up and PushMqReSendScheduler keeps skipping that
        // schedule.
        scheduleService.setRunning(params.getString("app.grp.key") + "-" + params.getString("send.type") + "-"
                + params.getString("server.id"), false);
    }

    public void setScheduleService(ScheduleService<?> scheduleService) {
        this.scheduleService = scheduleService;
    }
}
