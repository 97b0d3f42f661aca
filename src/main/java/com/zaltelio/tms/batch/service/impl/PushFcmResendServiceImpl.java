/*
 * Runs one named-parameter statement as a JDBC batch, one execution per PushQueue element, inside
 * a transaction that rolls back on any Throwable, so one failing entry undoes the whole batch.
 */
package com.zaltelio.tms.batch.service.impl;

import com.zaltelio.tms.batch.domain.PushQueue;
import com.zaltelio.tms.batch.service.PushFcmResendService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;
import org.springframework.transaction.annotation.Transactional;

public class PushFcmResendServiceImpl implements PushFcmResendService {

	@Autowired
	protected NamedParameterJdbcTemplate namedParameterJdbcTemplate;

	@Transactional(rollbackFor={Throwable.class})
	@Override 
	public int[] batchUpdateResendCnt(String sql , List<PushQueue> list) throws Exception{
		
		// Each element's bean properties bind to the :name placeholders; the returned counts
		// follow list order.
		SqlParameterSource[] params = SqlParameterSourceUtils.createBatch(list.toArray());
	    
		return namedParameterJdbcTemplate.batchUpdate(sql, params);
	}


}
