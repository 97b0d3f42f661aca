/*
 * Carries one member's sent-message counts for a site, channel and workday, with Lombok getters
 * and chained setters; each KEY_ constant is an upper-case string key matching a field, such as
 * SEQNO for seqno.
 */
package com.zaltelio.tms.batch.domain;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Fatigue Info Domain
 *
 */

@Data
@Accessors(chain = true)
public class FatigueInfo {

	public static final String KEY_MEMBER_ID = "MEMBER_ID";
	public static final String KEY_SITE_ID = "SITE_ID";
	public static final String KEY_CHANNEL_TYPE = "CHANNEL_TYPE";
	public static final String KEY_WORKDAY = "WORKDAY";
	public static final String KEY_DAY_SENT_CNT = "DAY_SENT_CNT";
	public static final String KEY_MONTH_SENT_CNT = "MONTH_SENT_CNT";
	public static final String KEY_SEQ_NO = "SEQNO";

	String siteId;
	String channelType;
	String memberId;
	String workday;
	/**
	 * These counters are primitive ints, so a count that was never set reads as 0 rather than
	 * null.
	 */
	int daySentCnt;
	int monthSentCnt;
	int seqno;
}
