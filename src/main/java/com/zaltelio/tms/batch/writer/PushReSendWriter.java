/*
 * Writes back push queue items that are being resent over GCM. Items with OS "I" are marked error
 * 7500 and saved in one batch. When resend is off, every item is handled that way. Otherwise items
 * are grouped by message UID and resent over HTTP or XMPP (CCS), depending on gcmType, and each
 * outcome becomes a PushResult saved in a batch. beforeStep must run before write, because it
 * loads appInfo from the job parameter and initialises both senders that resendGcm uses.
 */
package com.zaltelio.tms.batch.writer;

import com.google.android.gcm.ccs.server.CcsConnectionManager;
import com.zaltelio.tms.batch.domain.App;
import com.zaltelio.tms.batch.domain.PushMessage;
import com.zaltelio.tms.batch.domain.PushQueue;
import com.zaltelio.tms.batch.domain.PushResult;
import com.zaltelio.tms.batch.service.AppUserRemover;
import com.zaltelio.tms.batch.service.GcmHttpService;
import com.zaltelio.tms.batch.service.PushInfoService;
import com.zaltelio.tms.batch.service.PushResultService;
import com.zaltelio.tms.batch.service.PushSendService;
import com.zaltelio.tms.batch.service.impl.GcmCcsService;
import com.zaltelio.tms.constrants.StatusType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;
import org.springframework.batch.item.ItemWriter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;

public class PushReSendWriter implements ItemWriter<PushQueue>, StepExecutionListener {
	private static final Logger log = LoggerFactory
			.getLogger(PushReSendWriter.class);

	@Autowired
	protected PushInfoService<App, PushMessage> pushInfoService;
	@Autowired
	protected PushSendService<List<? extends PushQueue>, List<PushResult>> mgsPushSendServiceImpl;
	@Autowired
	protected PushResultService pushResultService;
	@Autowired
	protected AppUserRemover appUserRemover;

	/**
	 * Both fields are null until beforeStep fills them from the job parameters; resendGcm reads
	 * appInfo for the API key and the app group id.
	 */
	protected String appGrpKey;
	protected App appInfo;

	@Value("#{config['use.resend.gcm.for.private.failed']}")
	private boolean useResendGcm;

	@Value("#{config['not.registed.android.immediately.update']}")
	private boolean immediatelyUpdate;

	/**
	 * Compared case-insensitively with "http" and "xmpp"; any other value resends nothing and
	 * records no results for the grouped items.
	 */
	@Value("#{config['send.gcm.type']}")
	private String gcmType;

	@Autowired
	GcmCcsService gcmCcsService;

	@Autowired
	@Qualifier("gcmHttpServiceImpl")
	GcmHttpService<PushResult, PushQueue> gcmHttpServiceImpl;

	@Autowired
	CcsConnectionManager ccsConnectionManager;

	@Override
	public void write(List<? extends PushQueue> rawData) throws Exception {
		long startTime = System.currentTimeMillis();

		// Items that share one message UID are collected in one list, so HTTP can send that
		// message to the whole list in one call.
		Map<String, List<PushQueue>> reSendGcmMsgUidMap = new HashMap<>();
		List<PushQueue> removePushQueList = new ArrayList<>();

		for (PushQueue pushQue : rawData) {
			if ("I".equals(pushQue.getAppOs())) {
				// ios는 제외
				pushQue.setSendStatus(StatusType.ERROR.getCode());
				pushQue.setErrorCode("7500");
				removePushQueList.add(pushQue);
				continue;
			}

			if (useResendGcm) {
				// Get-or-create the list for this UID; putting it back again on later items only
				// rewrites the same reference.
				List<PushQueue> pushQueList = reSendGcmMsgUidMap.get(pushQue
						.getPushMessage().getMsgUid());
				if (pushQueList == null) {
					pushQueList = new ArrayList<>();
				}
				pushQueList.add(pushQue);
				reSendGcmMsgUidMap.put(pushQue.getPushMessage().getMsgUid(),
						pushQueList);
			} else {
				pushQue.setSendStatus(StatusType.ERROR.getCode());
				pushQue.setErrorCode("7500");
				removePushQueList.add(pushQue);
			}
		}

		if (!removePushQueList.isEmpty()) {
			pushResultService.batchUpdatePushQueue(removePushQueList);
		}

		resendGcm(startTime, reSendGcmMsgUidMap);
	}

	private void resendGcm(long startTime,
			Map<String, List<PushQueue>> reSendGcmMsgUidMap) {

		List<PushResult> resList = new ArrayList<>();
		if (useResendGcm && !reSendGcmMsgUidMap.keySet().isEmpty()) {
			Set<String> keySet = reSendGcmMsgUidMap.keySet();
			for (String key : keySet) {
				List<PushQueue> pushQueList = reSendGcmMsgUidMap.get(key);
				if ("http".equalsIgnoreCase(gcmType)) {
					// A single item goes through sendGcmMessage, which returns one result; two or
					// more go through sendGcmOne2OneList, which returns a list.
					if (pushQueList.size() == 1) {
						resList.add(gcmHttpServiceImpl.sendGcmMessage(
								pushQueList.get(0), appInfo.getGcmApiKey()));
					} else {
						resList.addAll(gcmHttpServiceImpl.sendGcmOne2OneList(
								pushQueList, appInfo.getGcmApiKey()));
					}
				} else if ("xmpp".equalsIgnoreCase(gcmType)) {

					// One builder is reused per item and cleared with setLength(0). It builds the
					// result key pushId&&deviceId&&reqUid&&custId, e.g. 5, d1, r1, c1 gives
					// "5&&d1&&r1&&c1".
					StringBuilder sb = new StringBuilder();
					for (PushQueue que : pushQueList) {
						sb.setLength(0);
						sb.append(que.getPushId()).append("&&")
								.append(que.getDeviceId()).append("&&")
								.append(que.getReqUid()).append("&&")
								.append(que.getCustId()).toString();

						// This call sits outside the try, so an exception here escapes write
						// instead of becoming a 2009 result.
						String ccsMessage = gcmCcsService.makeCcsMessage(que,
								que.getPushMessage(), appInfo.getAppGrpId());
						try {

							gcmCcsService.sendDownstreamMessage(ccsMessage);
						} catch (Exception e) {
							log.error(
									"exception in resendGcm (XMPP) : {}",
									que.getPushId(), e);
							// A failed send is recorded as "2009". The hit count and connection
							// state are reset before the next item, and continue skips the 3002
							// record.
							resList.add(new PushResult(appInfo.getAppGrpId(),
									"2009", sb.toString(), "A", que.getRowId()));

							gcmCcsService.setHitCount(0);
							gcmCcsService.reset();
							continue;
						}

						// "3002" is recorded as soon as sendDownstreamMessage returns without
						// throwing.
						resList.add(new PushResult(appInfo.getAppGrpId(),
								"3002", sb.toString(), "A", que.getRowId()));
					}
				}
			}
		}

		if (!resList.isEmpty()) {
			// If the batch update fails, each result is retried on its own and failures are only
			// logged, so a result-save error never fails the write.
			try {
				pushResultService.batchUpdatePushResult(resList);
			} catch (Exception e) {
				log.error("update push result ", e);

				for (PushResult result : resList) {
					try {

						pushResultService.updatePushResult(result);
					} catch (Exception e2) {
						log.error("push result update error {}, [{}]", e2,
								result.toString());
					}
				}
			}

			// The elapsed time runs from the start of write, so it includes the 7500 batch update.
			log.info("push ReSend End [count:{}, elapseTime:{}]", resList.size(),
					(System.currentTimeMillis() - startTime));
		}
	}

	@Override
	public void beforeStep(StepExecution stepExecution) {
		appGrpKey = stepExecution.getJobExecution().getJobParameters()
				.getString("app.grp.key");
		// appInfo feeds both sender inits below; a missing app group fails the step here rather
		// than during write.
		appInfo = pushInfoService.getAppInfo(appGrpKey);
		// init http sender
		gcmHttpServiceImpl.init(appInfo);
		// init xmpp sender
		gcmCcsService.init(appInfo.getGcmProjectNum(), appInfo.getGcmApiKey());
	}

	@Override
	public ExitStatus afterStep(StepExecution stepExecution) {
		// Returns the step's exit status unchanged.
		return stepExecution.getExitStatus();
	}

	/**
	 * A value set here is overwritten by beforeStep from the job parameter.
	 */
	public void setAppGrpKey(String appGrpKey) {
		this.appGrpKey = appGrpKey;
	}
}
