/*
 * Runs a Spring Batch job from a Quartz trigger. Each execution reads the job locator and launcher
 * from the scheduler context, adds the current time to the merged job data map, converts the map's
 * supported values into job parameters, and launches the job named by the jobName entry. The added
 * timestamp gives each run a distinct parameter set, so repeated firings create new job instances
 * instead of matching an existing one.
 */
package com.zaltelio.tms.batch.job.launcher;

import java.util.Date;
import java.util.Map;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.configuration.JobLocator;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * 
 * Quartz 스케줄에서 job data map 으로 Spring Batch job 을 실행
 *
 */
public class JobLauncherQuartzBean extends QuartzJobBean {

    private static final Logger log = LoggerFactory.getLogger(JobLauncherQuartzBean.class);

    /**
     * Key of the launch time in epoch milliseconds, added to every run's parameters.
     */
    public static final String KEY_JOB_PARAM_DATE = "quartz_job_date";
    public static final String JOB_LOCATOR_CONTEXT_KEY = "jobLocator";
    public static final String JOB_LAUNCHER_CONTEXT_KEY = "jobLauncher";
    public static final String JOB_NAME = "jobName";

    JobLocator jobLocator;
    JobLauncher jobLauncher;

    /**
     * Collaborators are read from the scheduler context on each run; if that read fails, the error
     * is only logged and the fields keep their previous values, which are null on a fresh
     * instance.
     */
    private void init(JobExecutionContext context) {
        try {
            this.jobLocator = (JobLocator) context.getScheduler().getContext().get(JobLauncherQuartzBean.JOB_LOCATOR_CONTEXT_KEY);
            this.jobLauncher = (JobLauncher)context.getScheduler().getContext().get(JobLauncherQuartzBean.JOB_LAUNCHER_CONTEXT_KEY);
        } catch (SchedulerException e) {
            log.error("JobLauncherQuartzBean init error", e);
        }
    }

    /**
     * The value's type decides the parameter kind: Float and Double become doubles, Integer and
     * Long become longs, Date stays a date, and other types and the jobName String are skipped.
     * E.g. {jobName="a", count=3, flag=true} yields only count=3L.
     */
    protected JobParameters getJobParametersFromJobMap(Map<String, Object> jobDataMap) {
        JobParametersBuilder builder = new JobParametersBuilder();

        for (Map.Entry<String, Object> entry : jobDataMap.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            if (value instanceof String && !key.equals(JOB_NAME)) {
                builder.addString(key, (String) value);
            } else if (value instanceof Float || value instanceof Double) {
                builder.addDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof Integer || value instanceof Long) {
                builder.addLong(key, ((Number) value).longValue());
            } else if (value instanceof Date) {
                builder.addDate(key, (Date) value);
            } else {
                log.debug("JobDataMap contains values which are not job parameters (ignoring). [key:{}, value:{}]", key, value);
            }
        }

        return builder.toJobParameters();
    }

    @Override
    protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
        init(context);

        Map<String, Object> jobDataMap = context.getMergedJobDataMap();
        jobDataMap.put(KEY_JOB_PARAM_DATE, System.currentTimeMillis());

        // A missing jobName entry throws a NullPointerException here, before the launch try block,
        // so it reaches Quartz without being wrapped in JobExecutionException.
        String jobName = jobDataMap.get(JOB_NAME).toString();

        JobParameters jobParameters = getJobParametersFromJobMap(jobDataMap);

        try {
            // A launch failure is logged with its cause and handed to Quartz as a failed run.
            jobLauncher.run(jobLocator.getJob(jobName), jobParameters);
        } catch (Exception e) {
            log.error("job execute error jobName : {}, jobParameters : [{}]", jobName, jobParameters, e);
            throw new JobExecutionException(e);
        }
    }
}
