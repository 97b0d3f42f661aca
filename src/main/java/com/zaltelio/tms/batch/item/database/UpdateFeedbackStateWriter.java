/*
 * Feedback item writer for a Spring Batch step. Each chunk passed to write is accepted and
 * dropped, and the autowired push feedback service is held but never called.
 */
package com.zaltelio.tms.batch.item.database;

import com.zaltelio.tms.batch.domain.Feedback;
import com.zaltelio.tms.batch.service.PushFeedbackService;

import java.util.List;

import org.springframework.batch.item.ItemWriter;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Push feedback state writer; writes nothing.
 *
 */
@Deprecated
public class UpdateFeedbackStateWriter implements ItemWriter<Feedback> {
	
	@Autowired
	PushFeedbackService pushFeedbackService;
	
	public UpdateFeedbackStateWriter() {
	}

	@Override
	public void write(List<? extends Feedback> rawData) throws Exception {
		
	}
}
