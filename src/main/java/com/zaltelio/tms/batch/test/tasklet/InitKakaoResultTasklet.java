/*
 * Reads one row holding MIN_ID and MAX_ID through a configured query and stores both as longs in
 * the job execution context under "min.id" and "max.id". Steps that follow in the same job
 * execution can read them from there.
 */
package com.zaltelio.tms.batch.test.tasklet;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

public class InitKakaoResultTasklet implements Tasklet {

	private static final Logger log = LoggerFactory.getLogger(InitKakaoResultTasklet.class);

	@Autowired
	private JdbcTemplate jdbcTemplate;

	private String selectMinMaxId;

	@Override
	public RepeatStatus execute(StepContribution stepContribution, ChunkContext chunkContext) throws Exception {

		Map<String, Object> map = null;
		// queryForMap expects exactly one row. An empty or multi-row result throws and fails the
		// step.
		map = jdbcTemplate.queryForMap(selectMinMaxId);

		long minId = 0L,maxId=0L;
		// When MIN_ID is null, for example from MIN over no rows, both ids stay 0. Otherwise both
		// are parsed from their string form, so a numeric 42 becomes 42L.
		if (map.get("MIN_ID")!=null) {
			minId = Long.parseLong(map.get("MIN_ID").toString());
			maxId = Long.parseLong(map.get("MAX_ID").toString());
		}

		if (log.isDebugEnabled()) {
			log.debug("min :{}, max:{}",minId,maxId);
		}

		chunkContext.getStepContext().getStepExecution().getJobExecution().getExecutionContext().putLong("min.id",minId);
		chunkContext.getStepContext().getStepExecution().getJobExecution().getExecutionContext().putLong("max.id", maxId);

		return RepeatStatus.FINISHED;
	}


	public void setSelectMinMaxId(String selectMinMaxId) {
		this.selectMinMaxId = selectMinMaxId;
	}

}
