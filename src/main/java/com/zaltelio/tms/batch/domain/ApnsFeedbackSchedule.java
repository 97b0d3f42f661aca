/*
 * Schedule subtype holding an app group key, send type and server id, with chained Lombok setters
 * and a combined key.
 */
package com.zaltelio.tms.batch.domain;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ApnsFeedbackSchedule extends Schedule {

    public final static String APP_GRP_KEY = "APP_GRP_KEY";

    private String appGrpKey;
    private String sendType;
    private String serverId;

    /**
     * Joins the three fields with hyphens, for example "g1-AUTO-s2"; a null field shows up as
     * "null".
     */
    public String getKey() {
        return this.appGrpKey + "-" + this.sendType + "-" + this.serverId;
    }
}
