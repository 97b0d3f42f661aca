/*
 * Holds one mutable delivery record for a push send: the message payloads, the target app and
 * device, the delivery status and result, fallback resend details, marketing flags and the site.
 * Every setter returns the same instance, so a record can be filled in one chained expression.
 * Lombok generates the getters, toString, equals and hashCode from the instance fields. toMap
 * flattens the instance fields into a map by reflection, keyed by the Java field names.
 */
package com.zaltelio.tms.batch.domain;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Lombok builds these from the non-static fields, so equality and the hash code change whenever a
 * setter changes a field; a record that is mutated after being put in a hash-based collection will
 * no longer be found by its old hash.
 */
@Getter
@ToString
@EqualsAndHashCode
public class PushQueue {
	
	/**
	 * Only toMap uses this logger, to report fields it could not read.
	 */
	private static final Logger log = LoggerFactory.getLogger(PushQueue.class);

	/**
	 * None of these key strings is read inside this class, and toMap does not use them: its keys
	 * are camelCase field names such as pushId, not these upper-case values.
	 */
	public static final String SEND_LIST_ROW_ID = "ROW_ID";
	public static final String PUSH_ID = "PUSH_ID";
	public static final String APP_GRP_KEY = "APP_GRP_KEY";
	public static final String REQ_UID = "REQ_UID";
	public static final String CUST_ID = "CUST_ID";
	public static final String DEVICE_ID = "DEVICE_ID";
	public static final String PUSH_TOKEN = "PUSH_TOKEN";
	public static final String PUSH_TYPE = "PUSH_TYPE";
	public static final String RCV_NAME = "RCV_NAME";
	public static final String RCV_PHONE = "RCV_PHONE";
	public static final String NOTI_FLAG = "NOTI_FLAG";
	public static final String SEND_STATUS = "SEND_STATUS";
	public static final String ERROR_CODE = "ERROR_CODE";
	
	public static final String RESEND_TYPE = "RESEND_TYPE";
    public static final String RESEND_CONTENT = "RESEND_CONTENT";
    public static final String RESEND_TO_NUMBER = "RESEND_TO_NUMBER";
    public static final String RESEND_FROM_NUMBER = "RESEND_FROM_NUMBER";
    public static final String RESEND_SUBJECT = "RESEND_SUBJECT";
    public static final String RESEND_SENDER_KEY = "RESEND_SENDER_KEY";
    public static final String RESEND_TEMPLATE_CODE = "RESEND_TEMPLATE_CODE";
    
    public static final String MKT_USE_YN = "MKT_USE_YN";
    public static final String MKT_FLAG = "MKT_FLAG";
    
	public static final String SITE_ID = "SITE_ID";
	public static final String SERVER_ID = "SERVER_ID";
	/**
	 * toMap stores these two object references as they are, not as nested maps.
	 */
	private PushMessage pushMessage;
	private InAppMessage inAppMsg;
	private String rowId;
	/**
	 * Primitive fields start at zero, so an unset pushId or deviceId shows up in toMap as 0, never
	 * as null.
	 */
	private long pushId;
	private String appGrpKey;
	private int appId;
	private String serverId;
	private String sendType;
	private String reqUid;
	private String custId;
	private long deviceId;
	private String pushToken;
	private String rcvName;
	private String rcvPhone;
	private String notiFlag;
	private String pushType;
	private String sendStatus;
	private String errorCode;
	private String appOs;
	private String chunkId;
	private int appGrpId;
	/**
	 * This is the only field with a starting value, so rtnType reads "S" until setRtnType replaces
	 * it.
	 */
	private String rtnType = "S";
	private String resultData;
	private String resDate;
	private String recvTime;

    private String resendType;
    private String resendContent;
    private String resendToNumber;
    private String resendFromNumber;
    private String resendSubject;
    private String resendSenderKey;
    private String resendTemplateCode;

    private String mktUseYn;
    private String mktFlag;


    private int siteId;

	/**
	 * Because the result is a HashMap, key order is not kept, and a null field value still gets
	 * its key.
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String,Object>();
		// getDeclaredFields returns only the fields declared on the runtime class, including the
		// private ones, without inherited fields.
		Field[] fields = this.getClass().getDeclaredFields();

		for( Field field : fields ) {
			// Skipping statics keeps the key constants and the logger out of the map, leaving only
			// per-record state.
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			
			// The fields are private, so without this call get would throw IllegalAccessException
			// for each one.
			field.setAccessible(true);
			
			// A field whose read fails is logged and left out, and the remaining fields are still
			// added, so the caller gets a partial map rather than an exception.
			try {
				map.put(field.getName(), field.get(this));
			} catch (IllegalArgumentException e) {
				log.error("IllegalArgumentException", e);
			} catch (IllegalAccessException e) {
				log.error("IllegalAccessException", e);
			}
		}

		return map;
	}

    /**
     * These setters are written out instead of being generated so that each returns this. For
     * example, new PushQueue().setPushId(7L).setCustId("c1") yields one record with both fields
     * set.
     */
    public PushQueue setPushMessage(PushMessage pushMessage) {
        this.pushMessage = pushMessage;
        return this;
    }

    public PushQueue setInAppMsg(InAppMessage inAppMsg) {
        this.inAppMsg = inAppMsg;
        return this;
    }

    public PushQueue setRowId(String rowId) {
        this.rowId = rowId;
        return this;
    }

    public PushQueue setPushId(long pushId) {
        this.pushId = pushId;
        return this;
    }

    public PushQueue setAppGrpKey(String appGrpKey) {
        this.appGrpKey = appGrpKey;
        return this;
    }

    public PushQueue setAppId(int appId) {
        this.appId = appId;
        return this;
    }

    public PushQueue setServerId(String serverId) {
        this.serverId = serverId;
        return this;
    }

    public PushQueue setSendType(String sendType) {
        this.sendType = sendType;
        return this;
    }

    public PushQueue setReqUid(String reqUid) {
        this.reqUid = reqUid;
        return this;
    }

    public PushQueue setCustId(String custId) {
        this.custId = custId;
        return this;
    }

    public PushQueue setDeviceId(long deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public PushQueue setPushToken(String pushToken) {
        this.pushToken = pushToken;
        return this;
    }

    public PushQueue setRcvName(String rcvName) {
        this.rcvName = rcvName;
        return this;
    }

    public PushQueue setRcvPhone(String rcvPhone) {
        this.rcvPhone = rcvPhone;
        return this;
    }

    public PushQueue setNotiFlag(String notiFlag) {
        this.notiFlag = notiFlag;
        return this;
    }

    public PushQueue setPushType(String pushType) {
        this.pushType = pushType;
        return this;
    }

    public PushQueue setSendStatus(String sendStatus) {
        this.sendStatus = sendStatus;
        return this;
    }

    public PushQueue setErrorCode(String errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public PushQueue setAppOs(String appOs) {
        this.appOs = appOs;
        return this;
    }

    public PushQueue setChunkId(String chunkId) {
        this.chunkId = chunkId;
        return this;
    }

    public PushQueue setAppGrpId(int appGrpId) {
        this.appGrpId = appGrpId;
        return this;
    }

    /**
     * Passing null here replaces the "S" default with null.
     */
    public PushQueue setRtnType(String rtnType) {
        this.rtnType = rtnType;
        return this;
    }

    public PushQueue setResultData(String resultData) {
        this.resultData = resultData;
        return this;
    }

    public PushQueue setResDate(String resDate) {
        this.resDate = resDate;
        return this;
    }

    public PushQueue setRecvTime(String recvTime) {
        this.recvTime = recvTime;
        return this;
    }

    /**
     * The resend setters only store their values. The fields stay null unless they are set here.
     */
    public PushQueue setResendType(String resendType) {
        this.resendType = resendType;
        return this;
    }

    public PushQueue setResendContent(String resendContent) {
        this.resendContent = resendContent;
        return this;
    }

    public PushQueue setResendToNumber(String resendToNumber) {
        this.resendToNumber = resendToNumber;
        return this;
    }

    public PushQueue setResendFromNumber(String resendFromNumber) {
        this.resendFromNumber = resendFromNumber;
        return this;
    }

    public PushQueue setResendSubject(String resendSubject) {
        this.resendSubject = resendSubject;
        return this;
    }

    public PushQueue setResendSenderKey(String resendSenderKey) {
        this.resendSenderKey = resendSenderKey;
        return this;
    }

    public PushQueue setResendTemplateCode(String resendTemplateCode) {
        this.resendTemplateCode = resendTemplateCode;
        return this;
    }

    public PushQueue setMktUseYn(String mktUseYn) {
        this.mktUseYn = mktUseYn;
        return this;
    }

    public PushQueue setMktFlag(String mktFlag) {
        this.mktFlag = mktFlag;
        return this;
    }

    /**
     * siteId is a primitive int, so a record whose site was never set carries 0 in the getter and
     * in toMap.
     */
    public PushQueue setSiteId(int siteId) {
        this.siteId = siteId;
        return this;
    }
}
