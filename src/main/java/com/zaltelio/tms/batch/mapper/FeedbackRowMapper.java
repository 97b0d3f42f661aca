/*
 * Maps each push feedback row into a Feedback object through its chained setters, copying the send
 * and receive times as text along with the result code.
 */
package com.zaltelio.tms.batch.mapper;

import com.zaltelio.tms.batch.domain.Feedback;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * feedback row mapper
 */
public class FeedbackRowMapper implements RowMapper<Feedback> {

	@Override
	public Feedback mapRow(ResultSet rs, int rownum) throws SQLException {
		Feedback feedback = new Feedback();
		// QUE_LOG_ID is stored as the queue ID, and numeric NULLs read as 0.
		feedback.setPushId(rs.getLong("PUSH_ID"))
			.setAppKey(rs.getString("APP_KEY"))
			.setSendTime(rs.getString("SEND_TIME"))
			.setRcvTime(rs.getString("RCV_TIME"))
			.setPushResultCd(rs.getString("PUSH_RESULT_CD"))
			.setQueId(rs.getLong("QUE_LOG_ID"));
		return feedback;
	}

}
