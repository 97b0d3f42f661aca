package com.zaltelio.tms.batch.domain;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Push 발송 Process에서 사용될 Schedule VO에 대한 객체입니다.
 * 공통적으로 사용되는 Schedule의 필드는 상위객체 {@link Schedule}을 참조합니다.
 */
@Data
@Accessors(chain = true)
@ToString
@EqualsAndHashCode
public class PushUpdateSchedule extends Schedule {

    /**
     * Key names for reading the id range; they share values with the same keys in
     * SmsUpdateSchedule.
     */
    public static final String MIN_ID = "MIN_ID";
    public static final String MAX_ID = "MAX_ID";

    /**
     * equals and hashCode compare only minId and maxId, not the Schedule fields.
     */
    private long minId;
    private long maxId;
}
