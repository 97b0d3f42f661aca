/*
 * Carries the app group, send type and server identifiers of a Schedule and joins them into one
 * key; setters return this for chaining, and Lombok's equals and hashCode use only these three
 * fields, not inherited ones.
 */
package com.zaltelio.tms.batch.domain;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class PushFcmResendSchedule extends Schedule {

    public static final String SEND_TYPE = "SEND_TYPE";

    public static final String SERVER_ID = "SERVER_ID";

    public static final String APP_GRP_KEY = "APP_GRP_KEY";

    private String appGrpKey;
    private String sendType;
    private String serverId;

    // Key in the form appGrpKey-sendType-serverId
    public String getKey() {
        // For appGrpKey "A", sendType "B" and serverId "1" the result is "A-B-1"; a field that was
        // never set appears as the text null.
        return this.appGrpKey + "-" + this.sendType + "-" + this.serverId;
    }

    public String getAppGrpKey() {
        return appGrpKey;
    }

    public String getSendType() {
        return sendType;
    }

    public String getServerId() {
        return serverId;
    }

    public PushFcmResendSchedule setAppGrpKey(String appGrpKey) {
        this.appGrpKey = appGrpKey;
        return this;
    }

    public PushFcmResendSchedule setSendType(String sendType) {
        this.sendType = sendType;
        return this;
    }

    public PushFcmResendSchedule setServerId(String serverId) {
        this.serverId = serverId;
        return this;
    }

}
