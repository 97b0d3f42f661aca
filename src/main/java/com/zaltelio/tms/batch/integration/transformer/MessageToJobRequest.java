/*
 * Converts a queued JobRequest message into a Spring Batch JobLaunchRequest that can be launched.
 */
package com.zaltelio.tms.batch.integration.transformer;

import com.zaltelio.tms.mq.model.JobRequest;

import org.springframework.batch.integration.launch.JobLaunchRequest;

public interface MessageToJobRequest {
    JobLaunchRequest toRequest(JobRequest jobRequest);
}
