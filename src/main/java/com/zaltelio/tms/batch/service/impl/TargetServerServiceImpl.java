package com.zaltelio.tms.batch.service.impl;

import com.zaltelio.tms.batch.service.TargetServerService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Sender servers of a post: each server's participation rate (percent) and the count of targets
 * given to it.
 */
public class TargetServerServiceImpl implements TargetServerService {
	private static final Logger log = LoggerFactory.getLogger(TargetServerServiceImpl.class);

	private String selectTargetServerList;
	private String initTargetServerInfo;
	private String updateTargetServerInfo;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/**
	 * SERVER_ID, PARTICIPATION_RATE of the post's servers, as a list the caller may reorder.
	 */
	@Override
	public List<Properties> getTargetServerList(String postId) {
		// A new list is built on every call, so reordering it never affects the next caller.
		List<Properties> serverList = new ArrayList<Properties>();
		for (Map<String, Object> row : jdbcTemplate.queryForList(selectTargetServerList, postId)) {
			Properties server = new Properties();
			for (Map.Entry<String, Object> entry : row.entrySet()) {
				// Null columns are skipped, so the key is absent and getProperty returns null for
				// it, not the text "null". Keys are the column labels as the driver returns them.
				if (entry.getValue() != null) {
					server.setProperty(entry.getKey(), entry.getValue().toString());
				}
			}
			serverList.add(server);
		}
		log.info("target server list [postId:{}, servers:{}]", postId, serverList);
		return serverList;
	}

	/**
	 * Resets the target counts of the post's servers.
	 */
	@Override
	public int initTargetServerInfo(String postId) {
		// Returns the number of server rows reset; 0 when the post has no servers.
		return jdbcTemplate.update(initTargetServerInfo, postId);
	}

	/**
	 * Adds totalCount to the target count of the post's server.
	 */
	@Override
	public int updateTargetServerInfo(String postId, String serverId, int totalCount) {
		// Placeholders bind as totalCount, postId, serverId. Returns 0 when no row matches that
		// post and server.
		return jdbcTemplate.update(updateTargetServerInfo, totalCount, postId, serverId);
	}

	/**
	 * Adds each server's count (server id -> count) to the post's servers.
	 */
	@Override
	public int updateTargetServerInfo(String postId, Map<String, Integer> targetCount) {
		// The sum of per-server row counts. It equals the map size only when every server id
		// matches one row. An empty map returns 0, and a null count throws NullPointerException on
		// unboxing.
		int cnt = 0;
		for (Map.Entry<String, Integer> entry : targetCount.entrySet()) {
			cnt += updateTargetServerInfo(postId, entry.getKey(), entry.getValue());
		}
		return cnt;
	}

	public void setSelectTargetServerList(String selectTargetServerList) {
		this.selectTargetServerList = selectTargetServerList;
	}

	public void setInitTargetServerInfo(String initTargetServerInfo) {
		this.initTargetServerInfo = initTargetServerInfo;
	}

	public void setUpdateTargetServerInfo(String updateTargetServerInfo) {
		this.updateTargetServerInfo = updateTargetServerInfo;
	}
}
