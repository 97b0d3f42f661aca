/*
 * Maps a push queue row into a PushQueue with routing, receiver, resend and marketing fields. It
 * also builds a PushMessage holding the title, body, content, extra ETC values and special push
 * settings. The message is attached after the optional Oracle row identifier is set, and the
 * result is logged at debug level. Because the database type comes from Spring injection, ROW_ID
 * is read only when the mapper is a managed bean configured for Oracle.
 */
package com.zaltelio.tms.batch.mapper;

import com.zaltelio.tms.batch.domain.PushMessage;
import com.zaltelio.tms.batch.domain.PushQueue;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.RowMapper;

/**
 * RowMapper push queue
 */
public class PushQueueRowMapper implements RowMapper<PushQueue> {

	private static final Logger log = LoggerFactory.getLogger(PushQueueRowMapper.class);

	/**
	 * Holds the dbConfig tms.jdbc.type value. It is compared case-insensitively to ORACLE, and a
	 * null value compares false.
	 */
	@Value("#{dbConfig['tms.jdbc.type']}")
	protected String dbType;


	@Override
	public PushQueue mapRow(ResultSet rs, int rownum) throws SQLException {

		PushQueue pushQueue = new PushQueue();
		// The query must select every named column, including the resend and marketing ones, or
		// getString and getInt throw SQLException. SITE_ID and DEVICE_ID read as 0 when NULL.
		pushQueue.setPushId(rs.getLong("PUSH_ID"))					
				.setAppGrpId(rs.getInt("APP_GRP_ID"))
				.setAppId(rs.getInt("APP_ID"))
				.setNotiFlag(rs.getString("NOTI_FLAG"))
				.setAppGrpKey(rs.getString("APP_GRP_KEY"))
				.setReqUid(rs.getString("REQ_UID"))
				.setCustId(rs.getString("CUST_ID"))
				.setDeviceId(rs.getInt("DEVICE_ID"))
				.setPushToken(rs.getString("PUSH_TOKEN"))
				.setPushType(rs.getString("PUSH_TYPE"))
				.setRcvName(rs.getString("RCV_NAME"))
				.setRcvPhone(rs.getString("RCV_PHONE"))
				.setSendStatus(rs.getString("SEND_STATUS"))
				.setErrorCode(rs.getString("ERROR_CODE"))
				.setResendType(rs.getString("RESEND_TYPE"))
				.setResendContent(rs.getString("RESEND_CONTENT"))
				.setResendToNumber(rs.getString("RESEND_TO_NUMBER"))
				.setResendFromNumber(rs.getString("RESEND_FROM_NUMBER"))
				.setResendSubject(rs.getString("RESEND_SUBJECT"))
				.setResendSenderKey(rs.getString("RESEND_SENDER_KEY"))
				.setResendTemplateCode(rs.getString("RESEND_TEMPLATE_CODE"))
				.setMktUseYn(rs.getString("MKT_USE_YN"))
				.setMktFlag(rs.getString("MKT_FLAG"))
				.setSiteId(rs.getInt("SITE_ID"))
				.setServerId(rs.getString("SERVER_ID"));


		PushMessage pushMessage = new PushMessage();
		// SPECIAL_PUSH_TYPE, SPECIAL_PUSH_PARAM and FRAME_CYCLE are copied as raw text, with no
		// parsing here.
		pushMessage.setPushTitle(rs.getString("PUSH_TITLE"))
				.setExpireDate(rs.getString("EXPIRE_DATE"))
				.setPushMsg(rs.getString("PUSH_MSG"))
				.setMsgType(rs.getString("MSG_TYPE"))
				.setMsgUid(rs.getString("MSG_UID"))
				.setInAppContent(rs.getString("INAPP_CONTENT"))
				.setPopupContent(rs.getString("POPUP_CONTENT"))
				.setPushImg(rs.getString("PUSH_IMG"))
				.setPushKey(rs.getString("PUSH_KEY"))
				.setPushValue(rs.getString("PUSH_VALUE"))
				.setEtc1(rs.getString("ETC1"))
				.setEtc2(rs.getString("ETC2"))
				.setEtc3(rs.getString("ETC3"))
				.setEtc4(rs.getString("ETC4"))
				.setEtc5(rs.getString("ETC5"))
				.setEtc6(rs.getString("ETC6"))
				.setSpecialPushType(rs.getString("SPECIAL_PUSH_TYPE"))
				.setSpecialPushParam(rs.getString("SPECIAL_PUSH_PARAM"))
				.setFrameCycle(rs.getString("FRAME_CYCLE"));


		// Other database types skip ROW_ID entirely, so their queries can leave it out.
		if ("ORACLE".equalsIgnoreCase(dbType)) {
			pushQueue.setRowId(rs.getString("ROW_ID"));
		}

		pushQueue.setPushMessage(pushMessage);

		if (log.isDebugEnabled()) {
			log.debug("pushQueue {}", pushQueue.toString());
		}
		
		return pushQueue;
	}

}
