/*
 * Schedule subclass that adds long minId and maxId for SMS updates.
 */
package com.zaltelio.tms.batch.domain;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Without callSuper, equals and hashCode compare only minId and maxId.
 */
@Data
@Accessors(chain = true)
@ToString
@EqualsAndHashCode
public class SmsUpdateSchedule extends Schedule {

    public static final String MIN_ID = "MIN_ID";
    public static final String MAX_ID = "MAX_ID";

    private long minId;
    private long maxId;
}
