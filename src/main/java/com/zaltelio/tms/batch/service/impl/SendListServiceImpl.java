/*
 * Inserts rows into the send list and the temp send list, using two SQL strings supplied through
 * setters. Each insert has a batch form, which takes an array of parameter sources and runs in a
 * new transaction that rolls back on any Throwable. Each also has a single-row form with no
 * transactional annotation.
 */
package com.zaltelio.tms.batch.service.impl;

import com.zaltelio.tms.batch.service.SendListService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class SendListServiceImpl implements SendListService {
	
	private String insertSendList;
	private String insertTempSendList;
	
	@Autowired
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	
	@Override
	@Transactional(propagation=Propagation.REQUIRES_NEW, rollbackFor = { Throwable.class })
	public int insertSendList(SqlParameterSource[] params) throws DataAccessException {
		// Returns the number of statements in the batch, one per parameter source, rather than the
		// total number of rows inserted.
		int[] result = namedParameterJdbcTemplate.batchUpdate(insertSendList, params);
		return result.length;
	}
	
	@Override
	public int insertSendList(SqlParameterSource param) throws DataAccessException {
		return namedParameterJdbcTemplate.update(insertSendList, param);
	}
	
	@Override
	@Transactional(propagation=Propagation.REQUIRES_NEW, rollbackFor = { Throwable.class })
	public void insertSendTempList(SqlParameterSource[] params) throws DataAccessException {
		// The per-statement counts are discarded; a failure surfaces only as a thrown
		// DataAccessException.
		namedParameterJdbcTemplate.batchUpdate(insertTempSendList, params);
	}
	
	@Override
	public void insertSendTempList(SqlParameterSource param) throws DataAccessException {
		namedParameterJdbcTemplate.update(insertTempSendList, param);
	}
	
	public void setInsertSendList(String insertSendList) {
		this.insertSendList = insertSendList;
	}
	
	public void setInsertTempSendList(String insertTempSendList) {
		this.insertTempSendList = insertTempSendList;
	}

}
