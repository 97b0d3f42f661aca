/*
 * Marks iOS tokens reported by APNs feedback as inactive. The whole chunk goes to AppUserRemover
 * in one call; if that throws, each item is tried alone.
 */
package com.zaltelio.tms.batch.writer;

import com.zaltelio.tms.batch.domain.ApnsFeedback;
import com.zaltelio.tms.batch.service.AppUserRemover;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.item.ItemWriter;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * APNs feedback 으로 받은 iOS 토큰을 비활성 처리. 일괄 처리가 실패하면 건별로 처리.
 */
public class ApnsFeedbackWriter implements ItemWriter<ApnsFeedback> {
	private static final Logger log = LoggerFactory.getLogger(ApnsFeedbackWriter.class);

	@Autowired
	protected AppUserRemover appUserRemover;

	@Override
	public void write(List<? extends ApnsFeedback> items) throws Exception {
		try {
			appUserRemover.updateIosUnActiveToken(new ArrayList<ApnsFeedback>(items));
		} catch (Exception e) {
			log.error("update iOS UnActive Token error", e);
			// Each single-item failure is logged and skipped, so one bad token does not stop the
			// rest, and write does not rethrow these exceptions.
			for (ApnsFeedback feedback : items) {
				try {
					appUserRemover.updateIosUnActiveToken(feedback);
				} catch (Exception e2) {
					log.error("update iOS UnActive Token error [{}]", feedback, e2);
				}
			}
		}
	}
}
