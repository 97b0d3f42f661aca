package com.zaltelio.tms.batch;

import org.slf4j.LoggerFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Batch server 기동: root context를 올리고, 종료될 때까지 Quartz trigger가 job을 실행한다.
 */
public class BatchMain {

    public static void main(String[] args) throws InterruptedException {
        ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("applicationContext.xml");
        // The hook closes the context on JVM exit, which stops the Quartz triggers.
        ctx.registerShutdownHook();
        LoggerFactory.getLogger(BatchMain.class).info("batch server started");
        // Joining its own thread never returns, so main blocks and the process lives until it is
        // stopped.
        Thread.currentThread().join();
    }
}
