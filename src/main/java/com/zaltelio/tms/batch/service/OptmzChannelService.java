package com.zaltelio.tms.batch.service;

/**
 * Stores device ID and identifier data for optimal-channel response tracking, per schedule and
 * push type.
 */
public interface OptmzChannelService {

	/**
	 * 최적채널 반응데이터를 위한 단말ID, 식별자 정보 저장
	 * @param schdId
	 * @param pushType
	 * @param scheduleInfo
	 */
	void insertTargetServer(String schdId, String pushType, String scheduleInfo);

	/**
	 *
	 * @param schdId
	 * @param pushType
	 * @param appKey
	 * @param serverId
	 */
	void registScheduleInfo(String schdId, String pushType, String appKey, String serverId);



}
