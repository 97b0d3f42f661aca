package com.zaltelio.tms.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltelio.tms.batch.domain.App;
import com.zaltelio.tms.batch.service.PushResultService;
import com.zaltelio.tms.batch.service.impl.ProtobufMessageConverter;
import com.zaltelio.tms.mq.model.MgsPush;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.jms.ConnectionFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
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
import org.springframework.jms.core.JmsTemplate;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * The resend jobs through the program's context and PushSendJobTest's stand-ins: the rows each job waits for
 * (queue rows to resend, rows the private server did not deliver, parked MQ pushes), the job started by its
 * scheduler (or launched), then the queue, its log, the MQ resend list, the stand-ins and the response queues.
 */
@SpringJUnitConfig(locations = "classpath:applicationContext.xml")
class ResendJobTest {

    @Autowired JdbcTemplate jdbc;
    @Autowired StringRedisTemplate redis;
    @Autowired JobLauncher jobLauncher;
    @Autowired Scheduler scheduler;
    @Autowired PushResultService pushResultService;
    @Autowired ConnectionFactory jmsConnectionFactory;
    @Autowired @Qualifier("pushSendJob") Job pushSendJob;
    @Autowired @Qualifier("pushFcmResendJob") Job fcmResendJob;
    @Autowired @Qualifier("pushReSendJob") Job privateResendJob;
    @Autowired @Qualifier("pushMqReSendJob") Job mqResendJob;
    /**
     * The same Properties bean the jobs read, so a setProperty here changes how the next job run
     * behaves.
     */
    @Autowired @Qualifier("config") Properties config;

    /**
     * Built by hand, not by Spring, so every field its helpers use is assigned in standIns before
     * any test calls appGroup, message, queue, result or device on it.
     */
    final PushSendJobTest push = new PushSendJobTest();
    final Properties saved = new Properties();

    @BeforeEach
    void standIns() throws Exception {
        // The snapshot is taken before push.standIns runs, so anything written into config from
        // then on is overwritten with the earlier values in resume.
        saved.putAll(config);
        push.jdbc = jdbc;
        push.redis = redis;
        push.jobLauncher = jobLauncher;
        push.pushSendJob = pushSendJob;
        push.config = config;
        push.standIns();
    }

    @AfterEach
    void resume() throws Exception {
        // Writes the saved values back over any keys a test changed, such as push.resend.flag or
        // send.gcm.type.
        config.putAll(saved);
    }

    /**
     * Polls at most 100 times, 100 ms apart, about 10 seconds in all. It returns quietly on
     * timeout, so a condition that never holds shows up as a failing assertion in the caller.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    /** the job as its scheduler launches it for one app group, send type and server */
    void run(Job job, String appGrpKey, String sendType, String serverId) throws Exception {
        // req.time from System.nanoTime makes each call's parameters differ, so Spring Batch
        // starts a new job instance instead of refusing one that has already completed with the
        // same identifying parameters.
        JobParametersBuilder params = new JobParametersBuilder().addString("app.grp.key", appGrpKey)
                .addString("send.type", sendType).addLong("req.time", System.nanoTime());
        // A null serverId leaves server.id out of the parameters entirely.
        if (serverId != null) {
            params.addString("server.id", serverId);
        }
        JobExecution execution = jobLauncher.run(job, params.toJobParameters());
        // Waiting for an end time covers a launcher that returns before the job has finished.
        await(() -> execution.getEndTime() != null);
        assertEquals(BatchStatus.COMPLETED, execution.getStatus());
    }

    /** queue rows as a result left them: SEND_STATUS, ERROR_CODE, and how long ago they changed */
    void left(String status, String code, int minutesAgo, long... pushIds) {
        for (long pushId : pushIds) {
            // Moves UPD_DATE back by minutesAgo so that jobs choosing rows by age see them. For
            // example, 60 makes a row an hour old, while 1 leaves it only a minute old.
            jdbc.update("UPDATE TMS_PUSH_QUEUE SET SEND_STATUS = ?, ERROR_CODE = ?, UPD_DATE = NOW() - INTERVAL ? MINUTE "
                    + "WHERE PUSH_ID = ?", status, code, minutesAgo, pushId);
        }
    }

    /** the tokens of a stand-in's deliveries of one message */
    static List<String> tokens(List<Map<String, Object>> delivered, String msgUid) {
        // Keeps deliveries whose data map has msgUid under key "i" and sorts their tokens, so
        // comparisons do not depend on delivery order.
        return delivered.stream().filter(d -> msgUid.equals(((Map<?, ?>) d.get("data")).get("i")))
                .map(d -> (String) d.get("token")).sorted().collect(Collectors.toList());
    }

    long device(int grp, String os, String token) {
        // Inserts one device for each TMS_APP of the group with that OS and takes the highest
        // DEVICE_ID as the new device's id.
        jdbc.update("INSERT INTO TMS_APP_DEVICE_LIST (SITE_ID, APP_GRP_ID, APP_ID, TOKEN, OS) "
                + "SELECT 1, APP_GRP_ID, APP_ID, ?, OS FROM TMS_APP WHERE APP_GRP_ID = ? AND OS = ?", token, grp, os);
        return jdbc.queryForObject("SELECT MAX(DEVICE_ID) FROM TMS_APP_DEVICE_LIST", Long.class);
    }

    /** an MQ-requested push the private server took, parked as the MQ gateway parks it */
    void park(String appGrpKey, String reqUid, long device, String token, int ttl, String msgUid) {
        // Builds the payload id as "0&&device&&reqUid&&cust"+device. For example, device 42 and
        // AA-MQ-2 give "0&&42&&AA-MQ-2&&cust42", and tests expect exactly this string back in the
        // response payloads.
        MgsPush.PushPayload payload = MgsPush.PushPayload.newBuilder().setId("0&&" + device + "&&" + reqUid + "&&cust" + device)
                .setToken(token).setGcmMessage(MgsPush.GcmMessage.newBuilder().setMsgId(msgUid).setPushNotiTitle("title")
                        .setPushNotiMsg("hello").setMsgType("T").setTimeToLive(ttl).setPushData("{\"l\":\"http://link\"}"))
                .build();
        App app = new App();
        app.setAppGrpKey(appGrpKey);
        // "MGS01" is the server id that reappears as the serverId in expected responses.
        pushResultService.batchInsertSendingStatus(List.of(payload), app, "MGS01");
    }

    String parked(String reqUid) {
        // Gives each parked row as SEND_STATUS/ERROR_CODE, with a null code shown as empty, joined
        // by commas. An empty string means the row is gone.
        return jdbc.queryForList("SELECT CONCAT(SEND_STATUS, '/', COALESCE(ERROR_CODE, '')) FROM TMS_PUSH_MQ_RESEND_LIST "
                + "WHERE REQ_UID = ?", String.class, reqUid).stream().collect(Collectors.joining(","));
    }

    /** the response payloads waiting on a response queue: "id/code/serverId" */
    List<String> responses(String queue) {
        JmsTemplate jms = new JmsTemplate(jmsConnectionFactory);
        // Receiving stops after one second with no message, so each call drains the queue and
        // costs at least a second.
        jms.setReceiveTimeout(1000);
        jms.setMessageConverter(new ProtobufMessageConverter(MgsPush.Response.parser()));
        List<String> payloads = new ArrayList<>();
        // The loop ends on the first null, which is the timeout with no message waiting.
        for (Object response; (response = jms.receiveAndConvert(queue)) != null; ) {
            for (MgsPush.Response.ResponsePayload p : ((MgsPush.Response) response).getResPayloadList()) {
                payloads.add(p.getId() + "/" + p.getReturnCode() + "/" + p.getServerId());
            }
        }
        return payloads;
    }

    @Test
    void fcmResendSendsTheAndroidRowsAgainAndClosesTheIosRow() throws Exception {
        int grp = push.appGroup("TRS-FCM", "N");
        push.message(9101);
        long sent1 = push.queue(grp, "A", "gcm-token-android-0001", "Y", 9101, "PM");
        long sent2 = push.queue(grp, "A", "gcm-token-android-0002", "Y", 9101, "PM");
        long tokenGone = push.queue(grp, "A", "gcm-token-android-0003", "Y", 9101, "PM");
        long ios = push.queue(grp, "I", PushSendJobTest.IOS_OK, "Y", 9101, "PM");
        // With its device deleted, this row cannot be resent. It keeps 35/2009 and only its
        // RESEND_CNT rises.
        jdbc.update("DELETE FROM TMS_APP_DEVICE_LIST WHERE DEVICE_ID = ?", push.device(tokenGone));
        left("35", "2009", 0, sent1, sent2, tokenGone, ios);

        scheduler.triggerJob(JobKey.jobKey("pushFcmResendJobDetail"));
        // The iOS row leaving status 35 marks the run as done; it ends as 7500 rather than being
        // sent.
        await(() -> !push.result(ios).startsWith("35"));

        assertEquals("1000", push.result(sent1));
        assertEquals("1000", push.result(sent2));
        assertEquals("7500", push.result(ios));
        assertEquals("35/2009", push.result(tokenGone));
        assertEquals(1, jdbc.queryForObject("SELECT RESEND_CNT FROM TMS_PUSH_QUEUE WHERE PUSH_ID = ?", Integer.class, tokenGone));
        assertEquals(List.of("gcm-token-android-0001", "gcm-token-android-0002"),
                tokens(PushSendJobTest.standIns.gcmHttp.delivered, "9101"));

        // the next run (a new job instance once req.time, ten seconds, has moved on) resends the row again
        long bucket = System.currentTimeMillis() / 10000;
        // Waits for the next ten-second bucket. For example, at 1,000,009,500 ms the bucket is
        // 100,000 and the wait ends at 1,000,010,000; it never exceeds await's ten-second limit.
        await(() -> System.currentTimeMillis() / 10000 > bucket);
        scheduler.triggerJob(JobKey.jobKey("pushFcmResendJobDetail"));
        // The second run counts the undeliverable row again, taking RESEND_CNT from 1 to 2.
        await(() -> jdbc.queryForObject("SELECT RESEND_CNT FROM TMS_PUSH_QUEUE WHERE PUSH_ID = ?", Integer.class, tokenGone) == 2);
        assertEquals(2, jdbc.queryForObject("SELECT RESEND_CNT FROM TMS_PUSH_QUEUE WHERE PUSH_ID = ?", Integer.class, tokenGone));
    }

    /** One firing launches a job for each of two app groups at once: each logs its rows with its own group. */
    @Test
    void fcmResendJobsOfTwoAppGroupsLogTheirOwnGroup() throws Exception {
        int grp1 = push.appGroup("TRS-G1", "N");
        int grp2 = push.appGroup("TRS-G2", "N");
        push.message(9601);
        long row1 = push.queue(grp1, "A", "gcm-token-android-0001", "Y", 9601, "PM");
        long row2 = push.queue(grp2, "A", "gcm-token-android-0002", "Y", 9601, "PM");
        left("35", "2009", 0, row1, row2);

        scheduler.triggerJob(JobKey.jobKey("pushFcmResendJobDetail"));
        await(() -> push.result(row1).equals("1000") && push.result(row2).equals("1000"));

        // row1 was queued first, so ordering by PUSH_ID puts grp1's log row first.
        assertEquals(List.of(grp1, grp2), jdbc.queryForList("SELECT APP_GRP_ID FROM TMS_PUSH_QUEUE_LOG WHERE PUSH_ID IN (?, ?)"
                + " ORDER BY PUSH_ID", Integer.class, row1, row2));
    }

    /** A row with an SMS resend type that fails its resend is logged with its resend data: the push result job sends the SMS. */
    @Test
    void aFailedResendKeepsItsQueueRowsResendDataAndIsSwitchedToSms() throws Exception {
        int grp = push.appGroup("TRS-SW", "N");
        push.message(9701);
        // The test expects this token's resend to fail.
        long failed = push.queue(grp, "A", "gcm-token-android-9999", "Y", 9701, "PM");
        // Supplies the SMS content and numbers, site 3 and server 02, which the logged row must
        // keep.
        jdbc.update("UPDATE TMS_PUSH_QUEUE SET REQ_UID = 'AA20240901_9_1', RESEND_CONTENT = 'hi sms', RESEND_TO_NUMBER = '01099990001',"
                + " RESEND_FROM_NUMBER = '0215880001', SITE_ID = 3, SERVER_ID = '02' WHERE PUSH_ID = ?", failed);
        // Links the request uid to an AUTO send whose list is TMS_AUTO_SEND_LIST.
        jdbc.update("INSERT INTO TMS_PUSH_SEND_INFO VALUES ('AA20240901_9_1', 'AUTO', '20240901_9', 'TMS_AUTO_SEND_LIST')");
        // TMS_M_ID matches the customer part of the push id, "cust" plus the device id.
        jdbc.update("INSERT INTO TMS_AUTO_SEND_LIST (WORKDAY, SEQNO, SERVER_ID, CHN_TYPE, TMS_M_ID) VALUES ('20240901', 9, '02', 'PU', ?)",
                "cust" + push.device(failed));
        left("35", "2009", 0, failed);

        run(fcmResendJob, "TRS-SW", "AUTO", "02");
        // Expects error 2006, resend type SM, site 3 and server 02 on the log row.
        assertEquals("2006:SM:3:02", jdbc.queryForObject("SELECT CONCAT_WS(':', ERROR_CODE, RESEND_TYPE, SITE_ID, SERVER_ID)"
                + " FROM TMS_PUSH_QUEUE_LOG WHERE PUSH_ID = ?", String.class, failed));
        // The SMS row appears only after the push result job has processed the logged failure.
        scheduler.triggerJob(JobKey.jobKey("pushResultJobDetail"));
        String sms = "SELECT CONCAT_WS(':', MSG_TYPE, PHONE_NUMBER, MESSAGE) FROM IMC_SMS_MSG WHERE REQUEST_UID = 'AA20240901_9_1'";
        await(() -> !jdbc.queryForList(sms, String.class).isEmpty());
        assertEquals(List.of("SMS:01099990001:hi sms"), jdbc.queryForList(sms, String.class));
    }

    @Test
    void pushesThePrivateServerDidNotDeliverInTimeGoOutOverGcm() throws Exception {
        int grp = push.appGroup("TRS-PRV", "Y");
        push.message(9201);
        long late1 = push.queue(grp, "A", "gcm-token-android-0001", "Y", 9201, "PM");
        long late2 = push.queue(grp, "A", "gcm-token-android-0002", "Y", 9201, "PM");
        long ios = push.queue(grp, "I", PushSendJobTest.IOS_OK, "Y", 9201, "PM");
        long recent = push.queue(grp, "A", "gcm-token-android-0001", "Y", 9201, "PM");
        // Rows an hour old count as not delivered in time; the one-minute-old row below must be
        // left alone.
        left("30", "3000", 60, late1, late2, ios);
        left("30", "3000", 1, recent);

        scheduler.triggerJob(JobKey.jobKey("pushReSendJobDetail"));
        await(() -> !push.result(ios).startsWith("30"));

        assertEquals("1000", push.result(late1));
        assertEquals("1000", push.result(late2));
        assertEquals("7500", push.result(ios));
        // The recent row still reads 30/3000, so the job skipped it.
        assertEquals("30/3000", push.result(recent));
        assertEquals(List.of("gcm-token-android-0001", "gcm-token-android-0002"),
                tokens(PushSendJobTest.standIns.gcmHttp.delivered, "9201"));
    }

    @Test
    void mqResendSendsTheAndroidPushAgainAndAnswersTheIosOneTtlExpiredOnce() throws Exception {
        int grp = push.appGroup("TRS-MQ", "Y");
        long android = device(grp, "A", "gcm-token-android-0001");
        long ios = device(grp, "I", PushSendJobTest.IOS_OK);
        park("TRS-MQ", "AA-MQ-1", android, "gcm-token-android-0001", 0, "9301");
        park("TRS-MQ", "AA-MQ-2", ios, PushSendJobTest.IOS_OK, 0, "9301");
        park("TRS-MQ", "AA-MQ-3", android, "gcm-token-android-0001", 3600, "9301");
        // Drains leftover responses so that the final comparison sees only this run's answers.
        responses("TMS.AUTO.RESPONSE");

        scheduler.triggerJob(JobKey.jobKey("pushMqReSendJobDetail"));
        // AA-MQ-1 disappearing from the list marks the run as done.
        await(() -> parked("AA-MQ-1").isEmpty());

        assertEquals("", parked("AA-MQ-1"));
        assertEquals("", parked("AA-MQ-2"));
        // The row with a 3600 TTL stays parked as status 10 with no error code.
        assertEquals("10/", parked("AA-MQ-3"));
        assertEquals(List.of("gcm-token-android-0001"), tokens(PushSendJobTest.standIns.gcmHttp.delivered, "9301"));
        assertEquals(List.of("0&&" + ios + "&&AA-MQ-2&&cust" + ios + "/TTL_EXPIRED/MGS01"), responses("TMS.AUTO.RESPONSE"));
    }

    @Test
    void withTheResendSwitchedOffRowsAreClosedInsteadOfSent() throws Exception {
        int grp = push.appGroup("TRS-OFF", "Y");
        push.message(9401);
        long toResend = push.queue(grp, "A", "gcm-token-android-0001", "Y", 9401, "PM");
        long notDelivered = push.queue(grp, "A", "gcm-token-android-0002", "Y", 9401, "PM");
        left("35", "4000", 0, toResend);
        left("30", "3000", 60, notDelivered);
        long android = device(grp, "A", "gcm-token-android-0001");
        park("TRS-OFF", "CC-MQ-4", android, "gcm-token-android-0001", 0, "9402");
        // Clears the CAMP response queue, which the CAMP-typed MQ run below answers on.
        responses("TMS.CAMP.RESPONSE");
        // Both switches are restored by resume after the test.
        config.setProperty("push.resend.flag", "false");
        config.setProperty("use.resend.gcm.for.private.failed", "false");

        run(fcmResendJob, "TRS-OFF", "AUTO", null);
        run(privateResendJob, "TRS-OFF", "AUTO", null);
        // Runs with send type CAMP, so its TTL_EXPIRED answer is expected on TMS.CAMP.RESPONSE.
        run(mqResendJob, "TRS-OFF", "CAMP", "MGS01");

        assertEquals("7500", push.result(toResend));
        assertEquals("7500", push.result(notDelivered));
        assertEquals("", parked("CC-MQ-4"));
        assertEquals(List.of("0&&" + android + "&&CC-MQ-4&&cust" + android + "/TTL_EXPIRED/MGS01"), responses("TMS.CAMP.RESPONSE"));
        assertEquals(List.of(), tokens(PushSendJobTest.standIns.gcmHttp.delivered, "9401"));
        assertEquals(List.of(), tokens(PushSendJobTest.standIns.gcmHttp.delivered, "9402"));
    }

    @Test
    void overXmppAResendWaitsForItsCcsAck() throws Exception {
        int grp = push.appGroup("TRS-XMPP", "N");
        push.message(9501);
        long resent = push.queue(grp, "A", "gcm-token-android-0002", "Y", 9501, "PM");
        left("35", "2009", 0, resent);
        long android = device(grp, "A", "gcm-token-android-0002");
        park("TRS-XMPP", "CC-MQ-5", android, "gcm-token-android-0002", 0, "9502");
        responses("TMS.CAMP.RESPONSE");
        config.setProperty("send.gcm.type", "xmpp");
        config.setProperty("sending.status.mq.response.insert", "true");

        run(fcmResendJob, "TRS-XMPP", "AUTO", null);
        run(mqResendJob, "TRS-XMPP", "CAMP", "MGS01");
        String id = "0&&" + android + "&&CC-MQ-5&&cust" + android;
        List<String> answers = new ArrayList<>();
        // addAll is true only when a poll received something, and answers gather across polls
        // because each call empties the queue. Each poll also spends at least a second in receive,
        // so the wait can last well past ten seconds.
        await(() -> answers.addAll(responses("TMS.CAMP.RESPONSE")) && answers.size() == 2 && push.result(resent).equals("1000"));

        assertEquals("1000", push.result(resent));
        // After the acknowledgement the parked row reads 32/3002 instead of being removed.
        assertEquals("32/3002", parked("CC-MQ-5"));
        // The two answers for the parked push are SENDING_CCS with an empty server id, then
        // SEND_SUCCESS from MGS01.
        assertTrue(answers.contains(id + "/SENDING_CCS/") && answers.contains(id + "/SEND_SUCCESS/MGS01"), answers.toString());
        assertEquals(List.of("gcm-token-android-0002"), tokens(PushSendJobTest.standIns.ccs.delivered, "9501"));
        assertEquals(List.of("gcm-token-android-0002"), tokens(PushSendJobTest.standIns.ccs.delivered, "9502"));
    }
}
