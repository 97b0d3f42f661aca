/*
 * Returns the ID column of each row as a Long.
 */
package com.zaltelio.tms.batch.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class LongIdRowMapper implements RowMapper<Long> {

	private static final Logger log = LoggerFactory.getLogger(LongIdRowMapper.class);

	private static final String ID = "ID";

	@Override
	public Long mapRow(ResultSet rs, int rownum) throws SQLException {
		if (log.isDebugEnabled()) {
			log.debug("id : {}", rs.getObject(ID));
		}
		// The value is read as text and then parsed, so a NULL or non-numeric ID throws
		// NumberFormatException.
		return Long.parseLong(rs.getString(ID));
	}

}
