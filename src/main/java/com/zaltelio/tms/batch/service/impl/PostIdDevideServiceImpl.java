package com.zaltelio.tms.batch.service.impl;

import com.zaltelio.tms.batch.service.PostIdDevideService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A/B test post ids of a message and the share (percent) of targets each gets. A message without
 * A/B test posts has its own post id at 100.
 */
public class PostIdDevideServiceImpl implements PostIdDevideService {

	private String selectAbTestPostIds;
	private String selectAbTestInfo;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/**
	 * POST_ID, AB_TEST_RATE of the message's A/B posts, or the given post id at 100.
	 */
	@Override
	public List<Properties> getAbTestPostIds(String msgId, String postId) {
		List<Properties> postIdList = new ArrayList<Properties>();
		// Each row needs POST_ID and AB_TEST_RATE. A null in either column throws
		// NullPointerException at toString. Rates are kept as strings, so callers parse them.
		for (Map<String, Object> row : jdbcTemplate.queryForList(selectAbTestPostIds, msgId)) {
			Properties post = new Properties();
			post.setProperty("POST_ID", row.get("POST_ID").toString());
			post.setProperty("AB_TEST_RATE", row.get("AB_TEST_RATE").toString());
			postIdList.add(post);
		}
		// With no A/B rows, the whole target set goes to the given post as a single entry at rate
		// 100.
		if (postIdList.isEmpty()) {
			Properties post = new Properties();
			post.setProperty("POST_ID", postId);
			post.setProperty("AB_TEST_RATE", "100");
			postIdList.add(post);
		}
		return postIdList;
	}

	@Override
	public Map<String, Object> getAbTestInfo(String msgId) {
		// queryForMap needs exactly one row. Zero or several rows make JdbcTemplate throw
		// IncorrectResultSizeDataAccessException.
		return jdbcTemplate.queryForMap(selectAbTestInfo, msgId);
	}

	public void setSelectAbTestPostIds(String selectAbTestPostIds) {
		this.selectAbTestPostIds = selectAbTestPostIds;
	}

	public void setSelectAbTestInfo(String selectAbTestInfo) {
		this.selectAbTestInfo = selectAbTestInfo;
	}
}
