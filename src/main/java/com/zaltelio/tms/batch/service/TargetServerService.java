package com.zaltelio.tms.batch.service;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Reads, resets and updates per-post target server counts, either as one total for a server
 * or as a map of counts.
 */
public interface TargetServerService {


	/**
	 *
	 * @param postId
	 * @return
	 */
	List<Properties> getTargetServerList(String postId);

	/**
	 * Initialize Target Server Info
	 * @param postId
	 * @return
	 */
	int initTargetServerInfo(String postId);

	/**
	 * @param postId
	 * @param serverId
	 * @param totalCount
	 * @return
	 */
	int updateTargetServerInfo(String postId, String serverId, int totalCount);

	/**
	 * @param postId
	 * @param targetCount
	 * @return
	 */
	int updateTargetServerInfo(String postId, Map<String, Integer> targetCount);

}
