/*
 * Starts a Spring Batch job from a Quartz firing, but only when the job data map's testYn entry is
 * "Y" and the KakaoResultTestService count query returns more than zero. Each run first pulls the
 * JobLocator and JobLauncher from the scheduler context and stamps the map with the current time.
 * It then converts the map to JobParameters and launches the job named by jobName, unless TestUtil
 * reports that job as running.
 */
package com.zaltelio.tms.batch.test.scheduler;

import com.zaltelio.tms.batch.test.service.KakaoResultTestService;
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

public class KakaoResultJobLauncher extends QuartzJobBean{

	private static final Logger log = LoggerFactory.getLogger(KakaoResultJobLauncher.class);

	public static final String KEY_JOB_PARAM_DATE = "quartz_job_date";
	public static final String JOB_LOCATOR_CONTEXT_KEY = "jobLocator";
	public static final String JOB_LAUNCHER_CONTEXT_KEY = "jobLauncher";
	public static final String JOB_NAME = "jobName";
	/**
	 * init sets these at the start of every executeInternal call; if the scheduler-context lookup
	 * throws, that call leaves them unset.
	 */
	JobLocator jobLocator;
	JobLauncher jobLauncher;
	public KakaoResultTestService scheduleService;
	
	/**
	 * QuartzJobBean fills this from a matching scheduler-context or job-data-map entry.
	 * executeInternal calls it without a null check on every "Y" firing.
	 */
	public void setScheduleService(KakaoResultTestService scheduleService) {
		this.scheduleService = scheduleService;
	}
	
	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		init(context);
		Map<String, Object> jobDataMap = context.getMergedJobDataMap();
        jobDataMap.put(KEY_JOB_PARAM_DATE, System.currentTimeMillis());
        // A missing jobName or testYn entry throws NullPointerException here, before any logging
        // or wrapping.
        String jobName = jobDataMap.get(JOB_NAME).toString();
        String testYn = jobDataMap.get("testYn").toString();
        
        if("Y".equals(testYn)){
	        // The count query runs outside the try, so its exceptions leave this method unlogged
	        // and unwrapped. A count of 0 or less skips the launch silently.
	        if(scheduleService.selectSchdule() > 0){
	        	JobParameters jobParameters = getJobParametersFromJobMap(jobDataMap);
	        	boolean isRunning = TestUtil.isRunning(jobName);
	
	        	try{
	        		if(!isRunning){
	        			// Any exception from getJob or run is logged and handed to Quartz as a
	        			// failed run; the trigger keeps firing as normal.
	        			jobLauncher.run(jobLocator.getJob(jobName), jobParameters);
	        		}else{
	        			log.info("KakaoResultjob Is Running");
	        		}
	        	}catch(Exception e){
	        		e.printStackTrace();
	        		log.error("job execute error jobName : {}, jobParameters : [{}]", jobName, jobParameters);
	        		throw new JobExecutionException(e);
	        	}
	        }
        }
	}
	
	
    protected JobParameters getJobParametersFromJobMap(Map<String, Object> jobDataMap) {
        JobParametersBuilder builder = new JobParametersBuilder();
        for (Iterator<Entry<String, Object>> it = jobDataMap.entrySet().iterator(); it.hasNext();) {
            Entry<String, Object> entry = it.next();
            String key = entry.getKey();
            Object obj = entry.getValue();
            // jobName is dropped only as a String; other Strings such as testYn are kept. The Long
            // timestamp put above becomes a long parameter, Float and Double become doubles, and
            // Short, Boolean or service objects are only debug-logged and left out.
            if (obj instanceof String && !key.equals(JOB_NAME)) {
                builder.addString(key, (String) obj);
            } else if (obj instanceof Float || obj instanceof Double) {
                builder.addDouble(key, ((Number) obj).doubleValue());
            } else if (obj instanceof Integer || obj instanceof Long) {
                builder.addLong(key, ((Number) obj).longValue());
            } else if (obj instanceof Date) {
                builder.addDate(key, (Date) obj);
            } else {
                log.debug("JobDataMap contains values which are not job parameters (ignoring). [key:{}, value:{}]", key, obj);
            }
        }
        return builder.toJobParameters();
    }
	
    private void init(JobExecutionContext context) {
        try {
        	jobLocator = (JobLocator) context.getScheduler().getContext().get(JOB_LOCATOR_CONTEXT_KEY);
        	jobLauncher = (JobLauncher) context.getScheduler().getContext().get(JOB_LAUNCHER_CONTEXT_KEY);
		} catch (SchedulerException e) {
			log.error("JobLauncherQuartzBean init error",e);
		}
    }
}
