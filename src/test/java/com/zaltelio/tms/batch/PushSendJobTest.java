/*
 * Runs the push send job end to end in the application context against the push servers that
 * StandIns provides. Each test inserts an app group with one iOS and one Android app, devices,
 * messages and queue rows, then launches pushSendJob with the group key. It reads back queue
 * status, log codes, inbox rows, device flags and what the servers received. The registry file
 * named by standin.registry decides which tokens and devices those servers know; standIns()
 * rewrites it before each test, and tests append their own lines. Config properties and bean
 * fields that a test changes are restored in finally blocks because later tests share the same
 * context.
 */
package com.zaltelio.tms.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.google.android.gcm.ccs.server.CcsConnectionManager;
import com.google.protobuf.TextFormat;
import com.zaltelio.tms.batch.service.impl.MgsRequestMDP;
import com.zaltelio.tms.common.security.ZaltelioEncryptor;
import com.zaltelio.tms.mq.model.MgsPush;
import com.zaltelio.tms.stubs.StandIns;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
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
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The push send job through the program's context, against the stand-ins of the push hosts: the rows the
 * platform writes (app group, apps, devices, messages, queue), the job started as the trigger starts it,
 * then the result codes in the queue and its log, the inbox, the devices and what the stand-ins received.
 */
@SpringJUnitConfig(locations = "classpath:applicationContext.xml")
class PushSendJobTest {

    /**
     * IOS_OK is written to the registry under 'apns' before every test; IOS_UNKNOWN never is.
     */
    static final String IOS_OK = "aa00000000000000000000000000000000000000000000000000000000000001";
    static final String IOS_UNKNOWN = "aa00000000000000000000000000000000000000000000000000000000000002";
    /**
     * This is used both as each Android app's GCM_API_KEY1 and as the first word of the registry
     * lines for tokens gcm-token-android-0001 and -0002.
     */
    static final String GCM_KEY = "AIzaStandInKey-0123456789";

    /**
     * It is static, so the servers start once per JVM and are shared by every test instance,
     * including FeedbackJobTest's helper.
     */
    static StandIns standIns;

    @Autowired
    JdbcTemplate jdbc;

    @Autowired
    StringRedisTemplate redis;

    @Autowired
    JobLauncher jobLauncher;

    @Autowired
    @Qualifier("pushResultServiceImpl")
    Object pushResultService;

    @Autowired
    @Qualifier("pushSendJob")
    Job pushSendJob;

    @Autowired
    @Qualifier("config")
    Properties config;

    @Autowired
    CcsConnectionManager ccs;

    @BeforeEach
    void standIns() throws Exception {
        // On the first call, stubs/certs.sh writes into /tmp/tms, and the JVM-wide trust store
        // properties point at its trust.p12 before StandIns starts. TLS clients created later in
        // this JVM then use that trust store.
        if (standIns == null) {
            new ProcessBuilder("bash", "stubs/certs.sh", "/tmp/tms").inheritIO().start().waitFor();
            System.setProperty("javax.net.ssl.trustStore", "/tmp/tms/standin/trust.p12");
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            standIns = new StandIns(config);
        }
        // This replaces the whole file, dropping every line appended by earlier tests.
        Files.write(Paths.get(config.getProperty("standin.registry")), List.of(
                "apns " + IOS_OK,
                GCM_KEY + " gcm-token-android-0001",
                GCM_KEY + " gcm-token-android-0002"));
    }

    /** An app group with an iOS and an Android app; returns the group id. */
    int appGroup(String key, String privateFlag) {
        jdbc.update("INSERT INTO TMS_APP_GRP (APP_GRP_KEY) VALUES (?)", key);
        // The id is read back by key, so group keys must differ across all tests sharing this
        // database.
        int grp = jdbc.queryForObject("SELECT APP_GRP_ID FROM TMS_APP_GRP WHERE APP_GRP_KEY = ?", Integer.class, key);
        // The iOS app is keyed key + '-I'. PUSH_CERT names a certificate file, and ENC_2_PA holds
        // a value encrypted with ZaltelioEncryptor under tms.db.enc.key. privateFlag goes into
        // PRV_FLAG of both apps.
        jdbc.update("INSERT INTO TMS_APP (APP_GRP_ID, APP_KEY, OS, PRV_FLAG, PUSH_CERT, ENC_2_PA) VALUES (?, ?, 'I', ?, 'ios-app.p12', ?)",
                grp, key + "-I", privateFlag, ZaltelioEncryptor.encrypt("changeit", config.getProperty("tms.db.enc.key"), false));
        // The Android app is keyed key + '-A' and gets GCM_KEY and a project number. Registry
        // lines for private-server devices use this key.
        jdbc.update("INSERT INTO TMS_APP (APP_GRP_ID, APP_KEY, OS, PRV_FLAG, GCM_API_KEY1, GCM_PROJECT_NUM) VALUES (?, ?, 'A', ?, ?, 1234567)",
                grp, key + "-A", privateFlag, GCM_KEY);
        return grp;
    }

    /** A device and its queued push; returns the push id. */
    long queue(int grp, String os, String token, String notiFlag, long msgUid, String pushType) {
        // The app is found by group and OS, so appGroup must have run first, and each group must
        // hold exactly one app per OS.
        int app = jdbc.queryForObject("SELECT APP_ID FROM TMS_APP WHERE APP_GRP_ID = ? AND OS = ?", Integer.class, grp, os);
        // Every call adds a new device row, even for a token already used.
        jdbc.update("INSERT INTO TMS_APP_DEVICE_LIST (SITE_ID, APP_GRP_ID, APP_ID, TOKEN, NOTI_FLAG, OS) VALUES (1, ?, ?, ?, ?, ?)",
                grp, app, token, notiFlag, os);
        long device = jdbc.queryForObject("SELECT MAX(DEVICE_ID) FROM TMS_APP_DEVICE_LIST", Long.class);
        // The push gets REQ_UID 'AA-REQ-1', CUST_ID 'cust' + device id and RESEND_TYPE 'SM'. Later
        // assertions look for these in the log, in feedback request ids and in MGS payload ids.
        jdbc.update("INSERT INTO TMS_PUSH_QUEUE (APP_GRP_ID, APP_ID, DEVICE_ID, MSG_UID, REQ_UID, CUST_ID, PUSH_TYPE, RESEND_TYPE) "
                + "VALUES (?, ?, ?, ?, 'AA-REQ-1', ?, ?, 'SM')", grp, app, device, msgUid, "cust" + device, pushType);
        // MAX returns the rows just inserted only while nothing else inserts concurrently.
        return jdbc.queryForObject("SELECT MAX(PUSH_ID) FROM TMS_PUSH_QUEUE", Long.class);
    }

    void message(long msgUid) {
        // The inbox checks in the HTTP test look for INAPP_CONTENT, PUSH_KEY and PUSH_VALUE from
        // this row.
        jdbc.update("INSERT INTO TMS_PUSH_MSG (MSG_UID, PUSH_TITLE, PUSH_MSG, MSG_TYPE, INAPP_CONTENT, PUSH_KEY, PUSH_VALUE, EXPIRE_DATE) "
                + "VALUES (?, 'title', 'hello', 'T', 'inbox text', 'l', 'http://link', '20991231000000')", msgUid);
    }

    long device(long pushId) {
        return jdbc.queryForObject("SELECT DEVICE_ID FROM TMS_PUSH_QUEUE WHERE PUSH_ID = ?", Long.class, pushId);
    }

    JobExecution run(String appGrpKey) throws Exception {
        // quartz_job_date makes each launch a new job instance. Then up to 300 × 100 ms is spent
        // waiting for the end time before COMPLETED is required.
        JobExecution execution = jobLauncher.run(pushSendJob, new JobParametersBuilder().addString("app.grp.key", appGrpKey)
                .addLong("quartz_job_date", System.currentTimeMillis()).toJobParameters());
        for (int i = 0; i < 300 && execution.getEndTime() == null; i++) {
            Thread.sleep(100);
        }
        assertEquals(BatchStatus.COMPLETED, execution.getStatus());
        return execution;
    }

    /** "code" of the push's log row (S), or "queue status/code" while it is still queued. */
    String result(long pushId) {
        // A push still in TMS_PUSH_QUEUE reports 'SEND_STATUS/ERROR_CODE', e.g. '30/3000'.
        List<Map<String, Object>> queued = jdbc.queryForList("SELECT SEND_STATUS, ERROR_CODE FROM TMS_PUSH_QUEUE WHERE PUSH_ID = ?", pushId);
        if (!queued.isEmpty()) {
            return queued.get(0).get("SEND_STATUS") + "/" + queued.get(0).get("ERROR_CODE");
        }
        // Once a push has moved to the log, its 'S' rows' codes are joined by commas; two rows
        // would give '1000,1000'. A push found in neither table gives ''.
        return jdbc.queryForList("SELECT ERROR_CODE FROM TMS_PUSH_QUEUE_LOG WHERE PUSH_ID = ? AND RTN_TYPE = 'S'", String.class, pushId)
                .stream().collect(Collectors.joining(","));
    }

    String deleted(long pushId) {
        // This joins through the log row, so it only applies once the push has left the queue.
        return jdbc.queryForObject("SELECT D.DEL_YN FROM TMS_APP_DEVICE_LIST D JOIN TMS_PUSH_QUEUE_LOG L ON L.DEVICE_ID = D.DEVICE_ID "
                + "WHERE L.PUSH_ID = ?", String.class, pushId);
    }

    @Test
    void sendsToApnsAndGcmHttpAndRecordsEachCode() throws Exception {
        // A non-private group sends straight to APNs and GCM HTTP. The rows cover a known iOS
        // token, an opted-out iOS device (NOTI_FLAG 'N'), a malformed iOS token, two known GCM
        // tokens, an unknown GCM token, and a push with no device.
        int grp = appGroup("TGRP-HTTP", "N");
        message(6101);
        message(6102);
        long iosOk = queue(grp, "I", IOS_OK, "Y", 6101, "PM");
        long iosOff = queue(grp, "I", IOS_UNKNOWN, "N", 6101, "PM");
        long iosBad = queue(grp, "I", "not-a-token", "Y", 6101, "PM");
        long gcmOk = queue(grp, "A", "gcm-token-android-0001", "Y", 6101, "PM");
        long gcmUnknown = queue(grp, "A", "gcm-token-android-9999", "Y", 6101, "PM");
        long gcmOnly = queue(grp, "A", "gcm-token-android-0002", "Y", 6102, "OP");
        // DEVICE_ID -1 matches no device row; this push is expected to end with code 5000.
        jdbc.update("INSERT INTO TMS_PUSH_QUEUE (APP_GRP_ID, APP_ID, DEVICE_ID, MSG_UID, REQ_UID, PUSH_TYPE) VALUES (?, 1, -1, 6102, 'AA-REQ-1', 'OP')", grp);
        long invalid = jdbc.queryForObject("SELECT MAX(PUSH_ID) FROM TMS_PUSH_QUEUE", Long.class);
        // The GCM HTTP server's delivered list is shared by all tests, so only entries after this
        // count are compared.
        int gcmBefore = standIns.gcmHttp.delivered.size();

        run("TGRP-HTTP");

        assertEquals("1000", result(iosOk));
        assertEquals("4400", result(iosOff));
        assertEquals("1002", result(iosBad));
        assertEquals("1000", result(gcmOk));
        assertEquals("1000", result(gcmOnly));
        assertEquals("2006", result(gcmUnknown));
        // The unknown GCM token's device is flagged deleted at once, and the delivered device is
        // not.
        assertEquals("Y", deleted(gcmUnknown));
        assertEquals("5000", result(invalid));
        assertEquals("N", deleted(gcmOk));
        assertEquals("SM", jdbc.queryForObject("SELECT RESEND_TYPE FROM TMS_PUSH_QUEUE_LOG WHERE PUSH_ID = ?", String.class, gcmOk));
        // All five 6101 pushes to real devices get an inbox copy, including the opted-out and
        // malformed ones. The 'OP' message 6102 gets none.
        assertEquals(5, jdbc.queryForObject("SELECT COUNT(*) FROM TMS_USER_MSG WHERE APP_GRP_ID = ? AND MSG_UID = 6101 "
                + "AND INAPP_CONTENT = 'inbox text' AND PUSH_KEY = 'l' AND PUSH_VALUE = 'http://link'", Integer.class, grp));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM TMS_USER_MSG WHERE MSG_UID = 6102", Integer.class));
        // Only the two registered GCM tokens reached the server. The list is sorted because the
        // test does not fix the send order.
        assertEquals(List.of("gcm-token-android-0001", "gcm-token-android-0002"), standIns.gcmHttp.delivered
                .subList(gcmBefore, standIns.gcmHttp.delivered.size()).stream().map(d -> (String) d.get("token")).sorted()
                .collect(Collectors.toList()));
    }

    @Test
    void groupWithoutHeadTagOrTokenOverGcmHttp() throws Exception {
        int grp = appGroup("TGRP-RICH", "N");
        // Message type 'H' carries HTML inbox content and no PUSH_KEY or PUSH_VALUE.
        jdbc.update("INSERT INTO TMS_PUSH_MSG (MSG_UID, PUSH_TITLE, PUSH_MSG, MSG_TYPE, INAPP_CONTENT, EXPIRE_DATE) "
                + "VALUES (6701, 'title', 'hello', 'H', '<div>inbox</div>', '20991231000000')");
        long sent = queue(grp, "A", "gcm-token-android-0001", "Y", 6701, "PM");
        long noToken = queue(grp, "A", null, "Y", 6701, "PM");
        long device = device(sent);

        run("TGRP-RICH");

        assertEquals("1000", result(sent));
        // The device with a null token is left queued as 35/2009, while its group mate is sent.
        assertEquals("35/2009", result(noToken));
        // The inbox copy of an 'H' message is its content prefixed by a charset meta tag and meta
        // tags for msgId and pushType 'M'.
        assertEquals("\n<meta charset=\"UTF-8\">\n<meta name=\"msgId\" content=\"6701\">\n<meta name=\"pushType\" content=\"M\"><div>inbox</div>",
                jdbc.queryForObject("SELECT INAPP_CONTENT FROM TMS_USER_MSG WHERE DEVICE_ID = ?", String.class, device));
    }

    @Test
    void aFailedOneToOneRequestKeepsTheGroupsResults() throws Exception {
        int grp = appGroup("TGRP-ONE", "Y");
        message(6601);
        message(6602);
        long first = queue(grp, "A", "gcm-token-android-0001", "Y", 6601, "PM");
        long second = queue(grp, "A", "gcm-token-android-0002", "Y", 6601, "PM");
        long single = queue(grp, "A", "gcm-token-android-0003", "Y", 6602, "PM");
        // Only the 6602 single push's device is registered under TGRP-ONE-A, so that push alone
        // goes to the private server.
        Files.write(Paths.get(config.getProperty("standin.registry")), List.of("TGRP-ONE-A " + device(single)), StandardOpenOption.APPEND);
        redis.opsForValue().set("feedbacks:TGRP-ONE-A", "not a list"); // the private server fails on the single's delivery
        try {
            run("TGRP-ONE");
        } finally {
            // The key is removed in finally so that later tests, which treat it as a list, do not
            // see a string.
            redis.delete("feedbacks:TGRP-ONE-A");
        }

        // The grouped pushes keep their GCM result 1000, and the failed single waits for resend as
        // 35/4000.
        assertEquals("1000", result(first));
        assertEquals("1000", result(second));
        assertEquals("35/4000", result(single));
    }

    @Test
    void xmppStartSkipsAnAndroidAppWithoutKey() throws Exception {
        // The test passes if ccs.init() returns without throwing for a group whose Android app has
        // no GCM_API_KEY1.
        int grp = appGroup("TGRP-NOKEY", "Y");
        jdbc.update("UPDATE TMS_APP SET GCM_API_KEY1 = NULL WHERE APP_GRP_ID = ? AND OS = 'A'", grp);
        ReflectionTestUtils.setField(ccs, "gcmType", "xmpp");
        try {
            ccs.init();
        } finally {
            // gcmType goes back to http because ccs is the context's bean and is used by later
            // tests.
            ReflectionTestUtils.setField(ccs, "gcmType", "http");
        }
    }

    @Test
    void privateServerFirstThenGcmForWhatItCouldNotTake() throws Exception {
        int grp = appGroup("TGRP-PRV", "Y");
        message(6201);
        message(6202);
        long taken = queue(grp, "A", "gcm-token-android-0001", "Y", 6201, "PM");
        long notTaken = queue(grp, "A", "gcm-token-android-0002", "Y", 6201, "PM");
        long single = queue(grp, "A", "gcm-token-android-0003", "Y", 6202, "PM");
        // Only taken and single are registered, so notTaken is left for GCM HTTP.
        Files.write(Paths.get(config.getProperty("standin.registry")), List.of("TGRP-PRV-A " + device(taken),
                "TGRP-PRV-A " + device(single)), StandardOpenOption.APPEND);
        redis.delete("feedbacks:TGRP-PRV-A");
        int gcmBefore = standIns.gcmHttp.delivered.size();

        run("TGRP-PRV");

        // The private server accepted these two, leaving them at 30, StatusType.SENDING's code,
        // with 3000.
        assertEquals("30/3000", result(taken));
        assertEquals("30/3000", result(single));
        assertEquals("1000", result(notTaken));
        assertEquals(List.of("gcm-token-android-0002"), standIns.gcmHttp.delivered.subList(gcmBefore, standIns.gcmHttp.delivered.size())
                .stream().map(d -> (String) d.get("token")).collect(Collectors.toList()));
        // The private server left one feedback per accepted push. The request_id of taken is
        // pushId&&deviceId&&AA-REQ-1&&custN, the format FeedbackJobTest edits.
        List<String> feedback = redis.opsForList().range("feedbacks:TGRP-PRV-A", 0, -1);
        assertEquals(2, feedback.size());
        assertTrue(feedback.stream().anyMatch(f -> f.contains("\"request_id\":\"" + taken + "&&" + device(taken) + "&&AA-REQ-1&&cust")
                && f.contains("\"status\":\"1000\"")), feedback.toString());
    }

    @Test
    void xmppRowsWaitForTheirAckOrNack() throws Exception {
        int grp = appGroup("TGRP-XMPP", "N");
        message(6301);
        message(6302);
        long acked = queue(grp, "A", "gcm-token-android-0001", "Y", 6301, "PM");
        long unregistered = queue(grp, "A", "gcm-token-android-0404", "Y", 6301, "PM");
        long malformed = queue(grp, "A", "bad token!", "Y", 6302, "OP");
        // The job reads send.gcm.type from the shared config, so the value is reset in finally for
        // later tests.
        config.setProperty("send.gcm.type", "xmpp");
        try {
            run("TGRP-XMPP");
        } finally {
            config.setProperty("send.gcm.type", "http");
        }

        // XMPP results arrive after the job ends. The loop waits up to 50 × 100 ms until the three
        // results read 1000, 2006 and 2004 in that order.
        for (int i = 0; i < 50 && !(result(acked) + result(unregistered) + result(malformed)).equals("100020062004"); i++) {
            Thread.sleep(100);
        }
        assertEquals("1000", result(acked));
        assertEquals("2006", result(unregistered));
        assertEquals("2004", result(malformed));
        assertEquals("Y", deleted(unregistered));
        // A second wait covers the delivery receipt, a DELIVERED log row, which can arrive after
        // the 'S' result.
        for (int i = 0; i < 50 && jdbc.queryForObject(DELIVERED, Integer.class, acked) == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, jdbc.queryForObject(DELIVERED, Integer.class, acked));
    }

    @Test
    void unregisteredDeviceGoesToTheDeleteListWhenNotUpdatedAtOnce() throws Exception {
        int grp = appGroup("TGRP-DEL", "N");
        message(6401);
        long unregistered = queue(grp, "A", "gcm-token-android-0405", "Y", 6401, "PM");
        long device = device(unregistered);
        // The field is set on the service object behind any Spring proxy, not on a proxy in front
        // of it.
        Object resultService = AopTestUtils.getTargetObject(pushResultService);
        ReflectionTestUtils.setField(resultService, "immediatelyUpdate", false);
        try {
            run("TGRP-DEL");
        } finally {
            ReflectionTestUtils.setField(resultService, "immediatelyUpdate", true);
        }

        assertEquals("2006", result(unregistered));
        // With immediatelyUpdate off, the unregistered device keeps DEL_YN 'N' and is queued in
        // TMS_APP_DELETE_DEVICE_LIST with a REG_DATE instead.
        assertEquals("N", deleted(unregistered));
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM TMS_APP_DELETE_DEVICE_LIST WHERE DEVICE_ID = ? AND REG_DATE IS NOT NULL",
                Integer.class, device));
    }

    @Test
    void mgsOnHandsThePushesToMgsOverJmsWithWakeupsForWhatThePrivateServerLeft() throws Exception {
        int grp = appGroup("TGRP-MGS", "Y");
        message(6501);
        message(6502);
        message(6503);
        // With both flags on, the five pushes not registered with the private server go to MGS
        // over JMS.
        long[] toMgs = {queue(grp, "I", IOS_OK, "Y", 6501, "PM"), queue(grp, "I", IOS_UNKNOWN, "Y", 6501, "PM"),
                queue(grp, "A", "gcm-token-android-0002", "Y", 6501, "PM"), queue(grp, "I", IOS_OK, "Y", 6503, "OP"),
                queue(grp, "A", "gcm-token-android-0003", "Y", 6502, "OP")};
        long toPrivate = queue(grp, "A", "gcm-token-android-0001", "Y", 6501, "PM");
        long optedOut = queue(grp, "A", "gcm-token-android-0004", "N", 6501, "PM");
        Files.write(Paths.get(config.getProperty("standin.registry")), List.of("TGRP-MGS-A " + device(toPrivate)),
                StandardOpenOption.APPEND);
        ListAppender<ILoggingEvent> received = new ListAppender<>();
        received.start();
        ((Logger) LoggerFactory.getLogger(MgsRequestMDP.class)).addAppender(received);
        config.setProperty("use.mgs.public.push", "true");
        config.setProperty("use.wakeup.gcm", "true");
        try {
            run("TGRP-MGS");
        } finally {
            config.setProperty("use.mgs.public.push", "false");
            config.setProperty("use.wakeup.gcm", "false");
        }

        for (long pushId : toMgs) {
            // Each MGS push stays queued at 31, StatusType.MQ_SENDING's code, with 3001.
            assertEquals("31/3001", result(pushId));
        }
        assertEquals("30/3000", result(toPrivate));
        // The device with NOTI_FLAG 'N' ends with 4400, like the opted-out iOS device in the HTTP
        // test.
        assertEquals("4400", result(optedOut));
        // This waits up to about 5 s for at least five logged requests.
        for (int i = 0; i < 50 && received.list.size() < 5; i++) {
            Thread.sleep(100);
        }
        // Each listener line is 'response :' followed by the request in protobuf text format. Each
        // line is parsed back, and requests are keyed by app key, send type and ack mode; toMap
        // throws if two requests share a key.
        Map<String, MgsPush.Request> requests = received.list.stream().map(e -> {
            MgsPush.Request.Builder request = MgsPush.Request.newBuilder();
            try {
                TextFormat.merge(e.getFormattedMessage().substring("response :".length()), request);
            } catch (TextFormat.ParseException x) {
                throw new IllegalStateException(x);
            }
            return request.build();
        }).filter(r -> r.getAppKey().startsWith("TGRP-MGS")).collect(Collectors.toMap(
                r -> r.getAppKey() + "/" + r.getSendType() + "/" + r.getAckMode(), r -> r));
        assertEquals(5, requests.size(), requests.keySet().toString());
        // Both 6501 iOS pushes go in one ACK multicast. The APNs message is the title and body
        // joined by '\n', and each payload id is the push's request id.
        MgsPush.Request apns = requests.get("TGRP-MGS-I/MULTICAST/ACK");
        assertEquals(MgsPush.PushChnType.APNS, apns.getPushChnType());
        assertEquals("title\nhello", apns.getApnsMessage().getMessage());
        assertEquals(List.of(toMgs[0] + "&&" + device(toMgs[0]) + "&&AA-REQ-1&&cust" + device(toMgs[0]) + "/" + IOS_OK,
                toMgs[1] + "&&" + device(toMgs[1]) + "&&AA-REQ-1&&cust" + device(toMgs[1]) + "/" + IOS_UNKNOWN),
                apns.getPayloadList().stream().map(p -> p.getId() + "/" + p.getToken()).sorted().collect(Collectors.toList()));
        // Only the Android 6501 push left by the private server is multicast, and the same token
        // also gets a NOACK wakeup request.
        MgsPush.Request gcm = requests.get("TGRP-MGS-A/MULTICAST/ACK");
        assertEquals(MgsPush.PushChnType.GCM, gcm.getPushChnType());
        assertEquals("6501", gcm.getGcmMessage().getMsgId());
        assertEquals("gcm-token-android-0002", gcm.getPayload(0).getToken());
        assertEquals(1, gcm.getPayloadCount());
        MgsPush.Request wakeup = requests.get("TGRP-MGS-A/MULTICAST/NOACK");
        assertEquals(List.of("gcm-token-android-0002"), wakeup.getPayloadList().stream().map(MgsPush.PushPayload::getToken)
                .collect(Collectors.toList()));
        // The 6502 'OP' message goes ONE2ONE, with its GCM message inside the payload and no APNs
        // message.
        MgsPush.Request one = requests.get("TGRP-MGS-A/ONE2ONE/ACK");
        assertEquals("gcm-token-android-0003", one.getPayload(0).getToken());
        assertEquals("hello", one.getPayload(0).getGcmMessage().getPushNotiMsg());
        assertEquals(false, one.getPayload(0).hasApnsMessage());
        assertEquals(1, one.getPayloadCount());
    }

    @Test
    void mgsTakesAMessageWithoutTitleAndADeviceWithoutToken() throws Exception {
        int grp = appGroup("TGRP-MGS2", "N");
        // The message has no PUSH_TITLE, and the fourth row's device has a null token. All four
        // rows still go to MGS.
        jdbc.update("INSERT INTO TMS_PUSH_MSG (MSG_UID, PUSH_MSG, MSG_TYPE, EXPIRE_DATE) VALUES (6801, 'hello', 'T', '20991231000000')");
        long[] rows = {queue(grp, "I", IOS_OK, "Y", 6801, "PM"), queue(grp, "I", IOS_UNKNOWN, "Y", 6801, "PM"),
                queue(grp, "A", "gcm-token-android-0001", "Y", 6801, "PM"), queue(grp, "A", null, "Y", 6801, "PM")};
        ListAppender<ILoggingEvent> received = new ListAppender<>();
        received.start();
        ((Logger) LoggerFactory.getLogger(MgsRequestMDP.class)).addAppender(received);
        config.setProperty("use.mgs.public.push", "true");
        try {
            run("TGRP-MGS2");
        } finally {
            config.setProperty("use.mgs.public.push", "false");
        }

        for (long pushId : rows) {
            assertEquals("31/3001", result(pushId));
        }
        for (int i = 0; i < 50 && received.list.stream().noneMatch(e -> e.getFormattedMessage().contains("TGRP-MGS2-I")); i++) {
            Thread.sleep(100);
        }
        // The quoted text shows the iOS request's APNs message is exactly the body, with no title
        // line.
        assertTrue(received.list.stream().anyMatch(e -> e.getFormattedMessage().contains("TGRP-MGS2-I")
                && e.getFormattedMessage().contains("message: \"hello\"")), received.list.toString());
    }

    /**
     * This counts a push's delivery-receipt log row: return type 'D', code 1000 and a RES_DATE.
     */
    static final String DELIVERED = "SELECT COUNT(*) FROM TMS_PUSH_QUEUE_LOG WHERE PUSH_ID = ? AND RTN_TYPE = 'D' AND ERROR_CODE = '1000' "
            + "AND RES_DATE IS NOT NULL AND REQ_UID = 'AA-REQ-1'";
}
