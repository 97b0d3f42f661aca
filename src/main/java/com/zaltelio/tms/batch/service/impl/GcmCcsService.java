package com.zaltelio.tms.batch.service.impl;

import com.google.android.gcm.ccs.server.CcsConnectionManager;
import com.google.android.gcm.ccs.server.GcmPacketExtension;
import com.google.android.gcm.ccs.server.XMPPGCMConnection;
import com.zaltelio.tms.batch.domain.PushMessage;
import com.zaltelio.tms.batch.domain.PushQueue;
import com.zaltelio.tms.batch.domain.PushResult;
import com.zaltelio.tms.batch.service.GcmHttpService;
import com.zaltelio.tms.common.model.CcsMessageId;
import com.zaltelio.tms.common.model.mq.PushSendType;
import com.zaltelio.tms.mq.model.MgsPush;

import org.jivesoftware.smack.SmackException;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * GCM CCS(XMPP) downstream 발송. message_id 는 CcsMessageId 형식이라 ack/nack/receipt 에서 큐 행을 다시 찾는다.
 */
public class GcmCcsService {
	private static final Logger log = LoggerFactory.getLogger(GcmCcsService.class);

	@Autowired
	protected CcsConnectionManager ccsConnectionManager;

	@Autowired
	@Qualifier("gcmHttpServiceImpl")
	protected GcmHttpService<PushResult, PushQueue> gcmHttpServiceImpl;

	/**
	 * Volatile so a send sees the connection last assigned by init or reset.
	 */
	private volatile XMPPGCMConnection connection;
	private long senderId;
	private String apiKey;
	/**
	 * Counts sends since the last setHitCount. It is only logged, at reset.
	 */
	private int hitCount;

	/**
	 * Takes a connection of this sender; on a connect failure it stays null and sends throw.
	 */
	public void init(long senderId, String apiKey) {
		this.senderId = senderId;
		this.apiKey = apiKey;
		this.connection = ccsConnectionManager.getConnection(senderId, apiKey);
	}

	public String makeCcsMessage(PushQueue que, PushMessage msg, int appGrpId) {
		return makeCcsMessage(que, msg, appGrpId, null);
	}

	/**
	 * The data fields are those of the GCM HTTP message. A MQ-origin message carries "MQ[:serverId]"
	 * as its chunk id, so its result goes back as an MQ response.
	 */
	public String makeCcsMessage(PushQueue que, PushMessage msg, int appGrpId, PushSendType sendType) {
		String chunkId = que.getChunkId();
		// With MQ and server id 3 the chunk id is "MQ:3", and a null server id gives "MQ".
		// CcsStanzaListener reads these.
		if (sendType != null) {
			chunkId = sendType.name() + (que.getServerId() == null ? "" : ":" + que.getServerId());
		}
		CcsMessageId messageId = new CcsMessageId(String.valueOf(que.getPushId()), String.valueOf(que.getDeviceId()),
				que.getReqUid(), que.getCustId(), appGrpId, chunkId);

		JSONObject json = new JSONObject();
		json.put("to", que.getPushToken());
		json.put("message_id", messageId.toMessageId());
		json.put("data", new JSONObject(gcmHttpServiceImpl.makeGcmMessage(que).getData()));
		// A TTL of zero or less falls back to DEFAULT_PUSH_LIVE_TIME.
		json.put("time_to_live", msg.getPushTtl() > 0 ? msg.getPushTtl() : PushSendServiceImpl.DEFAULT_PUSH_LIVE_TIME);
		// Requests the receipt that CcsStanzaListener records as a delivery.
		json.put("delivery_receipt_requested", true);
		return json.toJSONString();
	}

	/**
	 * A message for an MGS request's payload (id "pushId&&deviceId&&reqUid&&custId"); its result goes back
	 * as an MQ response.
	 */
	public String makeCcsMessage(MgsPush.PushPayload payload, int appGrpId, String serverId) {
		// The payload id needs at least four parts, or indexing throws
		// ArrayIndexOutOfBoundsException. Extra parts are ignored.
		String[] ids = payload.getId().split(CcsMessageId.DELIM);
		CcsMessageId messageId = new CcsMessageId(ids[0], ids[1], ids[2], ids[3], appGrpId,
				PushSendType.MQ.name() + (serverId == null ? "" : ":" + serverId));
		MgsPush.GcmMessage gcm = payload.getGcmMessage();

		JSONObject data = new JSONObject();
		data.put("notiMsg", gcm.getPushNotiMsg());
		data.put("notiTitle", gcm.getPushNotiTitle());
		data.put("notiImg", gcm.getPushNotiImg());
		data.put("message", gcm.getPushRichContent());
		data.put("t", gcm.getMsgType());
		data.put("i", gcm.getMsgId());
		data.put("d", gcm.getPushData());

		JSONObject json = new JSONObject();
		json.put("to", payload.getToken());
		json.put("message_id", messageId.toMessageId());
		json.put("data", data);
		json.put("time_to_live", gcm.getTimeToLive() > 0 ? gcm.getTimeToLive() : PushSendServiceImpl.DEFAULT_PUSH_LIVE_TIME);
		json.put("delivery_receipt_requested", true);
		return json.toJSONString();
	}

	public void sendDownstreamMessage(String jsonRequest) throws SmackException.NotConnectedException {
		// A null connection, left by a failed connect, throws before sending, and hitCount is
		// unchanged.
		if (connection == null) {
			throw new SmackException.NotConnectedException();
		}
		connection.sendStanza(new GcmPacketExtension(jsonRequest).toPacket());
		// Counted only after sendStanza returns without throwing.
		hitCount++;
	}

	public void setHitCount(int hitCount) {
		this.hitCount = hitCount;
	}

	/**
	 * Takes the sender's next connection; the manager rebuilds them when the one it picks is closed
	 * or draining.
	 */
	public void reset() {
		log.info("ccs connection reset [senderId:{}, hitCount:{}]", senderId, hitCount);
		// Only the connection is replaced. hitCount is not reset here.
		this.connection = ccsConnectionManager.getConnection(senderId, apiKey);
	}
}
