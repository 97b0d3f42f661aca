/*
 * Quartz job, separate from AbstractScheduler, that launches at most one Spring Batch job per
 * trigger for an id range read from the injected update service. It proceeds only when
 * pushSwitchYn is "Y" and loads the batch beans from the scheduler context. It then stores the
 * range and a time bucket in the job data map and launches the jobName job, unless that parameter
 * set already has a job instance or the service reports the job name as running. Launch failures
 * are only logged.
 */
package com.zaltelio.tms.batch.scheduler;

import com.zaltelio.tms.batch.domain.PushSwKakaoUpdateModel;
import com.zaltelio.tms.batch.service.PushSwKakaoUpdateService;

import java.util.Date;
import java.util.Map;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.configuration.JobLocator;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.batch.core.launch.JobOperator;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class PushSwKakaoUpdateScheduler extends  QuartzJobBean {
	
	private static final Logger log = LoggerFactory.getLogger(PushSwKakaoUpdateScheduler.class);
	
	protected static final String JOB_LOCATOR_CONTEXT_KEY = "jobLocator";
    protected static final String JOB_LAUNCHER_CONTEXT_KEY = "jobLauncher";
    protected static final String JOB_REPOSITORY_CONTEXT_KEY = "jobRepository";
    protected static final String JOB_OPERATOR_CONTEXT_KEY = "jobOperator";
    protected static final String APPLICATION_CONTEXT_KEY = "applicationContext";
    
    protected static final String JOB_NAME = "jobName";
    
    protected JobLocator jobLocator;
    protected JobLauncher jobLauncher;
    protected JobRepository jobRepository;
    protected JobOperator jobOperator;
    
    /**
     * Filled through the setter, which QuartzJobBean can call from a matching job data map or
     * scheduler context entry before executeInternal.
     */
    private PushSwKakaoUpdateService pushSwKakaoUpdateService;
    
    public void setPushSwKakaoUpdateService(PushSwKakaoUpdateService pushSwKakaoUpdateService) {
		this.pushSwKakaoUpdateService = pushSwKakaoUpdateService;
	}
    
	@Override
	protected void executeInternal(JobExecutionContext context)
			throws JobExecutionException {
		Map<String, Object> jobDataMap = context.getMergedJobDataMap();
		
		// toString is called on the entry, so it has to be present; any value but "Y" ends the run
		// before any lookup.
		String pushSwitchYn = jobDataMap.get("pushSwitchYn").toString();
		
		if(!"Y".equals(pushSwitchYn)) {
			return;
		}
		
		//init
		try {
            // A lookup failure is logged, and the run continues with the fields as they stand.
            jobLocator = (JobLocator) context.getScheduler().getContext().get(JOB_LOCATOR_CONTEXT_KEY);
            jobLauncher = (JobLauncher) context.getScheduler().getContext().get(JOB_LAUNCHER_CONTEXT_KEY);
            jobRepository = (JobRepository) context.getScheduler().getContext().get(JOB_REPOSITORY_CONTEXT_KEY);
            
        } catch(Exception e) {
        	log.error("Scheduler error", e);
        }
		
		PushSwKakaoUpdateModel data = pushSwKakaoUpdateService.selectSchedule();
		
		long runTime = System.currentTimeMillis();
		// A null model ends the run with nothing launched.
		if(data != null) {
			//max_id와 min_id가 모두 0인 경우 skip
			if(data.getMin_id() == data.getMax_id() && data.getMin_id() == 0) {
				return;
			}
			
			String jobName = (String) jobDataMap.get(JOB_NAME);
			
			//put max_id min_id
			jobDataMap.put("max.id", data.getMax_id());
			// max.id and min.id become parameters only when the model returns String, Integer,
			// Long, Float, Double or Date values.
			jobDataMap.put("min.id", data.getMin_id());
			
			//set shceduleTime
			jobDataMap.put("req.time", runTime/5000);
			
			// With req.time in 5-second buckets (40,001 ms gives 8), a repeat trigger for the same
			// range in one bucket yields equal parameters and is caught by the existence check.
			JobParameters jobParameters = getJobParametersFromJobMap(jobDataMap, jobName);
			boolean isExist = jobRepository.isJobInstanceExists(jobName, jobParameters);
			
			// The running check is keyed by the job name, not by the range.
			if (!isExist && !(pushSwKakaoUpdateService.isRunning(jobName))) {
				try {
                    jobLauncher.run(jobLocator.getJob(jobName), jobParameters);
                } catch (Exception e) {
                    log.error("Could not execute job.", e);
                }
				
			} else {
				// Logged both when the instance already exists and when the service reports the
				// job as running.
				log.info("pushSwKakaoUpdate isRunning... MIN_ID:{} MAX_ID:{},  isExist:{}", data.getMin_id(), data.getMax_id(), isExist);
			}
		}
	}
	
	/**
	 * Uses the same type rules as the base scheduler's converter: String, Float or Double, Integer
	 * or Long, and Date are kept, and all else is dropped. The one difference is that a String
	 * entry is skipped only when its key equals job_name.
	 */
	public JobParameters getJobParametersFromJobMap(Map<String, Object> jobDataMap, String job_name) {
        JobParametersBuilder builder = new JobParametersBuilder();
        for(Map.Entry<String, Object> entry : jobDataMap.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if(value instanceof String && !key.equals(job_name)) {
                builder.addString(key, (String) value);
            }
            else if(value instanceof Float || value instanceof Double) {
                builder.addDouble(key, ((Number) value).doubleValue());
            }
            else if(value instanceof Integer || value instanceof Long) {
                builder.addLong(key, ((Number) value).longValue());
            }
            else if(value instanceof Date) {
                builder.addDate(key, (Date) value);
            }
            else { /*trace*/
                log.debug("JobDataMap contains values which are not job parameters (ignoring). [key:{}, value:{}]", new Object[] { key, value } );
            }
        }
        return builder.toJobParameters();
    }
}
