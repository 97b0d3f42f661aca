/*
 * Looks up an id range and a numeric group id for the app group key given as a job parameter. It
 * stores min id, max id and group id in the job ExecutionContext for later push steps. The range
 * query is injected through setSelectMinMaxId and runs with the key as its only bind value.
 */
package com.zaltelio.tms.batch.job.tasklet;

import com.zaltelio.tms.batch.domain.App;
import com.zaltelio.tms.batch.domain.PushMessage;
import com.zaltelio.tms.batch.job.constrants.JobExecutionContextConstrants;
import com.zaltelio.tms.batch.job.constrants.JobParamConstrants;
import com.zaltelio.tms.batch.service.PushInfoService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Push init tasklet
 *
 */
public class InitPushSendTasklet implements Tasklet {
    private static final Logger log = LoggerFactory.getLogger(InitPushSendTasklet.class);

    @Autowired
    protected JdbcTemplate jdbcTemplate;

    protected String selectMinMaxId;

    @Autowired
    PushInfoService<App, PushMessage> pushInfoServiceImpl;

    @Override
    public RepeatStatus execute(StepContribution stepContribution, ChunkContext chunkContext) throws Exception {
        String appGrpKey = chunkContext.getStepContext().getStepExecution().getJobParameters().getString(JobParamConstrants.APP_GRP_KEY);
        Map<String, Object> map = null;

        // queryForMap requires exactly one result row and throws otherwise, so the range query is
        // expected to be an aggregate.
        map = jdbcTemplate.queryForMap(selectMinMaxId, new Object[]{appGrpKey});
        long minId = 0;
        long maxId = 0;
        // Called before the range is checked, so it runs even when the range turns out empty.
        int appGrpId = pushInfoServiceImpl.getAppGrpIdByAppGrpKey(appGrpKey);
        // A null MIN_ID, as an aggregate over no rows gives, leaves both bounds at 0. Values are
        // parsed via toString, so any numeric column type works.
        if (map.get("MIN_ID") != null) {
            minId = Long.parseLong(map.get("MIN_ID").toString());
            maxId = Long.parseLong(map.get("MAX_ID").toString());
        }
        if (log.isDebugEnabled()) {
            log.debug("min :{}, max:{}", minId, maxId);
        }
        // All three values go in with putLong, and the int group id is widened to long, so readers
        // must use getLong.
        chunkContext.getStepContext().getStepExecution().getJobExecution().getExecutionContext().putLong(JobExecutionContextConstrants.KEY_MIN_ID,
                minId);
        chunkContext.getStepContext().getStepExecution().getJobExecution().getExecutionContext().putLong(JobExecutionContextConstrants.KEY_MAX_ID,
                maxId);
        chunkContext.getStepContext().getStepExecution().getJobExecution().getExecutionContext().putLong(JobExecutionContextConstrants.KEY_APP_GRP_ID,
                appGrpId);
        return RepeatStatus.FINISHED;
    }

    public void setSelectMinMaxId(String selectMinMaxId) {
        this.selectMinMaxId = selectMinMaxId;
    }
}
