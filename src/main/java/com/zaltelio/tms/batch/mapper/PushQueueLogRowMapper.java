/*
 * Turns a push result log row into a PushResultLog tagged with the PUSH channel, copying IDs,
 * delivery and resend details, and the hour and day buckets. Two parts depend on context. The
 * Oracle row identifier is read only for an Oracle database type. For click results, the DATA text
 * is split into a click ID and a URL.
 */
package com.zaltelio.tms.batch.mapper;

import com.zaltelio.tms.batch.domain.ChannelSendType;
import com.zaltelio.tms.batch.domain.PushResultLog;
import com.zaltelio.tms.common.util.StringUtils;
import com.zaltelio.tms.constrants.ChannelType;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.RowMapper;

/**
 * RowMapper push queue log
 */
public class PushQueueLogRowMapper implements RowMapper<PushResultLog> {

	/**
	 * Injected from dbConfig's tms.jdbc.type entry when the mapper is a Spring bean; otherwise it
	 * is null and ROW_ID is never read.
	 */
	@Value("#{dbConfig['tms.jdbc.type']}")
	protected String dbType;

	@Override
	public PushResultLog mapRow(ResultSet rs, int rownum) throws SQLException {
		PushResultLog pushResultLog = new PushResultLog();

		pushResultLog.setChannelType(ChannelType.PUSH);
		pushResultLog.setId(rs.getString("ID"));
		pushResultLog.setErrorCode(rs.getString("ERROR_CODE"));
		pushResultLog.setAppGrpId(rs.getInt("APP_GRP_ID"));
		pushResultLog.setRtnType(rs.getString("RTN_TYPE"));
		pushResultLog.setResultData(rs.getString("DATA"));
		pushResultLog.setReqUid(rs.getString("REQ_UID"));
		pushResultLog.setCustId(rs.getString("CUST_ID"));
		pushResultLog.setPostId(rs.getString("POST_ID"));
		pushResultLog.setListTable(rs.getString("LIST_TABLE"));
		pushResultLog.setMemberId(StringUtils.validString(rs.getString("MEMBER_ID")));
		// Enum.valueOf needs the column text to match a ChannelSendType constant name exactly. An
		// unknown name throws IllegalArgumentException and NULL throws NullPointerException, so
		// the row fails.
		pushResultLog.setChannelSendType(ChannelSendType.valueOf(rs.getString("CHANNEL_SEND_TYPE")));
		pushResultLog.setTdate(rs.getString("T_DATE"));
		pushResultLog.setDeliverTime(rs.getString("DELIVER_TIME"));
		pushResultLog.setAppOs(rs.getString("OS"));
		pushResultLog.setType(rs.getString("TYPE"));
		pushResultLog.setMonthDay(rs.getString("MMDD"));
		pushResultLog.setHour(rs.getString("HH24"));
		pushResultLog.setResendType(rs.getString("RESEND_TYPE"));
		pushResultLog.setResendContent(rs.getString("RESEND_CONTENT"));
		pushResultLog.setResendToNumber(rs.getString("RESEND_TO_NUMBER"));
		pushResultLog.setResendFromNumber(rs.getString("RESEND_FROM_NUMBER"));
		pushResultLog.setResendSubject(rs.getString("RESEND_SUBJECT"));
		pushResultLog.setResendSenderKey(rs.getString("RESEND_SENDER_KEY"));
		pushResultLog.setResendTemplateCode(rs.getString("RESEND_TEMPLATE_CODE"));
		pushResultLog.setMktUseYn(rs.getString("MKT_USE_YN"));
		pushResultLog.setServerId(rs.getString("SERVER_ID"));

		
		if ("ORACLE".equalsIgnoreCase(dbType)) {
			pushResultLog.setRowId(rs.getString("ROW_ID"));
		}
				
		// click results carry "clickId^^clickUrl" in DATA
		if ("C".equals(pushResultLog.getRtnType())) {
			// Example: DATA "17^^home" gives idx 2, click ID "17" and URL "home". With no
			// separator, or with one at position 0, both click fields stay unset.
			int idx = pushResultLog.getResultData().indexOf("^^");
			if (idx > 0) {
				pushResultLog.setClickId((pushResultLog.getResultData().substring(0, idx)));
				pushResultLog.setClickUrl(pushResultLog.getResultData().substring(idx + 2));
			}
		}

		return pushResultLog;
	}

}
