/*
 * Copies a status-update row with lower-case column names into a new PushSwSmsUpdateModel for each
 * row, counts included.
 */
package com.zaltelio.tms.batch.mapper;

import com.zaltelio.tms.batch.domain.PushSwSmsUpdateModel;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class PushSwSmsUpdateRowMapper  implements RowMapper<PushSwSmsUpdateModel> {

	@Override
	public PushSwSmsUpdateModel mapRow(ResultSet rs, int rownum) throws SQLException {
		PushSwSmsUpdateModel data = new PushSwSmsUpdateModel();

		data.setId(rs.getLong("id"));
		data.setMember_id(rs.getString("member_id"));
		data.setList_table(rs.getString("list_table"));
		data.setSend_type(rs.getString("send_type"));
		data.setPost_id(rs.getString("post_id"));
		data.setError_code(rs.getString("error_code"));
		// NULL counts come back as 0 from getLong.
		data.setFail_cnt(rs.getLong("fail_cnt"));
		data.setPushed_cnt(rs.getLong("pushed_cnt"));
		data.setDeliver_time(rs.getString("deliver_time"));

        // Unlike the queue mappers, this reads row_id unconditionally, so every query using this
        // mapper must supply it.
        data.setRow_id(rs.getString("row_id"));

		return data;
	}
}
