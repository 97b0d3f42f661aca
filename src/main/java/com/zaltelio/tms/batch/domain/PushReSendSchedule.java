/*
 * Push resend schedule that adds the app group, send type and server to the base Schedule, with
 * fluent setters.
 */
package com.zaltelio.tms.batch.domain;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Push 재발송 관련 스케줄 정보를 담고 있다.
 */
@Data
@Accessors(chain = true)
public class PushReSendSchedule extends Schedule {

    public static final String SEND_TYPE = "SEND_TYPE";
    public static final String SERVER_ID = "SERVER_ID";
    public static final String APP_GRP_KEY = "APP_GRP_KEY";

    private String appGrpKey;
    private String sendType;
    private String serverId;

    /**
     * Joins the three values with hyphens, for example "G1-SMS-S2"; an unset field shows up as
     * "null".
     */
    public String getKey() {
        return appGrpKey + "-" + sendType + "-" + serverId;
    }

}
