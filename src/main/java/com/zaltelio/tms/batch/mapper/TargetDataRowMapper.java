/*
 * Maps one target record, read either from a JDBC row or from a file FieldSet, to TargetData. Each
 * path first builds a map keyed by upper-cased name, and the shared toTargetData picks the known
 * keys from it, so database and file inputs map the same way.
 */
package com.zaltelio.tms.batch.mapper;

import com.zaltelio.tms.common.model.target.TargetData;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.batch.item.file.mapping.FieldSetMapper;
import org.springframework.batch.item.file.transform.FieldSet;
import org.springframework.jdbc.core.RowMapper;

/**
 * 대상자 한 행 (TMS_M_ID, TMS_M_NAME, TMS_M_EMAIL, TMS_M_PHONE, TMS_M_TOKEN, DEVICE_ID, MKT_YN,
 * FIELD1..FIELD8) -> TargetData. DB 조회 결과와 파일의 한 줄 (header 이름) 모두 같은 이름으로 매핑하며,
 * 없는 컬럼은 null 로 둔다.
 */
public class TargetDataRowMapper implements RowMapper<TargetData>, FieldSetMapper<TargetData> {

	@Override
	public TargetData mapRow(ResultSet rs, int rownum) throws SQLException {
		Map<String, String> values = new HashMap<String, String>();
		ResultSetMetaData metaData = rs.getMetaData();
		for (int i = 1; i <= metaData.getColumnCount(); i++) {
			// Labels (aliases) are used, so alias tms_m_id still matches TMS_M_ID. A duplicate
			// label keeps the last column's value, and getString turns any column type into text.
			values.put(metaData.getColumnLabel(i).toUpperCase(), rs.getString(i));
		}
		return toTargetData(values);
	}

	@Override
	public TargetData mapFieldSet(FieldSet fieldSet) {
		Map<String, String> values = new HashMap<String, String>();
		// Names are trimmed and upper-cased, e.g. header " tms_m_name " becomes TMS_M_NAME, but
		// values are kept untrimmed. getProperties needs the tokenizer to define column names.
		for (String name : fieldSet.getProperties().stringPropertyNames()) {
			values.put(name.trim().toUpperCase(), fieldSet.getProperties().getProperty(name));
		}
		return toTargetData(values);
	}

	private TargetData toTargetData(Map<String, String> values) {
		// Keys outside this list are ignored, and any missing key leaves its field null.
		return new TargetData().setMemberId(values.get("TMS_M_ID")).setMemberName(values.get("TMS_M_NAME"))
				.setMemberEmail(values.get("TMS_M_EMAIL")).setMemberPhone(values.get("TMS_M_PHONE"))
				.setMemberToken(values.get("TMS_M_TOKEN")).setDeviceId(values.get("DEVICE_ID")).setMktYn(values.get("MKT_YN"))
				.setField1(values.get("FIELD1")).setField2(values.get("FIELD2")).setField3(values.get("FIELD3"))
				.setField4(values.get("FIELD4")).setField5(values.get("FIELD5")).setField6(values.get("FIELD6"))
				.setField7(values.get("FIELD7")).setField8(values.get("FIELD8"));
	}
}
