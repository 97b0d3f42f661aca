package com.zaltelio.tms.batch.domain;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Target 발송 Process에서 사용될 Schedule VO에 대한 객체입니다.
 * 공통적으로 사용되는 Schedule의 필드는 상위객체 {@link Schedule}을 참조합니다.
 */
@Data
@Accessors(chain = true)
@ToString
@EqualsAndHashCode
public class TargetSchedule extends Schedule {

	/**
	 * Hides Schedule.MSG_ID, with the same value.
	 */
	public static final String MSG_ID = "MSG_ID";
	public static final String TARGET_TYPE = "TARGET_TYPE";
	public static final String DEDUPLICATION_YN = "DEDUPLICATION_YN";

	private String targetType;
    /**
     * Hides Schedule's msgId; getMsgId and setMsgId here act on this field, not the inherited one.
     */
    private String msgId;
    private String deduplicationYn;
}
