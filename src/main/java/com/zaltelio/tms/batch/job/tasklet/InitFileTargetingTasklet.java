/*
 * Seeds the job ExecutionContext with fixed file-targeting settings for later steps of the file
 * targeting job to read. These are the post id, email channel, send list table, charset, lines to
 * skip, comma delimiter, column header and file path. beforeStep stores the StepExecution that
 * execute writes through, so the tasklet must also be registered as a step listener. All the
 * values are constants in code, and no job parameters are read.
 */
package com.zaltelio.tms.batch.job.tasklet;

import com.zaltelio.tms.batch.job.constrants.JobExecutionContextConstrants;
import com.zaltelio.tms.constrants.ChannelType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * File Targeting Job init Step
 * init static info.
 *
 */
public class InitFileTargetingTasklet implements Tasklet, StepExecutionListener {

    private static final Logger log = LoggerFactory.getLogger(InitFileTargetingTasklet.class);

    private StepExecution stepExecution;

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
        log.info("InitFileTargetingTasklet start");

        stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_POST_ID, "2016030100001");
        stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_CHN_TYPE, ChannelType.EMAIL.getCode());
        stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_SEND_LIST_TABLE, "tms_send_list_03");
        stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_CHARSET, "utf-8");
        // Stored as the string "1" rather than a number, so a reader of this key has to parse it.
        stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_LINES_TO_SKIP, String.valueOf(1));
        stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_DELIMITER, ",");
        // Names eleven columns separated by the same comma stored as the delimiter.
        stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_HEADER, "TMS_M_ID,TMS_M_NAME,TMS_M_EMAIL,FIELD1,FIELD2,FIELD3,FIELD4,FIELD5,FIELD6,FIELD7,FIELD8");
        stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_SEND_LIST_TABLE, "tms_send_list_03");
        stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_FILE_PATH, "/Users/batchuser/workspace/pms-work/tms-batch");
        if (log.isDebugEnabled()) {
            // The StepExecution string is only built when debug logging is enabled.
            log.debug("jobExecutionContext [{}]", stepExecution.toString());
        }
        return RepeatStatus.FINISHED;
    }

    @Override
    public void beforeStep(StepExecution stepExecution) {
        this.stepExecution = stepExecution;
    }

    @Override
    public ExitStatus afterStep(StepExecution stepExecution) {
        return stepExecution.getExitStatus();
    }
}
