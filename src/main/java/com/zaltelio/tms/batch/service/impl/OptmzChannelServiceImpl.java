package com.zaltelio.tms.batch.service.impl;

import com.zaltelio.tms.batch.service.OptmzChannelService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 최적채널 발송: 새 post 의 발송 서버(채널의 서버와 참여율)를 등록하고, 대상자 생성이 끝나면 서버별 발송 스케줄을 등록한다.
 * 인자는 OptmzManualChannelJobListener 가 넘기는 순서 (post.id, msg.id, chn.type[, step.approval.use.yn]).
 */
public class OptmzChannelServiceImpl implements OptmzChannelService {
	private static final Logger log = LoggerFactory.getLogger(OptmzChannelServiceImpl.class);

	private String deleteTargetServer;
	private String insertTargetServer;
	private String insertScheduleInfo;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/**
	 * Replaces the post's sender servers with the servers of its channel.
	 */
	@Override
	public void insertTargetServer(String postId, String msgId, String chnType) {
		// The delete runs first, so calling this again for the same post replaces its server rows
		// rather than adding a second set.
		jdbcTemplate.update(deleteTargetServer, postId);
		// cnt is the number of server rows inserted for the channel; 0 means the channel type
		// matched no server.
		int cnt = jdbcTemplate.update(insertTargetServer, postId, chnType);
		log.info("insert target server [postId:{}, msgId:{}, chnType:{}, servers:{}]", postId, msgId, chnType, cnt);
	}

	/**
	 * Registers the send schedule of each of the post's sender servers.
	 */
	@Override
	public void registScheduleInfo(String postId, String msgId, String chnType, String stepApprovalUseYn) {
		// Arguments bind in the SQL's placeholder order (msgId, chnType, stepApprovalUseYn,
		// postId), not in the order of this method's parameters.
		int cnt = jdbcTemplate.update(insertScheduleInfo, msgId, chnType, stepApprovalUseYn, postId);
		log.info("regist schedule [postId:{}, msgId:{}, chnType:{}, stepApprovalUseYn:{}, schedules:{}]", postId, msgId, chnType,
				stepApprovalUseYn, cnt);
	}

	/**
	 * These statements are set from configuration, and each must take its arguments in the order
	 * the methods above pass them.
	 */
	public void setDeleteTargetServer(String deleteTargetServer) {
		this.deleteTargetServer = deleteTargetServer;
	}

	public void setInsertTargetServer(String insertTargetServer) {
		this.insertTargetServer = insertTargetServer;
	}

	public void setInsertScheduleInfo(String insertScheduleInfo) {
		this.insertScheduleInfo = insertScheduleInfo;
	}
}
