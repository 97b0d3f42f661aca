/*
 * Marks device tokens as inactive and records removed devices using three injected SQL strings.
 * Each string is shared by the single and list form of its method. iOS feedback binds named
 * parameters from ApnsFeedback objects. Android device ids are bound positionally through the
 * template's underlying JdbcOperations, one placeholder per execution.
 */
package com.zaltelio.tms.batch.service.impl;

import com.zaltelio.tms.batch.domain.ApnsFeedback;
import com.zaltelio.tms.batch.service.AppUserRemover;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;

public class AppUserRemoverImpl implements AppUserRemover {
    private static final Logger log = LoggerFactory.getLogger(AppUserRemoverImpl.class);

    @Autowired
    protected NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    /**
     * Set through the setters below; the named parameters in the iOS SQL must match what
     * ApnsFeedback supplies both as a bean and through toMap.
     */
    private String updateIosUnAcitveToken;
    private String updateAndroidNotRegisteredToken;
    private String insertDeleteDeviceList;

    @Override
    public int[] updateIosUnActiveToken(List<ApnsFeedback> list) {
        // A null list fails here with NullPointerException before any SQL runs.
        log.info("iOS Expired Tokens [size:{}]", list.size());
        // One parameter source per feedback element; an empty list gives a zero-length batch and
        // an empty result array.
        SqlParameterSource[] param = SqlParameterSourceUtils.createBatch(list.toArray());
        return namedParameterJdbcTemplate.batchUpdate(updateIosUnAcitveToken, param);
    }

    @Override
    public int updateIosUnActiveToken(ApnsFeedback apnsFeedback) {
        // Binds from toMap(), so here the map keys supply the named parameters instead of bean
        // properties.
        return namedParameterJdbcTemplate.update(updateIosUnAcitveToken, apnsFeedback.toMap());
    }


    @Override
    public int updateAndroidNotRegisterToken(Integer deviceId) {
        // Uses the plain JDBC template, so this SQL binds deviceId to a positional placeholder,
        // as the list form below does for each element.
        return namedParameterJdbcTemplate.getJdbcOperations().update(updateAndroidNotRegisteredToken, new Object[]{deviceId});
    }

    @Override
    public int[] updateAndroidNotRegisterToken(List<Integer> list) {
        log.info("update Android NotRegistered Tokens [size:{}]", list.size());
        // Positional batch: each device id is bound to the single placeholder, one execution per
        // list element.
        List<Object[]> param = new ArrayList<Object[]>();
        for (Integer deviceId : list) {
            param.add(new Object[]{deviceId});
        }
        // Returns one update count per device id, in list order.
        return namedParameterJdbcTemplate.getJdbcOperations().batchUpdate(updateAndroidNotRegisteredToken, param);
    }

    @Override
    public int insertAppRemoveDeviceList(Integer deviceId) {
        // Same positional binding as updateAndroidNotRegisterToken, one row per call.
        return namedParameterJdbcTemplate.getJdbcOperations().update(insertDeleteDeviceList, new Object[]{deviceId});
    }

    @Override
    public int[] insertAppRemoveDeviceList(final List<Integer> list) {
        log.info("insert Android NotRegistered Tokens [size:{}]", list.size());
        return namedParameterJdbcTemplate.getJdbcOperations().batchUpdate(insertDeleteDeviceList, new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                // Elements must be non-null, because list.get(i) is unboxed to int for setInt.
                ps.setInt(1, list.get(i));
            }

            @Override
            public int getBatchSize() {
                // Drives i from 0 to size-1; for example, a list of 3 ids yields 3 executions and
                // an int[3] result.
                return list.size();
            }
        });
    }


    public void setUpdateIosUnAcitveToken(String updateIosUnAcitveToken) {
        this.updateIosUnAcitveToken = updateIosUnAcitveToken;
    }

    public void setUpdateAndroidNotRegisteredToken(String updateAndroidNotRegisteredToken) {
        this.updateAndroidNotRegisteredToken = updateAndroidNotRegisteredToken;
    }

    public void setInsertDeleteDeviceList(String insertDeleteDeviceList) {
        this.insertDeleteDeviceList = insertDeleteDeviceList;
    }
}
