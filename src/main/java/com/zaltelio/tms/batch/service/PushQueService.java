package com.zaltelio.tms.batch.service;

import com.zaltelio.tms.batch.domain.PushQueue;

import java.util.List;

/**
 * Inserts in-app messages, deletes send-queue rows, and logs queue entries that were skipped with
 * a message and status.
 */
public interface PushQueService {

	/**
	 * Insert In-App Messages
	 * @param lstPushQueue List
	 * @return int[]
	 */
	int[] insertInAppMsg(List<PushQueue> lstPushQueue);
	
	/**
	 * Delete Sending Queue
	 * @param queId
	 * @return count
	 */
	int deleteSendQue(long queId);
	
	/**
	 * Registe Skiped Push Line
	 * @param pushQueue
	 * @param msg
	 * @param status
	 * @return
	 */
	int insertPushQueLog(PushQueue pushQueue, String msg, String status);
	
	
}
