package com.zaltelio.tms.batch.service;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Reads, resets and updates per-scenario target server counts, either as one total for an app
 * group or as a map of counts.
 */
public interface TargetServerService {


	/**
	 *
	 * @param scenId
	 * @return
	 */
	List<Properties> getTargetServerList(String scenId);

	/**
	 * Initialize Target Server Info
	 * @param scenId
	 * @return
	 */
	int initTargetServerInfo(String scenId);

	/**
	 * @param appGrpId
	 * @param scenId
	 * @param totalCount
	 * @return
	 */
	int updateTargetServerInfo(String appGrpId, String scenId, int totalCount);

	/**
	 * @param scenId
	 * @param targetCount
	 * @return
	 */
	int updateTargetServerInfo(String scenId, Map<String, Integer> targetCount);

}
