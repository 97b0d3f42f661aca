/*
 * Loads push MQ resend schedules with an injected select statement, mapping each row to a
 * PushMqReSendSchedule and resolving its app group id from APP_GRP_KEY through PushInfoService.
 * The statement must be set through setSelectSchedule before getScheduleList runs. A per-key
 * running flag map lets callers mark and check schedules in progress, while status updates and
 * cancellation do nothing and return 0 and false.
 */
package com.zaltelio.tms.batch.service.impl;

import com.zaltelio.tms.batch.domain.App;
import com.zaltelio.tms.batch.domain.PushMessage;
import com.zaltelio.tms.batch.domain.PushMqReSendSchedule;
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

public class PushMqReSendScheduleService implements ScheduleService<PushMqReSendSchedule> {

	private static final Logger log = LoggerFactory.getLogger(PushMqReSendScheduleService.class);

	/**
	 * Running flags live only in this instance's memory and are lost on restart; the concurrent
	 * map allows access from several threads.
	 */
	ConcurrentHashMap<String, Boolean> runningScheduleMap = new ConcurrentHashMap<String, Boolean>();

	private String selectSchedule;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Autowired
	protected PushInfoService<App, PushMessage> pushInfoService;

	/**
	 * Constructor
	 */
	public PushMqReSendScheduleService() {

	}

	@Override
	public boolean isRunning(String key) {

		Boolean isRun = runningScheduleMap.get(key);

		// A key never marked has no entry; null is mapped to false instead of being unboxed, which
		// would throw.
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
	public List<PushMqReSendSchedule> getScheduleList(Object[] params) {
		// The params array binds positionally to the injected select statement and must match its
		// placeholders.
		List<PushMqReSendSchedule> list = jdbcTemplate.query(selectSchedule, new RowMapper<PushMqReSendSchedule>() {
			@Override
			public PushMqReSendSchedule mapRow(ResultSet rs, int rowNum) throws SQLException {
				PushMqReSendSchedule schedule = new PushMqReSendSchedule();

				schedule.setAppGrpKey(rs.getString("APP_GRP_KEY"));

				// The lookup is annotated @Cacheable per app group key, so rows sharing a key need
				// not repeat the query; a null result would throw on unboxing to int.
				int appGrpId = pushInfoService.getAppGrpIdByAppGrpKey(schedule.getAppGrpKey());
				schedule.setAppGrpId(appGrpId);

				schedule.setServerId(rs.getString("SERVER_ID"));
				schedule.setSendType(rs.getString("SEND_TYPE"));

				return schedule;
			}
		}, params);

		// The row count is logged only at debug level.
		if(log.isDebugEnabled()){
			log.debug("PushReSend Schedule Count:{}", list.size());
		}

		return list;
	}

	@Override
	public int updateScheduleStatus(String key, String status) {

		// No status is written; the method always reports 0 updated rows.
		return 0;
	}

	@Override
	public List<PushMqReSendSchedule> getScheduleList() {
		// Binds no values, so this form only suits a select statement without placeholders.
		return getScheduleList(new Object[]{});
	}

	@Override
	public boolean isCanceled(String key) {
		// Always false: MQ resend schedules are never reported as cancelled.
		return false;
	}

	public void setSelectSchedule(String selectSchedule) {
		this.selectSchedule = selectSchedule;
	}
}
