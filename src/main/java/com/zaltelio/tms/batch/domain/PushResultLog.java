/*
 * Holds one push result record: its identifiers, app OS, click and open counts split by platform,
 * resend details, spare etc fields and a server id, with Lombok generating getters and setters.
 * toMap starts from the map BaseResult builds and then adds, by reflection, each instance field
 * declared in the class directly above the runtime class, keyed by field name.
 */
package com.zaltelio.tms.batch.domain;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PushResultLog extends BaseResult {
	
	private static final Logger log = LoggerFactory.getLogger(PushResultLog.class);
	
	public static final String ROW_ID = "ROW_ID";
	public static final String APP_GRP_ID = "APP_GRP_ID";
	public static final String DATA = "DATA";
	public static final String REQ_UID = "REQ_UID";
	public static final String LINK = "LINK";
	public static final String OS = "OS";
	public static final String TYPE = "TYPE";
	public static final String RESEND_TYPE = "RESEND_TYPE";
	public static final String RESEND_CONTENT = "RESEND_CONTENT";
	public static final String RESEND_TO_NUMBER = "RESEND_TO_NUMBER";
	public static final String RESEND_FROM_NUMBER = "RESEND_FROM_NUMBER";
	public static final String RESEND_SUBJECT = "RESEND_SUBJECT";
	public static final String RESEND_SENDER_KEY = "RESEND_SENDER_KEY";
	public static final String RESEND_TEMPLATE_CODE = "RESEND_TEMPLATE_CODE";
	public static final String MKT_USE_YN = "MKT_USE_YN";
	public static final String SERVER_ID = "SERVER_ID";

	/**
	 * Starts as an empty string rather than null, so the row id is never null before a setter
	 * runs.
	 */
	private String rowId = "";
	private int appGrpId;
	private String resultData;
	private String reqUid;
	private String appOs; // OS
	private String clickId;
	private String clickUrl;
	private int clickCnt;
	private int dupClickCnt;
	private int clickCntIos;
	private int clickCntAndroid;
	private int openCnt;
	private int openCntAndroid;
	private int openCntIos;
	private String resendType;
	private String resendContent;
	private String resendToNumber;
	private String resendFromNumber;
	private String resendSubject;
	private String resendSenderKey;
	private String resendTemplateCode;
	private String mktUseYn;
	private String etc1;
	private String etc2;
	private String etc3;
	private String etc4;
	private String etc5;

	private String serverId;


	/**
	 * Extends the base map with the non-static fields declared in the superclass.
	 */
	@Override
	public Map<String, Object> toMap() {

		// Entries from BaseResult stay in the map unless a reflected field has the same name, in
		// which case the reflected value replaces them.
		Map<String, Object> map = super.toMap();
		// getClass() gives the runtime class, so for a plain PushResultLog this reads BaseResult's
		// fields, and this class's own fields are not added here.
		Field[] fields = this.getClass().getSuperclass().getDeclaredFields();

		for (Field field : fields) {
			// Skipping static fields keeps constants and loggers out of the map.
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}

			// Without this, reading a private field throws IllegalAccessException and that field
			// would be left out.
			field.setAccessible(true);
			try {
				map.put(field.getName(), field.get(this));
			} catch (IllegalArgumentException e) {
				// A field that cannot be read is logged and left out of the map, and the loop goes
				// on with the next field.
				log.error("IllegalArgumentException", e);
			} catch (IllegalAccessException e) {
				log.error("IllegalAccessException", e);
			}
		}

		return map;
	}

}
