/*
 * Launches a Spring Batch job from a Quartz firing when the job data map's testYn entry is "Y" and
 * the SmsResultTestService count query returns more than zero. The JobLocator and JobLauncher come
 * from the scheduler context on each run. The merged map, stamped with the run time, becomes the
 * JobParameters. TestUtil can veto the launch by reporting the job as running, and launch failures
 * reach Quartz as a JobExecutionException.
 */
package com.zaltelio.tms.batch.test.scheduler;

import com.zaltelio.tms.batch.test.service.SmsResultTestService;
import com.zaltelio.tms.batch.test.util.TestUtil;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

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

public class SmsResultJobLauncher extends QuartzJobBean {
	private static final Logger log = LoggerFactory.getLogger(SmsResultJobLauncher.class);

	public static final String KEY_JOB_PARAM_DATE="quartz_job_date";
	public static final String JOB_LOCATOR_CONTEXT_KEY = "jobLocator";
	public static final String JOB_LAUNCHER_CONTEXT_KEY = "jobLauncher";
	public static final String JOB_NAME = "jobName";

	/**
	 * executeInternal sets these through init on every firing before using them.
	 */
	JobLocator jobLocator;
	JobLauncher jobLauncher;
	public SmsResultTestService scheduleService;

	/**
	 * QuartzJobBean fills this from a matching scheduler-context or job-data-map entry before
	 * executeInternal runs.
	 */
	public void setScheduleService(SmsResultTestService scheduleService) {
		this.scheduleService  =scheduleService;
	}

	/**
	 * A SchedulerException is only logged. If the fields are still null, the later getJob call
	 * fails inside the try and is reported as a job execution error.
	 */
	private void init(JobExecutionContext context) {
		try {
			jobLocator = (JobLocator)context.getScheduler().getContext().get(JOB_LOCATOR_CONTEXT_KEY);
			jobLauncher = (JobLauncher)context.getScheduler().getContext().get(JOB_LAUNCHER_CONTEXT_KEY);
		} catch (SchedulerException e) {
			log.error("JobLauncherQuartzBean init error", e);
		}
	}

	protected JobParameters getJobParametersFromJobMap(Map<String, Object> jobDataMap){
        JobParametersBuilder builder = new JobParametersBuilder();
        for(Iterator<Entry<String, Object>> it = jobDataMap.entrySet().iterator();it.hasNext();){
            Entry<String, Object> entry = it.next();
            String key = entry.getKey();
            Object obj = entry.getValue();
            // Example: {jobName="sms", testYn="Y", quartz_job_date=7L} gives testYn="Y" and
            // quartz_job_date=7 as a long; jobName is left out. Types outside these branches, such
            // as Short or Boolean, are debug-logged and skipped.
            if(obj instanceof String && !key.equals(JOB_NAME)){
                builder.addString(key, (String) obj);
            }else if(obj instanceof Float || obj instanceof Double){
                builder.addDouble(key, ((Number) obj).doubleValue());
            }else if(obj instanceof Integer || obj instanceof Long){
                builder.addLong(key, ((Number) obj).longValue());
            }else if(obj instanceof Date){
                builder.addDate(key, (Date) obj);
            }else{
                log.debug("JobDataMap contains values which are not job parameters (ignoring). [key:{}, value:{}]", key, obj);
            }
        }
        return builder.toJobParameters();
    }

	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		init(context);
		Map<String, Object> jobDataMap = context.getMergedJobDataMap();
        jobDataMap.put(KEY_JOB_PARAM_DATE, System.currentTimeMillis());  // 수행시점의 시간을 JobParamter로 같이 넘김
        // Both jobName and testYn must be present, or NullPointerException is thrown here, outside
        // the try.
        String jobName = jobDataMap.get(JOB_NAME).toString();
        String testYn = jobDataMap.get("testYn").toString();

        if("Y".equals(testYn)){
        	// This query sits outside the try, so its failures are not logged here. Any count of 0
        	// or less ends the firing quietly.
        	if(scheduleService.selectSchdule() > 0){
        		JobParameters jobParameters = getJobParametersFromJobMap(jobDataMap);
	        	boolean isRunning = TestUtil.isRunning(jobName);

	        	try {
	        		if(!isRunning) {
	        			jobLauncher.run(jobLocator.getJob(jobName), jobParameters);
	        		}else{
	        			log.info("SmsResultJobLauncher Is Running");
	        		}
	        	} catch(Exception e) {
	        		// The failure is logged with its cause and handed to Quartz as a failed run.
	        		log.error("job execute error jobName : {}, jobParameters : [{}]", jobName, jobParameters, e);
	        		throw new JobExecutionException(e);
	        	}
        	}
        }
	}


}
