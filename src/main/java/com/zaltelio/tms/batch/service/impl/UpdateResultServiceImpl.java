/*
 * Thin JDBC layer for the result writers: each method runs the SQL text its caller passes, binding
 * named parameters from one source with update or from an array of sources with batchUpdate.
 * batchUpdate returns one affected-row count per array element, in array order. Apart from the
 * injected template there is no state.
 */
package com.zaltelio.tms.batch.service.impl;

import com.zaltelio.tms.batch.domain.BaseResult;
import com.zaltelio.tms.batch.domain.ChannelSendType;
import com.zaltelio.tms.batch.service.UpdateResultService;
import com.zaltelio.tms.constrants.ChannelType;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;

/**
 * 결과 writer 가 넘기는 SQL 을 그대로 실행한다 (목록은 batch, 통계는 한 건씩).
 */
public class UpdateResultServiceImpl implements UpdateResultService {

	@Autowired
	protected NamedParameterJdbcTemplate namedParameterJdbcTemplate;

	/**
	 * Callers pass the result type and the statement as the third and fourth arguments.
	 */
	@Override
	public int[] updateList(ChannelType channelType, ChannelSendType sendType, String rtnType, String sql,
			SqlParameterSource[] updateNamedParams) throws Exception {
		// channelType, sendType and rtnType are not read here; only sql and updateNamedParams
		// reach the database.
		return namedParameterJdbcTemplate.batchUpdate(sql, updateNamedParams);
	}

	@Override
	public int[] updateCheckFlag(String sql, BaseResult[] result) throws Exception {
		// createBatch wraps each BaseResult as a bean-property source, so a parameter such as
		// :postId is read from getPostId() of that element.
		return namedParameterJdbcTemplate.batchUpdate(sql, SqlParameterSourceUtils.createBatch((Object[]) result));
	}

	@Override
	public int updateCheckFlag(String sql, BaseResult result) {
		return namedParameterJdbcTemplate.update(sql, new BeanPropertySqlParameterSource(result));
	}

	@Override
	public int alreadExistClickInfo(String sql, BeanPropertySqlParameterSource namedParameter) {
		return namedParameterJdbcTemplate.update(sql, namedParameter);
	}

	@Override
	public int updateStat(String sql, Map<String, Object> countInfo) throws Exception {
		return namedParameterJdbcTemplate.update(sql, countInfo);
	}

	@Override
	public int[] updateResponseStat(String sql, SqlParameterSource[] clickInfo) throws Exception {
		return namedParameterJdbcTemplate.batchUpdate(sql, clickInfo);
	}
}
