/*
 * Copies a status-update row with lower-case column names into a PushSwKakaoUpdateModel, including
 * the failed and pushed send counts and a row identifier.
 */
package com.zaltelio.tms.batch.mapper;

import com.zaltelio.tms.batch.domain.PushSwKakaoUpdateModel;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class PushSwKakaoUpdateRowMapper implements RowMapper<PushSwKakaoUpdateModel> {

	@Override
	public PushSwKakaoUpdateModel mapRow(ResultSet rs, int rownum) throws SQLException {
		PushSwKakaoUpdateModel data = new PushSwKakaoUpdateModel();


        data.setId(rs.getLong("id"));
        data.setMember_id(rs.getString("member_id"));
        data.setList_table(rs.getString("list_table"));
        data.setSend_type(rs.getString("send_type"));
        data.setPost_id(rs.getString("post_id"));
        data.setError_code(rs.getString("error_code"));
        // fail_cnt and pushed_cnt are read with getLong, so NULL counts become 0.
        data.setFail_cnt(rs.getLong("fail_cnt"));
        data.setPushed_cnt(rs.getLong("pushed_cnt"));
        data.setMember_id(rs.getString("member_id"));
        data.setDeliver_time(rs.getString("deliver_time"));

        // row_id is read on every row regardless of database type, so the query must always select
        // it.
        data.setRow_id(rs.getString("row_id"));

		return data;
	}

}
