/*
 * Loads FCM resend schedules with an injected select statement, turning each row into a
 * PushFcmResendSchedule whose numeric app group id is resolved from its APP_GRP_KEY through
 * PushInfoService. Running flags are kept per key in an in-memory map for callers to mark and
 * check. Status updates and cancellation do nothing and return 0 and false.
 */
package com.zaltelio.tms.batch.service.impl;

import com.zaltelio.tms.batch.domain.App;
import com.zaltelio.tms.batch.domain.PushFcmResendSchedule;
import com.zaltelio.tms.batch.domain.PushMessage;
import com.zaltelio.tms.batch.service.PushInfoService;
import com.zaltelio.tms.batch.service.ScheduleService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class PushFcmResendScheduleService implements ScheduleService<PushFcmResendSchedule> {

	private static final Logger log = LoggerFactory.getLogger(PushFcmResendScheduleService.class);

	/**
	 * Per-key running flags held only in this instance's memory; the concurrent map allows access
	 * from several scheduler threads.
	 */
	ConcurrentHashMap<String, Boolean> runningScheduleMap = new ConcurrentHashMap<String, Boolean>();

	private String selectSchedule;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Autowired
	protected PushInfoService<App, PushMessage> pushInfoService;



	@Override
	public int updateScheduleStatus(String key, String status) {
		// No status is written; the method always reports 0 updated rows.
		return 0;
	}

	@Override
	public List<PushFcmResendSchedule> getScheduleList() {
		return getScheduleList(new Object[]{});
	}

	@Override
	public List<PushFcmResendSchedule> getScheduleList(Object[] params) {
		// The params array binds positionally to the injected select statement and must match its
		// placeholders.
		List<PushFcmResendSchedule> list = jdbcTemplate.query(selectSchedule, new RowMapper<PushFcmResendSchedule>() {
			@Override
			public PushFcmResendSchedule mapRow(ResultSet rs, int rowNum) throws SQLException {
				PushFcmResendSchedule schedule = new PushFcmResendSchedule();

				schedule.setAppGrpKey(rs.getString("APP_GRP_KEY"));
				// Each row triggers a lookup by app group key; that lookup is annotated @Cacheable
				// per key, so repeated keys need not repeat the query. The Integer result is
				// unboxed into int, so a null return would throw NullPointerException.
				int appGrpId = pushInfoService.getAppGrpIdByAppGrpKey(schedule.getAppGrpKey());
				schedule.setAppGrpId(appGrpId);
				schedule.setServerId(rs.getString("SERVER_ID"));
				schedule.setSendType(rs.getString("SEND_TYPE"));

				return schedule;
			}
		}, params);

		// The row count is logged only when debug logging is on.
		if(log.isDebugEnabled()){
			log.debug("Push Fcm Resend Schedule Count:{}", list.size());
		}

		return list;
	}

	@Override
	public boolean isRunning(String key) {
		Boolean isRun = runningScheduleMap.get(key);
		// A key never marked has no entry and counts as not running.
		if(isRun == null){
			return false;
		} else {
			return isRun;
		}
	}

	@Override
	public void setRunning(String key, boolean isRun) {
		runningScheduleMap.put(key, isRun);
	}

	@Override
	public boolean isCanceled(String key) {
		// Always false: resend schedules are never reported as cancelled.
		return false;
	}

	public void setSelectSchedule(String selectSchedule) {
		this.selectSchedule = selectSchedule;
	}
}
