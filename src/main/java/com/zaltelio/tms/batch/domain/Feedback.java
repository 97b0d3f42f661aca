/*
 * Holds one push delivery result. The five-argument constructor splits a combined id into pushId
 * and deviceId and copies the other values as given, leaving queId at 0.
 */
package com.zaltelio.tms.batch.domain;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 *  Feedback Domain
 *
 */

@Data
@Accessors(chain = true)
@NoArgsConstructor
public class Feedback {

	public static final String PUSH_ID = "PUSH_ID";
	public static final String APP_KEY = "APP_KEY";
	public static final String PUSH_RESULT_CD = "PUSH_RESULT_CD";
	public static final String RCV_TIME = "RCV_TIME";
	public static final String SEND_TIME = "SEND_TIME";

	public static final String QUE_ID = "QUE_LOG_ID";
	
	private long pushId;
	private long queId;
	private int deviceId;
	private String appKey;
	private String pushResultCd;
	private String rcvTime;
	private String sendTime;
	
	public Feedback(String id, String appKey, String pushResultCd, String rcvTime, String sendTime) {
		
		// id has the form "<pushId>_<deviceId>"
		if (id.indexOf('_') > -1) {
			// For "12345_7", pushId becomes 12345 and deviceId becomes 7, and a non-numeric part
			// throws NumberFormatException; an id without an underscore skips this block, so both
			// stay 0.
			String[] ids = id.split("_");
			this.pushId = Long.parseLong(ids[0]);
			this.deviceId = Integer.parseInt(ids[1]);
		}
		
		this.appKey = appKey;
		this.pushResultCd = pushResultCd;
		this.rcvTime = rcvTime;
		this.sendTime = sendTime;
		
	}
}
