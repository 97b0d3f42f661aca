/*
 * Reads optimization schedules with an injected select statement, maps each row to an
 * OptmzSchedule, and writes status changes back with an injected update statement. Both SQL
 * strings arrive through setters and are needed before the query or update methods run. An
 * in-memory map keeps a running flag per key so callers can mark and check a schedule in progress,
 * and cancellation is never reported.
 */
package com.zaltelio.tms.batch.service.impl;

import com.zaltelio.tms.batch.domain.OptmzSchedule;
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

public class OptmzManualChnTargetScheduleService  implements ScheduleService<OptmzSchedule>{
	private static final Logger log = LoggerFactory.getLogger(OptmzManualChnTargetScheduleService.class);
	
	/**
	 * Running flags per schedule key, held only in this instance's memory, so they are not shared
	 * with other instances or kept across a restart; ConcurrentHashMap lets scheduler threads read
	 * and write them without extra locking.
	 */
	ConcurrentHashMap<String, Boolean> runningScheduleMap = new ConcurrentHashMap<String, Boolean>();
	
	private String selectSchedule;
	
	private String updateSchedule;
	
	@Autowired
	private JdbcTemplate jdbcTemplate;

	public OptmzManualChnTargetScheduleService() {

	}

	@Override
	public boolean isRunning(String key) {
		// A key never passed to setRunning has no entry, so null is mapped to false here; unboxing
		// the null directly would throw.
		Boolean isRun = runningScheduleMap.get(key);
		if(isRun == null){
			return false;
		}else{
			return isRun;
		}
	}

	@Override
	public void setRunning(String id, boolean isRun) {
		runningScheduleMap.put(id, isRun);
	}

	@Override
	public List<OptmzSchedule> getScheduleList(Object[] params) {
		
		// The params array binds positionally to the injected select statement, so its length and
		// order must match that statement's placeholders.
		List<OptmzSchedule> list = jdbcTemplate.query(selectSchedule, new RowMapper<OptmzSchedule>() {
			@Override
			public OptmzSchedule mapRow(ResultSet rs, int rowNum) throws SQLException {
				OptmzSchedule schedule = new OptmzSchedule();
				
				schedule.setPPostId(rs.getString("P_POST_ID"));
				schedule.setPostId(rs.getString("POST_ID"));
				schedule.setOptmzTargetType(rs.getString("TARGET_TYPE"));
				schedule.setMsgId(rs.getString("MSG_ID"));
				schedule.setJobStatus(rs.getString("JOB_STATUS"));
				// The channel code column is converted to the ChannelType enum while mapping, not
				// kept as a string.
				schedule.setChannelType(ChannelType.valueOfCode(rs.getString("CHN_TYPE")));
				schedule.setStepApprovalUseYn(rs.getString("STEP_APPROVAL_USE_YN"));
				schedule.setDeduplicationYn(rs.getString("DEDUPLICATION_YN"));
				// ResultSet.getInt returns 0 for SQL NULL, so a missing site or app group id
				// arrives as 0 rather than null.
				schedule.setSiteId(rs.getInt("SITE_ID"));
				schedule.setAppGrpId(rs.getInt("APP_GRP_ID"));
				
				return schedule;
			}
		}, params);

		return list;
	}

	@Override
	public int updateScheduleStatus(String key, String status) {
		// Values bind in the order status, then key, so the injected update statement must place
		// the status placeholder before the key placeholder; the count is 0 when no row matches
		// the key.
		int cnt = jdbcTemplate.update(updateSchedule, new Object[]{status, key});
		log.info("update schedule status [key:{}, status:{}, uptCnt:{}]", key, status, cnt);
		return cnt;
	}

	@Override
	public List<OptmzSchedule> getScheduleList() {
		// Runs the select with no bound values, so this form only suits a statement without
		// placeholders.
		return getScheduleList(new Object[]{});
	}

	@Override
	public boolean isCanceled(String key) {
		// Always false: no schedule of this service is ever reported as cancelled.
		return false;
	}

	public void setSelectSchedule(String selectSchedule) {
		this.selectSchedule = selectSchedule;
	}

	public void setUpdateSchedule(String updateSchedule) {
		this.updateSchedule = updateSchedule;
	}

	
}
