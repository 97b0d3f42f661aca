/*
 * Tracks which schedules are running and performs the status updates for push-to-SMS processing:
 * reading an id range from a schedule query, marking check flags, updating send-list rows and
 * updating schedule state. Each SQL string is supplied through a setter. The send-list and
 * schedule updates pick the AUTO or CAMP variant by the model's send type, and send-list queries
 * get their table name spliced in for the @LIST_TABLE@ placeholder. Batch methods run in a new
 * transaction that rolls back on any Throwable, while the single-row methods declare none.
 */
package com.zaltelio.tms.batch.service.impl;

import com.zaltelio.tms.batch.domain.ChannelSendType;
import com.zaltelio.tms.batch.domain.PushSwSmsUpdateModel;
import com.zaltelio.tms.batch.service.PushSwSmsUpdateService;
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

public class PushSwSmsUpdateServiceImpl implements PushSwSmsUpdateService {

    private static final Logger log = LoggerFactory.getLogger(PushSwSmsUpdateServiceImpl.class);

    @Autowired
    protected NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    public String selectSchedule;

    public String updateCheckFlag;

    public String updateAutoSendList;

    public String updateAutoScheduleStat;

    public String updateCampSendList;

    public String updateCampScheduleStat;

    /**
     * Running flags keyed by schedule id. A ConcurrentHashMap lets several threads set and read
     * flags without extra locking.
     */
    ConcurrentHashMap<String, Boolean> runningScheduleMap = new ConcurrentHashMap<String, Boolean>();

    @Override
    public void setRunning(String id, boolean isRun) {
        runningScheduleMap.put(id, isRun);
    }

    @Override
    public boolean isRunning(String key) {
        Boolean isRun = runningScheduleMap.get(key);
        // An id that was never set counts as not running, so callers need no registration step
        // before the first check.
        if(isRun == null) return false;
        return isRun;
    }

    @Override
    public PushSwSmsUpdateModel selectSchedule() {
        PushSwSmsUpdateModel result = null;
        try {
            // queryForObject needs exactly one row. No row, several rows and a database error are
            // all caught and logged, after which the method returns null, so callers must check
            // for null.
            result = this.namedParameterJdbcTemplate.queryForObject(selectSchedule, new MapSqlParameterSource(), new RowMapper<PushSwSmsUpdateModel>(){

                @Override
                public PushSwSmsUpdateModel mapRow(ResultSet rs, int rowNum) throws SQLException {
                    PushSwSmsUpdateModel data = new PushSwSmsUpdateModel();
                    // getLong yields 0 when the column is SQL NULL, so a NULL max_id or min_id
                    // maps to 0.
                    data.setMax_id( rs.getLong("max_id") );
                    data.setMin_id( rs.getLong("min_id") );
                    return data;
                }
            });
        }catch ( Exception e){
            log.error("error:{}",e );
        }

        return result;
    }


    @Override
    @Transactional(propagation=Propagation.REQUIRES_NEW, rollbackFor = { Throwable.class })
    public int updateCheckFlagBatch(SqlParameterSource[] param) {
        int[] result = this.namedParameterJdbcTemplate.batchUpdate(updateCheckFlag, param);
        // This is the length of the per-statement count array, equal to the number of parameter
        // sources passed in, not the number of rows changed.
        return result.length;
    }

    @Override
    public int updateCheckFlag(SqlParameterSource param) {
        return this.namedParameterJdbcTemplate.update(updateCheckFlag, param);
    }

    @Override
    @Transactional(propagation=Propagation.REQUIRES_NEW, rollbackFor = { Throwable.class })
    public int updateSendListBatch(List<PushSwSmsUpdateModel> list) {

        String query = "";
        // The whole batch uses the send type and list table of the first element. The list must
        // therefore be non-empty, all its elements must share one type and table, and send_type
        // must not be null. If the type matches neither AUTO nor CAMP, the query stays the empty
        // string.
        if(list.get(0).getSend_type().equals(ChannelSendType.AUTO.getCode())) {
            // The table name is inserted as text because JDBC cannot bind a table name as a
            // parameter. The remaining named parameters come from each model's properties through
            // createBatch.
            query = updateAutoSendList.replace("@LIST_TABLE@", list.get(0).getList_table());
        }
        else if(list.get(0).getSend_type().equals(ChannelSendType.CAMP.getCode())){
            query = updateCampSendList.replace("@LIST_TABLE@", list.get(0).getList_table());
        }
        SqlParameterSource[] params = SqlParameterSourceUtils.createBatch(list.toArray());
        int[] result = this.namedParameterJdbcTemplate.batchUpdate(query, params);
        return result.length;
    }

    @Override
    public int updateSendList(PushSwSmsUpdateModel data) {

        String query = "";
        if(data.getSend_type().equals(ChannelSendType.AUTO.getCode())) {
            query = updateAutoSendList.replace("@LIST_TABLE@", data.getList_table());
        }
        else if(data.getSend_type().equals(ChannelSendType.CAMP.getCode())){
            query = updateCampSendList.replace("@LIST_TABLE@", data.getList_table());
        }

        // Named parameters are resolved from the map that StringUtils.convertObjectToMap builds
        // from data.
        SqlParameterSource param = new MapSqlParameterSource(StringUtils.convertObjectToMap(data)) ;
        return this.namedParameterJdbcTemplate.update(query, param);
    }

    @Override
    public int updateSchdInfo(PushSwSmsUpdateModel data) {
        String query = "";

        // Schedule-state queries get no @LIST_TABLE@ replacement. As with the send-list updates, a
        // send type matching neither code leaves the query empty.
        if(data.getSend_type().equals(ChannelSendType.AUTO.getCode())) {
            query = updateAutoScheduleStat;
        }
        else if(data.getSend_type().equals(ChannelSendType.CAMP.getCode())){
            query = updateCampScheduleStat;
        }

        SqlParameterSource param = new MapSqlParameterSource(StringUtils.convertObjectToMap(data)) ;
        return this.namedParameterJdbcTemplate.update(query, param);
    }

    public void setSelectSchedule(String selectSchedule) {
        this.selectSchedule= selectSchedule;
    }

    public void setUpdateCheckFlag(String updateCheckFlag) {
        this.updateCheckFlag= updateCheckFlag;
    }

    public void setUpdateAutoSendList(String updateAutoSendList) {
        this.updateAutoSendList= updateAutoSendList;
    }

    public void setUpdateAutoScheduleStat(String updateAutoScheduleStat) {
        this.updateAutoScheduleStat= updateAutoScheduleStat;
    }

    public void setUpdateCampSendList(String updateCampSendList) {
        this.updateCampSendList= updateCampSendList;
    }

    public void setUpdateCampScheduleStat(String updateCampScheduleStat) {
        this.updateCampScheduleStat= updateCampScheduleStat;
    }

}
