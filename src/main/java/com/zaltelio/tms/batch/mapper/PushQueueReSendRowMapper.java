/*
 * Rebuilds a PushQueue and its attached PushMessage from a resend row keyed by push ID, including
 * the receiver name and phone. This mapper has no database-type field, so it never reads ROW_ID
 * and needs no Spring injection.
 */
package com.zaltelio.tms.batch.mapper;

import com.zaltelio.tms.batch.domain.PushMessage;
import com.zaltelio.tms.batch.domain.PushQueue;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * RowMapper push queue
 */
public class PushQueueReSendRowMapper implements RowMapper<PushQueue> {

	private static final Logger log = LoggerFactory.getLogger(PushQueueReSendRowMapper.class);

	@Override
	public PushQueue mapRow(ResultSet rs, int rownum) throws SQLException {

		PushQueue pushQueue = new PushQueue();
		// getLong and getInt return 0 for SQL NULL, so a missing DEVICE_ID or APP_ID shows up as
		// 0, not null.
		pushQueue.setPushId(rs.getLong("PUSH_ID"))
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
				 .setErrorCode(rs.getString("ERROR_CODE"))
				 .setSendStatus(rs.getString("SEND_STATUS"));

		PushMessage pushMessage = new PushMessage();
		pushMessage.setPushTitle(rs.getString("PUSH_TITLE"))
				.setExpireDate(rs.getString("EXPIRE_DATE"))
				.setPushMsg(rs.getString("PUSH_MSG"))
				.setMsgType(rs.getString("MSG_TYPE"))
				.setMsgUid(rs.getString("MSG_UID"))
				.setInAppContent(rs.getString("INAPP_CONTENT"))
				.setPushImg(rs.getString("PUSH_IMG"))
				.setPushKey(rs.getString("PUSH_KEY"))
				.setPushValue(rs.getString("PUSH_VALUE"))
				.setEtc1(rs.getString("ETC1"))
				.setEtc2(rs.getString("ETC2"))
				.setEtc3(rs.getString("ETC3"))
				.setEtc4(rs.getString("ETC4"))
				.setEtc5(rs.getString("ETC5"))
				.setEtc6(rs.getString("ETC6"));

		// The message is attached only after all its fields are set, so the debug log below prints
		// the complete object.
		pushQueue.setPushMessage(pushMessage);

		// The isDebugEnabled guard avoids building the toString text when debug logging is off.
		if (log.isDebugEnabled()) {
			log.debug("pushQueue {}", pushQueue.toString());
		}

		return pushQueue;
	}

}
