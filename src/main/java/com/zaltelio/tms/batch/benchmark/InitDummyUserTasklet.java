/*
 * Spring Batch tasklet that runs the configured single-value query once, then once more per step
 * from that first result up to startUserId, and logs the last value returned. Both settings come
 * through setters and must be set before execute runs.
 */
package com.zaltelio.tms.batch.benchmark;

import lombok.extern.slf4j.Slf4j;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

@Slf4j
public class InitDummyUserTasklet implements Tasklet {

	@Autowired
	private JdbcTemplate jdbcTemplate;
	private String selectAppUserId;
	private long startUserId;

	@Override
	public RepeatStatus execute(StepContribution stepContribution, ChunkContext chunkContext) throws Exception {
		// query the id repeatedly until startUserId is reached
        long startId = jdbcTemplate.queryForObject(selectAppUserId, Long.class);
		// The loop count is fixed by the first result, because i starts from it and later
		// reassignments of startId don't move the bound: with startId 95 and startUserId 100 it
		// queries five more times; at or above startUserId it queries no more.
		for( long i = startId; i < startUserId; i++ ) {
			startId = jdbcTemplate.queryForObject(selectAppUserId, Long.class);
		}
		log.info("dummy user start appUserId:{}", startId);
		return RepeatStatus.FINISHED;
	}

	public void setSelectAppUserId(String selectAppUserId) {
		this.selectAppUserId = selectAppUserId;
	}

	public void setStartUserId(long startUserId) {
		this.startUserId = startUserId;
	}
}
