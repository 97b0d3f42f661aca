/*
 * Seeds waiting targeting messages from an SQL script and points message 3002 at the test database
 * with an encrypted password. It also writes one target file and two audience files, then fires
 * the targeting scheduler's Quartz job once and waits until 13 per-message batch executions have
 * ended. The class keeps one instance and setup runs once, so every test reads the same send list,
 * target error list and per-message counts. Small helpers turn those rows into sorted strings. The
 * last test sets one message back to waiting and fires the job a second time.
 */
package com.zaltelio.tms.batch.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltelio.tms.common.security.ZaltelioEncryptor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * The targeting job as the program runs it: messages of each target type waiting in the schedule, the targeting
 * scheduler's Quartz job fired once, then the send list, the counts and the target error list it leaves.
 */
@SpringJUnitConfig(locations = "classpath:applicationContext.xml")
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TargetingJobTest {

    @Autowired
    Scheduler scheduler;

    @Autowired
    JdbcTemplate jdbc;

    /**
     * Supplies the encryption key, the target file upload path and the audience base URL.
     */
    @Autowired
    @Qualifier("config")
    Properties config;

    @BeforeAll
    void targetWaitingMessages() throws Exception {
        new ResourceDatabasePopulator(new ClassPathResource("targeting-test-data.sql")).execute(jdbc.getDataSource());
        // The plain password "tms" is stored encrypted with the configured key, so message 3002
        // reads its audience from the test database itself.
        jdbc.update("UPDATE TMS_MSG_TARGET_INFO SET DB_URL = ?, DB_PWD = ? WHERE MSG_ID = 3002", System.getProperty("tms.jdbc.url"),
                ZaltelioEncryptor.encrypt("tms", config.getProperty("tms.db.enc.key"), false));
        // Six rows: u3's email is malformed, u4 repeats u1's email and u2 appears twice. The three
        // rejected rows show up as the DE, IE:u3 and OE:u2 errors and the 6/3/1/1/1 counts below.
        write(Paths.get(config.getProperty("target.file.upload.path"), "t3001.csv"), "TMS_M_ID,TMS_M_NAME,TMS_M_EMAIL,FIELD1\n"
                + "u1,Kim,kim@example.com,a\nu2,Lee,lee@example.com,b\nu3,Park,not-an-email,c\nu4,Choi,kim@example.com,d\n"
                + "u5,Jung,jung@example.com,e\nu2,Lee2,lee2@example.com,f\n");
        // The base URL is a file: URL; dropping that prefix leaves the directory under which
        // audiences/<number>.txt files are read.
        Path audiences = Paths.get(config.getProperty("amc.base.url").substring("file:".length()), "audiences");
        write(audiences.resolve("9005.txt"), "u1\nu2\nu3\n");
        write(audiences.resolve("9006.txt"), "u1\nu5\n");

        scheduler.triggerJob(JobKey.jobKey("targetingJobDetail"));
        // One trigger starts a job for each waiting message, so the wait covers every msg.id from
        // 3001 to 3013.
        awaitEndedJobs("3001", "3013", 13);
    }

    /** A file message with de-duplication: rows written, split over both servers, counts and error rows. */
    @Test
    void fileMessageGoesToTheSendListAndTheErrorList() {
        assertEquals(3, members("2024050100001").size());
        assertEquals(List.of("DE", "IE:u3", "OE:u2"), errors(3001));
        assertEquals("6/3/1/1/1", counts(3001));
        assertEquals(0, (int) jdbc.queryForObject("SELECT COUNT(*) FROM TMS_SEND_TEMP_LIST", Integer.class));
        // For each server, TARGET_CNT must equal the send-list rows written for it and be above
        // zero, which proves the members were split over both servers.
        List<Map<String, Object>> servers = jdbc.queryForList("SELECT S.TARGET_CNT, (SELECT COUNT(*) FROM TMS_SEND_LIST_05 L"
                + " WHERE L.POST_ID = S.POST_ID AND L.SERVER_ID = S.SERVER_ID) ROWS_IN_LIST FROM TMS_TARGET_SERVER S WHERE POST_ID = '2024050100001'");
        for (Map<String, Object> server : servers) {
            assertEquals(((Number) server.get("ROWS_IN_LIST")).intValue(), ((Number) server.get("TARGET_CNT")).intValue(), servers.toString());
            assertTrue(((Number) server.get("ROWS_IN_LIST")).intValue() > 0, servers.toString());
        }
    }

    /** DB, COND, REL (A/B) and AMC (email and push) messages: each reader's rows, its count, its rejected members. */
    @Test
    void eachTargetTypeReadsItsAudience() {
        assertEquals(List.of("c1:01022223333", "c2:01133334444"), jdbc.queryForList("SELECT CONCAT(TMS_M_ID, ':', TMS_M_PHONE) FROM"
                + " TMS_SEND_LIST_05 WHERE POST_ID = '2024050100002' ORDER BY 1", String.class));
        assertEquals(List.of("IE:c3", "IE:c4"), errors(3002));
        // Four targets, two inserted and two filtered: c3 and c4.
        assertEquals("4/2/2/0/0", counts(3002));
        // The stored jdbc.password must be at least 16 characters. The plain "tms" has three, so a
        // password kept in clear text fails the match.
        assertTrue(jdbc.queryForObject("SELECT C.SHORT_CONTEXT FROM BATCH_JOB_EXECUTION_CONTEXT C JOIN BATCH_JOB_EXECUTION_PARAMS P ON"
                + " P.JOB_EXECUTION_ID = C.JOB_EXECUTION_ID AND P.KEY_NAME = 'msg.id' AND P.STRING_VAL = '3002'", String.class)
                .matches(".*\"jdbc.password\":\"[^\"]{16,}\".*"), "the target database password is kept encrypted");

        // The push message writes each member's device id and token; u4 is rejected.
        assertEquals(List.of("u1:11:tok-11", "u5:15:tok-15"), jdbc.queryForList("SELECT CONCAT(TMS_M_ID, ':', DEVICE_ID, ':', TMS_M_TOKEN)"
                + " FROM TMS_SEND_LIST_05 WHERE POST_ID = '2024050100003' ORDER BY 1", String.class));
        assertEquals(List.of("IE:u4"), errors(3003));
        assertEquals("3/2/1/0/0", counts(3003));

        // The A/B message splits its inserted members over two post ids, two each: 5 targets, 4
        // inserted, 1 filtered.
        assertEquals(List.of("u1", "u2"), members("2024050100004"));
        assertEquals(List.of("u4", "u5"), members("2024050100014"));
        assertEquals("5/4/1/0/0", counts(3004));

        assertEquals(List.of("u1", "u2"), members("2024050100005"));
        assertEquals(List.of("IE:u3"), errors(3005));
        assertEquals("3/2/1/0/0", counts(3005));
        // The AMC push message lists u1 and u5 with devices, and its targeting user list keeps the
        // same two.
        assertEquals(List.of("u1:11", "u5:15"), jdbc.queryForList("SELECT CONCAT(TMS_M_ID, ':', DEVICE_ID) FROM TMS_SEND_LIST_05"
                + " WHERE POST_ID = '2024050100006' ORDER BY 1", String.class));
        assertEquals(2, (int) jdbc.queryForObject("SELECT COUNT(*) FROM TMS_AMC_TARGETING_USER_LIST WHERE MSG_ID = 3006", Integer.class));
        // an AMC message of several channels whose first channel is push; a COND message with conditions and no session period
        assertEquals(List.of("u1:11", "u5:15"), jdbc.queryForList("SELECT CONCAT(TMS_M_ID, ':', DEVICE_ID) FROM TMS_SEND_LIST_05"
                + " WHERE POST_ID = '2024050100012' ORDER BY 1", String.class));
        // Four targets, three inserted, u4 rejected.
        assertEquals(List.of("u1", "u2", "u5"), members("2024050100013"));
        assertEquals(List.of("IE:u4"), errors(3013));
        assertEquals("4/3/1/0/0", counts(3013));
    }

    /** A message of several channels: a target that fails any of them goes to the error list. */
    @Test
    void targetFailingOneOfTheChannelsIsRejected() {
        // Messages 3010 and 3011 each keep one member and reject one that fails a channel.
        assertEquals(List.of("u1"), members("2024050100010"));
        assertEquals(List.of("IE:u3"), errors(3010));
        assertEquals(List.of("u1"), members("2024050100011"));
        assertEquals(List.of("IE:c5"), errors(3011));
        assertEquals("2/1/1/0/0", counts(3011));
    }

    /** A message the user cancelled: its job is stopped and writes nothing. */
    @Test
    void cancelledMessageIsStopped() {
        // The cancelled message writes no rows, and its execution ends STOPPED, not COMPLETED.
        assertEquals(List.of(), members("2024050100007"));
        assertEquals("STOPPED", jdbc.queryForObject("SELECT E.STATUS FROM BATCH_JOB_EXECUTION E JOIN BATCH_JOB_EXECUTION_PARAMS P"
                + " ON P.JOB_EXECUTION_ID = E.JOB_EXECUTION_ID AND P.KEY_NAME = 'msg.id' AND P.STRING_VAL = '3007'", String.class));
    }

    /** An all-device COND message: the non-member's and the members' devices, each once, split over both servers. */
    @Test
    void allDeviceMessageWritesMembersAndNonMembers() {
        // TMS-16 is the non-member's device; with u1 to u5, six targets are all inserted and none
        // are dropped.
        assertEquals(List.of("TMS-16", "u1", "u2", "u3", "u4", "u5"), members("2024050100008"));
        assertEquals("6/6/0/0/0", counts(3008));
        assertEquals(2, (int) jdbc.queryForObject("SELECT COUNT(*) FROM TMS_TARGET_SERVER S WHERE POST_ID = '2024050100008' AND TARGET_CNT > 0"
                + " AND TARGET_CNT = (SELECT COUNT(*) FROM TMS_SEND_LIST_05 L WHERE L.POST_ID = S.POST_ID AND L.SERVER_ID = S.SERVER_ID)", Integer.class));
    }

    /** A job's end sets its message CO or ER and frees it: a completed message set back to WA is targeted again. */
    @Test
    void endedMessageCanBeTargetedAgain() throws Exception {
        // Message 3008 ended CO and 3009 ended ER.
        assertEquals(List.of("CO", "ER"), jdbc.queryForList("SELECT TARGET_STATUS FROM TMS_MSG_TARGET_INFO WHERE MSG_ID IN (3008, 3009)"
                + " ORDER BY MSG_ID", String.class));
        jdbc.update("UPDATE TMS_MSG_TARGET_INFO SET TARGET_STATUS = 'WA' WHERE MSG_ID = 3008");
        Thread.sleep(5000); // the job parameter req.time is the launch time in 5 s steps: a later step, a new job instance
        scheduler.triggerJob(JobKey.jobKey("targetingJobDetail"));
        // Two ended executions for 3008 are expected: the one from setup and the new one.
        awaitEndedJobs("3008", "3008", 2);
        assertEquals("CO", jdbc.queryForObject("SELECT TARGET_STATUS FROM TMS_MSG_TARGET_INFO WHERE MSG_ID = 3008", String.class));
        // The same members and counts as after the first run show that the rerun did not add rows
        // twice.
        assertEquals(List.of("TMS-16", "u1", "u2", "u3", "u4", "u5"), members("2024050100008"));
        assertEquals("6/6/0/0/0", counts(3008));
    }

    /**
     * Counts executions whose msg.id parameter lies in the range and whose END_TIME is set,
     * whatever their status, so stopped jobs count too. The range is compared as strings, which
     * matches numeric order for these four-digit ids. Polls every 100 ms for at most 600 rounds,
     * about 60 s.
     */
    private void awaitEndedJobs(String firstMsgId, String lastMsgId, int jobs) throws Exception {
        String ended = "SELECT COUNT(*) FROM BATCH_JOB_EXECUTION E JOIN BATCH_JOB_EXECUTION_PARAMS P ON P.JOB_EXECUTION_ID = E.JOB_EXECUTION_ID"
                + " AND P.KEY_NAME = 'msg.id' WHERE P.STRING_VAL BETWEEN ? AND ? AND E.END_TIME IS NOT NULL";
        for (int i = 0; i < 600 && jdbc.queryForObject(ended, Integer.class, firstMsgId, lastMsgId) < jobs; i++) {
            Thread.sleep(100);
        }
        assertEquals(jobs, jdbc.queryForObject(ended, Integer.class, firstMsgId, lastMsgId), "targeting jobs not ended");
    }

    private List<String> members(String postId) {
        return jdbc.queryForList("SELECT TMS_M_ID FROM TMS_SEND_LIST_05 WHERE POST_ID = ? ORDER BY 1", String.class, postId);
    }

    /**
     * A DE row is shown without its member, and the others as code:member, for example "IE:u3".
     * Sorting makes insertion order irrelevant.
     */
    private List<String> errors(long msgId) {
        return jdbc.queryForList("SELECT IF(ERROR_CODE = 'DE', 'DE', CONCAT(ERROR_CODE, ':', TMS_M_ID)) FROM TMS_TARGET_ERROR_LIST"
                + " WHERE MSG_ID = ? ORDER BY 1", String.class, msgId);
    }

    /** TARGET_CNT/INSERT_CNT/FILTER_CNT/ERROR_CNT/DUP_CNT of the message */
    private String counts(long msgId) {
        // For example, message 3001 gives "6/3/1/1/1".
        return jdbc.queryForObject("SELECT CONCAT_WS('/', TARGET_CNT, INSERT_CNT, FILTER_CNT, ERROR_CNT, DUP_CNT) FROM TMS_MSG_TARGET_INFO"
                + " WHERE MSG_ID = ?", String.class, msgId);
    }

    /**
     * Parent directories are created first so a fresh path works; Files.write with no options
     * creates the file or overwrites an existing one.
     */
    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }
}
