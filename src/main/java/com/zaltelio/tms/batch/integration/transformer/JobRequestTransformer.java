/*
 * Turns a JobRequest received from a queue into a Spring Batch launch. The job name is looked up
 * in the JobLocator, and each parameter map entry becomes a string job parameter. handleMessage
 * launches the request through the JobLaunchingMessageHandler and logs any failure instead of
 * rethrowing, so a bad request never propagates back to the message listener.
 */
package com.zaltelio.tms.batch.integration.transformer;

import com.zaltelio.tms.batch.service.MqMDP;
import com.zaltelio.tms.mq.model.JobRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.configuration.JobLocator;
import org.springframework.batch.core.launch.NoSuchJobException;
import org.springframework.batch.integration.launch.JobLaunchRequest;
import org.springframework.batch.integration.launch.JobLaunchingMessageHandler;

/**
 * queue로 받은 JobRequest를 JobLaunchRequest로 바꾸어 job launcher로 실행
 */
public class JobRequestTransformer implements MessageToJobRequest, MqMDP<JobRequest> {

    private static final Logger log = LoggerFactory.getLogger(JobRequestTransformer.class);

    private JobLocator jobLocator;

    private JobLaunchingMessageHandler jobLaunchingMessageHandler;

    @Override
    public JobLaunchRequest toRequest(JobRequest jobRequest) {
        JobParametersBuilder builder = new JobParametersBuilder();
        // Every value becomes a string parameter. The same map therefore always gives the same
        // parameters, which name the same job instance.
        jobRequest.getJobParametersMap().forEach(builder::addString);
        try {
            return new JobLaunchRequest(jobLocator.getJob(jobRequest.getJobName()), builder.toJobParameters());
        } catch (NoSuchJobException e) {
            // An unknown name becomes an unchecked exception, which handleMessage logs.
            throw new IllegalArgumentException("no such job : " + jobRequest.getJobName(), e);
        }
    }

    @Override
    public void handleMessage(JobRequest message) {
        try {
            jobLaunchingMessageHandler.launch(toRequest(message));
        } catch (Exception e) {
            log.error("job request launch error : {}", message, e);
        }
    }

    /**
     * Both collaborators are setter-injected and must be set before the first message arrives.
     */
    public void setJobLocator(JobLocator jobLocator) {
        this.jobLocator = jobLocator;
    }

    public void setJobLaunchingMessageHandler(JobLaunchingMessageHandler jobLaunchingMessageHandler) {
        this.jobLaunchingMessageHandler = jobLaunchingMessageHandler;
    }
}
