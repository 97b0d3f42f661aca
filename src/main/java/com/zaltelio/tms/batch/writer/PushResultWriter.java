/*
 * Records push result logs, each for one rtnType (S, D, R or C), into the send list table, into
 * per-hour schedule stats and, for R and C, into the open/click response tables. execute first
 * sums the logs into one stat map per monthDay+hour. On Oracle with S or D it also splits the
 * logs: rows carrying a rowId are updated by the rowId statement and the rest by the key
 * statement. Each batch that throws is retried row by row, and stat keys not yet written are
 * retried one by one, so partial progress is kept rather than rolled back. updateCheckFlag follows
 * the same batch-then-per-row pattern.
 */
package com.zaltelio.tms.batch.writer;

import com.zaltelio.tms.batch.domain.ChannelSendType;
import com.zaltelio.tms.batch.domain.PushResultLog;
import com.zaltelio.tms.constrants.ChannelType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;

/**
 * response 처리는 트랜잭션 및 멱등성을 보장하지 않음.
 */
public class PushResultWriter extends AbstractResultWriter<PushResultLog> {
    private static final Logger log = LoggerFactory.getLogger(PushResultWriter.class);

    /**
     * Compared case-insensitively with "ORACLE"; any other value takes the MariaDB/MySQL path,
     * where only key-based list updates are used.
     */
    @Value("#{dbConfig['tms.jdbc.type']}")
    protected String dbType;

    @Override
    public void execute(ChannelSendType channelSendType, String postId, String rtnType, List<PushResultLog> logList) {
        log.info("execute [channelSendType:{}, postId:{}, rtnType:{}, size:{}", channelSendType, postId, rtnType,
                logList.size());

        Map<String, Map<String, Object>> scheduleStatMap = new HashMap<>();
        // Both lists start with every stat key. A key is removed once its update succeeds, so the
        // catch blocks retry only the keys still left.
        ArrayList<String> remainStatList = new ArrayList<>();
        ArrayList<String> remainResponseStatList = new ArrayList<>();
        List<PushResultLog> pkLogList = new ArrayList<>();
        // Each flag turns true only after its phase finishes, so the catch blocks retry just the
        // batches that did not complete.
        boolean isSendListUpdateSuccess = false;
        boolean isPkSendListUpdateSuccess = false;
        boolean isResponseSendListUpdateSuccess = false;

        String updateSendList = null;
        String updateResponseList = null;
        String updateScheduleStat = null;
        String updateResponseStat = null;
        String updateClickLinkStat = null;

        // logList must be non-empty, and every log is taken to share the first log's list table.
        String listTable = logList.get(0).getListTable();

        boolean isOracleDb = "ORACLE".equalsIgnoreCase(dbType) ? true : false;
        SqlParameterSource[] params = null;
        // Set only when a non-empty rowId batch was actually sent; it gates the per-row rowId
        // retry.
        boolean isRowIdUpdate = false;

        // ------------------------------------------------------------------------------
        // Map 처리에 따른 추가 Validation check
        // ------------------------------------------------------------------------------
        if (!isOracleDb || // MariaDB, MySQL
                ("R".equals(rtnType) || "C".equals(rtnType)) // Oracle - R OR C 일 때
        ) {
            // pkLogList becomes the same list object as logList, so for non-Oracle or for R/C
            // every log goes through the key statement. For Oracle S/D it stays a separate list
            // that the loop fills.
            pkLogList = logList;
        }

        // StatUpLog Map set
        for (Iterator<PushResultLog> itr = logList.iterator(); itr.hasNext();) {
            // An explicit iterator is used so itr.remove can drop rowId-less logs from logList
            // during the loop.
            PushResultLog resultLog = itr.next();
            // The key is the plain string concatenation of monthDay and hour, so all logs of one
            // hour share one map.
            Map<String, Object> map = scheduleStatMap.get(resultLog.getMonthDay() + resultLog.getHour());
            if (map == null) {
                map = new HashMap<>();
                if (channelSendType.equals(ChannelSendType.AUTO)) {
                    // For AUTO the postId is split on "_", e.g. "A_B" gives workday "A" and seqNo
                    // "B". A postId without "_" throws ArrayIndexOutOfBoundsException on index 1.
                    map.put("workday", postId.split("_")[0]);
                    map.put("seqNo", postId.split("_")[1]);
                } else {
                    map.put("postId", postId);
                }
                map.put("failCnt", 0);
                map.put("pushedCnt", 0);
                map.put("clickCnt", 0);
                map.put("clickCntAndroid", 0);
                map.put("clickCntIos", 0);
                map.put("openCnt", 0);
                map.put("openCntAndroid", 0);
                map.put("openCntIos", 0);
                map.put("monthDay", resultLog.getMonthDay());
                map.put("hour", resultLog.getHour());
            }
            // Counters add up per hour, e.g. two logs in one hour with failCnt 1 and 2 leave
            // failCnt 3. The Integer casts hold because every counter is seeded with 0.
            map.put("failCnt", (Integer) map.get("failCnt") + resultLog.getFailCnt());
            map.put("pushedCnt", (Integer) map.get("pushedCnt") + resultLog.getPushedCnt());
            map.put("clickCnt", (Integer) map.get("clickCnt") + resultLog.getClickCnt());
            map.put("clickCntAndroid", (Integer) map.get("clickCntAndroid") + resultLog.getClickCntAndroid());
            map.put("clickCntIos", (Integer) map.get("clickCntIos") + resultLog.getClickCntIos());
            map.put("openCnt", (Integer) map.get("openCnt") + resultLog.getOpenCnt());
            map.put("openCntAndroid", (Integer) map.get("openCntAndroid") + resultLog.getOpenCntAndroid());
            map.put("openCntIos", (Integer) map.get("openCntIos") + resultLog.getOpenCntIos());

            // ------------------------------------------------------------------------------
            // Map 처리에 따른 추가 Validation check
            // ------------------------------------------------------------------------------
            if (isOracleDb && (("S".equals(rtnType) || "D".equals(rtnType))) && // Oracle - S OR D 일 때
                    (resultLog.getRowId() == null || "".equals(resultLog.getRowId()))) { // 데이터 내 RowId값이 없을 때
                // The log is counted in the stats first, then moved out of logList. After the
                // loop, logList holds only rows with a rowId and pkLogList holds those without.
                pkLogList.add(resultLog);
                itr.remove();
            }

            // Putting an existing map back is harmless; a new map is stored only here.
            scheduleStatMap.put(resultLog.getMonthDay() + resultLog.getHour(), map);
        }

        // makeListQuery gives the rowId form only for Oracle with S or D; R and C get the plain
        // send list statement.
        updateSendList = makeListQuery(rtnType, channelSendType, listTable, isOracleDb);
        // The key batch (rows without a rowId) always takes the key statement, never the rowId one.
        String updatePkSendList = makeListQuery(rtnType, channelSendType, listTable, false);

        if (!"D".equals(rtnType)) { // delivered는 스케쥴 stat을 남기지않는다.
            // For D, updateScheduleStat stays null and every stat step below is skipped.
            updateScheduleStat = makeSchdQuery(channelSendType);
        }

        // statKeys is the map's live key view; the map is not changed after this, so iterating it
        // while editing the remain lists is fine.
        Set<String> statKeys = scheduleStatMap.keySet();
        remainStatList.addAll(statKeys);
        remainResponseStatList.addAll(statKeys);

        // ------------------------------------------------------------------------------
        // Map 처리에 따른 추가 Validation check
        // ------------------------------------------------------------------------------
        if (isOracleDb
                && ("S".equals(rtnType) || "D".equals(rtnType))) {
            // The rowId batch exists only for Oracle S/D; otherwise params stays null and that
            // update is skipped.
            params = SqlParameterSourceUtils.createBatch(logList.toArray());
        }
        // pkParams is never null here, though it can be empty, e.g. for Oracle S when every log
        // has a rowId.
        SqlParameterSource[] pkParams = SqlParameterSourceUtils.createBatch(pkLogList.toArray());
        try {
            if (log.isDebugEnabled()) {
                // Logged at info level, but only when debug is enabled.
                log.info("update Send List [table:{}, count:{}, SQL: {}]",
                        listTable, (params != null ? params.length : 0) + (pkParams != null ? pkParams.length : 0),
                        updateSendList);
            }

            // ------------------------------------------------------------------------------
            // Map 처리에 따른 추가 Validation check
            // ------------------------------------------------------------------------------
            if(params != null){

                if((params!=null?params.length:0) >= 1){
                    // isRowIdUpdate is set before the call, so it is true even when this batch
                    // throws.
                    isRowIdUpdate=true;
                    updateResultServiceImpl.updateList(ChannelType.PUSH, channelSendType, rtnType, updateSendList,
                            params);
                }
            }
            // This line is reached whether or not the rowId batch ran; it is skipped only when
            // that batch throws.
            isSendListUpdateSuccess=true;

            if(pkParams != null){
                if((pkParams!=null?pkParams.length:0) >= 1){
                    // An empty key batch is skipped, and the flag below is still set.
                    updateResultServiceImpl.updateList(ChannelType.PUSH, channelSendType, rtnType, updatePkSendList,
                            pkParams);
                }
            }
            isPkSendListUpdateSuccess=true;

            log.info("update send list count :{}", ((params != null ? params.length : 0) + (pkParams != null ? pkParams.length : 0)));

            if (!"D".equals(rtnType)) { // delivered는 스케쥴 stat을 남기지않는다.
                int cnt = 0;
                for (String key : statKeys) {
                    if (log.isDebugEnabled()) {
                        log.info("update stat [SQL:{}, SendType:{}, RtnType:{}, {}]", updateScheduleStat,
                                channelSendType.getCode(), rtnType,
                                scheduleStatMap.get(key).toString());
                    }
                    // cnt adds the rows each stat update touched. The key leaves remainStatList
                    // only after its update succeeds.
                    cnt += updateResultServiceImpl.updateStat(updateScheduleStat, scheduleStatMap.get(key));
                    remainStatList.remove(key);
                }
                log.info("update scheduleStat count:{}", cnt);
            }
        } catch (Exception e) {
            log.error("push que log update error / retry push que log update :{} ", e);
            log.error("push que log update error / remain stat list ( null is something wrong ) :{} ", remainStatList);

            // Per-row rowId retry runs only when the rowId batch was attempted and threw, and it
            // binds each row through toMap.
            if (!isSendListUpdateSuccess && isOracleDb // Oracle
                    && (("S".equals(rtnType) || "D".equals(rtnType))&&isRowIdUpdate)) { // S OR D 일 때

                for(PushResultLog resultLog : logList){

                    try {
                        int cnt = namedParameterJdbcTemplate.update(updateSendList, resultLog.toMap());
                        if(cnt < 1){
                            log.error("update is null error( uptCnt = 0 ) : [{}]", resultLog.toString());
                        }
                    } catch (Exception e2) {
                        log.error("update error [{}], msg:{}", resultLog.toString(), e2.getMessage());
                    }

                }
            }

            // If the rowId batch threw, the key batch never ran, so this flag is also false and
            // the key rows are retried here.
            if (!isPkSendListUpdateSuccess){

                for(PushResultLog resultLog : pkLogList){

                    try {
                        int cnt = namedParameterJdbcTemplate.update(updatePkSendList, resultLog.toMap());
                        if(cnt < 1){
                            log.error("update is null error( uptCnt = 0 ) : [{}]", resultLog.toString());
                        }
                    } catch (Exception e2) {
                        log.error("update error [{}], msg:{}", resultLog.toString(), e2.getMessage());
                    }

                }

            }

            if (!"D".equals(rtnType)) { // delivered는 스케쥴 stat을 남기지않는다.
                // Only keys still in remainStatList are retried. Each failure is logged and
                // skipped, so the catch never rethrows.
                for (String key : scheduleStatMap.keySet()) {
                    try {
                        if(remainStatList.contains(key)){
                            updateResultServiceImpl.updateStat(updateScheduleStat, scheduleStatMap.get(key));
                            log.info("reyty update stat success Key : [{}], Value: {} msg:{}", key, scheduleStatMap.get(key));
                        }
                    } catch (Exception e1) {
                        log.error("reyty update stat error  FailKey : [{}], FailValue: {} msg:{}", key, scheduleStatMap.get(key), e1.getMessage());
                    }
                }
            }
        }

        // The response phase runs even if the list phase above failed.
        if ("R".equals(rtnType) || "C".equals(rtnType)) {
            if ("R".equals(rtnType)) {
                if (channelSendType.equals(ChannelSendType.AUTO)) {
                    // R uses the open statements, and C uses the click statements plus the
                    // click-link stat. A channel type other than AUTO or CAMP leaves all of them
                    // null.
                    updateResponseList = updateAutoOpenList;
                    updateResponseStat = updateAutoOpenStat;
                } else if (channelSendType.equals(ChannelSendType.CAMP)) {
                    updateResponseList = updateCampOpenList;
                    updateResponseStat = updateCampOpenStat;
                }
            } else if ("C".equals(rtnType)) {
                if (channelSendType.equals(ChannelSendType.AUTO)) {
                    updateResponseList = updateAutoClickList;
                    updateResponseStat = updateAutoClickStat;
                    updateClickLinkStat = updateAutoClickLinkStat;
                } else if (channelSendType.equals(ChannelSendType.CAMP)) {
                    updateResponseList = updateCampClickList;
                    updateResponseStat = updateCampClickStat;
                    updateClickLinkStat = updateCampClickLinkStat;
                }
            }

            // For R and C, pkLogList is logList, so pkParams covers every log.
            log.info("update Response List [table:{}, count:{}]", "R".equals(rtnType) ? "Open" : "Click", pkParams.length);
            try {
                updateResultServiceImpl.updateList(ChannelType.PUSH, channelSendType, rtnType, updateResponseList, pkParams);
                isResponseSendListUpdateSuccess=true;
                for (String key : statKeys) {
                    log.info("update stat [SendType:{}, RtnType:{}, {}]", channelSendType.getCode(), rtnType, scheduleStatMap.get(key).toString());
                    updateResultServiceImpl.updateStat(updateResponseStat, scheduleStatMap.get(key));
                    remainResponseStatList.remove(key);
                }
                // The click-link stat takes the whole pkParams batch in one call.
                if(updateClickLinkStat != null)
                    updateResultServiceImpl.updateResponseStat(updateClickLinkStat, pkParams);
            } catch (Exception e) {
                log.error("update Response error : {} ", e);

                if(!isResponseSendListUpdateSuccess){
                    // Per-row retry binds each log through BeanPropertySqlParameterSource, unlike
                    // the toMap binding used in the list retries.
                    for(PushResultLog resultLog : pkLogList){
                        try {
                            namedParameterJdbcTemplate.update(updateResponseList, new BeanPropertySqlParameterSource(resultLog));
                        } catch (Exception e2) {
                            log.error("reyty update Response error [{}]", resultLog.toString(), e2);
                        }
                    }
                }

                // Only response stat keys not yet removed from remainResponseStatList are retried.
                for(String key : scheduleStatMap.keySet()){
                    try {
                        if(remainResponseStatList.contains(key)){
                            updateResultServiceImpl.updateStat(updateResponseStat, scheduleStatMap.get(key));
                            log.info("retry update response stat success Key : [{}],  msg:{}", key, scheduleStatMap.get(key));
                        }
                    } catch (Exception e1 ) {
                        log.error("retry update response stat error  FailKey : [{}],  msg:{}", key, scheduleStatMap.get(key), e1.getMessage());
                    }
                }

                // The click-link stat is retried once as a whole batch, since there is no marker
                // showing whether it ran.
                if(updateClickLinkStat != null) {
                    try {
                        updateResultServiceImpl.updateResponseStat(updateClickLinkStat, pkParams);
                    } catch (Exception e2) {
                        log.error("retry updateClickLinkStat error msg:{}", e2.getMessage());
                    }
                }
            }

        }
    }

    @Override
    protected void updateCheckFlag(List<? extends PushResultLog> rawData) {
        long startTime = System.currentTimeMillis();

        // All rows are sent in one call first; if it throws, each row is retried alone and
        // failures are only logged.
        PushResultLog[] params = rawData.toArray(new PushResultLog[rawData.size()]);
        try {
            updateResultServiceImpl.updateCheckFlag(updateCheckFlag, params);
        } catch (Exception e) {
            for (PushResultLog param : params) {
                try {
                    updateResultServiceImpl.updateCheckFlag(updateCheckFlag, param);
                } catch (Exception e2) {
                    log.error("update error param:[{}]", param.toString(), e2);
                }
            }
        }

        log.info("update checkFlag [count:{}, elapseTime:{}]", rawData.size(), (System.currentTimeMillis() - startTime));

    }

    /**
     * Oracle with S or D gets the rowId statements. Non-Oracle D gets the deliver statement.
     * Everything else, including R and C, gets the plain send list statement. The result is null
     * for a channel type other than AUTO or CAMP.
     */
    private String makeListQuery(String rtnType, ChannelSendType channelSendType, String listTable, boolean isOracleDb) {
        String query = null;

        if(isOracleDb && "S".equals(rtnType)){
            if (channelSendType.equals(ChannelSendType.AUTO)) {
                query = updateAutoSendListByRowId.replace("@LIST_TABLE@",
                        listTable);
            } else if (channelSendType.equals(ChannelSendType.CAMP)) {
                query = updateCampSendListByRowId.replace("@LIST_TABLE@",
                        listTable);
            }
        } else if(isOracleDb && "D".equals(rtnType)){
            if (channelSendType.equals(ChannelSendType.AUTO)) {
                query = updateAutoSendListDeliverByRowId.replace("@LIST_TABLE@",
                        listTable);
            } else if (channelSendType.equals(ChannelSendType.CAMP)) {
                query = updateCampSendListDeliverByRowId.replace("@LIST_TABLE@",
                        listTable);
            }
        } else if ("D".equals(rtnType)) {
            if (channelSendType.equals(ChannelSendType.AUTO)) {
                query = updateAutoSendListDeliver.replace("@LIST_TABLE@",
                        listTable);
            } else if (channelSendType.equals(ChannelSendType.CAMP)) {
                query = updateCampSendListDeliver.replace("@LIST_TABLE@",
                        listTable);
                // CAMP statements also fill @PK_HINT@ with the table name, where every "TMS" is
                // replaced by "PK".
                query = query.replace("@PK_HINT@", listTable.replace("TMS", "PK"));
            }
        } else {
            if (channelSendType.equals(ChannelSendType.AUTO)) {
                query = updateAutoSendList.replace("@LIST_TABLE@",
                        listTable);
            } else if (channelSendType.equals(ChannelSendType.CAMP)) {
                query = updateCampSendList.replace("@LIST_TABLE@",
                        listTable);
                query = query.replace("@PK_HINT@", listTable.replace("TMS", "PK"));
            }
        }

        return query;
    }

    /**
     * Returns the AUTO or CAMP schedule-stat statement, or null for any other channel type;
     * execute never calls it for D.
     */
    private String makeSchdQuery(ChannelSendType channelSendType) {
        String query = null;
        if (channelSendType.equals(ChannelSendType.AUTO)) {
            query = updateAutoScheduleStat;
        } else if (channelSendType.equals(ChannelSendType.CAMP)) {
            query = updateCampScheduleStat;
        }
        return query;
    }

}
