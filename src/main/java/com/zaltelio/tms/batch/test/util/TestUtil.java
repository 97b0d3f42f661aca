/*
 * Keeps a process-wide map of boolean running flags keyed by string, shared by all threads through
 * ConcurrentHashMap. A key that was never set reads as not running.
 */
package com.zaltelio.tms.batch.test.util;

import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class TestUtil {

	static ConcurrentHashMap<String, Boolean> runningScheduleMap = new ConcurrentHashMap<>();

	public static boolean isRunning(String key) {
		Boolean isRun = runningScheduleMap.get(key);
		if (isRun == null) {
			return false;
		}
		return isRun;
	}

	public static void setRunning(String id, boolean isRun) {
		runningScheduleMap.put(id, isRun);
	}

}
