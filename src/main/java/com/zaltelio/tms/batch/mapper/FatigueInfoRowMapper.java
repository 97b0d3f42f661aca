/*
 * Maps rows into FatigueInfo send counts per member and channel, with optional workday and
 * sequence fields.
 */
package com.zaltelio.tms.batch.mapper;

import com.zaltelio.tms.batch.domain.FatigueInfo;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class FatigueInfoRowMapper implements RowMapper<FatigueInfo> {

	@Override
	public FatigueInfo mapRow(ResultSet rs, int rowNum) throws SQLException {
		FatigueInfo fatigueInfo = new FatigueInfo();
		fatigueInfo.setMemberId(rs.getString("MEMBER_ID")).setDaySentCnt(rs.getInt("DAY_SENT_CNT"))
				.setMonthSentCnt(rs.getInt("MONTH_SENT_CNT")).setChannelType(rs.getString("CHANNEL_TYPE"));

		// extended result sets also carry WORKDAY and SEQNO
		if (rs.getMetaData().getColumnCount() > 4) {
			// Any result with more than four columns must include both WORKDAY and SEQNO, or the
			// lookup by name throws SQLException; a NULL WORKDAY becomes an empty string and a
			// NULL SEQNO becomes 0.
			fatigueInfo.setWorkday((rs.getString("WORKDAY") == null ? "" : rs.getString("WORKDAY")));
			fatigueInfo.setSeqno(rs.getInt("SEQNO"));
		}
		
		return fatigueInfo;
	}
}
