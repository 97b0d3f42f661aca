/*
 * Drives the APNs feedback job and the private-server feedback job end to end through the
 * application context. It reuses a PushSendJobTest instance for its row builders, registry setup
 * and send-job runner. Each test puts devices and queued pushes in the database, either directly
 * or by running the push send job, and prepares feedback entries in Redis where needed. It then
 * launches a feedback job and checks queue status, log rows and device flags. The helper instance
 * is created here rather than by Spring, so the @BeforeEach wiring must run before any of its
 * methods are used.
 */
package com.zaltelio.tms.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.quartz.Scheduler;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * The feedback jobs through the program's context, after sends of the push send job (PushSendJobTest's
 * stand-ins and rows): Apple's dead tokens mark their devices, the private push server's feedback in Redis
 * ends the queued pushes.
 */
@SpringJUnitConfig(locations = "classpath:applicationContext.xml")
class FeedbackJobTest {

    /**
     * These are tokens of two iOS devices queued alongside IOS_OK that the APNs test expects to
     * end with DEL_YN 'Y'. Unlike IOS_OK, they are not among the registry lines that
     * PushSendJobTest.standIns writes.
     */
    static final String DEAD_1 = "dd00000000000000000000000000000000000000000000000000000000000001";
    static final String DEAD_2 = "dd00000000000000000000000000000000000000000000000000000000000002";

    @Autowired JdbcTemplate jdbc;
    @Autowired StringRedisTemplate redis;
    @Autowired JobLauncher jobLauncher;
    @Autowired Scheduler scheduler;
    @Autowired @Qualifier("pushSendJob") Job pushSendJob;
    @Autowired @Qualifier("apnsFeedbackJob") Job apnsFeedbackJob;
    @Autowired @Qualifier("privateFeedbackJob") Job privateFeedbackJob;
    @Autowired @Qualifier("config") Properties config;

    /**
     * This is a plain instance, not a bean, so its autowired fields stay null until standIns()
     * copies this test's beans into it.
     */
    final PushSendJobTest push = new PushSendJobTest();

    @BeforeEach
    void standIns() throws Exception {
        // Only the beans that the helpers used here read are copied: jdbc, redis, launcher, job
        // and config. ccs and pushResultService stay null, so the PushSendJobTest helpers that
        // touch them cannot be called through this instance.
        push.jdbc = jdbc;
        push.redis = redis;
        push.jobLauncher = jobLauncher;
        push.pushSendJob = pushSendJob;
        push.config = config;
        // This rewrites the registry file for each test and, on first use in the JVM, starts the
        // shared StandIns.
        push.standIns();
    }

    JobExecution run(Job job, JobParametersBuilder params) throws Exception {
        // A fresh quartz_job_date makes each launch a new job instance, so Spring Batch does not
        // reject it as already complete. nanoTime keeps two launches in the same millisecond
        // apart. The loop then waits up to 300 × 100 ms, about 30 s, for an end time before
        // requiring COMPLETED.
        JobExecution execution = jobLauncher.run(job, params.addLong("quartz_job_date", System.nanoTime()).toJobParameters());
        for (int i = 0; i < 300 && execution.getEndTime() == null; i++) {
            Thread.sleep(100);
        }
        assertEquals(BatchStatus.COMPLETED, execution.getStatus());
        return execution;
    }

    String delYn(long pushId) {
        // The device is reached through the push's log row, so this only works after the push has
        // left TMS_PUSH_QUEUE. queryForObject throws when there is no matching row or more than
        // one.
        return jdbc.queryForObject("SELECT D.DEL_YN FROM TMS_APP_DEVICE_LIST D JOIN TMS_PUSH_QUEUE_LOG L ON L.DEVICE_ID = D.DEVICE_ID "
                + "WHERE L.PUSH_ID = ?", String.class, pushId);
    }

    /** the queued push as the private server left it (30/3000), and its request id */
    String queued(int grp, long device) {
        // This puts a queue row directly in status 30 with code 3000, the state PushSendJobTest
        // sees after the private server takes a push, without running the send job.
        jdbc.update("INSERT INTO TMS_PUSH_QUEUE (APP_GRP_ID, APP_ID, DEVICE_ID, MSG_UID, REQ_UID, CUST_ID, PUSH_TYPE, SEND_STATUS, ERROR_CODE) "
                + "VALUES (?, 1, ?, 10301, 'CC-REQ-9', 'cust9', 'PM', '30', '3000')", grp, device);
        // This builds the request id that the feedback carries: push id, device id, REQ_UID and
        // CUST_ID joined by '&&', e.g. 57&&901&&CC-REQ-9&&cust9. MAX(PUSH_ID) is the row just
        // inserted only while nothing else inserts in between.
        return jdbc.queryForObject("SELECT MAX(PUSH_ID) FROM TMS_PUSH_QUEUE", Long.class) + "&&" + device + "&&CC-REQ-9&&cust9";
    }

    /** the log rows of a push: "code/recvTime set" */
    List<String> logged(String requestId) {
        // The request id is split back into push id and device id. Each matching log row yields
        // 'ERROR_CODE/flag', where the flag is the CONCAT of RECV_TIME IS NOT NULL; the tests
        // expect 1 when the time is set and 0 when it is not. The extra filters check that
        // REQ_UID, CUST_ID, OS and return type 'S' were copied into the log.
        return jdbc.queryForList("SELECT CONCAT(ERROR_CODE, '/', RECV_TIME IS NOT NULL) FROM TMS_PUSH_QUEUE_LOG WHERE PUSH_ID = ? "
                + "AND DEVICE_ID = ? AND REQ_UID = 'CC-REQ-9' AND CUST_ID = 'cust9' AND OS = 'A' AND RTN_TYPE = 'S'", String.class,
                requestId.split("&&")[0], requestId.split("&&")[1]);
    }

    String feedback(String requestId, String status, String time) {
        // A null status leaves the status key out entirely, and send_time and recv_time both get
        // the given text. For example, feedback(id, null, "1700000000000") has only request_id and
        // the two times.
        return "{\"request_id\":\"" + requestId + "\"" + (status == null ? "" : ",\"status\":\"" + status + "\"")
                + ",\"send_time\":\"" + time + "\",\"recv_time\":\"" + time + "\"}";
    }

    @Test
    void deadIosTokensOfAppleFeedbackMarkTheirDevicesInactive() throws Exception {
        // PRV_FLAG 'N' sends the group's iOS pushes straight to APNs. The pushes must reach the
        // log first, as the 1000 check on dead1 shows, because delYn joins through the log.
        int grp = push.appGroup("TFB-APNS", "N");
        push.message(10101);
        long live = push.queue(grp, "I", PushSendJobTest.IOS_OK, "Y", 10101, "PM");
        long dead1 = push.queue(grp, "I", DEAD_1, "Y", 10101, "PM");
        long dead2 = push.queue(grp, "I", DEAD_2, "Y", 10101, "PM");
        push.run("TFB-APNS");
        assertEquals("1000", push.result(dead1));

        // The APNs feedback job is keyed by group key and group id. Afterwards only the two dead
        // tokens' devices are flagged, and the live one stays 'N'.
        run(apnsFeedbackJob, new JobParametersBuilder().addString("app.grp.key", "TFB-APNS").addLong("app.grp.id", (long) grp));

        assertEquals("N", delYn(live));
        assertEquals("Y", delYn(dead1));
        assertEquals("Y", delYn(dead2));
    }

    @Test
    void privateServerFeedbackEndsItsPushesInTheQueueAndTheLog() throws Exception {
        // With PRV_FLAG 'Y', the three Android devices registered under TFB-PRV-A are all taken by
        // the private server. Their queue rows stay at 30/3000 and three feedback entries are left
        // in feedbacks:TFB-PRV-A.
        int grp = push.appGroup("TFB-PRV", "Y");
        push.message(10201);
        long delivered = push.queue(grp, "A", "gcm-token-android-0001", "Y", 10201, "PM");
        long failed = push.queue(grp, "A", "gcm-token-android-0002", "Y", 10201, "PM");
        long retry = push.queue(grp, "A", "gcm-token-android-0003", "Y", 10201, "PM");
        long device = push.device(delivered);
        // APPEND keeps the lines push.standIns wrote earlier in this test.
        Files.write(Paths.get(config.getProperty("standin.registry")), List.of("TFB-PRV-A " + device,
                "TFB-PRV-A " + push.device(failed), "TFB-PRV-A " + push.device(retry)), StandardOpenOption.APPEND);
        String key = "feedbacks:TFB-PRV-A";
        // Feedback left by an earlier run would break the size checks on this list.
        redis.delete(key);
        push.run("TFB-PRV");
        assertEquals("30/3000", push.result(delivered));
        // the server could not deliver two of the three it took
        List<String> left = redis.opsForList().range(key, 0, -1);
        assertEquals(3, left.size());
        // Each entry is found by the 'pushId&&' prefix of its request id. The status 1000 the
        // server wrote is replaced in place with 3102 for failed and 4000 for retry, while
        // delivered keeps 1000.
        for (int i = 0; i < left.size(); i++) {
            for (long[] status : new long[][] {{failed, 3102}, {retry, 4000}}) {
                if (left.get(i).contains("\"" + status[0] + "&&")) {
                    redis.opsForList().set(key, i, left.get(i).replace("\"1000\"", "\"" + status[1] + "\""));
                }
            }
        }

        // The private feedback job is keyed by the app key, not the group key.
        run(privateFeedbackJob, new JobParametersBuilder().addString("app.key", "TFB-PRV-A").addLong("app.grp.id", (long) grp));

        // delivered and failed move to the log with their feedback codes. After 4000, retry stays
        // in the queue as 35/4000.
        assertEquals("1000", push.result(delivered));
        assertEquals("3102", push.result(failed));
        assertEquals("35/4000", push.result(retry));
        // The log row carries the queue row's device, REQ_UID, OS and return type, and RECV_TIME
        // is stored as 14 characters. The job also empties the Redis list.
        Map<String, Object> log = jdbc.queryForMap("SELECT * FROM TMS_PUSH_QUEUE_LOG WHERE PUSH_ID = ?", delivered);
        assertEquals(device, ((Number) log.get("DEVICE_ID")).longValue());
        assertEquals("AA-REQ-1/A/S", log.get("REQ_UID") + "/" + log.get("OS") + "/" + log.get("RTN_TYPE"));
        assertEquals(14, ((String) log.get("RECV_TIME")).length());
        assertEquals(0, redis.opsForList().size(key));
    }

    @Test
    void feedbackWithoutStatusOrWithABadTimeStillEndsItsPushAndUnreadableFeedbackIsSkipped() throws Exception {
        int grp = push.appGroup("TFB-PARSE", "Y");
        String noStatus = queued(grp, 901);
        String badTime = queued(grp, 902);
        String key = "feedbacks:TFB-PARSE-A";
        redis.delete(key);
        // There are four entries: one with no status, one that is not JSON, one with no
        // request_id, and one whose time cannot be read.
        redis.opsForList().rightPushAll(key, feedback(noStatus, null, "1700000000000"), "not json",
                "{\"status\":\"1000\"}", feedback(badTime, "1000", "yesterday"));

        run(privateFeedbackJob, new JobParametersBuilder().addString("app.key", "TFB-PARSE-A").addLong("app.grp.id", (long) grp));

        // The status-less feedback is logged with code 3105 and a receive time. The unreadable
        // time still logs 1000, but without RECV_TIME. The two unusable entries are dropped while
        // the list is still drained.
        assertEquals(List.of("3105/1"), logged(noStatus));
        assertEquals(List.of("1000/0"), logged(badTime));
        assertEquals(0, redis.opsForList().size(key));
    }

    @Test
    void whenTheBatchFailsEachResultIsAppliedOnItsOwn() throws Exception {
        int grp = push.appGroup("TFB-FALLBACK", "Y");
        String first = queued(grp, 911);
        String unfit = queued(grp, 912);
        String retry = queued(grp, 913);
        String last = queued(grp, 914);
        String sending = queued(grp, 915);
        String key = "feedbacks:TFB-FALLBACK-A";
        redis.delete(key);
        // a status the log cannot hold fails the batch
        redis.opsForList().rightPushAll(key, feedback(first, "1000", "1700000000000"), feedback(unfit, "10000", "1700000000000"),
                feedback(retry, "2009", "1700000000000"), feedback(last, "1000", "1700000000000"), feedback(sending, "3002", "1700000000000"));

        run(privateFeedbackJob, new JobParametersBuilder().addString("app.key", "TFB-FALLBACK-A").addLong("app.grp.id", (long) grp));

        // After the batch fails, first and last are still logged one by one. unfit has no log row
        // and keeps its 30/3000 queue state. 2009 requeues retry as 35/2009, and 3002 leaves
        // sending queued as 32/3002, the code of StatusType.CCS_SENDING.
        assertEquals(List.of("1000/1"), logged(first));
        assertEquals(List.of("1000/1"), logged(last));
        assertEquals(List.of(), logged(unfit));
        assertEquals("30/3000", push.result(Long.parseLong(unfit.split("&&")[0])));
        assertEquals("35/2009", push.result(Long.parseLong(retry.split("&&")[0])));
        assertEquals("32/3002", push.result(Long.parseLong(sending.split("&&")[0])));
    }

    @Test
    void aRedisFailureFailsThePrivateFeedbackJob() throws Exception {
        // A plain string at the feedback key makes list commands on it fail with a Redis type
        // error. This test polls by itself because run() requires COMPLETED, while the job here
        // must end FAILED.
        redis.opsForValue().set("feedbacks:TFB-WRONGTYPE-A", "not a list");
        JobExecution execution = jobLauncher.run(privateFeedbackJob, new JobParametersBuilder().addString("app.key", "TFB-WRONGTYPE-A")
                .addLong("app.grp.id", 1L).addLong("quartz_job_date", System.nanoTime()).toJobParameters());
        for (int i = 0; i < 300 && execution.getEndTime() == null; i++) {
            Thread.sleep(100);
        }
        assertEquals(BatchStatus.FAILED, execution.getStatus());
    }
}
