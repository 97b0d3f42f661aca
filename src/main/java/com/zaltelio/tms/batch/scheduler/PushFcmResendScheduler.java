/*
 * Launches the jobName job once per resend row, with the row's app group key, server id, send type
 * and app group id added to the job data map. A row is skipped when its parameters already form a
 * job instance or scheduleService reports its key as running. The running flag is raised just
 * before launch and cleared here only when the launch throws.
 */
package com.zaltelio.tms.batch.scheduler;

import com.zaltelio.tms.batch.domain.PushFcmResendSchedule;

import java.util.List;
import java.util.Map;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.JobParameters;

public class PushFcmResendScheduler extends AbstractScheduler<PushFcmResendSchedule> {

    private static final Logger log = LoggerFactory.getLogger(PushFcmResendScheduler.class);

    @Override
    protected void scheduleExecute(JobExecutionContext context)
            throws JobExecutionException {
        Map<String, Object> jobDataMap = context.getMergedJobDataMap();

        String jobName = (String) jobDataMap.get(JOB_NAME);

        //get schedule list
        List<PushFcmResendSchedule> scheduleList = scheduleService.getScheduleList();
         if (log.isDebugEnabled()) {
             log.debug("Push Fcm Resend ScheduleCount:{}", scheduleList.size());
         }
         // Groups triggers into 10-second buckets, so 25,000 ms and 29,999 ms both give 2; all
         // rows of one trigger share this value.
         jobDataMap.put("req.time", System.currentTimeMillis() / 10000);
         jobDataMap.put("jobName", jobName);

         for (PushFcmResendSchedule schedule : scheduleList) {
             // Each row overwrites these keys; values that are not String, Integer, Long, Float,
             // Double or Date are left out of the parameters.
             jobDataMap.put("app.grp.key", schedule.getAppGrpKey());
             jobDataMap.put("server.id", schedule.getServerId());
             jobDataMap.put("send.type", schedule.getSendType());
             jobDataMap.put("app.grp.id", schedule.getAppGrpId());


            JobParameters jobParameters = getJobParametersFromJobMap(jobDataMap);
            log.info("push fcm resend jobParameters [{}]", jobParameters.toString());

            boolean isExist = jobRepository.isJobInstanceExists(jobName, jobParameters);

             // When either check fails, the row is skipped without a log line.
             if(!isExist && !(scheduleService.isRunning(schedule.getKey())) )
             {

                 try {
                     // The running flag is set before launching and cleared here only on failure;
                     // after a successful launch, the job's ResendJobListener clears it.
                     scheduleService.setRunning(schedule.getKey(), true);
                     jobLauncher.run(jobLocator.getJob(jobName), jobParameters);
                 } catch (Exception e) {
                     log.error("Could not execute job.", e);
                     scheduleService.setRunning(schedule.getKey(), false);
                 }
             }
         }

    }


}
