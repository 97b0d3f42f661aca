/*
 * Adds a group key, send type and server id to the inherited Schedule fields, with chained
 * setters. Since callSuper is false, equals and hashCode compare only these three fields.
 */
package com.zaltelio.tms.batch.domain;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Push MQ 재발송 스케줄
 *
 */
@Data
@EqualsAndHashCode(callSuper=false)
@Accessors(chain = true)
public class PushMqReSendSchedule extends Schedule {

	public final static String SEND_TYPE = "SEND_TYPE";
	public final static String SERVER_ID = "SERVER_ID";
	public final static String APP_GRP_KEY = "APP_GRP_KEY";

	private String appGrpKey;
	private String sendType;
	private String serverId;

	/**
	 * Joins the three fields with hyphens, so "A", "P", "S" gives "A-P-S". A null field appears as
	 * the text "null".
	 */
	public String getKey() {
		return appGrpKey + "-" + sendType + "-" + serverId;
	}

}
