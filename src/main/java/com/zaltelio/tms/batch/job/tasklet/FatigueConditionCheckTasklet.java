/*
 * Builds the fatigue-filtered send-list query and hands it, together with its positional parameter
 * values, to later steps through the job ExecutionContext. beforeStep captures the StepExecution
 * that execute writes through, so the tasklet must also be registered as a step listener. execute
 * reads job parameters and loads the site's day and month limits via getFilterCnt. It then picks
 * campaign or auto SQL by send type, fills the named parameters and, on Oracle, substitutes the
 * index name. Finally it turns the named SQL into a positional statement plus a value array. The
 * upsert SQL is chosen and prepared the same way but is only logged here.
 */
package com.zaltelio.tms.batch.job.tasklet;

import com.zaltelio.tms.batch.domain.FatigueFilterSchedule;
import com.zaltelio.tms.batch.domain.SiteFatigueSettingInfo;
import com.zaltelio.tms.batch.job.constrants.JobExecutionContextConstrants;
import com.zaltelio.tms.batch.job.constrants.JobParamConstrants;
import com.zaltelio.tms.constrants.CommonType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterUtils;

/**
 * 피로도 조건에 따른 대상자 조회 SQL 및 파라미터를 구성하여 Job ExecutionContext 에 저장
 *
 */
public class FatigueConditionCheckTasklet implements Tasklet, StepExecutionListener {

    private static final Logger log = LoggerFactory.getLogger(FatigueConditionCheckTasklet.class);

    private static final String UNDER_BAR = "_";
    private static final String REPLACE_ORACLE_INDEX_NAME = "@@INDEXNAME@@";

    /**
     * Set in beforeStep and read in execute, so it is null if the listener callback has not run.
     */
    private StepExecution stepExecution;

    /**
     * Reassigned on every execute from the campaign or auto variant, so the configured templates
     * themselves are never altered by the replacements below.
     */
    private String upsertFatigueInfoSql;
    private String selectSiteFatigueFilterCntSql;
    private String upsertCampFatigueInfoSql;
    private String upsertAutoFatigueInfoSql;

    private String fatigueSendListSql;
    private String fatigueCampSendListSql;
    private String fatigueAutoSendListSql;

    @Value("#{dbConfig['tms.jdbc.type']}")
    protected String dbType;

    @Autowired
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
        JobParameters jobParameters = chunkContext.getStepContext().getStepExecution().getJobParameters();
        log.debug("execute()... JobParameters: {}", jobParameters);

        FatigueFilterSchedule schedule = new FatigueFilterSchedule();

        // SITE_ID must be a numeric string; a null or non-numeric value makes parseInt throw.
        schedule.setSiteId(Integer.parseInt(jobParameters.getString(JobParamConstrants.SITE_ID)));
        schedule.setWorkday(jobParameters.getString(JobParamConstrants.WORKDAY));
        schedule.setChnType(jobParameters.getString(JobParamConstrants.CHN_TYPE));
        schedule.setServerId(jobParameters.getString(JobParamConstrants.SERVER_ID));
        List<FatigueFilterSchedule> subSchedules = new LinkedList<>();

        MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();

        String postId = jobParameters.getString(JobParamConstrants.POST_ID);
        String sendType = jobParameters.getString(JobParamConstrants.SEND_TYPE);
        // The site's limits; no matching row makes get(0) throw.
        SiteFatigueSettingInfo filterCnt = getFilterCnt(schedule.getSiteId());
        // Mass sends keep POST_ID as it is and use the campaign SQL. Any other send type,
        // including a null one, takes the auto branch.
        if (CommonType.MASS.getCode().equals(sendType)) {
            schedule.setPostId(postId);
            upsertFatigueInfoSql = upsertCampFatigueInfoSql;
            fatigueSendListSql = fatigueCampSendListSql;
        } else {
            // Auto POST_ID is expected as workday and sequence number joined by "_". "W_12" gives
            // workday "W" and seqno 12, and any extra segments are ignored. This workday overrides
            // the WORKDAY job parameter.
            String[] workdayAndSeqno = postId.split(UNDER_BAR);
            // Fewer than two segments raises an exception, and a non-numeric second segment makes
            // parseInt throw.
            if (workdayAndSeqno.length < 2) {
                throw new Exception("Wrong Format AUTO SEND POST_ID.");
            }
            String workday = workdayAndSeqno[0];
            int seqno = Integer.parseInt(workdayAndSeqno[1]);

            schedule.setWorkday(workday);
            schedule.setSeqno(seqno);
            upsertFatigueInfoSql = upsertAutoFatigueInfoSql;
            fatigueSendListSql = fatigueAutoSendListSql;
        }

        // All eight names are registered. buildValueArray later takes only those the chosen SQL
        // actually references, in the order they appear.
        mapSqlParameterSource.addValue("dayLimit", filterCnt.getDayLimit(), Types.INTEGER);
        mapSqlParameterSource.addValue("monthLimit", filterCnt.getMonthLimit(), Types.INTEGER);
        mapSqlParameterSource.addValue("siteId", schedule.getSiteId(), Types.INTEGER);
        mapSqlParameterSource.addValue("postId", postId, Types.VARCHAR);
        mapSqlParameterSource.addValue("workday", schedule.getWorkday(), Types.VARCHAR);
        mapSqlParameterSource.addValue("seqno", schedule.getSeqno(), Types.INTEGER);
        mapSqlParameterSource.addValue("channelType", schedule.getChnType(), Types.VARCHAR);
        mapSqlParameterSource.addValue("serverId", schedule.getServerId(), Types.VARCHAR);

        // On Oracle, the index placeholder becomes the send list table name with "TMS" replaced by
        // "PK", so "TMS_SEND_LIST_03" becomes "PK_SEND_LIST_03". The replace is case-sensitive, so
        // a lowercase "tms_" name is left unchanged.
        if("ORACLE".equalsIgnoreCase(dbType)) {
            fatigueSendListSql = fatigueSendListSql.replace(REPLACE_ORACLE_INDEX_NAME, jobParameters.getString(JobParamConstrants.SEND_LIST_TABLE).replace("TMS", "PK"));
            upsertFatigueInfoSql = upsertFatigueInfoSql.replace(REPLACE_ORACLE_INDEX_NAME, jobParameters.getString(JobParamConstrants.SEND_LIST_TABLE).replace("TMS", "PK"));
        }
        // The value array must be built before the SQL is parsed, because it reads the named
        // placeholders that parseSqlStatementIntoString turns into "?".
        List<Object> parameterArrayList = Arrays.asList(NamedParameterUtils.buildValueArray(fatigueSendListSql, mapSqlParameterSource.getValues()));
        fatigueSendListSql = NamedParameterUtils.parseSqlStatementIntoString(fatigueSendListSql);
        // Later steps read the statement and its parameter list from the job context under these
        // two keys, and the list order matches the "?" order.
        stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_FATIGUE_SEND_LIST_SQL, fatigueSendListSql);
        stepExecution.getJobExecution().getExecutionContext().put(JobExecutionContextConstrants.KEY_FATIGUE_SEND_LIST_PARAMETERS, parameterArrayList);

        log.debug("execute()... fatigueSendListSql: {}", fatigueSendListSql);
        log.debug("execute()... upsertFatigueInfoSql: {}", upsertFatigueInfoSql);

        return RepeatStatus.FINISHED;
    }

    @Override
    public void beforeStep(StepExecution stepExecution) {
        this.stepExecution = stepExecution;
    }

    /**
     * Runs the configured query with siteId and maps FATIGUE_DAY_LIMIT and FATIGUE_MONTH_LIMIT
     * into the result. Only the first row is used and any further rows are ignored; getInt yields
     * 0 for an SQL NULL.
     */
    public SiteFatigueSettingInfo getFilterCnt(int siteId) {
        return namedParameterJdbcTemplate.query(selectSiteFatigueFilterCntSql, new MapSqlParameterSource("siteId", siteId), new RowMapper<SiteFatigueSettingInfo>() {
            @Override
            public SiteFatigueSettingInfo mapRow(ResultSet rs, int rowNum) throws SQLException {
                SiteFatigueSettingInfo info = new SiteFatigueSettingInfo();
                info.setDayLimit(rs.getInt("FATIGUE_DAY_LIMIT"));
                info.setMonthLimit(rs.getInt("FATIGUE_MONTH_LIMIT"));
                return info;
            }
        }).get(0);
    }

    @Override
    public ExitStatus afterStep(StepExecution stepExecution) {
        return stepExecution.getExitStatus();
    }

    public void setSelectSiteFatigueFilterCntSql(String selectSiteFatigueFilterCntSql) {
        this.selectSiteFatigueFilterCntSql = selectSiteFatigueFilterCntSql;
    }

    public void setUpsertCampFatigueInfoSql(String upsertCampFatigueInfoSql) {
        this.upsertCampFatigueInfoSql = upsertCampFatigueInfoSql;
    }

    public void setUpsertAutoFatigueInfoSql(String upsertAutoFatigueInfoSql) {
        this.upsertAutoFatigueInfoSql = upsertAutoFatigueInfoSql;
    }

    public void setFatigueCampSendListSql(String fatigueCampSendListSql) {
        this.fatigueCampSendListSql = fatigueCampSendListSql;
    }

    public void setFatigueAutoSendListSql(String fatigueAutoSendListSql) {
        this.fatigueAutoSendListSql = fatigueAutoSendListSql;
    }
}
