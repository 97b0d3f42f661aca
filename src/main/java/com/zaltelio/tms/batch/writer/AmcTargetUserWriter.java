/*
 * Stores AMC audience contacts in the message's target list. beforeStep reads MSG_ID from the job
 * parameters once per step. Each write then batch-inserts one (msgId, custId) row per contact with
 * the insertAmcTargetUser statement. beforeStep must run before any write, or msgId is still null.
 * afterStep returns the step's exit status unchanged.
 */
package com.zaltelio.tms.batch.writer;

import com.zaltelio.amc.client.model.response.Contact;
import com.zaltelio.tms.batch.job.constrants.JobParamConstrants;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;
import org.springframework.batch.item.ItemWriter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * AMC audience 의 회원을 메시지의 AMC 타겟 리스트에 저장 (insertAmcTargetUser: msgId, custId).
 */
public class AmcTargetUserWriter implements ItemWriter<Contact>, StepExecutionListener {
	private static final Logger log = LoggerFactory.getLogger(AmcTargetUserWriter.class);

	@Autowired
	private JdbcTemplate jdbcTemplate;

	private String insertAmcTargetUser;

	/**
	 * Per-step state, set in beforeStep and shared by every chunk of that step.
	 */
	private String msgId;

	@Override
	public void write(List<? extends Contact> contacts) throws Exception {
		List<Object[]> params = new ArrayList<Object[]>();
		for (Contact contact : contacts) {
			params.add(new Object[] { msgId, contact.getCustId() });
		}
		jdbcTemplate.batchUpdate(insertAmcTargetUser, params);
		// size is the number of contacts in the chunk, not rows the database reports, since the
		// batchUpdate result is not read.
		log.info("insert amc target user [msgId:{}, size:{}]", msgId, params.size());
	}

	@Override
	public void beforeStep(StepExecution stepExecution) {
		this.msgId = stepExecution.getJobParameters().getString(JobParamConstrants.MSG_ID);
	}

	@Override
	public ExitStatus afterStep(StepExecution stepExecution) {
		return stepExecution.getExitStatus();
	}

	public void setInsertAmcTargetUser(String insertAmcTargetUser) {
		this.insertAmcTargetUser = insertAmcTargetUser;
	}
}
