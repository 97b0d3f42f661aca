/*
 * Supports a scheduled job that updates send-list rows and schedule status for two send types,
 * AUTO and CAMP, each with its own SQL set through the setters. selectSchedule reads a min/max id
 * range. Check flags, send-list rows and schedule info are then updated. The send-list SQL has its
 * table name substituted for @LIST_TABLE@. A concurrent map tracks which schedule ids are running,
 * and the batch updates each run in their own new transaction.
 */
package com.zaltelio.tms.batch.service.impl;

import com.zaltelio.tms.batch.domain.ChannelSendType;
import com.zaltelio.tms.batch.domain.PushSwKakaoUpdateModel;
import com.zaltelio.tms.batch.service.PushSwKakaoUpdateService;
import com.zaltelio.tms.common.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class PushSwKakaoUpdateServiceImpl implements PushSwKakaoUpdateService {

    private static final Logger log = LoggerFactory.getLogger(PushSwKakaoUpdateServiceImpl.class);


    @Autowired
    protected NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    
    public String selectSchedule;
    public String updateCheckFlag;
    public String updateAutoSendList;
    public String updateAutoScheduleStat;
    public String updateCampSendList;
    public String updateCampScheduleStat;
    
    /**
     * Shared across threads calling setRunning and isRunning, hence the concurrent map.
     */
    ConcurrentHashMap<String,Boolean> runningScheduleMap = new ConcurrentHashMap<String,Boolean>();
    
    @Override
    public void setRunning(String id, boolean isRun) {
    	runningScheduleMap.put(id, isRun);
    }
    
    @Override
    public boolean isRunning(String key) {
    	Boolean isRun = runningScheduleMap.get(key);
    	// An id never registered counts as not running.
    	if(isRun == null) {
    		return false;
    	}    	
    	return isRun.booleanValue();
    }
    
    @Override
    public PushSwKakaoUpdateModel selectSchedule() {

        try {
            // queryForObject expects exactly one row. Any exception, including no row, is logged
            // and turned into null, so callers must handle null.
            return namedParameterJdbcTemplate.queryForObject(selectSchedule, 
                new MapSqlParameterSource(),
                new RowMapper<PushSwKakaoUpdateModel>() {
                @Override
                public PushSwKakaoUpdateModel mapRow(ResultSet rs, int rowNum) throws SQLException {
        			PushSwKakaoUpdateModel data = new PushSwKakaoUpdateModel();
        			data.setMax_id(rs.getLong("max_id"));
        			data.setMin_id(rs.getLong("min_id"));
        			
        			return data;
                }
            });
        } catch (Exception e) {
        	log.error("error:{}",e);
        	return null;
        }

    }
    
    /**
     * REQUIRES_NEW commits this batch apart from any caller transaction, and any Throwable rolls
     * it back.
     */
    @Transactional(propagation= Propagation.REQUIRES_NEW, rollbackFor=Throwable.class)
    @Override
    public int updateCheckFlagBatch(SqlParameterSource[] param) {

        int [] result = namedParameterJdbcTemplate.batchUpdate(updateCheckFlag, param);
                
        // Returns the number of statements in the batch, not the rows affected. For example, three
        // parameter sources give 3 whatever each one updated.
        return result.length;
    }
    
    @Override
    public int updateCheckFlag(SqlParameterSource param) {
        return namedParameterJdbcTemplate.update(updateCheckFlag, param);
    }

    
    @Transactional(propagation= Propagation.REQUIRES_NEW, rollbackFor=Throwable.class)
    @Override
    public int updateSendListBatch(List<PushSwKakaoUpdateModel> list) {
        String query = "";
    
        // The first element alone sets the send type and list table for the whole batch, so all
        // elements must share them. An empty list throws IndexOutOfBoundsException.
        if(list.get(0).getSend_type().equals(ChannelSendType.AUTO.getCode())){
        	// The table name is pasted into the SQL text, not bound as a parameter.
        	query = updateAutoSendList.replace("@LIST_TABLE@", list.get(0).getList_table());
        }else if(list.get(0).getSend_type().equals(ChannelSendType.CAMP.getCode())){
        	query = updateCampSendList.replace("@LIST_TABLE@", list.get(0).getList_table());
        }        
        
        SqlParameterSource[] params = SqlParameterSourceUtils.createBatch(list.toArray());
        int [] result = namedParameterJdbcTemplate.batchUpdate(query, params);
        
        return result.length;
    }
    
    @Override
    public int updateSendList(PushSwKakaoUpdateModel data) {
        String query = "";
        
        if(data.getSend_type().equals(ChannelSendType.AUTO.getCode())){
        	query = updateAutoSendList.replace("@LIST_TABLE@", data.getList_table());
        }else if(data.getSend_type().equals(ChannelSendType.CAMP.getCode())){
        	query = updateCampSendList.replace("@LIST_TABLE@", data.getList_table());
        }
        
        SqlParameterSource param = new MapSqlParameterSource(StringUtils.convertObjectToMap(data));
        return namedParameterJdbcTemplate.update(query, param);
    }
    
    
    @Override
    public int updateSchdInfo(PushSwKakaoUpdateModel data) {
        String query = "";
        
        if(data.getSend_type().equals(ChannelSendType.AUTO.getCode())){
        	query = updateAutoScheduleStat;
        }else if(data.getSend_type().equals(ChannelSendType.CAMP.getCode())){
        	query = updateCampScheduleStat;
        }
        
        SqlParameterSource param = new MapSqlParameterSource(StringUtils.convertObjectToMap(data));
        return namedParameterJdbcTemplate.update(query, param);
    }
    
    /* Setter */

    public void setSelectSchedule(String selectSchedule) {
        this.selectSchedule = selectSchedule;
    }

    public void setUpdateCheckFlag(String updateCheckFlag) {
        this.updateCheckFlag = updateCheckFlag;
    }

    public void setUpdateAutoSendList(String updateAutoSendList) {
        this.updateAutoSendList = updateAutoSendList;
    }
    
    public void setUpdateAutoScheduleStat(String updateAutoScheduleStat) {
        this.updateAutoScheduleStat = updateAutoScheduleStat;
    }
    
    public void setUpdateCampSendList(String updateCampSendList) {
		this.updateCampSendList = updateCampSendList;
	}

	public void setUpdateCampScheduleStat(String updateCampScheduleStat) {
		this.updateCampScheduleStat = updateCampScheduleStat;
	}
}
