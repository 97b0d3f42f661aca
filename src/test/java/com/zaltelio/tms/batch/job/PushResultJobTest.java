package com.zaltelio.tms.batch.job;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * The push result job as the program runs it: a campaign's and an auto send's push results in the push queue log, the
 * job's Quartz job fired, then the send lists, hourly statistics, opens, clicks, link counts, check flags and the agent
 * send rows of the failed pushes switched to SMS, LMS or Kakao.
 */
@SpringJUnitConfig(locations = "classpath:applicationContext.xml")
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PushResultJobTest {

    @Autowired
    Scheduler scheduler;

    @Autowired
    JdbcTemplate jdbc;

    /**
     * Per-class lifecycle lets this non-static method use the injected beans, so the data are
     * loaded and the job is run once for all tests. The second-run test expects no change, so test
     * order does not matter.
     */
    @BeforeAll
    void applyResults() throws Exception {
        new ResourceDatabasePopulator(new ClassPathResource("push-result-test-data.sql")).execute(jdbc.getDataSource());
        run(scheduler, jdbc, "pushResultJobDetail", "pushResultJob");
    }

    /** Fires the program's Quartz job and waits until one more execution of the batch job has ended. */
    static void run(Scheduler scheduler, JdbcTemplate jdbc, String jobDetail, String jobName) throws Exception {
        // Counts only COMPLETED executions of the named job. A failed or stopped run never raises
        // it, so the wait runs out and the assertion fails.
        String ended = "SELECT COUNT(*) FROM BATCH_JOB_EXECUTION E JOIN BATCH_JOB_INSTANCE I ON I.JOB_INSTANCE_ID = E.JOB_INSTANCE_ID"
                + " WHERE I.JOB_NAME = ? AND E.STATUS = 'COMPLETED'";
        // Taken before the trigger, because executions of earlier runs are already counted.
        int before = jdbc.queryForObject(ended, Integer.class, jobName);
        // Quartz runs the job on its own thread, hence the polling.
        scheduler.triggerJob(JobKey.jobKey(jobDetail));
        // At most 300 polls of 100 ms, about 30 s.
        for (int i = 0; i < 300 && jdbc.queryForObject(ended, Integer.class, jobName) == before; i++) {
            Thread.sleep(100);
        }
        assertEquals(before + 1, jdbc.queryForObject(ended, Integer.class, jobName), jobName + " not completed");
    }

    /** Each member's result and delivered time on the campaign's and the auto send's list; every log row checked. */
    @Test
    void sendListsGetTheResultsAndTheLogIsChecked() {
        // IFNULL keeps the trailing colon when there is no delivered time. CONCAT_WS would skip
        // the NULL and give c2:1002.
        assertEquals(List.of("c1:1000:20240801101500", "c2:1002:", "c3:2006:", "TMS-8904:8000:"), jdbc.queryForList("SELECT CONCAT_WS(':',"
                + " TMS_M_ID, ERROR_CODE, IFNULL(DELIVER_TIME, '')) FROM TMS_SEND_LIST_08 WHERE POST_ID = '2024080100001' ORDER BY 1", String.class));
        assertEquals(List.of("a1:1000:20240801093000", "a2:4400:", "a3:1111:"), jdbc.queryForList("SELECT CONCAT_WS(':', TMS_M_ID, ERROR_CODE,"
                + " IFNULL(DELIVER_TIME, '')) FROM TMS_AUTO_SEND_LIST WHERE WORKDAY = '20240801' ORDER BY 1", String.class));
        // This gives one distinct Y only when every log row of both sends is checked.
        assertEquals(List.of("Y"), jdbc.queryForList("SELECT DISTINCT CHECK_FLAG FROM TMS_PUSH_QUEUE_LOG WHERE REQ_UID IN"
                + " ('CC2024080100001', 'AA20240801_7_1')", String.class));
    }

    /** Per send and hour: fail and pushed from S, opens and clicks by OS from R and C; the opener, clickers and links. */
    @Test
    void statisticsOpensAndClicksPerSendAndHour() {
        // Per hour: fail, pushed, opens (all, Android, iOS), clicks (all, Android, iOS). The 1 + 2
        // failures are the 3 that the second-run test expects.
        assertEquals(List.of("0801:10:1:1:1:1:0:2:2:0", "0801:11:2:0:0:0:0:0:0:0"), jdbc.queryForList("SELECT CONCAT_WS(':', MMDD, HH24, FAIL_CNT,"
                + " PUSHED_CNT, OPEN_CNT, OPEN_CNT_ANDROID, OPEN_CNT_IOS, CLICK_CNT, CLICK_CNT_ANDROID, CLICK_CNT_IOS) FROM TMS_CAMP_HOUR_STAT"
                + " WHERE POST_ID = '2024080100001' ORDER BY 1", String.class));
        assertEquals(List.of("7:0801:09:2:1:1:0:1:2:0:2"), jdbc.queryForList("SELECT CONCAT_WS(':', SEQNO, MMDD, HH24, FAIL_CNT, PUSHED_CNT,"
                + " OPEN_CNT, OPEN_CNT_ANDROID, OPEN_CNT_IOS, CLICK_CNT, CLICK_CNT_ANDROID, CLICK_CNT_IOS) FROM TMS_AUTO_HOUR_STAT"
                + " WHERE WORKDAY = '20240801'", String.class));
        assertEquals(List.of("2024080100001:c1", "20240801_7:a1"), jdbc.queryForList("SELECT CONCAT(POST_ID, ':', TMS_M_ID) FROM TMS_OPEN_LIST"
                + " WHERE POST_ID LIKE '20240801%' ORDER BY 1", String.class));
        assertEquals(List.of("2024080100001:c1", "2024080100001:c1", "20240801_7:a1", "20240801_7:a1"), jdbc.queryForList("SELECT CONCAT(POST_ID,"
                + " ':', TMS_M_ID) FROM TMS_CLICK_LIST WHERE POST_ID LIKE '20240801%' ORDER BY 1", String.class));
        assertEquals(List.of("2024080100001:L1:http://x/1:1", "2024080100001:L2:http://x/2:1", "20240801_7:L9:http://y/9:2"), jdbc.queryForList(
                "SELECT CONCAT_WS(':', POST_ID, CLICK_ID, CLICK_URL, CLICK_CNT) FROM TMS_CLICK_LINK_STAT WHERE POST_ID LIKE '20240801%' ORDER BY 1", String.class));
    }

    /** Only failed pushes with an SMS, LMS or Kakao resend type are switched, not a campaign's marketing push. */
    @Test
    void failedPushesBecomeOneAgentSendRowEach() {
        // The SMS row has no subject field because its SUBJECT is NULL, which CONCAT_WS skips.
        assertEquals(List.of("LMS:01022220002:0215880001:subject a2:long a2:AA20240801_7_1:20240801_7:TMS_AUTO_SEND_LIST:a2:AUTO",
                "SMS:01011110002:0215880001:hi c2:CC2024080100001:2024080100001:TMS_SEND_LIST_08:c2:CAMP"), jdbc.queryForList("SELECT CONCAT_WS(':',"
                + " MSG_TYPE, PHONE_NUMBER, CALLBACK_NUMBER, SUBJECT, MESSAGE, REQUEST_UID, ETC1, ETC2, ETC3, ETC4) FROM IMC_SMS_MSG"
                + " WHERE REQUEST_UID IN ('CC2024080100001', 'AA20240801_7_1') ORDER BY 1", String.class));
        assertEquals(List.of("SENDER-KEY-1:01011110003:TPL01:kakao c3:NO:CC2024080100001:2024080100001:TMS_SEND_LIST_08:c3:CAMP"),
                jdbc.queryForList("SELECT CONCAT_WS(':', SENDER_KEY, PHONE_NUMBER, TEMPLATE_CODE, MESSAGE, RESEND_MT_TYPE, REQUEST_UID, ETC1, ETC2,"
                + " ETC3, ETC4) FROM IMC_AT_BIZ_MSG WHERE REQUEST_UID = 'CC2024080100001'", String.class));
    }

    /** Checked rows are not read again: a second run changes no statistics and switches nothing more. */
    @Test
    void aSecondRunAppliesNothingTwice() throws Exception {
        run(scheduler, jdbc, "pushResultJobDetail", "pushResultJob");
        assertEquals(3, jdbc.queryForObject("SELECT SUM(FAIL_CNT) FROM TMS_CAMP_HOUR_STAT WHERE POST_ID = '2024080100001'", Integer.class));
        // L9's two clicks from the first run.
        assertEquals(2, jdbc.queryForObject("SELECT CLICK_CNT FROM TMS_CLICK_LINK_STAT WHERE CLICK_ID = 'L9'", Integer.class));
        // Still the one SMS and the one LMS row.
        assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM IMC_SMS_MSG WHERE REQUEST_UID IN ('CC2024080100001', 'AA20240801_7_1')", Integer.class));
    }
}
