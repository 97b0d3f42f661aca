/*
 * Applies the private push server's feedback: the chunk goes to batchUpdatePushResult in one call,
 * and on any exception each PushResult is updated on its own.
 */
package com.zaltelio.tms.batch.writer;

import com.zaltelio.tms.batch.domain.PushResult;
import com.zaltelio.tms.batch.service.PushResultService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.item.ItemWriter;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 사설 푸시 서버의 feedback 결과를 push queue 와 queue log 에 반영. 일괄 처리가 실패하면 건별로 반영.
 */
public class PrivateFeedbackWriter implements ItemWriter<PushResult> {
	private static final Logger log = LoggerFactory.getLogger(PrivateFeedbackWriter.class);

	@Autowired
	protected PushResultService pushResultService;

	@Override
	public void write(List<? extends PushResult> items) throws Exception {
		try {
			pushResultService.batchUpdatePushResult(new ArrayList<PushResult>(items));
		} catch (Exception e) {
			log.error("update push result ", e);
			// Each single update catches its own exception, so failing results are only logged,
			// the rest are still applied, and write returns normally.
			for (PushResult result : items) {
				try {
					pushResultService.updatePushResult(result);
				} catch (Exception ee) {
					log.error("push result update error [{}]", result, ee);
				}
			}
		}
	}
}
