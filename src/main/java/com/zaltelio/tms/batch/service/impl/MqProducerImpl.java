/*
 * Sends MgsPush requests and responses as JMS messages through the injected JmsTemplate, to
 * defaultDestination unless a destination name is given. convertAndSend relies on the template's
 * message converter to turn the protobuf object into a message.
 */
package com.zaltelio.tms.batch.service.impl;

import com.zaltelio.tms.batch.service.MqProducer;
import com.zaltelio.tms.mq.model.MgsPush;

import org.springframework.jms.core.JmsTemplate;

/**
 * MgsPush 요청/응답을 JMS queue로 발송 (기본 queue 또는 지정한 queue)
 */
public class MqProducerImpl implements MqProducer {

    private JmsTemplate jmsTemplate;

    private String defaultDestination;

    @Override
    public void send(MgsPush.Response msg) {
        jmsTemplate.convertAndSend(defaultDestination, msg);
    }

    @Override
    public void send(MgsPush.Request msg) {
        jmsTemplate.convertAndSend(defaultDestination, msg);
    }

    @Override
    public void send(String destinationJndi, MgsPush.Request msg) {
        // The given name replaces the default only for this one send.
        jmsTemplate.convertAndSend(destinationJndi, msg);
    }

    @Override
    public void setJmsTemplate(JmsTemplate jmsTemplate) {
        this.jmsTemplate = jmsTemplate;
    }

    @Override
    public void setDefaultDestination(String destinationName) {
        this.defaultDestination = destinationName;
    }

    @Override
    public String getDefaultDestination() {
        return defaultDestination;
    }
}
