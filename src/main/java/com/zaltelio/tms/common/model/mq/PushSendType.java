package com.zaltelio.tms.common.model.mq;

/**
 * 푸시 발송 경로. MQ: MGS(MQ) 요청에서 온 발송으로, 결과를 MQ 응답으로 돌려준다.
 */
public enum PushSendType {
    MQ
}
