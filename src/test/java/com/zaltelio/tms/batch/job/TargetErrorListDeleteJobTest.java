/*
 * Seeds four target error rows for message 9901, dated two months back, the last day of last
 * month, the first of this month and now. It then fires the clean-up's Quartz job, polls the batch
 * tables until one more completed run appears, and reads which of the four rows are left.
 */
package com.zaltelio.tms.batch.job;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * The monthly target error list clean-up, fired through its Quartz job: rows of earlier months go, this month's stay.
 */
@SpringJUnitConfig(locations = "classpath:applicationContext.xml")
class TargetErrorListDeleteJobTest {

    @Autowired
    Scheduler scheduler;

    @Autowired
    JdbcTemplate jdbc;

    @Test
    void earlierMonthsRowsAreDeleted() throws Exception {
        jdbc.update("INSERT INTO TMS_TARGET_ERROR_LIST (CHN_TYPE, MSG_ID, TMS_M_ID, ERROR_CODE, REG_DATE) VALUES"
                + " ('EM', 9901, 'two-months-ago', 'IE', DATE_SUB(NOW(), INTERVAL 2 MONTH)),"
                + " ('EM', 9901, 'last-month', 'IE', LAST_DAY(DATE_SUB(NOW(), INTERVAL 1 MONTH))),"
                + " ('EM', 9901, 'this-month', 'IE', DATE_FORMAT(NOW(), '%Y-%m-01')), ('EM', 9901, 'today', 'IE', NOW())");

        // The completed count is taken before the trigger, because earlier runs in the same
        // database already count; only a rise shows that this run has ended.
        String ended = "SELECT COUNT(*) FROM BATCH_JOB_EXECUTION E JOIN BATCH_JOB_INSTANCE I ON I.JOB_INSTANCE_ID = E.JOB_INSTANCE_ID"
                + " WHERE I.JOB_NAME = 'targetErrorListDeleteJob' AND E.STATUS = 'COMPLETED'";
        int before = jdbc.queryForObject(ended, Integer.class);
        scheduler.triggerJob(JobKey.jobKey("targetErrorListDeleteJobDetail"));
        // Polls every 100 ms for at most 100 rounds, about 10 s, until the count moves.
        for (int i = 0; i < 100 && jdbc.queryForObject(ended, Integer.class) == before; i++) {
            Thread.sleep(100);
        }

        // Ordering by REG_DATE puts the first-of-month row ahead of today's row.
        assertEquals(List.of("this-month", "today"), jdbc.queryForList(
                "SELECT TMS_M_ID FROM TMS_TARGET_ERROR_LIST WHERE MSG_ID = 9901 ORDER BY REG_DATE", String.class));
    }
}
