/*
 * Handles MgsPush.Request messages arriving from the queue by logging each one at info level. No
 * other processing is done and no state is kept.
 */
package com.zaltelio.tms.batch.service.impl;

import com.zaltelio.tms.batch.service.MqMDP;
import com.zaltelio.tms.mq.model.MgsPush;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MQ를 통한 푸쉬 발송결과 처리
 *
 */
public class MgsRequestMDP implements MqMDP<MgsPush.Request> {

    private static final Logger log = LoggerFactory.getLogger(MgsRequestMDP.class);

    public MgsRequestMDP() { }

    @Override
    public void handleMessage(MgsPush.Request request) {
        log.info("response :{}", request.toString());
    }
}
