package com.zaltelio.tms.batch.service;

import com.zaltelio.tms.batch.domain.PushSwKakaoUpdateModel;

import java.util.List;

import org.springframework.jdbc.core.namedparam.SqlParameterSource;

/**
 * Tracks Kakao send-list processing by schedule: selects a schedule, marks it running, updates
 * check flags and page keys, then schedule info.
 */
public interface PushSwKakaoUpdateService {
	/**
	 * get Schedule from TB_SCH_TMS
	 * @return PushSwKakaoUpdateModel
	 */
	PushSwKakaoUpdateModel selectSchedule();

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
	int updateSendListBatch(List<PushSwKakaoUpdateModel> dataInfo);
	/**
	 * Update SendList to Change CheckFlag, PageKey
	 * @param data PushSwKakaoUpdateModel
	 * @return int
     */
	int updateSendList(PushSwKakaoUpdateModel data);

	/**
	 * Update Schedule Info
	 * @param schdInfo PushSwKakaoUpdateModel
	 * @return int
     */
	int updateSchdInfo(PushSwKakaoUpdateModel schdInfo);
}
