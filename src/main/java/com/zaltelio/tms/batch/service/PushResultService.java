package com.zaltelio.tms.batch.service;

import com.zaltelio.tms.batch.domain.App;
import com.zaltelio.tms.batch.domain.PushQueue;
import com.zaltelio.tms.batch.domain.PushResult;
import com.zaltelio.tms.common.model.CcsMessageId;
import com.zaltelio.tms.mq.model.MgsPush;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Stores push send status and results in both single and batch forms. Batch methods return one
 * count per element, except batchUpdatePushResult, which returns nothing.
 */
@Service
public interface PushResultService {

	/**
	 * Update Sending Status
	 * @param pushQueue PushQueue
	 * @return
	 */
	int updateSendingStatus(PushQueue pushQueue);
	
	/**
	 * Batch Update Sending Status
	 * @param lstPushQueue List
	 * @return
	 */
	int[] batchUpdateSendingStatus(List<PushQueue> lstPushQueue);
	
	/**
	 * Single Update Push Queue
	 * @param pushQue
	 * @return int
	 */
	int updatePushQueue(PushQueue pushQue);
	
	/**
	 * Batch Update Push Queue
	 * @param lstPushQue List
	 * @return int[]
	 */
	int[] batchUpdatePushQueue(List<PushQueue> lstPushQue);

	/**
	 * 
	 * @param result PushResult
	 * @return int
	 */
	int updatePushResult(PushResult result);

	/**
	 * Batch Update Push Result
	 * @param result List
	 * @return void
	 */
	void batchUpdatePushResult(List<PushResult> result);

	/**
	 * @param messageId
	 * @param errorCode
	 * @return
	 */
	int deleteInsertPushResult(CcsMessageId messageId, String errorCode);
	
	/**
	 * Batch Insert Sending Status
	 * @param privateSendList
	 * @param app
	 * @param serverId
	 * @return
	 */
	int batchInsertSendingStatus(List<MgsPush.PushPayload> privateSendList, App app, String serverId);

	/**
	 * Register Fail Messages for PRIVATE System
	 * @param lstParam List
	 * @return int[]
	 */
	int[] updateMqResendList(List<Object[]> lstParam);

	/**
	 * Delete Messages Send Message Queue  for PRIVATE System
	 * @param lstParam List
	 * @return int[]
	 */
	int[] deleteMqResendList(List<Object[]> lstParam);

	/**
	 * @param reqUid
	 * @return
	 */
	int deleteMqResend(String reqUid);
	
	/**
	 * insertPushDeliver
	 * @param messageId
	 * @param errorCode
	 * @param resDate
	 * @return
	 */
	int insertPushDeliver(CcsMessageId messageId, String errorCode, String resDate);

}
