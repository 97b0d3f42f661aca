/*
 * Logs a single info line and returns FINISHED, so a step using it completes after one call
 * without touching the job context or the database.
 */
package com.zaltelio.tms.batch.job.tasklet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class DoNothingStepTasklet implements Tasklet {

    private static final Logger log = LoggerFactory.getLogger(DoNothingStepTasklet.class);

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
        log.info("[DoNothingStepTasklet] EXEC ...");
        return RepeatStatus.FINISHED;
    }
}
