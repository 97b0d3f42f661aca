/*
 * Loads the full application context and checks two points of its wiring. First, the Quartz
 * scheduler has started. Second, an MGS request sent through the mgsProducer bean arrives at
 * MgsRequestMDP, which the test observes by attaching a ListAppender to that class's logger and
 * waiting for a message naming the request's app key and token.
 */
package com.zaltelio.tms.batch;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.zaltelio.tms.batch.service.MqProducer;
import com.zaltelio.tms.batch.service.impl.MgsRequestMDP;
import com.zaltelio.tms.mq.model.MgsPush;

import org.junit.jupiter.api.Test;
import org.quartz.Scheduler;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * The program's own context against the test database: the scheduler runs, and an MGS request sent
 * by the real producer reaches the request queue's listener.
 */
@SpringJUnitConfig(locations = "classpath:applicationContext.xml")
class ProgramContextTest {

    @Autowired @Qualifier("mgsProducer")
    MqProducer mgsProducer;

    @Autowired
    Scheduler scheduler;

    @Test
    void mgsRequestReachesItsListener() throws Exception {
        assertTrue(scheduler.isStarted());
        ListAppender<ILoggingEvent> received = new ListAppender<>();
        // An appender that is not started drops the events given to it.
        received.start();
        ((Logger) LoggerFactory.getLogger(MgsRequestMDP.class)).addAppender(received);

        mgsProducer.send(MgsPush.Request.newBuilder().setAppKey("app-key-1")
                .setPushChnType(MgsPush.PushChnType.GCM)
                .addPayload(MgsPush.PushPayload.newBuilder().setId("1&&2&&CC1&&m1").setToken("tok-1"))
                .build());

        // This polls up to 100 × 100 ms, about 10 s, because the request reaches the listener
        // through the queue and not within send().
        for (int i = 0; i < 100 && received.list.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(received.list.stream().anyMatch(e -> e.getFormattedMessage().contains("app-key-1")
                && e.getFormattedMessage().contains("tok-1")), "request not received");
    }
}
