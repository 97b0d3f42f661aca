/*
 * Writes a chunk of SMS items as simulated delivery results. Each item is given "0000" or "9999"
 * at random, copied by the configured insert statement, and then passed with the same per-item
 * parameters to the configured delete statement. The Random is created in beforeStep, so the
 * writer has to be registered as a step listener before write is called.
 */
package com.zaltelio.tms.batch.test.writer;

import com.zaltelio.tms.batch.test.domain.SmsResult;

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

public class SmsResultWriter implements ItemWriter<SmsResult>, StepExecutionListener {

	private static final Logger log = LoggerFactory.getLogger(SmsResultWriter.class);

	/**
	 * Created anew in each beforeStep, so every step execution starts with a fresh generator.
	 */
	public Random random;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Autowired
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

	private String insertSmsResult,deleteSmsListSql;

	@Override
	public void write(List<? extends SmsResult> smsResult) throws Exception {

		List<SmsResult> result = new ArrayList<>();
		for (SmsResult data : smsResult) {
			// The code string comes straight from getRandomResult and is set on the same item
			// object that is then bound as parameters.
			data.setReport_code(getRandomResult());
			result.add(data);
		}
		// createBatch wraps each item as a bean-property parameter source, so named SQL parameters
		// resolve to its getters. One array serves both statements.
		SqlParameterSource[] params = SqlParameterSourceUtils.createBatch(result.toArray());

		long startTime = System.currentTimeMillis();

		try {
			namedParameterJdbcTemplate.batchUpdate(insertSmsResult, params);
		} catch (DuplicateKeyException e) {
			log.error("insertSmsResult batch insert Fail  =>  insert error {}", e);

			for (SqlParameterSource param : params) {
				try {
					namedParameterJdbcTemplate.update(insertSmsResult, param);
				} catch (DuplicateKeyException  e2) {
					log.error("insertSmsResult batch insert Fail  =>  insert error {}", e2);
				}
			}
		}

		startTime = System.currentTimeMillis();
		try {
			// Starts only once the insert phase has finished, with the same parameters, and
			// retries item by item on a duplicate key, as the insert does.
			namedParameterJdbcTemplate.batchUpdate(deleteSmsListSql, params);
		} catch (DuplicateKeyException e) {
			log.error("deleteSmsListSql batch insert Fail  =>  insert error {}", e);

			for (SqlParameterSource param : params) {
				try {
					namedParameterJdbcTemplate.update(deleteSmsListSql, param);
				} catch (DuplicateKeyException  e2) {
					log.error("deleteSmsListSql batch insert Fail  =>  insert error {}", e2);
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
	 * nextInt(2) gives 0 or 1 with equal odds, so "0000" and "9999" each come half the time.
	 */
	public String getRandomResult() {
        int r = random.nextInt(2);
        if (0 == r) {
        	return "0000";
        } else {
        	return "9999";
        }
	}


	public void setInsertSmsResult(String insertSmsResult) {
		this.insertSmsResult = insertSmsResult;
	}


	public void setDeleteSmsListSql(String deleteSmsListSql) {
		this.deleteSmsListSql = deleteSmsListSql;
	}


}
