/*
 * Maps an SMS result log row into an SmsResultLog tagged with the SMS channel. It copies the
 * original transaction ID, destination phone, result, delivery timing, and the month-day and hour
 * buckets.
 */
package com.zaltelio.tms.batch.mapper;

import com.zaltelio.tms.batch.domain.ChannelSendType;
import com.zaltelio.tms.batch.domain.SmsResultLog;
import com.zaltelio.tms.constrants.ChannelType;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * RowMapper sms log mapper
 */
public class SmsLogRowMapper implements RowMapper<SmsResultLog> {

	
	@Override
	public SmsResultLog mapRow(ResultSet rs, int rownum) throws SQLException {
		SmsResultLog smsResultLog = new SmsResultLog();
		smsResultLog.setChannelType(ChannelType.SMS);
		smsResultLog.setOrgTranId(rs.getString("ORG_TRAN_ID"));
		
		smsResultLog.setErrorCode(rs.getString("ERROR_CODE"));
		smsResultLog.setToPhone(rs.getString("TO_PHONE"));
		smsResultLog.setResult(rs.getString("RESULT"));
		smsResultLog.setPostId(rs.getString("POST_ID"));
		
		smsResultLog.setListTable(rs.getString("LIST_TABLE"));
		// MEMBER_ID is copied as is, so a NULL stays null here.
		smsResultLog.setMemberId(rs.getString("MEMBER_ID"));
		// The CHANNEL_SEND_TYPE text must exactly match a ChannelSendType constant name. Unknown
		// text throws IllegalArgumentException and NULL throws NullPointerException.
		smsResultLog.setChannelSendType(ChannelSendType.valueOf(rs.getString("CHANNEL_SEND_TYPE")));
		smsResultLog.setTdate(rs.getString("T_DATE"));
		smsResultLog.setDeliverTime(rs.getString("DELIVER_TIME"));
		smsResultLog.setMonthDay(rs.getString("MMDD"));
		smsResultLog.setHour(rs.getString("HH24"));
		
		return smsResultLog;
	}

}
