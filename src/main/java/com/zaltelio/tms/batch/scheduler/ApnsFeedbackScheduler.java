/*
 * On each trigger, launches the APNs feedback job once for each app group that getScheduleList
 * returns. One merged job data map is reused for every row, and the group key and id entries are
 * overwritten before parameters are built from it.
 */
package com.zaltelio.tms.batch.scheduler;

import com.zaltelio.tms.batch.domain.ApnsFeedbackSchedule;

import java.util.List;
import java.util.Map;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.JobParameters;

/**
 * iOS 앱이 있는 앱 그룹마다 APNs feedback job 실행 (app.grp.key, app.grp.id, req.time).
 */
public class ApnsFeedbackScheduler extends AbstractScheduler<ApnsFeedbackSchedule> {

    private static final Logger log = LoggerFactory.getLogger(ApnsFeedbackScheduler.class);

    @Override
    protected void scheduleExecute(JobExecutionContext context) throws JobExecutionException {
        Map<String, Object> jobDataMap = context.getMergedJobDataMap();
        String jobName = (String) jobDataMap.get(JOB_NAME);

        List<ApnsFeedbackSchedule> scheduleList = scheduleService.getScheduleList();
        // req.time counts 10-second units, e.g. 123456789 ms gives 12345678. It is set once per
        // trigger, so a second trigger within the same unit produces existing instances, which are
        // skipped.
        jobDataMap.put("req.time", System.currentTimeMillis() / 10000);

        for (ApnsFeedbackSchedule schedule : scheduleList) {
            jobDataMap.put("app.grp.key", schedule.getAppGrpKey());
            jobDataMap.put("app.grp.id", schedule.getAppGrpId());

            JobParameters jobParameters = getJobParametersFromJobMap(jobDataMap);
            log.info("apns feedback jobParameters [{}]", jobParameters);
            // An existing instance with these parameters is not relaunched. A launch failure is
            // logged and the loop goes on to the next group.
            if (!jobRepository.isJobInstanceExists(jobName, jobParameters)) {
                try {
                    jobLauncher.run(jobLocator.getJob(jobName), jobParameters);
                } catch (Exception e) {
                    log.error("Could not execute job.", e);
                }
            }
        }
    }
}
