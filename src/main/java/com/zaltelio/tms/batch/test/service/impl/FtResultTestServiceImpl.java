/*
 * Runs a configured SQL count and returns its single integer.
 */
package com.zaltelio.tms.batch.test.service.impl;

import com.zaltelio.tms.batch.test.service.FtResultTestService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class FtResultTestServiceImpl implements FtResultTestService {

	@Autowired
	protected NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	protected String selectSchdule;

	@Override
	public int selectSchdule() {
		// The SQL from setSelectSchdule runs with no bound parameters and must return exactly one
		// row and column, or queryForObject throws; a NULL value fails when unboxed to int.
		Integer resultCnt = namedParameterJdbcTemplate.queryForObject(selectSchdule, new MapSqlParameterSource(), Integer.class);
		return resultCnt;
	}

	public void setSelectSchdule(String selectSchdule) {
		this.selectSchdule = selectSchdule;
	}

}
