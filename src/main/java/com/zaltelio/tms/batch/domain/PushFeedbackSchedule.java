/*
 * Adds an app key and a count to a Schedule, with chainable setters; Lombok's equals and hashCode
 * compare only these two fields.
 */
package com.zaltelio.tms.batch.domain;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class PushFeedbackSchedule extends Schedule {

    public static final String APP_KEY = "APP_KEY";
    public static final String COUNT = "COUNT";

    private String appKey;
    /**
     * Starts at 0 until setCnt is called.
     */
    private int cnt;

    public String getAppKey() {
        return appKey;
    }

    public int getCnt() {
        return cnt;
    }

    public PushFeedbackSchedule setAppKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    public PushFeedbackSchedule setCnt(int cnt) {
        this.cnt = cnt;
        return this;
    }
}
