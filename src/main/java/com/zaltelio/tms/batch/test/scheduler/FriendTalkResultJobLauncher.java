/*
 * Launches a Spring Batch job from a Quartz firing. Each run fetches the JobLocator and
 * JobLauncher from the scheduler context and stamps the merged job data map with the current time.
 * Only when the map's testYn entry is "Y" does it turn the map into JobParameters and start the
 * job named by its jobName entry. The launch is skipped, and only logged, when TestUtil reports
 * that job as running.
 */
package com.zaltelio.tms.batch.test.scheduler;

import com.zaltelio.tms.batch.test.service.FtResultTestService;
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

public class FriendTalkResultJobLauncher extends QuartzJobBean{

	private static final Logger log = LoggerFactory.getLogger(FriendTalkResultJobLauncher.class);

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
	public FtResultTestService scheduleService;
	
	/**
	 * Spring's QuartzJobBean copies matching scheduler-context and job-data-map entries onto bean
	 * properties before executeInternal runs, so a scheduleService entry arrives through this
	 * setter.
	 */
	public void setScheduleService(FtResultTestService scheduleService) {
		this.scheduleService = scheduleService;
	}
	
	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		init(context);
		Map<String, Object> jobDataMap = context.getMergedJobDataMap();
        jobDataMap.put(KEY_JOB_PARAM_DATE, System.currentTimeMillis());
        // Both entries must exist. A missing jobName or testYn throws NullPointerException here,
        // outside the try, so this method neither logs nor wraps it.
        String jobName = jobDataMap.get(JOB_NAME).toString();
        String testYn = jobDataMap.get("testYn").toString();
        
        // Any other value, such as "y" or "N", ends the firing without a launch.
        if("Y".equals(testYn)){
	        JobParameters jobParameters = getJobParametersFromJobMap(jobDataMap);
	        	boolean isRunning = TestUtil.isRunning(jobName);
	
	        	try{
	        		if(!isRunning){
	        			// Exceptions from lookup or launch are logged and handed to Quartz as a
	        			// failed run.
	        			jobLauncher.run(jobLocator.getJob(jobName), jobParameters);
	        		}else{
	        			log.info("FriendTalkResultjob Is Running");
	        		}
	        	}catch(Exception e){
	        		e.printStackTrace();
	        		log.error("job execute error jobName : {}, jobParameters : [{}]", jobName, jobParameters);
	        		throw new JobExecutionException(e);
	        	}
        }
	}
	
	
    protected JobParameters getJobParametersFromJobMap(Map<String, Object> jobDataMap) {
        JobParametersBuilder builder = new JobParametersBuilder();
        for (Iterator<Entry<String, Object>> it = jobDataMap.entrySet().iterator(); it.hasNext();) {
            Entry<String, Object> entry = it.next();
            String key = entry.getKey();
            Object obj = entry.getValue();
            // jobName is dropped only when it is a String; every other String, such as testYn,
            // becomes a string parameter. Example: {jobName="a", testYn="Y", quartz_job_date=5L}
            // yields testYn="Y" and quartz_job_date=5 as a long. Short, Boolean and other objects
            // go to the debug log and are left out.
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
