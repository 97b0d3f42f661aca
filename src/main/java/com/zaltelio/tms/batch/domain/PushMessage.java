/*
 * Holds one row of a push message template as a mutable bean. Lombok generates its accessors,
 * equals, hashCode and toString, and because of the chain setting each setter returns the object,
 * so several values can be set in one expression. The upper-case string constants repeat the
 * fields' names in snake case, and a few short code values sit among them.
 */
package com.zaltelio.tms.batch.domain;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Push 메시지 텀플릿 테이블
 *
 */
@Data
@Accessors(chain = true)
public class PushMessage {
	// Message Template Type.

	public final static String MSG_UID = "MSG_UID";
	public final static String MSG_TYPE = "MSG_TYPE";
	public final static String PUSH_TITLE = "PUSH_TITLE";
	public final static String PUSH_MSG = "PUSH_MSG";
	public final static String PUSH_IMG = "PUSH_IMG";
	public final static String PUSH_KEY = "PUSH_KEY";
	public final static String PUSH_VALUE = "PUSH_VALUE";
	public final static String POPUP_CONTENT = "POPUP_CONTENT";
	public final static String INAPP_CONTENT = "INAPP_CONTENT";
	public final static String PUSH_TTL = "PUSH_TTL";
	public final static String SMS_CONTENT = "SMS_CONTENT";
	public final static String EXPIRE_DATE = "EXPIRE_DATE";
	public final static String ETC1 = "ETC1";
	public final static String ETC2 = "ETC2";
	public final static String ETC3 = "ETC3";
	public final static String ETC4 = "ETC4";
	public final static String ETC5 = "ETC5";
	public final static String ETC6 = "ETC6";
	/**
	 * These short codes differ from the constants above, which each spell out a field name.
	 */
	public final static String HTML = "H";
	public final static String TEXT = "T";
	public final static String ATTACH = "A";
	public final static String LINK = "L";
	public final static String ONLY_PUSH = "OP";
	public final static String INBOX_MSG = "OM";
	public final static String SPECIAL_PUSH_TYPE = "SPECIAL_PUSH_TYPE";
	public final static String SPECIAL_PUSH_PARAM = "SPECIAL_PUSH_PARAM";
	public final static String FRAME_CYCLE ="FRAME_CYCLE";

	private String msgType;
	/**
	 * These four text fields start as empty strings rather than null, so a template that never
	 * sets them still reads back "". The other reference fields start as null.
	 */
	private String pushTitle = "";
	private String pushMsg = "";
	private String inAppContent = "";
	private String popupContent = "";
	private String pushImg;
	private String pushKey;
	private String pushValue;
	private String msgUid;
	/**
	 * This is a primitive int, so a TTL that is never set reads as 0, not null.
	 */
	private int pushTtl;
	private String smsContent;
	private String expireDate;
	private String etc1;
	private String etc2;
	private String etc3;
	private String etc4;
	private String etc5;
	private String etc6;
	private String specialPushType;
	private String specialPushParam;
	private String frameCycle;

}
