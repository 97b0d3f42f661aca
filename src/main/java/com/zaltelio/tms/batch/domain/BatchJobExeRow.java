/*
 * Lombok bean pairing a job execution id with a job instance id; both boxed, so either may be
 * null.
 */
package com.zaltelio.tms.batch.domain;

import lombok.Data;

@Data
public class BatchJobExeRow {

    private Long jobExecutionId;
    private Long jobInstanceId;
}
