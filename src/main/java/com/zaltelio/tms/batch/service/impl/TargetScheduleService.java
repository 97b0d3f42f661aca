/*
 * Reads target schedules through plain JDBC with positional parameters, updates a schedule's
 * status and checks whether a schedule is canceled, using three SQL strings supplied through
 * setters. It also keeps an in-memory running flag per schedule id, shared by every caller of this
 * instance.
 */
package com.zaltelio.tms.batch.service.impl;

import com.zaltelio.tms.batch.domain.TargetSchedule;
import com.zaltelio.tms.batch.service.ScheduleService;
import com.zaltelio.tms.constrants.ChannelType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class TargetScheduleService implements ScheduleService<TargetSchedule> {
	
	private static final Logger log = LoggerFactory.getLogger(TargetScheduleService.class);
    
    ConcurrentHashMap<String, Boolean> runningScheduleMap = new ConcurrentHashMap<String, Boolean>();
    
    @Override
    public boolean isRunning(String key) {
        Boolean isRun = runningScheduleMap.get(key);
        // An unknown key counts as not running.
        if(isRun == null) return false;
        return isRun;
    }
    
    @Override
    public void setRunning(String id, boolean isRun) {
        runningScheduleMap.put(id, isRun);
    }
    
	private String selectSchedule;
	private String updateSchedule;
	private String selectIsCancleCount;
	
	@Autowired
	private JdbcTemplate jdbcTemplate;
	
	public void setSelectSchedule(String selectSchedule) {
		this.selectSchedule = selectSchedule;
	}
	
	public void setUpdateSchedule(String updateSchedule) {
		this.updateSchedule = updateSchedule;
	}
	
	public void setSelectIsCancleCount(String selectIsCancleCount) {
		this.selectIsCancleCount = selectIsCancleCount;
	}
	
	@Override
	public List<TargetSchedule> getScheduleList(Object[] params) {
		// params are bound as the positional arguments of selectSchedule, so their count and order
		// must match its placeholders. The no-argument overload passes an empty array, for a query
		// that has none.
		return jdbcTemplate.query(selectSchedule, new RowMapper<TargetSchedule>() {
			@Override
			public TargetSchedule mapRow(ResultSet rs, int rowNum) throws SQLException {
				TargetSchedule schedule = new TargetSchedule();
				schedule.setPostId(rs.getString("POST_ID"));
				// The CHN_TYPE code is turned into a ChannelType through valueOfCode.
				schedule.setChannelType(ChannelType.valueOfCode(rs.getString("CHN_TYPE")));
				schedule.setTargetType(rs.getString("TARGET_TYPE"));
				schedule.setMsgId(rs.getString("MSG_ID"));
				schedule.setDeduplicationYn(rs.getString("DEDUPLICATION_YN"));
				if(log.isDebugEnabled()) {
					log.debug("target schedule : {}", schedule.toString());
				}
				return schedule;
			}
		}, params);
	}
	
	@Override
	public int updateScheduleStatus(String msgId, String status) {
		// Arguments bind in this order, so the first placeholder of updateSchedule must take the
		// status and the second the message id. cnt is the number of rows changed, which is 0 when
		// no schedule has that id.
		int cnt = jdbcTemplate.update(updateSchedule, status, msgId);
		log.info("update schedule status [msgId:{}, status:{}, uptCnt:{}]", msgId, status, cnt);
		return cnt;
	}

	@Override
	public List<TargetSchedule> getScheduleList() {
		return getScheduleList(new Object[] {});
	}

	@Override
	public boolean isCanceled(String key) {
		// The schedule counts as canceled when the count query for the key returns more than zero.
		// For example, a count of 1 or more gives true and 0 gives false.
		int count =  jdbcTemplate.queryForObject(selectIsCancleCount, new Object[] {key}, Integer.class);
		if(count > 0) {
			return true;
		}
		return false;
	}
	
	
}
