/*
 * Turns each JDBC result row into an AppDeviceDeleteInfo carrying a device ID and its registration
 * date text.
 */
package com.zaltelio.tms.batch.mapper;

import com.zaltelio.tms.batch.domain.AppDeviceDeleteInfo;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class AppDeviceDeleteRowMapper  implements RowMapper<AppDeviceDeleteInfo>{

	private static final Logger log = LoggerFactory.getLogger(AppDeviceDeleteRowMapper.class);

	private static final String ID = "ID";
	private static final String REG_DATE= "REG_DATE";
	
	@Override
	public AppDeviceDeleteInfo mapRow(ResultSet rs, int rownum) throws SQLException {
		AppDeviceDeleteInfo delInfo = new AppDeviceDeleteInfo();
		
		// A SQL NULL ID becomes 0, since getLong returns 0 for NULL; REG_DATE stays a string and
		// is null when NULL.
		delInfo.setDeviceId(rs.getLong(ID));
		delInfo.setRegDate(rs.getString(REG_DATE));
		
		return delInfo;
	}

}
