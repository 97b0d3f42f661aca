/*
 * Declares a JMS producer for MgsPush requests and responses. It uses a settable JmsTemplate and
 * default destination, and one send overload instead names its destination by a JNDI string.
 */
package com.zaltelio.tms.batch.service;

import com.zaltelio.tms.mq.model.MgsPush;

import org.springframework.jms.core.JmsTemplate;

public interface MqProducer {

	/**
	 *
	 * @param msg
	 */
    void send(MgsPush.Response msg);


    /**
     *
     * @param msg
     */
    void send(MgsPush.Request msg);


    /**
     *
     * @param destinationJndi
     * @param msg
     */
    void send(String destinationJndi, MgsPush.Request msg);

    /**
     *
     * @param jmsTemplate
     */
    void setJmsTemplate(JmsTemplate jmsTemplate);


    /**
     *
     * @param destinationName
     */
    void setDefaultDestination(String destinationName);

    /**
     *
     * @return
     */
    String getDefaultDestination();
}
