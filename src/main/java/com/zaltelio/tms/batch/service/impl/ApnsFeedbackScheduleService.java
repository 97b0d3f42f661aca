/*
 * Supplies APNs feedback schedules, each read as an app group id and key, by running the injected
 * selectSchedule SQL. It returns an empty list when MGS public push is configured. Running flags
 * are kept in memory per key and shared by isRunning and setRunning. Status updates and
 * cancellation return fixed values without touching the database.
 */
package com.zaltelio.tms.batch.service.impl;

import com.zaltelio.tms.batch.domain.ApnsFeedbackSchedule;
import com.zaltelio.tms.batch.service.ScheduleService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class ApnsFeedbackScheduleService implements ScheduleService<ApnsFeedbackSchedule> {
    /**
     * In-memory running flag per schedule key, lost on restart; a key never set reads as not
     * running.
     */
    ConcurrentHashMap<String, Boolean> runningScheduleMap = new ConcurrentHashMap<>();
    /**
     * SQL text injected through setSelectSchedule; it must be set before getScheduleList runs, and
     * its positional placeholders are bound from params.
     */
    private String selectSchedule;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Value("#{config['use.mgs.public.push']}")
    protected boolean useMgsPublicPush;

    @Override
    public List<ApnsFeedbackSchedule> getScheduleList() {
        // Runs the same query with no bind values, so this path only works if selectSchedule has
        // no placeholders.
        return getScheduleList(new Object[]{});
    }

    @Override
    public boolean isRunning(String key) {
        Boolean isRun = runningScheduleMap.get(key);
        // A key absent from the map yields null here, which is reported as false rather than
        // unboxed.
        if (isRun == null) {
            return false;
        } else {
            return isRun.booleanValue();
        }
    }

    @Override
    public void setRunning(String key, boolean isRun) {
        runningScheduleMap.put(key, isRun);
    }

    @Override
    public List<ApnsFeedbackSchedule> getScheduleList(Object[] params) {

        // With public push on, no feedback schedules are returned and no query is made.
        if (useMgsPublicPush) {
            return new ArrayList<>();
        }

        return jdbcTemplate.query(selectSchedule, params, new RowMapper<ApnsFeedbackSchedule>() {

            @Override
            public ApnsFeedbackSchedule mapRow(ResultSet rs, int rowNum) throws SQLException {
                ApnsFeedbackSchedule schedule = new ApnsFeedbackSchedule();
                // Only these two columns are mapped; any other schedule fields keep their
                // defaults.
                schedule.setAppGrpId(rs.getInt("APP_GRP_ID"));
                schedule.setAppGrpKey(rs.getString("APP_GRP_KEY"));
                return schedule;
            }
        });
    }

    @Override
    public int updateScheduleStatus(String key, String status) {
        // Returns 0 updated rows for every key and status.
        return 0;
    }

    @Override
    public boolean isCanceled(String key) {
        // Schedules here are never reported as cancelled.
        return false;
    }

    public void setSelectSchedule(String selectSchedule) {
        this.selectSchedule = selectSchedule;
    }

}
