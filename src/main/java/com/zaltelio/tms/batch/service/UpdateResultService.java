package com.zaltelio.tms.batch.service;

import com.zaltelio.tms.batch.domain.BaseResult;
import com.zaltelio.tms.batch.domain.ChannelSendType;
import com.zaltelio.tms.constrants.ChannelType;

import java.util.Map;

import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

/**
 * Updates send results, check flags and click/read statistics for each channel type.
 */
public interface UpdateResultService {
	
	/**
	 * result update
	 * @param channelType 
	 * @param sendType
	 * @param rtnType
	 * @param sql
	 * @param updateNamedParams
	 * @return int[]
	 */
	int[] updateList(ChannelType channelType, ChannelSendType sendType, String rtnType, String sql,
			SqlParameterSource[] updateNamedParams) throws Exception;
	
	/**
	 * Update Send List through BR command
	 * @param sql
	 * @param result
	 * @return int[]
	 */
	int[] updateCheckFlag(String sql, BaseResult[] result) throws Exception;
	
	/**
	 * Single-result form of the array method above; unlike it, this declares no checked exception.
	 */
	int updateCheckFlag(String sql, BaseResult result);

	/**
	 * 기존에 클릭된 적이 있는지 확인하는 update
	 * @param sql
	 * @param namedParameter
	 * @return int
	 */
	int alreadExistClickInfo(String sql, BeanPropertySqlParameterSource namedParameter);
	
	/**
	 * 
	 * @param sql
	 * @param countInfo
	 * @return int
	 * @throws Exception 
	 */
	int updateStat(String sql, Map<String, Object> countInfo) throws Exception;
	
	/**
	 * Update Click/Read Count in Batch Mode
	 * @param sql
	 * @param clickInfo
	 * @return
	 * @throws Exception
	 */
	int[] updateResponseStat(String sql, SqlParameterSource[] clickInfo) throws Exception;
}
