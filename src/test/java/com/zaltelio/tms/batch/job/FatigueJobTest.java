package com.zaltelio.tms.batch.job;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaltelio.tms.mq.model.JobRequest;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * The fatigue job as the platform starts it: a JobRequest on the program's job request queue for one send on one
 * server, then the send list rows it marked and the schedule's filtered count.
 */
@SpringJUnitConfig(locations = "classpath:applicationContext.xml")
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class FatigueJobTest {

    @Autowired
    JmsTemplate jmsTemplate;

    @Autowired
    JdbcTemplate jdbc;

    @Autowired
    @Qualifier("config")
    Properties config;

    @BeforeAll
    void sendsWithSentCounts() {
        // PER_CLASS lets this non-static @BeforeAll load the data once, and both tests share it.
        new ResourceDatabasePopulator(new ClassPathResource("fatigue-test-data.sql")).execute(jdbc.getDataSource());
    }

    /** A campaign send: its members on this server at or past the site's day or month limit are marked, once each. */
    @Test
    void jobRequestFiltersACampaignSend() throws Exception {
        assertEquals("COMPLETED", request("7", "MASS", "2024061000001", "TMS_SEND_LIST_06", "EM"));
        // Only f2 to f4 are marked FT. Unmarked members show an empty code, and ORDER BY 1 sorts
        // the joined strings.
        assertEquals(List.of("f1:", "f2:FT", "f3:FT", "f4:FT", "f5:", "f6:", "f7:"), jdbc.queryForList("SELECT CONCAT(TMS_M_ID, ':',"
                + " IFNULL(ERROR_CODE, '')) FROM TMS_SEND_LIST_06 WHERE POST_ID = '2024061000001' ORDER BY 1", String.class));
        // Only server 01 of the requested post gets a filtered count (3). Server 02 and the other
        // post stay 0.
        assertEquals(List.of("2024061000001:01:3", "2024061000001:02:0", "2024061000002:01:0"), jdbc.queryForList("SELECT CONCAT_WS(':',"
                + " POST_ID, SERVER_ID, FILTER_CNT) FROM TMS_CAMP_SCHEDULE WHERE POST_ID LIKE '20240610%' ORDER BY 1", String.class));
        // The other post's single row is left unmarked.
        assertEquals(null, jdbc.queryForObject("SELECT ERROR_CODE FROM TMS_SEND_LIST_06 WHERE POST_ID = '2024061000002'", String.class));
    }

    /** An auto send (post id WORKDAY_SEQNO): only that send's rows are marked, with the other site's limits. */
    @Test
    void jobRequestFiltersAnAutoSend() throws Exception {
        assertEquals("COMPLETED", request("8", "AUTO", "20240610_3", null, "PU"));
        assertEquals(List.of("3:a1:", "3:a2:FT", "3:a3:FT", "3:a4:", "4:a2:"), jdbc.queryForList("SELECT CONCAT(SEQNO, ':', TMS_M_ID, ':',"
                + " IFNULL(ERROR_CODE, '')) FROM TMS_AUTO_SEND_LIST ORDER BY 1", String.class));
        assertEquals(List.of("3:2", "4:0"), jdbc.queryForList("SELECT CONCAT(SEQNO, ':', FILTER_CNT) FROM TMS_AUTO_SCHEDULE ORDER BY 1", String.class));
    }

    /** Sends the fatigue job's request for server 01 on the job request queue and waits for the job's end: its status. */
    private String request(String siteId, String sendType, String postId, String listTable, String chnType) throws Exception {
        // Map.of rejects null values, so send.list.table is added separately and only when given.
        JobRequest.Builder request = JobRequest.newBuilder().setJobName("fatigueFilterJob").putAllJobParameters(Map.of("site.id", siteId,
                "workday", "20240610", "chn.type", chnType, "server.id", "01", "post.id", postId, "send.type", sendType));
        if (listTable != null) {
            request.putJobParameters("send.list.table", listTable);
        }
        jmsTemplate.convertAndSend(config.getProperty("mq.job.request.queue"), request.build());
        // Finds the request's execution by its post.id parameter, and only once it has an end
        // time.
        String status = "SELECT E.STATUS FROM BATCH_JOB_EXECUTION E JOIN BATCH_JOB_EXECUTION_PARAMS P ON P.JOB_EXECUTION_ID = E.JOB_EXECUTION_ID"
                + " AND P.KEY_NAME = 'post.id' AND P.STRING_VAL = ? WHERE E.END_TIME IS NOT NULL";
        // Waits up to 30 seconds (300 × 100 ms).
        for (int i = 0; i < 300 && jdbc.queryForList(status, String.class, postId).isEmpty(); i++) {
            Thread.sleep(100);
        }
        // The first matching status, or "not ended" so that the failed assertion shows why.
        return jdbc.queryForList(status, String.class, postId).stream().findFirst().orElse("not ended");
    }
}
