package com.zaltelio.tms.batch.service;

import java.util.List;

/**
 * Writes push results, queue logs and feedback rows. List forms run as batches and return one
 * count per parameter array.
 */
public interface PushFeedbackService {

	/**
	 * Insert PushQueueLog and Batch Log for Status
	 * @param lstParam List
	 * @return int[]
	 */
	int[] insertPushQueLog(List<Object[]> lstParam);

	/**
	 * Insert PushQueueLog and Batch Log for Status
	 * @param objArray Object[]
	 * @return int
	 */
	int insertPushQueLog(Object[] objArray);
	
	/**
	 * Batch Update Push Result
	 * @param lstParam List
	 * @return int[]
	 */
	int[] updatePushQue(List<Object[]> lstParam);

	/**
	 * Batch Delete Push Queue
	 * @param lstParam List
	 * @return int[]
	 */
	int[] deletePushQue(List<Object[]> lstParam);
	
	/**
	 * Single Update Push Result
	 * @param objArray Object[]
	 * @return int
	 */
	int updatePushQue(Object[] objArray);

	/**
	 * Batch Update Feedback
	 * @param lstParam List
	 * @return int[]
	 */
	int[] insertFeedback(List<Object[]> lstParam);

	/**
	 * Batch Delete Feedback
	 * @param lstParam List
	 * @return int[]
	 */
	int[] deleteFeedback(List<Object[]> lstParam);
}
