package com.zaltelio.tms.batch.service;

import com.zaltelio.tms.batch.domain.PushSwSmsUpdateModel;

import java.util.List;

import org.springframework.jdbc.core.namedparam.SqlParameterSource;

/**
 * SMS counterpart of the Kakao update service, with the same flow for schedule selection, running
 * flag, check flags and send-list updates.
 */
public interface PushSwSmsUpdateService {

	/**
	 * get Schedule from TB_SCH_TMS
	 * @return PushSwSmsUpdateModel
	 */
	PushSwSmsUpdateModel selectSchedule();

	/**
	 * SetRunning SchduleId 
	 * @param schdlId String
	 * @param isRun	boolean
	 */
	void setRunning(String schdlId, boolean isRun);
	
	/**
	 * Is Running Checking
	 * @param schdlId String
	 * @return boolean
	 */
	boolean isRunning(String schdlId);
	
	/**
	 * Update TB_SEND_LIST to start Compose
	 * @param paramMap SqlParameterSource[]
	 * @return int
     */
	int updateCheckFlagBatch(SqlParameterSource[] paramMap);
	/**
	 * Update CheckFlag 0 to 1
	 * @param parameterSource SqlParameterSource
	 * @return int
     */
	int updateCheckFlag(SqlParameterSource parameterSource);

	/**
	 * Update SendList to Change CheckFlag, PageKey
	 * @param dataInfo List
	 * @return int
     */
	int updateSendListBatch(List<PushSwSmsUpdateModel> dataInfo);
	/**
	 * Update SendList to Change CheckFlag, PageKey
	 * @param data PushSwSmsUpdateModel
	 * @return int
     */
	int updateSendList(PushSwSmsUpdateModel data);

	/**
	 * Update Schedule Info
	 * @param schdInfo PushSwSmsUpdateModel
	 * @return int
     */
	int updateSchdInfo(PushSwSmsUpdateModel schdInfo);
}
