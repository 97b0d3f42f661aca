/*
 * On each trigger, launches the MQ resend job for each pending combination of app group, send type
 * and server. Each launch is guarded by a job-repository check and by a running flag in
 * ScheduleService. The flag is raised before the launch, and ResendJobListener lowers it when the
 * job ends.
 */
package com.zaltelio.tms.batch.scheduler;

import com.zaltelio.tms.batch.domain.PushMqReSendSchedule;

import java.util.List;
import java.util.Map;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.JobParameters;

/**
 * MQ 재발송 대기 목록의 앱 그룹, 발송 구분, 서버마다 MQ 재발송 job 실행 (PushFcmResendScheduler 와 같은 parameter).
 */
public class PushMqReSendScheduler extends AbstractScheduler<PushMqReSendSchedule> {

    private static final Logger log = LoggerFactory.getLogger(PushMqReSendScheduler.class);

    @Override
    protected void scheduleExecute(JobExecutionContext context) throws JobExecutionException {
        Map<String, Object> jobDataMap = context.getMergedJobDataMap();
        String jobName = (String) jobDataMap.get(JOB_NAME);

        List<PushMqReSendSchedule> scheduleList = scheduleService.getScheduleList();
        // Computed once per trigger in 10-second units, so every row in a run shares it.
        jobDataMap.put("req.time", System.currentTimeMillis() / 10000);

        for (PushMqReSendSchedule schedule : scheduleList) {
            jobDataMap.put("app.grp.key", schedule.getAppGrpKey());
            jobDataMap.put("server.id", schedule.getServerId());
            jobDataMap.put("send.type", schedule.getSendType());
            jobDataMap.put("app.grp.id", schedule.getAppGrpId());

            JobParameters jobParameters = getJobParametersFromJobMap(jobDataMap);
            log.info("push mq resend jobParameters [{}]", jobParameters);
            // Both guards must pass. An instance already recorded with these parameters, or a flag
            // still raised by an earlier launch, skips the row.
            if (!jobRepository.isJobInstanceExists(jobName, jobParameters) && !scheduleService.isRunning(schedule.getKey())) {
                try {
                    // The flag goes up before run, so a trigger that arrives while the job is
                    // still running sees it.
                    scheduleService.setRunning(schedule.getKey(), true);
                    jobLauncher.run(jobLocator.getJob(jobName), jobParameters);
                } catch (Exception e) {
                    log.error("Could not execute job.", e);
                    // On a failed launch the flag is lowered here, so the next trigger can try
                    // again.
                    scheduleService.setRunning(schedule.getKey(), false);
                }
            }
        }
    }
}
