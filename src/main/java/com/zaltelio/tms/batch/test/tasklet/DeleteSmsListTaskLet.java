/*
 * Runs one configured SQL statement as a single tasklet step and returns FINISHED, so the step
 * runs once. The statement text comes from the setter and the JdbcTemplate is injected.
 */
package com.zaltelio.tms.batch.test.tasklet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

public class DeleteSmsListTaskLet implements Tasklet {

	private static final Logger log = LoggerFactory.getLogger(DeleteSmsListTaskLet.class);

	@Autowired
	private JdbcTemplate jdbcTemplate;

	private String deleteSmsListSql;


	@Override
	public RepeatStatus execute(StepContribution stepContribution, ChunkContext chunkContext) throws Exception {

		// The affected row count is ignored, and any data-access exception from update propagates
		// and fails the step.
		jdbcTemplate.update(deleteSmsListSql);

		return RepeatStatus.FINISHED;
	}

	public void setDeleteSmsListSql(String deleteSmsListSql) {
		this.deleteSmsListSql = deleteSmsListSql;
	}
}
