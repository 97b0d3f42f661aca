/*
 * Base Quartz job. Each trigger first loads the Spring Batch job locator, launcher and repository,
 * and the application context, from the Quartz scheduler context, then calls the subclass's
 * scheduleExecute. Subclasses read rows through scheduleService, fill the merged job data map, and
 * convert it with getJobParametersFromJobMap before checking the repository and launching. When
 * scheduleServiceName is set, init resolves scheduleService by that bean name, so init has to run
 * before scheduleExecute.
 */
package com.zaltelio.tms.batch.scheduler;

import com.zaltelio.tms.batch.service.ScheduleService;
import com.zaltelio.tms.common.util.StringUtils;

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
import org.springframework.batch.core.launch.JobOperator;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * 
 * <pre>
 *  scheduler 기본 동작이 정의된 클래스
 *  각 타겟팅 별 세부 동작은 각각의 scheduler class에 override하여 구현
 * </pre>
 * @param <T>
 */
public abstract class AbstractScheduler<T> extends QuartzJobBean {
    /*default logger Config*/
    private static Logger logger = LoggerFactory.getLogger(AbstractScheduler.class);

    protected JobLocator jobLocator;
    protected JobLauncher jobLauncher;
    protected JobRepository jobRepository;
    protected JobOperator jobOperator;
    protected ThreadPoolTaskExecutor excutor = null;

    /**
     * Replaced by a bean lookup in every init while scheduleServiceName is set; otherwise it keeps
     * its earlier value.
     */
    protected ScheduleService<T> scheduleService;

    protected String scheduleServiceName;

    protected ApplicationContext ctx;

    /*scheduler context key*/
    protected static final String JOB_LOCATOR_CONTEXT_KEY = "jobLocator";
    protected static final String JOB_LAUNCHER_CONTEXT_KEY = "jobLauncher";
    protected static final String JOB_REPOSITORY_CONTEXT_KEY = "jobRepository";
    protected static final String JOB_OPERATOR_CONTEXT_KEY = "jobOperator";
    protected static final String APPLICATION_CONTEXT_KEY = "applicationContext";
    
    /**
     * The String value under this key names the job to launch, and getJobParametersFromJobMap
     * keeps this entry out of the parameters.
     */
    protected static final String JOB_NAME = "jobName";


    /**
     * init scheduler object
     * @param context
     * @throws JobExecutionException
     */
    public void init(JobExecutionContext context) throws JobExecutionException {
        // A SchedulerException from any lookup is only logged, and executeInternal still goes on
        // to scheduleExecute with the fields set so far.
        try {
            jobLocator = (JobLocator) context.getScheduler().getContext().get(JOB_LOCATOR_CONTEXT_KEY);
            jobLauncher = (JobLauncher) context.getScheduler().getContext().get(JOB_LAUNCHER_CONTEXT_KEY);
            jobRepository = (JobRepository) context.getScheduler().getContext().get(JOB_REPOSITORY_CONTEXT_KEY);
            ctx = (ApplicationContext) context.getScheduler().getContext().get(APPLICATION_CONTEXT_KEY);

            excutor = ctx.getBean("threadPoolTaskExecutor", ThreadPoolTaskExecutor.class);
            if (logger.isDebugEnabled()) {
                // Logs the number of threads the pool is currently running.
                logger.debug("threadPoolTaskExecutor queue size :{}", excutor.getThreadPoolExecutor().getActiveCount());
            }
            /*scheduleServiceName이 지정된 경우 해당 이름의 bean을 scheduleService로 사용*/
            if(!StringUtils.isNull(scheduleServiceName)){
                this.scheduleService = (ScheduleService<T>) ctx.getBean(scheduleServiceName);
            }

        } catch (SchedulerException e) {
            logger.error("Scheduler init error",e);
        }
    }

    /**
     * 
     * <pre>
     * 각 scheduler class에 따라 정의되야 하는 method 생성 
     * init된 내용을 바탕
     * 실제 Job이 수행 할 내용 작성
     * </pre>
     * @param context
     * @throws JobExecutionException
     */
    protected abstract void scheduleExecute(JobExecutionContext context)throws JobExecutionException;


    /**
     * Called once per firing; init must come first because scheduleExecute uses the fields it
     * fills.
     */
    @Override
    protected void executeInternal(JobExecutionContext context) throws JobExecutionException {

        init(context);
        scheduleExecute(context);
    }

    /**
     * job run 하기 위한 parameter 내용을 만들기 위함
     * @param jobDataMap
     * @return
     */
    protected JobParameters getJobParametersFromJobMap(Map<String, Object> jobDataMap) {
        // Converts entries by runtime type: a String becomes a string parameter unless its key is
        // jobName, Float or Double becomes a double, Integer or Long becomes a long, and a Date
        // stays a date. A null or any other type, such as Short or Boolean, is logged and dropped.
        // For example, {jobName=j1, post.id=P1, req.time=3L} gives post.id=P1 and req.time=3.
        JobParametersBuilder builder = new JobParametersBuilder();
        for(Map.Entry<String, Object> entry : jobDataMap.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if(value instanceof String && !key.equals(JOB_NAME)) {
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
                logger.debug("JobDataMap contains values which are not job parameters (ignoring). [key:{}, value:{}]", new Object[] { key, value } );
            }
        }
        // Builder entries are identifying by default, so every kept entry is part of the job
        // instance identity tested by isJobInstanceExists.
        return builder.toJobParameters();
    }



    /**
     * QuartzJobBean copies matching job data map and scheduler context entries into bean
     * properties before executeInternal, so a scheduleServiceName entry can arrive here.
     */
    @Autowired
    public void setScheduleServiceName(String scheduleServiceName) {
        this.scheduleServiceName = scheduleServiceName;
    }

}
