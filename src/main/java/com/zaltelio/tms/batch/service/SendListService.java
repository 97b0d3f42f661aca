package com.zaltelio.tms.batch.service;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

/**
 * Inserts send-list and temporary send-list rows, singly or as a batch. Database failures surface
 * as DataAccessException.
 */
public interface SendListService {

	/**
	 * Batch Compoese SendList
	 * @param batchSendList SqlParameterSource[]
	 * @return int
	 * @throws DataAccessException
	 */
	int insertSendList(SqlParameterSource[] batchSendList) throws DataAccessException;

	/**
	 * Batch Compoese SendList
	 * @param batchSendList SqlParameterSource
	 * @return int
	 * @throws DataAccessException
	 */
	int insertSendList(SqlParameterSource batchSendList) throws DataAccessException;


	/**
	 * Batch Compoese SendTempList
	 * @param batchSendTempList SqlParameterSource[]
	 * @return void
	 * @throws DataAccessException
	 */
	void insertSendTempList(SqlParameterSource[] batchSendTempList) throws DataAccessException;


	/**
	 * Batch Compoese SendTempList
	 * @param batchSendTempList SqlParameterSource
	 * @return void
	 * @throws DataAccessException
	 */
	void insertSendTempList(SqlParameterSource batchSendTempList) throws DataAccessException;
}
