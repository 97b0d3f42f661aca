/*
 * One target row carried from the reader through processing to the writer. Lombok generates
 * accessors, and its setters return this for chaining. Besides member contact fields, it holds
 * message, post and server ids and eight free fields.
 */
package com.zaltelio.tms.common.model.target;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 타겟 한 명 (reader -> TargetProcessor -> writer). 속성 이름이 insert SQL 의 named parameter 이다.
 */
@Data
@Accessors(chain = true)
public class TargetData {

    private String memberId;
    private String memberName;
    private String memberEmail;
    private String memberPhone;
    private String memberToken;
    private String deviceId;
    private String mktYn;
    private String telCode;
    private String domain;

    private String channelType;
    /**
     * siteId is a primitive int, so an unset value reads 0, not null.
     */
    private int siteId;
    private String chunkId;
    private String msgId;
    private String seqNo;
    private String duplicateKey;
    private String postId;
    private String serverId;

    private String field1;
    private String field2;
    private String field3;
    private String field4;
    private String field5;
    private String field6;
    private String field7;
    private String field8;
}
