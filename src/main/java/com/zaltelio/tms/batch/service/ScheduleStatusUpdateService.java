package com.zaltelio.tms.batch.service;

import com.zaltelio.tms.batch.domain.Schedule;

/**
 * Writes the status held in the given Schedule.
 */
public interface ScheduleStatusUpdateService {

	/**
	 * @param schdlInfo Schedule
	 * @return int
	 */
	int updateSchdlStatus(Schedule schdlInfo);

}
