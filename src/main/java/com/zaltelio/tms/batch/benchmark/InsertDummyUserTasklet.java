/*
 * Spring Batch tasklet that bulk-inserts generated device rows through JdbcTemplate batch updates.
 * execute walks a counter up to gengerateUserCount and, every commitCount steps, hands the current
 * index to insertAppUser. insertAppUser sends one JDBC batch of commitCount rows whose string
 * values carry numeric suffixes offset from that index.
 */
package com.zaltelio.tms.batch.benchmark;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;

public class InsertDummyUserTasklet implements Tasklet {

    private static Logger logger = LoggerFactory.getLogger(InsertDummyUserTasklet.class);

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Site, app group, app, flags and OS are literals; only CUST_ID, UUID and TOKEN are bound per
     * row, and REG_DATE comes from the database's NOW().
     */
    private String insertDummyUser = "INSERT INTO TMS_APP_DEVICE_LIST( SITE_ID, APP_GRP_ID, APP_ID, CUST_ID, UUID, TOKEN, NOTI_FLAG, BMKT_FLAG,OS, REG_DATE ) values ( 13, 110, 97, ?, ?, ?, 'Y', 'Y', 'A', NOW() )";

    /**
     * A multiple of commitCount here, so the counted rows fill whole batches; any remainder past
     * the last multiple would not be inserted.
     */
    private int gengerateUserCount = 500000;

    /**
     * Serves both as the rows per batchUpdate call and as the interval at which execute triggers
     * one.
     */
    private int commitCount = 1000;
    
    @Override
    public RepeatStatus execute(StepContribution stepContribution, ChunkContext chunkContext) throws Exception {
        
        logger.info("Start InsertDummyUserTask");

        int startIdx = 0;

        logger.info("insert dummy app user");
        for( int i=1; i<=gengerateUserCount; i++ ) {
            // startIdx is i - 1 here because it is incremented after the check: at i=1000 the
            // batch starts at 999 and covers suffixes 999 to 1998, and at i=2000 it covers 1999 to
            // 2998.
            if (i>0 && i%commitCount==0) {
                try {
                    insertAppUser(startIdx);
                    logger.info("insert app user : {}", startIdx);
                } catch(Exception e) {
                    // A failed batch is only logged, and the loop goes on to the later batches.
                    logger.info("error : {}", e);
                }
            }
            startIdx++;

        }

        // By now startIdx equals gengerateUserCount, the number of loop steps rather than the
        // number of rows confirmed inserted.
        logger.info(" insert app user count : {}", startIdx);


        return RepeatStatus.FINISHED;
    }

    private void insertAppUser( int startIdx ) {

        BatchPreparedStatementSetter dummyUserSetter = new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                // i is the 0-based position inside this batch, so the suffix runs from startIdx to
                // startIdx + commitCount - 1.
                ps.setString( 1, "tms-"+(startIdx+i)); // user id
                ps.setString( 2, "uuid-"+(startIdx+i)); // uuid
                ps.setString( 3, "token-"+(startIdx+i));  // token
            }

            @Override
            public int getBatchSize() {
                return commitCount;
            }
        };

        jdbcTemplate.batchUpdate(insertDummyUser, dummyUserSetter);

    }
}
