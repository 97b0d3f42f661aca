/*
 * Prepares a manual optimization send for a post. It first deletes the post's earlier send-list
 * rows in repeated passes, then updates the post's status with a configured statement. It then
 * assembles the from and where clauses for the chosen target type and stores them in the job
 * ExecutionContext for a later step to read. POST_ID and the target type come from job parameters,
 * and every SQL fragment is injected through a setter. beforeStep supplies the StepExecution that
 * execute depends on, so the tasklet must also be registered as a step listener.
 */
package com.zaltelio.tms.batch.job.tasklet;

import com.zaltelio.tms.batch.job.constrants.JobExecutionContextConstrants;
import com.zaltelio.tms.batch.job.constrants.JobParamConstrants;
import com.zaltelio.tms.constrants.OptmzTargetType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 1. 대상자 삭제
 * 2. 수동최적화 발송 건 상태 정보 업데이트
 * 3. 수동최적화 대상타입에 따른 where 절 재구성
 *
 */
public class InitOptmzManualChannelTasklet implements Tasklet, StepExecutionListener {

    private static final Logger log = LoggerFactory.getLogger(InitOptmzManualChannelTasklet.class);

    private StepExecution stepExecution;
    private String deleteSendList;
    private String updateOptmzManualChannelInfo;
    private String fromClause;
    private String defaultWhereClause;
    private String successWhereClause;
    private String failWhereClause;
    private String openWhereClause;
    private String notOpenWhereClause;
    private String clickWhereClause;
    private String notClickWhereClause;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
        String postId = stepExecution.getJobParameters().getString(JobParamConstrants.POST_ID);
        String optmzTargetType = stepExecution.getJobParameters().getString(JobParamConstrants.OPTMZ_TARGET_TYEPE);

        ExecutionContext executionContext = stepExecution.getJobExecution().getExecutionContext();

        int count = 0;
        int totalDeleteCount = 0;
        // Repeats the delete until a pass affects zero rows, adding each pass to the total. Passes
        // of 1000, 1000, 300 and 0 rows make four calls and a total of 2300, while a statement
        // that removes everything at once takes two calls. Only the total fills the log
        // placeholder.
        do {
            count = jdbcTemplate.update(deleteSendList, new Object[]{postId});
            totalDeleteCount += count;
            log.info("prev target date remove...[delete count:{}]", totalDeleteCount, count);
        } while (count > 0);

        // Runs once, after all deletes have finished, with postId as its only bind value.
        jdbcTemplate.update(updateOptmzManualChannelInfo, new Object[]{postId});

        // The from clause is copied unchanged; only the where clause varies with the target type.
        StringBuilder fromClauseBuilder = new StringBuilder();
        StringBuilder whereClauseBuilder = new StringBuilder();

        // The default clause always comes first, and type fragments are appended with no
        // separator. Each fragment must therefore carry its own leading space and connector.
        whereClauseBuilder.append(defaultWhereClause);
        fromClauseBuilder.append(fromClause);
        // A null or unrecognised target type matches no branch, leaving only the default where
        // clause.
        if (OptmzTargetType.SUCCESS.getCode().equals(optmzTargetType)) {
            whereClauseBuilder.append(successWhereClause);
        } else if (OptmzTargetType.FAIL.getCode().equals(optmzTargetType)) {
            whereClauseBuilder.append(failWhereClause);
        } else if (OptmzTargetType.OPEN.getCode().equals(optmzTargetType)) {
            whereClauseBuilder.append(openWhereClause);
        } else if (OptmzTargetType.NOT_OPEN.getCode().equals(optmzTargetType)) {
            whereClauseBuilder.append(notOpenWhereClause);
        } else if (OptmzTargetType.NOT_CLICK.getCode().equals(optmzTargetType)) {
            // This type uses two fragments, the open fragment followed by the not-click fragment.
            whereClauseBuilder.append(openWhereClause);
            whereClauseBuilder.append(notClickWhereClause);
        } else if (OptmzTargetType.CLICK.getCode().equals(optmzTargetType)) {
            whereClauseBuilder.append(clickWhereClause);
        }

        // Both clauses are stored as plain strings under their context keys for the later step to
        // read.
        executionContext.put(JobExecutionContextConstrants.KEY_FROM_CLAUSE, fromClauseBuilder.toString());
        executionContext.put(JobExecutionContextConstrants.KEY_WHERE_CLAUSE, whereClauseBuilder.toString());

        // Logs the whole job context at info level, including the clauses just stored.
        log.info("jobExecutionContext [{}]", stepExecution.getJobExecution().getExecutionContext().toString());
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

    public void setDeleteSendList(String deleteSendList) {
        this.deleteSendList = deleteSendList;
    }

    public void setUpdateOptmzManualChannelInfo(String updateOptmzManualChannelInfo) {
        this.updateOptmzManualChannelInfo = updateOptmzManualChannelInfo;
    }

    public void setFromClause(String fromClause) {
        this.fromClause = fromClause;
    }

    public void setDefaultWhereClause(String defaultWhereClause) {
        this.defaultWhereClause = defaultWhereClause;
    }

    public void setSuccessWhereClause(String successWhereClause) {
        this.successWhereClause = successWhereClause;
    }

    public void setFailWhereClause(String failWhereClause) {
        this.failWhereClause = failWhereClause;
    }

    public void setOpenWhereClause(String openWhereClause) {
        this.openWhereClause = openWhereClause;
    }

    public void setNotOpenWhereClause(String notOpenWhereClause) {
        this.notOpenWhereClause = notOpenWhereClause;
    }

    public void setClickWhereClause(String clickWhereClause) {
        this.clickWhereClause = clickWhereClause;
    }

    public void setNotClickWhereClause(String notClickWhereClause) {
        this.notClickWhereClause = notClickWhereClause;
    }
}
