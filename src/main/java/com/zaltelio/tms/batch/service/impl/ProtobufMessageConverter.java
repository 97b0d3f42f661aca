/*
 * Converts protobuf models to and from JMS messages. toMessage serializes any MessageLite into the
 * body of a new BytesMessage. fromMessage reads the whole body back and hands the bytes to the
 * parser given at construction. Both methods cast their input, so a non-protobuf object or a
 * non-bytes message fails with ClassCastException.
 */
package com.zaltelio.tms.batch.service.impl;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.springframework.jms.support.converter.MessageConversionException;
import org.springframework.jms.support.converter.MessageConverter;

/**
 * MQ 메시지 변환: protobuf 모델(MgsPush)을 BytesMessage의 바이트로 보내고, 받은 바이트를 parser로 읽는다.
 */
public class ProtobufMessageConverter implements MessageConverter {

    /**
     * The parser decides which protobuf type fromMessage returns; toMessage never uses it.
     */
    private final Parser<? extends MessageLite> parser;

    public ProtobufMessageConverter() {
        this(null);
    }

    public ProtobufMessageConverter(Parser<? extends MessageLite> parser) {
        this.parser = parser;
    }

    @Override
    public Message toMessage(Object object, Session session) throws JMSException {
        BytesMessage message = session.createBytesMessage();
        message.writeBytes(((MessageLite) object).toByteArray());
        return message;
    }

    @Override
    public Object fromMessage(Message message) throws JMSException {
        BytesMessage bytesMessage = (BytesMessage) message;
        // The buffer is sized from getBodyLength so that one readBytes call fills it with the
        // whole body.
        byte[] bytes = new byte[(int) bytesMessage.getBodyLength()];
        bytesMessage.readBytes(bytes);
        try {
            return parser.parseFrom(bytes);
        } catch (InvalidProtocolBufferException e) {
            throw new MessageConversionException("invalid protobuf message", e);
        }
    }
}
