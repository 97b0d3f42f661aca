package com.zaltelio.tms.batch.service;

/**
 * Stores device ID and identifier data for optimal-channel response tracking, per post, message and
 * channel type.
 */
public interface OptmzChannelService {

	/**
	 * 최적채널 반응데이터를 위한 단말ID, 식별자 정보 저장
	 * @param postId
	 * @param msgId
	 * @param chnType
	 */
	void insertTargetServer(String postId, String msgId, String chnType);

	/**
	 *
	 * @param postId
	 * @param msgId
	 * @param chnType
	 * @param stepApprovalUseYn
	 */
	void registScheduleInfo(String postId, String msgId, String chnType, String stepApprovalUseYn);



}
