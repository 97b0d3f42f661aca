/*
 * Common fields of the per-channel send-result log records, with a reflective toMap that turns a
 * record into a field-name-to-value map.
 */
package com.zaltelio.tms.batch.domain;

import com.zaltelio.tms.constrants.ChannelType;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * 채널 발송 결과 로그의 공통 항목 (PushResultLog, SmsResultLog, KakaoResultLog).
 */
@Getter
@Setter
public class BaseResult {

    private ChannelType channelType;
    private ChannelSendType channelSendType;
    private String id;
    private String errorCode;
    private String rtnType;
    private String custId;
    private String postId;
    private String listTable;
    private String memberId;
    private String tdate;
    private String deliverTime;
    private String type;
    private String monthDay;
    private String hour;
    private int failCnt;
    private int pushedCnt;

    /**
     * Field name -> value for the non-static fields declared on the runtime class (PushResultLog
     * adds the BaseResult fields itself).
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        // getDeclaredFields returns only the runtime class's own fields. For a subclass, the
        // BaseResult fields are left out unless the subclass declares them; an SmsResultLog, for
        // example, yields only orgTranId, result and toPhone.
        for (Field field : this.getClass().getDeclaredFields()) {
            // Static members such as constants and loggers are skipped.
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            // This is needed because every field is private.
            field.setAccessible(true);
            try {
                // Null values are kept as entries mapped to null.
                map.put(field.getName(), field.get(this));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("cannot read field " + field.getName(), e);
            }
        }
        return map;
    }
}
