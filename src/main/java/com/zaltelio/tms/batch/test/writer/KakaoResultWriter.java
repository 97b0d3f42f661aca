/*
 * Writes a chunk of alimtalk items as simulated delivery results. Each item gets random report
 * codes, and the configured insert statement copies the items into the table substituted for
 * @{KAKAO_LOG_TABLE}. The configured delete statement then runs with the same per-item parameters.
 * Both statements fall back to one-by-one execution on a duplicate key. The Random is created in
 * beforeStep, which must run before write.
 */
package com.zaltelio.tms.batch.test.writer;

import com.zaltelio.tms.batch.test.domain.KakaoResult;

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

public class KakaoResultWriter implements ItemWriter<KakaoResult>, StepExecutionListener {

	private static final Logger log = LoggerFactory.getLogger(KakaoResultWriter.class);

	public Random random;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Autowired
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

	private String insertKakaoResult,deleteKakaoListSql;

	@Override
	public void write(List<? extends KakaoResult> kakaoResult) throws Exception {

		List<KakaoResult> result = new ArrayList<>();
		String kakaoLogTable = "";
		for (KakaoResult data : kakaoResult) {
			kakaoLogTable = "IMC_AT_BIZ_MSG_LOG";

			// Only a resend type of exactly "NO" takes this branch, with even odds of "0000" or
			// "2004". Any other value, null included, goes to the resend branch.
			if ("NO".equals(data.getResend_mt_type())) {
				if (getRandomResult()) {
					data.setReport_code("0000");
				} else {
					data.setReport_code("2004");
				}
			} else {
				/* 재발송 대상은 실패(3006) 시 재발송 결과를 임의로 정한다. */
				if (getRandomResult()) {
					data.setReport_code("0000");
				} else {
					// Worked odds for a resend item: "0000" 1/2, "3006" with resend "0000" 1/4,
					// and "3006" with resend "2004" 1/4. When the first draw gives "0000", the
					// resend code is left untouched.
					data.setReport_code("3006");

					if (getRandomResult()) {
						data.setResend_report_code("0000");
					} else {
						data.setResend_report_code("2004");
					}
				}
			}
			result.add(data);
		}
		// Each item becomes a bean-property parameter source, so named parameters in both
		// statements resolve to that item's getters.
		SqlParameterSource[] params = SqlParameterSourceUtils.createBatch(result.toArray());

		long startTime = System.currentTimeMillis();

		try {
			// The replaced text is written back to the field, so after the first chunk the
			// placeholder is gone and later chunks reuse the resolved statement.
			insertKakaoResult = insertKakaoResult.replace("@{KAKAO_LOG_TABLE}", kakaoLogTable);
			namedParameterJdbcTemplate.batchUpdate(insertKakaoResult, params);
		} catch (DuplicateKeyException e) {
			log.error("insertKakaoResult batch insert Fail  =>  insert error {}", e);

			for (SqlParameterSource param : params) {
				try {
					namedParameterJdbcTemplate.update(insertKakaoResult, param);
				} catch (DuplicateKeyException  e2) {
					log.error("insertKakaoResult batch insert Fail  =>  insert error {}", e2);
				}
			}
		}

		startTime = System.currentTimeMillis();
		try {
			// Runs after the insert phase with the same parameters and the same duplicate-key
			// fallback.
			namedParameterJdbcTemplate.batchUpdate(deleteKakaoListSql, params);
		} catch (DuplicateKeyException e) {
			log.error("deleteKakaoListSql batch insert Fail  =>  insert error {}", e);

			for (SqlParameterSource param : params) {
				try {
					namedParameterJdbcTemplate.update(deleteKakaoListSql, param);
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
	 * nextInt(2) returns 0 or 1, so true and false each come with probability one half.
	 */
	public boolean getRandomResult() {
        int r = random.nextInt(2);
        if (0 == r) {
        	return true;
        } else {
        	return false;
        }
	}


	public void setInsertKakaoResult(String insertKakaoResult) {
		this.insertKakaoResult = insertKakaoResult;
	}


	public void setDeleteKakaoListSql(String deleteKakaoListSql) {
		this.deleteKakaoListSql = deleteKakaoListSql;
	}


}
