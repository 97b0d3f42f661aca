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
 * The optimisation job as the program runs it: follow-up sends waiting in the optimisation schedule, the scheduler's
 * Quartz job fired once, then the follow-up send lists, their servers and counts, and the schedules' end states.
 */
@SpringJUnitConfig(locations = "classpath:applicationContext.xml")
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class OptmzJobTest {

    @Autowired
    Scheduler scheduler;

    @Autowired
    JdbcTemplate jdbc;

    @BeforeAll
    void runWaitingSchedules() throws Exception {
        new ResourceDatabasePopulator(new ClassPathResource("optmz-test-data.sql")).execute(jdbc.getDataSource());

        // One firing is expected to launch every waiting follow-up job.
        scheduler.triggerJob(JobKey.jobKey("optmzManualChnTargetJobDetail"));
        String ended = "SELECT COUNT(*) FROM BATCH_JOB_EXECUTION E JOIN BATCH_JOB_INSTANCE I ON I.JOB_INSTANCE_ID = E.JOB_INSTANCE_ID"
                + " WHERE I.JOB_NAME = 'optmzManualChannelJob' AND E.END_TIME IS NOT NULL";
        // Waits up to 60 seconds for nine ended executions and for no Quartz job still running.
        for (int i = 0; i < 600 && (jdbc.queryForObject(ended, Integer.class) < 9 || !scheduler.getCurrentlyExecutingJobs().isEmpty()); i++) {
            Thread.sleep(100);
        }
        // Counts every optmzManualChannelJob execution in the database, not only this firing's.
        assertEquals(9, jdbc.queryForObject(ended, Integer.class), "optimisation jobs not ended");
    }

    /** Each target type: exactly the parent's members of that result, split over the channel's servers, counted, COMPLETE. */
    @Test
    void eachTargetTypeGetsTheMatchingMembers() {
        assertEquals(List.of("m1", "m2", "m3", "m5"), members("2024070100001"));
        assertEquals(List.of("m4"), members("2024070100002"));
        assertEquals(List.of("m1", "m2", "m5"), members("2024070100003"));
        assertEquals(List.of("m3"), members("2024070100004"));
        assertEquals(List.of("m1", "m5"), members("2024070100005"));
        assertEquals(List.of("m2"), members("2024070100006"));
        assertEquals(List.of("EM:3:Kim:kim@example.com:a"), jdbc.queryForList("SELECT CONCAT_WS(':', CHN_TYPE, CHUNK_ID, TMS_M_NAME,"
                + " TMS_M_EMAIL, FIELD1) FROM TMS_SEND_LIST_07 WHERE POST_ID = '2024070100005' AND TMS_M_ID = 'm1'", String.class));
        assertEquals(List.of("SM:03"), jdbc.queryForList("SELECT CONCAT(CHN_TYPE, ':', SERVER_ID) FROM TMS_SEND_LIST_07 WHERE POST_ID = '2024070100004'", String.class));
        // the S list (4 rows) on both email servers, each server's count its rows
        assertEquals(List.of("01:2:2", "02:2:2"), servers("2024070100001"));
        // Builds post ids 2024070100001 to 2024070100006; the single digit fits only up to 9.
        for (int post = 1; post <= 6; post++) {
            String postId = "202407010000" + post;
            // TARGET_CNT equals the rows written, with no duplicates and JOB_STATUS 40.
            assertEquals(members(postId).size() + "/0/40", counts(postId));
            for (String server : servers(postId)) {
                String[] s = server.split(":");
                // Each server's TARGET_CNT equals that server's rows in the send list.
                assertEquals(s[1], s[2], postId + " " + server);
            }
        }
        assertEquals(List.of("2024070100004:03:4004:SM:Y:10"), jdbc.queryForList("SELECT CONCAT_WS(':', POST_ID, SERVER_ID, MSG_ID, CHN_TYPE,"
                + " STEP_APPROVAL_USE_YN, JOB_STATUS) FROM TMS_CAMP_SCHEDULE WHERE POST_ID = '2024070100004'", String.class));
        // Two schedule rows for post 1, one for each email server.
        assertEquals(2, (int) jdbc.queryForObject("SELECT COUNT(*) FROM TMS_CAMP_SCHEDULE WHERE POST_ID = '2024070100001'", Integer.class));
    }

    /** De-duplication by the new channel's address: m1 and m5 share an email, so one of them goes and is counted. */
    @Test
    void deduplicationDropsAndCountsASharedAddress() {
        assertEquals(List.of("kim@example.com", "lee@example.com", "park@example.com"), jdbc.queryForList("SELECT TMS_M_EMAIL FROM TMS_SEND_LIST_07"
                + " WHERE POST_ID = '2024070100007' ORDER BY 1", String.class));
        // Three targets and one duplicate dropped.
        assertEquals("3/1/40", counts("2024070100007"));
        assertEquals(1, members("2024070100008").size());
        assertEquals("1/1/40", counts("2024070100008"));
        // The temporary rows of both de-duplicated sends are removed.
        assertEquals(0, (int) jdbc.queryForObject("SELECT COUNT(*) FROM TMS_SEND_TEMP_LIST WHERE MSG_ID IN (4007, 4008)", Integer.class));
    }

    /** A root schedule is completed without a job; a job that fails leaves its schedule in error. */
    @Test
    void rootScheduleCompletesAndAFailedJobIsAnError() {
        // A root schedule ends with 40 and zero counts while its own send list is left as it was.
        assertEquals("0/0/40", counts("2024060100001"));
        assertEquals(6, jdbc.queryForObject("SELECT COUNT(*) FROM TMS_SEND_LIST_06 WHERE POST_ID = '2024060100001'", Integer.class));
        // No job was launched for the root schedule.
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM BATCH_JOB_EXECUTION_PARAMS WHERE KEY_NAME = 'post.id'"
                + " AND STRING_VAL = '2024060100001'", Integer.class));
        // The failed job's schedule ends with 90 and no campaign schedule.
        assertEquals("0/0/90", counts("2024070100009"));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM TMS_CAMP_SCHEDULE WHERE POST_ID = '2024070100009'", Integer.class));
    }

    private List<String> members(String postId) {
        return jdbc.queryForList("SELECT TMS_M_ID FROM TMS_SEND_LIST_07 WHERE POST_ID = ? ORDER BY 1", String.class, postId);
    }

    /** SERVER_ID:TARGET_CNT:rows of the server in the send list */
    private List<String> servers(String postId) {
        // ORDER BY 1 sorts the joined strings, which puts them in SERVER_ID order for the servers
        // used here.
        return jdbc.queryForList("SELECT CONCAT_WS(':', S.SERVER_ID, S.TARGET_CNT, (SELECT COUNT(*) FROM TMS_SEND_LIST_07 L WHERE L.POST_ID = S.POST_ID"
                + " AND L.SERVER_ID = S.SERVER_ID)) FROM TMS_TARGET_SERVER S WHERE S.POST_ID = ? ORDER BY 1", String.class, postId);
    }

    /** TARGET_CNT/DUP_CNT/JOB_STATUS of the optimisation schedule */
    private String counts(String postId) {
        return jdbc.queryForObject("SELECT CONCAT_WS('/', TARGET_CNT, DUP_CNT, JOB_STATUS) FROM TMS_OPTMZ_SCHEDULE WHERE POST_ID = ?",
                String.class, postId);
    }
}
