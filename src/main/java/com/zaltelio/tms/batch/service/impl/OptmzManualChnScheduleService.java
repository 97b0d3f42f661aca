/*
 * Reads channel-optimization schedules with a configured SQL query, updates their status with a
 * second query, and keeps an in-memory record of which schedule keys are running. Both SQL strings
 * arrive through setters and must be set before getScheduleList or updateScheduleStatus is called.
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

/**
 * 채널최적화 스케줄 서비스
 * 
 *
 */
public class OptmzManualChnScheduleService implements ScheduleService<OptmzSchedule> {
    private static final Logger log = LoggerFactory.getLogger(OptmzManualChnScheduleService.class);

    /**
     * A concurrent map lets running-state checks and updates happen from several threads. A key
     * that was never set reads as not running.
     */
    ConcurrentHashMap<String, Boolean> runningScheduleMap = new ConcurrentHashMap<>();

    private String selectSchedule;
    private String updateSchedule;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Override
    public boolean isRunning(String key) {
        Boolean isRun = runningScheduleMap.get(key);
        if (isRun == null)
            return false;
        else
            return isRun;
    }

    @Override
    public void setRunning(String id, boolean isRun) {
        runningScheduleMap.put(id, isRun);
    }

    @Override
    public List<OptmzSchedule> getScheduleList(Object[] params) {
        // Each result row becomes one OptmzSchedule. CHN_TYPE is converted through
        // ChannelType.valueOfCode.
        List<OptmzSchedule> list = jdbcTemplate.query(selectSchedule, new RowMapper<OptmzSchedule>() {
            @Override
            public OptmzSchedule mapRow(ResultSet rs, int rowNum) throws SQLException {

                OptmzSchedule schedule = new OptmzSchedule();

                schedule.setPPostId(rs.getString("P_POST_ID"));
                schedule.setPostId(rs.getString("POST_ID"));
                schedule.setOptmzTargetType(rs.getString("TARGET_TYPE"));
                schedule.setMsgId(rs.getString("MSG_ID"));
                schedule.setChannelType(ChannelType.valueOfCode(rs.getString("CHN_TYPE")));

                return schedule;
            }

        });
        log.info("Optmz select schedule count : {}", list.size());
        return list;
    }

    @Override
    public int updateScheduleStatus(String key, String status) {
        // Status is bound before key, so the update SQL's placeholders must take them in that
        // order. The returned count is the number of rows updated.
        int cnt = jdbcTemplate.update(updateSchedule, status, key);
        log.info("update schedule status [key:{}, status:{}, uptCnt:{}]", key, status, cnt);
        return cnt;
    }

    @Override
    public List<OptmzSchedule> getScheduleList() {
        return getScheduleList(new Object[] {});
    }

    @Override
    public boolean isCanceled(String key) {
        // Schedules from this service never report as canceled.
        return false;
    }

    public void setSelectSchedule(String selectSchedule) {
        this.selectSchedule = selectSchedule;
    }

    public void setUpdateSchedule(String updateSchedule) {
        this.updateSchedule = updateSchedule;
    }
}
