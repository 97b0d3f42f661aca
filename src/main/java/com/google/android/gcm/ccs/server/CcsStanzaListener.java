/*
 * Handles each JSON message that arrives on one CCS connection and dispatches on message_type:
 * device upstream messages, send acks and nacks, delivery receipts and draining controls. Ack and
 * nack results become result codes. They are written through PushResultService, or, when the
 * parsed message id's chunk id starts with MQ, sent back as an MGS response on the campaign or
 * auto producer. Message ids are parsed back with CcsMessageId, so they must be in the format
 * GcmCcsService builds. Any failure within one message is logged and swallowed, so the listener
 * keeps receiving.
 */
package com.google.android.gcm.ccs.server;

import com.zaltelio.tms.batch.domain.App;
import com.zaltelio.tms.batch.domain.PushMessage;
import com.zaltelio.tms.batch.domain.PushResult;
import com.zaltelio.tms.batch.service.MqProducer;
import com.zaltelio.tms.batch.service.PushInfoService;
import com.zaltelio.tms.batch.service.PushResultService;
import com.zaltelio.tms.common.model.CcsMessageId;
import com.zaltelio.tms.common.model.mq.PushSendType;
import com.zaltelio.tms.mq.model.MgsPush;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Stanza;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CCS 에서 받은 메시지 처리: ack/nack 은 발송 결과, receipt 는 도달(D) 결과, control 은 draining 표시.
 * MQ 요청에서 온 메시지(chunkId 가 "MQ")의 결과는 캠페인/자동 응답 큐로 돌려준다.
 */
public class CcsStanzaListener implements StanzaListener {
	private final static Logger log = LoggerFactory.getLogger(CcsStanzaListener.class);

	/** CCS nack error → TMS result code; any other error is 2009. */
	static final Map<String, String> CCS_ERROR_CODE_MAP = new HashMap<String, String>();

	static {
		// An error that is missing from this map, or absent altogether, gets 2009 in
		// processPacket.
		CCS_ERROR_CODE_MAP.put("BAD_REGISTRATION", "2004");
		CCS_ERROR_CODE_MAP.put("DEVICE_UNREGISTERED", "2006");
		CCS_ERROR_CODE_MAP.put("DEVICE_MESSAGE_RATE_EXCEEDED", "2002");
	}

	private final XMPPGCMConnection connection;
	private final MqProducer mqCampResProducer;
	private final MqProducer mqAutoResProducer;
	private final PushInfoService<App, PushMessage> pushInfoService;
	private final PushResultService pushResultService;
	/**
	 * When false, upstream device messages are neither acked nor stored.
	 */
	private final boolean upstreamUseFlag;

	public CcsStanzaListener(XMPPGCMConnection connection, MqProducer mqCampResProducer, MqProducer mqAutoResProducer,
			PushInfoService<App, PushMessage> pushInfoService, PushResultService pushResultService, boolean upstreamUseFlag) {
		this.connection = connection;
		this.mqCampResProducer = mqCampResProducer;
		this.mqAutoResProducer = mqAutoResProducer;
		this.pushInfoService = pushInfoService;
		this.pushResultService = pushResultService;
		this.upstreamUseFlag = upstreamUseFlag;
	}

	@Override
	public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
		// Stanzas without a gcm element in this namespace are ignored.
		GcmPacketExtension gcmPacket = packet.getExtension(GcmPacketExtension.GCM_ELEMENT_NAME, GcmPacketExtension.GCM_NAMESPACE);
		if (gcmPacket == null) {
			return;
		}
		try {
			JSONObject json = (JSONObject) JSONValue.parseWithException(gcmPacket.getJson());
			String messageType = (String) json.get("message_type");
			log.debug("ccs message [{}]", gcmPacket.getJson());

			// A missing message_type marks a message sent upstream by a device.
			if (messageType == null) {
				// upstream message from a device: acknowledged only when upstream use is on
				if (upstreamUseFlag) {
					sendAck((String) json.get("from"), (String) json.get("message_id"));
				}
			} else if ("ack".equals(messageType)) {
				// 1000 is the success code that every ack records.
				handleResult(CcsMessageId.parse((String) json.get("message_id")), "1000");
			} else if ("nack".equals(messageType)) {
				String error = (String) json.get("error");
				log.info("ccs nack [{}]", gcmPacket.getJson());
				// For example, DEVICE_UNREGISTERED gives 2006 and INVALID_JSON gives 2009.
				String code = CCS_ERROR_CODE_MAP.containsKey(error) ? CCS_ERROR_CODE_MAP.get(error) : "2009";
				handleResult(CcsMessageId.parse((String) json.get("message_id")), code);
			} else if ("receipt".equals(messageType)) {
				// The receipt is stored before its ack is sent. If storing throws, the catch skips
				// the ack.
				handleReceipt((JSONObject) json.get("data"));
				sendAck((String) json.get("from"), (String) json.get("message_id"));
			} else if ("control".equals(messageType)) {
				if ("CONNECTION_DRAINING".equals(json.get("control_type"))) {
					log.info("ccs connection draining [projectNumber:{}]", connection.getProjectNumber());
					// Only CONNECTION_DRAINING is acted on; other control types fall through
					// silently.
					connection.setDrainning(true);
				}
			}
		} catch (Exception e) {
			// Parse errors, a bad message id, service failures and a failed ack send all end here,
			// and the stanza is dropped after logging.
			log.error("ccs message error [{}]", gcmPacket.getJson(), e);
		}
	}

	/**
	 * ack (1000) removes the queue row into the log; a nack code goes through the result rules
	 * (device removal for 2006, resend for 2009).
	 */
	private void handleResult(CcsMessageId msgId, String code) {
		// Results of MQ-origin messages never touch the database, whatever the code.
		if (isMqSend(msgId)) {
			sendMqResponse(msgId, code);
		} else if ("1000".equals(code)) {
			// Only the success code takes this path; every nack code goes to batchUpdatePushResult
			// below.
			pushResultService.deleteInsertPushResult(msgId, code);
		} else {
			pushResultService.batchUpdatePushResult(Collections.singletonList(
					new PushResult(msgId.getAppGrpId(), code, msgId.toMessageId(), "A", null)));
		}
	}

	private void handleReceipt(JSONObject data) {
		// A receipt without a data object throws into processPacket's catch, so it is neither
		// stored nor acked.
		CcsMessageId msgId = CcsMessageId.parse((String) data.get("original_message_id"));
		// Receipts of MQ-origin messages are not stored, but processPacket still acks them.
		if (isMqSend(msgId)) {
			return;
		}
		String sentTime = (String) data.get("message_sent_timestamp");
		// message_sent_timestamp is a string of epoch milliseconds, and the local time is used
		// when it is absent. For example, "0" formats as 19700101000000 in UTC, shifted by the
		// default time zone.
		String resDate = new SimpleDateFormat("yyyyMMddHHmmss")
				.format(sentTime == null ? new Date() : new Date(Long.parseLong(sentTime)));
		pushResultService.insertPushDeliver(msgId, "1000", resDate);
	}

	private boolean isMqSend(CcsMessageId msgId) {
		// This is a prefix match, so both "MQ" and "MQ:serverId" count.
		return msgId.getChunkId().startsWith(PushSendType.MQ.name());
	}

	/**
	 * MQ-origin result: one response payload on the campaign ("CC") or auto ("AA") response queue.
	 */
	private void sendMqResponse(CcsMessageId msgId, String code) {
		String chunkId = msgId.getChunkId();
		// The id rebuilds the MGS payload id pushId&&deviceId&&reqUid&&custId so the requester can
		// match it. The numeric result code, e.g. 2006, selects the ReturnCode.
		MgsPush.Response.ResponsePayload.Builder payload = MgsPush.Response.ResponsePayload.newBuilder()
				.setId(msgId.getPushId() + "&&" + msgId.getDeviceId() + "&&" + msgId.getReqUid() + "&&" + msgId.getCustId())
				.setReturnCode(MgsPush.Response.ReturnCode.valueOf(Integer.parseInt(code)));
		// For chunk id "MQ:srv1" the text after the colon, srv1, becomes the server id; plain "MQ"
		// sets none.
		if (chunkId.indexOf(':') > 0) {
			payload.setServerId(chunkId.substring(chunkId.indexOf(':') + 1));
		}
		MgsPush.Response response = MgsPush.Response.newBuilder()
				.setAppKey(pushInfoService.selectAndroidAppKeyByAppGrpId(msgId.getAppGrpId()))
				.setPushChnType(MgsPush.PushChnType.GCM)
				.setResultCode(MgsPush.Response.ResultCode.SUCCESS)
				.addResPayload(payload).build();
		// A reqUid that starts with neither CC nor AA gets no response at all.
		if (msgId.getReqUid().startsWith("CC")) {
			mqCampResProducer.send(response);
		} else if (msgId.getReqUid().startsWith("AA")) {
			mqAutoResProducer.send(response);
		}
	}

	private void sendAck(String to, String messageId) throws SmackException.NotConnectedException {
		JSONObject ack = new JSONObject();
		ack.put("to", to);
		ack.put("message_id", messageId);
		ack.put("message_type", "ack");
		// The ack echoes the received from and message_id back over the same connection.
		connection.sendStanza(new GcmPacketExtension(ack.toJSONString()).toPacket());
	}
}
