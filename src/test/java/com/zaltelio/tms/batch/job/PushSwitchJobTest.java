package com.zaltelio.tms.batch.job;

import static com.zaltelio.tms.batch.job.PushResultJobTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.quartz.Scheduler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * The agents' result jobs and the push-switch update jobs as the program runs them: SMS, Kakao and FriendTalk send rows,
 * the three agent jobs' Quartz jobs fired, then the two update jobs': the agents' results on the push send lists, the
 * schedules' counts and the check flags. The agents' result codes are random, so the expectations are read from the logs.
 */
@SpringJUnitConfig(locations = "classpath:applicationContext.xml")
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PushSwitchJobTest {

    /**
     * Results of switched sends from the SMS and Kakao logs: only rows with ETC4 set, with ETC1 as
     * the post id and ETC3 as the member. The first SELECT's aliases name the union's columns.
     */
    static final String SW_RESULTS = "SELECT ETC1 POST_ID, ETC3 MEMBER_ID, REPORT_CODE, REPORT_DATE, CHECK_FLAG FROM IMC_SMS_MSG_LOG WHERE ETC4 IS NOT NULL"
            + " UNION ALL SELECT ETC1, ETC3, REPORT_CODE, REPORT_DATE, CHECK_FLAG FROM IMC_AT_BIZ_MSG_LOG WHERE ETC4 IS NOT NULL";

    @Autowired
    Scheduler scheduler;

    @Autowired
    JdbcTemplate jdbc;

    /**
     * The agent result jobs run first, so their log rows exist when the update jobs run.
     */
    @BeforeAll
    void agentsAnswerAndUpdatesRun() throws Exception {
        new ResourceDatabasePopulator(new ClassPathResource("push-switch-test-data.sql")).execute(jdbc.getDataSource());
        run(scheduler, jdbc, "smsResultJobDetail", "smsResultJob");
        run(scheduler, jdbc, "kakaoResultJobDetail", "kakaoResultJob");
        run(scheduler, jdbc, "friendTalkResultJobDetail", "friendTalkResultJob");
        run(scheduler, jdbc, "pushSwSmsUpdateJobDetail", "pushSwSmsUpdateJob");
        run(scheduler, jdbc, "pushSwKakaoUpdateJobDetail", "pushSwKakaoUpdateJob");
    }

    /** Every send row gets one result row with its agent's codes and leaves the send table. */
    @Test
    void agentJobsAnswerEachSendRow() {
        // ID > 9000 limits every check to the rows of this test's data.
        assertEquals(0, jdbc.queryForObject("SELECT (SELECT COUNT(*) FROM IMC_SMS_MSG WHERE ID > 9000) + (SELECT COUNT(*) FROM IMC_AT_BIZ_MSG"
                + " WHERE ID > 9000) + (SELECT COUNT(*) FROM IMC_FT_BIZ_MSG WHERE ID > 9000)", Integer.class));
        // SMS results are random, but always 0000 or 9999 with a report date.
        assertEquals(List.of("9001", "9002", "9003", "9004", "9011", "9012"), jdbc.queryForList("SELECT ID FROM IMC_SMS_MSG_LOG WHERE ID BETWEEN 9001 AND 9012"
                + " AND REPORT_CODE IN ('0000', '9999') AND REPORT_DATE IS NOT NULL ORDER BY ID", String.class));
        // Kakao results: 0000 or 2004 with no resend, or an SM resend that either succeeded or
        // failed with 3006 and then got 0000 or 2004 on the resend.
        assertEquals(List.of("9001", "9002", "9003", "9004"), jdbc.queryForList("SELECT ID FROM IMC_AT_BIZ_MSG_LOG WHERE ID > 9000 AND"
                + " (REPORT_CODE IN ('0000', '2004') AND RESEND_MT_TYPE = 'NO' OR RESEND_MT_TYPE = 'SM' AND (REPORT_CODE = '0000'"
                + " OR REPORT_CODE = '3006' AND RESEND_REPORT_CODE IN ('0000', '2004'))) ORDER BY ID", String.class));
        assertEquals(List.of("9001", "9002"), jdbc.queryForList("SELECT ID FROM IMC_FT_BIZ_MSG_LOG WHERE ID > 9000 AND REPORT_CODE IN ('0000', '2004')"
                + " ORDER BY ID", String.class));
    }

    /** Each switched send's result on its campaign or auto send-list row, the counts on the first server's schedule, checked. */
    @Test
    void updateJobsPutResultsOnSendListsAndSchedules() {
        // Each row yields 1 when the send list holds the log's code and, only for 0000, its report
        // date as the delivered time.
        assertEquals(List.of("1", "1", "1", "1"), jdbc.queryForList("SELECT CONCAT(S.ERROR_CODE, ':', IFNULL(S.DELIVER_TIME, '')) = CONCAT(R.REPORT_CODE, ':',"
                + " IF(R.REPORT_CODE = '0000', R.REPORT_DATE, '')) FROM TMS_SEND_LIST_09 S JOIN (" + SW_RESULTS + ") R ON R.POST_ID = S.POST_ID"
                + " AND R.MEMBER_ID = S.TMS_M_ID WHERE S.POST_ID = '2024090200001'", String.class));
        assertEquals(List.of("1", "1"), jdbc.queryForList("SELECT CONCAT(S.ERROR_CODE, ':', IFNULL(S.DELIVER_TIME, '')) = CONCAT(R.REPORT_CODE, ':',"
                + " IF(R.REPORT_CODE = '0000', R.REPORT_DATE, '')) FROM TMS_AUTO_SEND_LIST S JOIN (" + SW_RESULTS + ") R ON R.POST_ID = '20240902_4'"
                + " AND R.MEMBER_ID = S.TMS_M_ID WHERE S.WORKDAY = '20240902'", String.class));
        // MySQL sums the comparisons as 0 or 1: results other than 0000 give the fail count, and
        // 0000 results give the pushed count.
        String expected = "SELECT CONCAT(SUM(REPORT_CODE <> '0000'), ':', SUM(REPORT_CODE = '0000')) FROM (" + SW_RESULTS + ") R WHERE POST_ID = ?";
        // All counts go on server 01's schedule row; 02 stays at 0:0.
        assertEquals(List.of("01:" + jdbc.queryForObject(expected, String.class, "2024090200001"), "02:0:0"), jdbc.queryForList("SELECT CONCAT_WS(':',"
                + " SERVER_ID, SW_FAIL_CNT, SW_PUSHED_CNT) FROM TMS_CAMP_SCHEDULE WHERE POST_ID = '2024090200001' ORDER BY 1", String.class));
        assertEquals(List.of("01:" + jdbc.queryForObject(expected, String.class, "20240902_4"), "02:0:0"), jdbc.queryForList("SELECT CONCAT_WS(':',"
                + " SERVER_ID, SW_FAIL_CNT, SW_PUSHED_CNT) FROM TMS_AUTO_SCHEDULE WHERE WORKDAY = '20240902' ORDER BY 1", String.class));
        // Every switched result row except 9004 ends checked.
        assertEquals(List.of("9004:N"), jdbc.queryForList("SELECT CONCAT(ID, ':', CHECK_FLAG) FROM IMC_SMS_MSG_LOG WHERE ID > 9000 AND CHECK_FLAG <> 'Y'"
                + " UNION ALL SELECT CONCAT(ID, ':', CHECK_FLAG) FROM IMC_AT_BIZ_MSG_LOG WHERE ID > 9000 AND ETC4 IS NOT NULL AND CHECK_FLAG <> 'Y'", String.class));
    }

    /** When a group's batch fails (its first row names a missing list table), each row goes alone: only the rows applied count. */
    @Test
    void rowByRowFallbackCountsOnlyTheAppliedRows() {
        // Row 9012's random code, expected on f2's send-list row even though its group's batch
        // failed.
        String f2 = jdbc.queryForObject("SELECT REPORT_CODE FROM IMC_SMS_MSG_LOG WHERE ID = 9012", String.class);
        assertEquals(f2, jdbc.queryForObject("SELECT ERROR_CODE FROM TMS_SEND_LIST_09 WHERE TMS_M_ID = 'f2'", String.class));
        // Only f2 is counted, as one fail or one pushed.
        assertEquals("0000".equals(f2) ? "0:1" : "1:0", jdbc.queryForObject("SELECT CONCAT(SW_FAIL_CNT, ':', SW_PUSHED_CNT) FROM TMS_CAMP_SCHEDULE"
                + " WHERE POST_ID = '2024090200002'", String.class));
    }

    /** A later update run applies only the new results: the counts already added are not added again. */
    @Test
    void aLaterRunAddsOnlyNewResults() throws Exception {
        String counts = "SELECT CONCAT(SUM(SW_FAIL_CNT), ':', SUM(SW_PUSHED_CNT)) FROM TMS_CAMP_SCHEDULE WHERE POST_ID = '2024090200001'";
        String before = jdbc.queryForObject(counts, String.class);
        // A new send under post 2024090200003, so the other tests' checks on posts ending 01 and
        // 02 hold whatever order the tests run in.
        jdbc.update("INSERT INTO IMC_SMS_MSG (ID, MSG_TYPE, PHONE_NUMBER, MESSAGE, REQUEST_UID, ETC1, ETC2, ETC3, ETC4) VALUES (9021, 'SMS',"
                + " '01033330021', 'hi s4', 'CC2024090200003', '2024090200003', 'TMS_SEND_LIST_09', 's4', 'CAMP')");
        run(scheduler, jdbc, "smsResultJobDetail", "smsResultJob");
        run(scheduler, jdbc, "pushSwSmsUpdateJobDetail", "pushSwSmsUpdateJob");
        // Results already checked are not added to 2024090200001 again.
        assertEquals(before, jdbc.queryForObject(counts, String.class));
        assertEquals(1, jdbc.queryForObject("SELECT SW_FAIL_CNT + SW_PUSHED_CNT FROM TMS_CAMP_SCHEDULE WHERE POST_ID = '2024090200003'", Integer.class));
        assertTrue(jdbc.queryForList("SELECT CHECK_FLAG FROM IMC_SMS_MSG_LOG WHERE ID = 9021", String.class).contains("Y"));
    }
}
