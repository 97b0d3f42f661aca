package com.zaltelio.tms.batch.service;

import java.util.List;

/**
 * Reads schedules and tracks which schedule IDs are running or canceled.
 */
public interface ScheduleService<T> {
    /**
     * get Schedule from TB_SCH_TMS
     * @return List
     */
    List<T> getScheduleList();

    /**
     * get Schedule from TB_SCH_TMS By SchduleId
     * @param param Object[]
     * @return List
     */
    List<T> getScheduleList(Object[] param);



    /**
     * Update Schedule Status
     * @param schdlId
     * @param status
     * @return
     */
    int updateScheduleStatus(String schdlId, String status);


    /**
     * Is Running Checking
     * @param schdlId
     * @return
     */
    boolean isRunning(String schdlId);
    
    /**
     *   SetRunning SchduleId 
     * @param schdlId
     * @param isRun
     */
    void setRunning(String schdlId, boolean isRun);

    /**
     * @param schdlId
     * @return
     */
    boolean isCanceled(String schdlId);
}
