/*
 * Writes a chunk of friend-talk items as simulated delivery results. Each item gets a random
 * report code, and the configured insert statement copies the items into the table substituted for
 * @{KAKAO_LOG_TABLE}. The configured delete statement then runs with the same per-item parameters.
 * Both statements fall back to one-by-one execution on a duplicate key.
 */
package com.zaltelio.tms.batch.test.writer;

import com.zaltelio.tms.batch.test.domain.FriendTalkResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;
import org.springframework.batch.item.ItemWriter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;

public class FriendTalkResultWriter implements ItemWriter<FriendTalkResult>, StepExecutionListener {

	private static final Logger log = LoggerFactory.getLogger(FriendTalkResultWriter.class);

	/**
	 * Null until beforeStep runs, so the writer must be registered as a step listener before write
	 * can draw codes.
	 */
	public Random random;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Autowired
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

	private String insertFriendTalkResult,deleteFriendTalkListSql;

	@Override
	public void write(List<? extends FriendTalkResult> friendTalkResults) throws Exception {

		List<FriendTalkResult> result = new ArrayList<>();
		String kakaoLogTable = "";
		for (FriendTalkResult data : friendTalkResults) {
			kakaoLogTable = "IMC_FT_BIZ_MSG_LOG";
			// Each item is a coin flip between "0000" and "2004", each with probability one half.
			if (getRandomResult()) {
				data.setReport_code("0000");
			} else {
				data.setReport_code("2004");
			}
			result.add(data);
		}
		// createBatch wraps each item as a bean-property parameter source, so named SQL parameters
		// resolve to the item's getters. The same array feeds both statements.
		SqlParameterSource[] params = SqlParameterSourceUtils.createBatch(result.toArray());

		long startTime = System.currentTimeMillis();

		try {
			// The substituted text is stored back into the field, so later chunks find no
			// placeholder and reuse the statement resolved on the first call.
			insertFriendTalkResult = insertFriendTalkResult.replace("@{KAKAO_LOG_TABLE}", kakaoLogTable);
			System.out.println("============" + params.toString());
			namedParameterJdbcTemplate.batchUpdate(insertFriendTalkResult, params);
		} catch (DuplicateKeyException e) {
			log.error("insertFriendTalkResult batch insert Fail  =>  insert error {}", e);

			for (SqlParameterSource param : params) {
				try {
					namedParameterJdbcTemplate.update(insertFriendTalkResult, param);
				} catch (DuplicateKeyException  e2) {
					log.error("insertFriendTalkResult batch insert Fail  =>  insert error {}", e2);
				}
			}
		}

		startTime = System.currentTimeMillis();
		try {
			// Runs only after the insert phase ends, with the same per-item parameters, and uses
			// the same duplicate-key fallback.
			namedParameterJdbcTemplate.batchUpdate(deleteFriendTalkListSql, params);
		} catch (DuplicateKeyException e) {
			log.error("deleteKakaoListSql batch insert Fail  =>  insert error {}", e);

			for (SqlParameterSource param : params) {
				try {
					namedParameterJdbcTemplate.update(deleteFriendTalkListSql, param);
				} catch (DuplicateKeyException  e2) {
					log.error("deleteKakaoListSql batch insert Fail  =>  insert error {}", e2);
				}
			}
		}

		log.info("SmsResultWriter insert success - elapseTime : {}", System.currentTimeMillis() - startTime);

	}


	@Override
	public void beforeStep(StepExecution stepExecution) {
		random = new Random();
	}

	@Override
	public ExitStatus afterStep(StepExecution stepExecution) {

		return stepExecution.getExitStatus();
	}

	/**
	 * nextInt(2) yields 0 or 1 with equal odds, so true and false are equally likely.
	 */
	public boolean getRandomResult() {
        int r = random.nextInt(2);
        if (0 == r) {
        	return true;
        } else {
        	return false;
        }
	}


	public void setInsertFriendTalkResult(String insertFriendTalkResult) {
		this.insertFriendTalkResult = insertFriendTalkResult;
	}


	public void setDeleteFriendTalkListSql(String deleteFriendTalkListSql) {
		this.deleteFriendTalkListSql = deleteFriendTalkListSql;
	}


}
