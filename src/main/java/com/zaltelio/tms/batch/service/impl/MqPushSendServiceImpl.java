/*
 * Sends one queued push request to iOS or Android devices and gathers a per-payload result into a
 * response message. init must run first: it binds the App, fills the deny-version map and opens
 * the APNS push manager or readies the HTTP or XMPP GCM sender. For an APNS request, each token is
 * checked and sent one by one. For a GCM request, payloads may go first to the private Rainboots
 * server. Whatever that server leaves unanswered is then resent over GCM, answered NO_SEND, or
 * given a wakeup GCM. Payloads the private server accepted are recorded as sending history.
 */
package com.zaltelio.tms.batch.service.impl;

import com.apple.ios.apns.ApnsConnectionManager;
import com.google.android.gcm.server.Message;
import com.zaltelio.rainboots.proto.messages.PushProtos;
import com.zaltelio.rainboots.proto.messages.PushProtos.PushResponse.ResultType;
import com.zaltelio.tms.batch.domain.App;
import com.zaltelio.tms.batch.domain.PushMessage;
import com.zaltelio.tms.batch.service.GcmHttpService;
import com.zaltelio.tms.batch.service.PrivatePushService;
import com.zaltelio.tms.batch.service.PushResultService;
import com.zaltelio.tms.batch.service.PushSendService;
import com.zaltelio.tms.common.security.ZaltelioDecryptor;
import com.zaltelio.tms.common.util.FileUtil;
import com.zaltelio.tms.common.util.StringUtils;
import com.zaltelio.tms.mq.model.MgsPush;
import com.zaltelio.tms.mq.model.MgsPush.PushChnType;
import com.zaltelio.tms.mq.model.MgsPush.PushPayload;
import com.zaltelio.tms.mq.model.MgsPush.Response;
import com.zaltelio.tms.mq.model.MgsPush.Response.ResponsePayload;
import com.zaltelio.tms.mq.model.MgsPush.Response.ReturnCode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javapns.devices.exceptions.InvalidDeviceTokenFormatException;
import javapns.devices.implementations.basic.BasicDevice;
import javapns.notification.AppleNotificationServer;
import javapns.notification.AppleNotificationServerBasicImpl;
import javapns.notification.PushNotificationManager;
import javapns.notification.PushNotificationPayload;
import javapns.notification.PushedNotification;

import org.jivesoftware.smack.SmackException;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;

/**
 * One instance serves one App at a time: appInfo, pushManager and the GCM senders are shared
 * instance state that init and reconnectApns replace and every request reads.
 */
public class MqPushSendServiceImpl implements PushSendService<MgsPush.Request, MgsPush.Response> {

	private static final Logger log = LoggerFactory.getLogger(MqPushSendServiceImpl.class);

	/**
	 * The no-argument constructor uses this name, and request sends it as the alias on
	 * private-server requests.
	 */
	protected static final String DEFAULT_SERVER_NAME = "TMS-SEND-01";
	/**
	 * The private server is used only when the app's private flag equals this value and the
	 * private service reports that Rainboots is in use.
	 */
	protected static final String RAINBOOTS_RUN = "Y";

	@Autowired
	protected PrivatePushService<PushProtos.PushResponse, PushProtos.PushRequest> privateService;

	@Value("#{config['use.mgs.public.push']}")
	protected boolean useMgsPublicPush;
	/**
	 * Key that ZaltelioDecryptor uses to decrypt the app's stored APNS password before a push
	 * manager is opened.
	 */
	@Value("#{config['tms.db.enc.key']}")
	protected String encKey;
	/**
	 * Set by init, reconnectApns or openApnsConnection, stopped by close, and set to null when an
	 * APNS retry fails, so the next send reconnects first.
	 */
	protected PushNotificationManager pushManager;

	@Autowired
	@Qualifier("gcmHttpMqServiceImpl")
	protected GcmHttpService<ResponsePayload, PushPayload> gcmHttpMqServiceImpl;

	@Autowired
	PushResultService pushResultServiceImpl;

	@Autowired
	protected GcmCcsService gcmCcsService;
	@Autowired
	ApnsConnectionManager apnsConnectionManager;

	/**
	 * Selects the GCM path in both init and request: "http" uses gcmHttpMqServiceImpl, "xmpp" uses
	 * gcmCcsService, and any other value sends nothing over GCM.
	 */
	@Value("#{config['send.gcm.type']}")
	protected String gcmType;

	/**
	 * Null until init runs; request, reconnectApns and the send helpers all dereference it.
	 */
	protected App appInfo;

	/**
	 * Filled by init with one true entry per comma-separated deny version; a concurrent map
	 * because one instance may be read from several threads.
	 */
	protected Map<String, Boolean> denyAppVersionMap = new ConcurrentHashMap<String, Boolean>();

	/**
	 * Turned into a QosLevel by protobuf number when a private request is built, so it must match
	 * a defined QosLevel number.
	 */
	@Value("#{config['tms.private.qos.level']}")
	protected int privateQosLevel;

	private String serverName;

	/**
	 * Time to live put on a private-server payload when its GCM message gives zero or a negative
	 * value.
	 */
	static final int DEFAULT_PUSH_LIVE_TIME = 1800;

	public MqPushSendServiceImpl() {
		this.serverName = DEFAULT_SERVER_NAME;
		log.debug("PushSendServiceImpl :{} instance generate hashCode:{}", serverName, this.hashCode());
	}

	public MqPushSendServiceImpl(String serverName) {
		this.serverName = serverName;
		log.debug("PushSendServiceImpl :{} instance generate hashCode:{}", serverName, this.hashCode());

	}

	@Override
	public void init(
			App appInfo) {
		try {
			this.appInfo = appInfo;
			// A null deny-version string throws here, and the outer catch logs it before any
			// channel is set up.
			String[] denyAppVersions = appInfo.getDenyAppVersion().split(",");
			for (String denyAppVer : denyAppVersions) {
				denyAppVersionMap.put(denyAppVer, true);
			}

			String apnsCert = appInfo.getApnsPushCert();
			String apnsPwd = appInfo.getApnsPushPwd();
			String gcmApiKey = appInfo.getGcmApiKey();
			long gcmProjectNum = appInfo.getGcmProjectNum();

			// Only the channel type the App asks for is set up. A GCM sender needs a non-null API
			// key, and nothing is opened for an unknown gcmType.
			if (PushChnType.GCM.equals(appInfo.getReqPushChnType())) {
				if (gcmApiKey != null && gcmType.equalsIgnoreCase("http")) {
					gcmHttpMqServiceImpl.init(appInfo);
				} else if (gcmApiKey != null && gcmType.equalsIgnoreCase("xmpp")) {
					gcmCcsService.init(gcmProjectNum, gcmApiKey);
				}
			} else if (PushChnType.APNS.equals(appInfo.getReqPushChnType())) {
				if (apnsCert != null && apnsPwd != null) {
					if (FileUtil.isValidFile(apnsCert)) {
						try {
							// The manager is taken from the shared connection manager under the
							// iOS app key. A decrypt or connect failure is only logged, which
							// leaves pushManager as it was.
							String decryptApnsPwd = ZaltelioDecryptor.decrypt(apnsPwd ,encKey);
							pushManager = apnsConnectionManager.getPushNotificationManager(appInfo.getAppKey("I"), apnsCert,
									decryptApnsPwd);
						} catch (Exception e) {
							log.error("apns init exception [appInfo:{}] error : {}", appInfo.toString(), e);
						}
					} else {
						log.error("APNS Cert File {} is not valid ", apnsCert);
					}
				} else
					log.error("APNS Cert is Null or ApnsPwd is Null {}", appInfo.toString());

			}
		} catch (Exception e) {
			log.error("APNS & GCM init error", e);
		}
	}

	/**
	 * apns connection close
	 */
	@Override
	public void close() {

		try {

                // With no manager there is nothing to stop; errors from stopping are logged, not
                // thrown.
                if(pushManager != null) {
                    log.info("apns connection close mq {}", pushManager.toString());
                    pushManager.stopConnection();
                }
                else
                    log.info("pushManager is null...");

		} catch (Exception e) {
			log.error("error : {}", e);
		}
	}

	/**
	 * Reconnects through the connection manager and takes its push manager for this app.
	 */
	@Override
	public void reconnectApns() {

		// Runs outside any try, so a failure in the connection manager propagates to the caller;
		// sendApnsMessage catches it and answers APNS_UNKNOWN_ERROR.
		apnsConnectionManager.reconnectApns(appInfo);

		String apnsCert = appInfo.getApnsPushCert();
		String apnsPwd = appInfo.getApnsPushPwd();

		// Same checks as the APNS branch of init. An invalid cert or a decrypt failure only logs,
		// so pushManager may keep its old value or stay null.
		if (apnsCert != null && apnsPwd != null) {
			if (FileUtil.isValidFile(apnsCert)) {
				try {
					String decryptApnsPwd = ZaltelioDecryptor.decrypt(apnsPwd ,encKey);
					pushManager = apnsConnectionManager.getPushNotificationManager(appInfo.getAppKey("I"), apnsCert, decryptApnsPwd);
                    log.info("reconnectApns...end {}", pushManager.toString());
				} catch (Exception e) {
					log.error("apns init exception [appInfo:{}] error : {}", appInfo.toString(), e);
				}
			} else {
				log.error("APNS Cert File {} is not valid ", apnsCert);
			}
		} else
			log.error("APNS Cert is Null or ApnsPwd is Null {}", appInfo.toString());
	}

	@Override
	public MgsPush.Response request(MgsPush.Request request, boolean isGcmReSend, boolean unActivePublish)
			throws Exception {
		// The three-flag form always allows the wakeup GCM after a private-server send.
		return request(request, isGcmReSend, unActivePublish, true);
	}

	@Override
	public MgsPush.Response request(MgsPush.Request request, boolean isGcmReSend, boolean unActivePublish, boolean useWakeupGcm) {

		// Keyed "id:serverId". sendRainboots removes each payload it answers, so whatever remains
		// afterwards is what is resent over GCM or answered NO_SEND.
		Map<String, MgsPush.PushPayload> reqAndroidUserMap = new HashMap<String, MgsPush.PushPayload>();
		// Receives the payloads the private server accepted; they are written as sending history
		// at the end.
		List<MgsPush.PushPayload> privateSendingList = new ArrayList<MgsPush.PushPayload>();
		Response.Builder mqResponseBuilder = MgsPush.Response.newBuilder();
		ResponsePayload.Builder responsePayloadBuilder = ResponsePayload.newBuilder();

		boolean isGCM = PushChnType.GCM.equals(request.getPushChnType());
		boolean isAPNS = PushChnType.APNS.equals(request.getPushChnType());

		String serverId = request.getSeverId();

		PushProtos.PushRequest.Builder builder = PushProtos.PushRequest.newBuilder();
		String androidAppKey = appInfo.getAppKey("A");
		// The shared private request header is filled only when Rainboots is usable and the
		// Android app key is present. The server name becomes the alias and the type is
		// one-to-one.
		if (privateService.useRainboots() && !StringUtils.isNull(androidAppKey)
				&& RAINBOOTS_RUN.equals(appInfo.getPrivateFlag())) // Rainboots 적용 가능한지 Check
		{
			builder.setAppkey(androidAppKey);
			builder.setAlias(this.serverName);
			builder.setType(PushProtos.PushRequest.PushType.ONE2ONE);
			builder.setQosLevel(PushProtos.PushRequest.QosLevel.valueOf(privateQosLevel));
			builder.setUnActivePublish(unActivePublish);
		}

		int denyAppVerCount = 0;

		// APNS payloads are sent at once, one per iteration. GCM payloads are only collected here
		// and sent in bulk after the loop.
		for (MgsPush.PushPayload payLoad : request.getPayloadList()) {
			if (isAPNS) {
				// A token that fails format validation already has its result added by
				// checkIosValidation, so the loop just skips it.
				if (!checkIosValidation(mqResponseBuilder, responsePayloadBuilder, payLoad, serverId))
					continue;
				else
					mqResponseBuilder.addResPayload(sendApnsMessage(responsePayloadBuilder, payLoad, serverId));
			}
			else if (isGCM) {
				reqAndroidUserMap.put(payLoad.getId() + ":" + serverId, payLoad);

				if (privateService.useRainboots() && RAINBOOTS_RUN.equals(appInfo.getPrivateFlag())) {
					PushProtos.PushRequest.Payload.Builder payloadBuilder = PushProtos.PushRequest.Payload
							.newBuilder();
					String id = payLoad.getId() + ":" + serverId;
					// The payload id must contain "&&": the token is the text after the first "&&"
					// and before the next one, or before the end. For "u1&&tok" with server s1,
					// the id "u1&&tok:s1" gives the token "tok:s1". An id without "&&" throws
					// ArrayIndexOutOfBoundsException.
					payloadBuilder.setToken(id.split("&&")[1]);
					payloadBuilder.setId(id);
					// A GCM time to live of 600 is kept, while 0 or a negative value becomes
					// DEFAULT_PUSH_LIVE_TIME, 1800.
					payloadBuilder.setTimeToLive(payLoad.getGcmMessage().getTimeToLive() > 0 ? payLoad.getGcmMessage().getTimeToLive() : DEFAULT_PUSH_LIVE_TIME);
					payloadBuilder.setMsgId(0);
					String realTimeRainbootsMsg = makeRainbootsMessage(payLoad.getGcmMessage());

					log.debug("realtime rainboots send message : {}", realTimeRainbootsMsg);
					payloadBuilder.setMessage(realTimeRainbootsMsg);

					builder.addPayload(payloadBuilder.build());
				}
			}
		}

		if (isGCM) {

			long t = System.currentTimeMillis();
			// The private server is called only when at least one payload was added above, and
			// never for an APNS request.
			if (privateService.useRainboots() && RAINBOOTS_RUN.equals(appInfo.getPrivateFlag()) && builder
					.getPayloadCount() > 0) {
				long startTime = System.currentTimeMillis();
				log.debug("rainboots reqeust : {}", builder.build());
				List<ResponsePayload> rainbootsResult = sendRainboots(responsePayloadBuilder, privateSendingList, reqAndroidUserMap,
						builder.build(), isGcmReSend, useWakeupGcm);
				mqResponseBuilder.addAllResPayload(rainbootsResult);
				log.debug("SEND PUSH RAINBOOTS REQUEST DURATION TIME :{}", System.currentTimeMillis() - startTime);
			}
			log.debug("rain t {}", System.currentTimeMillis() - t);

			// PRIVATE SERVER GCM 전송 FAIL 시 일반 GCM 전송
			if (reqAndroidUserMap.size() > 0 && isGcmReSend) {

				// This is a live view of the map, so it holds only the payloads sendRainboots left
				// unanswered.
				Collection<MgsPush.PushPayload> androidList = reqAndroidUserMap.values();

				try {
					long startTime = System.currentTimeMillis();

					if ("http".equalsIgnoreCase(gcmType)) {
						// The HTTP sender is given the server id before the list is sent, and each
						// of its results is copied into the response.
						gcmHttpMqServiceImpl.setServerId(serverId);
						List<ResponsePayload> payLoadList = gcmHttpMqServiceImpl
								.sendGcmOne2OneList(androidList, appInfo.getGcmApiKey());

						for (MgsPush.Response.ResponsePayload payloadData : payLoadList) {

							mqResponseBuilder.addResPayload(payloadData);
						}
					} else if ("xmpp".equalsIgnoreCase(gcmType)) {
						for (MgsPush.PushPayload payload : androidList) {

							// Each XMPP send is asynchronous from this side, so a payload that
							// goes out is answered SENDING_CCS, not with a delivery result.
							String ccsMessage = gcmCcsService.makeCcsMessage(payload, appInfo.getAppGrpId(), request.getSeverId());
							try {
								gcmCcsService.sendDownstreamMessage(ccsMessage);
							} catch (Exception e) {
								// One retry after reset(). Only NotConnectedException on the retry
								// is caught here. Any other exception escapes to the outer catch,
								// which answers the remaining payloads ERROR_UNAVAILABLE.
								try {
									log.error("NotConnectedException in GcmSend (XMPP) retry 1 more: {}",
											payload.getId(), e);
									gcmCcsService.reset();
									gcmCcsService.sendDownstreamMessage(ccsMessage);

								} catch (SmackException.NotConnectedException e1) {
									log.error("NotConnectedException in GcmSend (XMPP) Retry Fail: {}",
											payload.getId(), e);
									responsePayloadBuilder.clear();
									responsePayloadBuilder.setId(payload.getId());
									responsePayloadBuilder
											.setReturnCode(MgsPush.Response.ReturnCode.ERROR_UNAVAILABLE);
									mqResponseBuilder.addResPayload(responsePayloadBuilder.build());

									gcmCcsService.setHitCount(0);
									gcmCcsService.reset();
									continue;
								}
							}
							responsePayloadBuilder.clear();
							responsePayloadBuilder.setId(payload.getId());
							responsePayloadBuilder.setReturnCode(ReturnCode.SENDING_CCS);
							mqResponseBuilder.addResPayload(responsePayloadBuilder.build());
						}
					}
					log.info("send {} [count:{}, elpasedTime:{} ms]", gcmType, androidList.size(), System.currentTimeMillis() - startTime);
				} catch (Exception e) {
					log.error("GCM Send Error", e);
					// a payload the failed send left without a result is answered as unavailable
					Set<String> answeredIds = new HashSet<String>();
					// Ids already in the response include payloads answered before the failure,
					// such as earlier SENDING_CCS entries. Only the rest of androidList get
					// ERROR_UNAVAILABLE, so no payload is answered twice.
					for (ResponsePayload answered : mqResponseBuilder.getResPayloadList()) {
						answeredIds.add(answered.getId());
					}
					for (MgsPush.PushPayload payload : androidList) {
						if (!answeredIds.contains(payload.getId())) {
							responsePayloadBuilder.clear();
							responsePayloadBuilder.setId(payload.getId());
							responsePayloadBuilder.setReturnCode(ReturnCode.ERROR_UNAVAILABLE);
							mqResponseBuilder.addResPayload(responsePayloadBuilder.build());
						}
					}
				}
			}
			else if (reqAndroidUserMap.size() > 0)
			{
				// Resending is off but payloads remain unanswered. This happens, for example, when
				// the private server was not used, or when its response left some ids out. Each
				// remaining payload is answered NO_SEND.
				log.error("reqAndroidUserMap size :{} gcmReSendFlag:{}", reqAndroidUserMap.size(), isGcmReSend);
				Collection<MgsPush.PushPayload> androidList = reqAndroidUserMap.values();
				StringBuilder serverIds = new StringBuilder();
				for (MgsPush.PushPayload payload : androidList)
				{
					responsePayloadBuilder.clear();
					responsePayloadBuilder.setId(payload.getId());
					responsePayloadBuilder.setReturnCode(MgsPush.Response.ReturnCode.NO_SEND);
					mqResponseBuilder.addResPayload(responsePayloadBuilder.build());
				}
			}
		}
		// The response carries the app key of the channel used: "A" for GCM, "I" for APNS.
		if (isGCM) {
			mqResponseBuilder.setAppKey(appInfo.getAppKey("A"));
			mqResponseBuilder.setPushChnType(PushChnType.GCM);
		} else if (isAPNS) {
			mqResponseBuilder.setAppKey(appInfo.getAppKey("I"));
			mqResponseBuilder.setPushChnType(PushChnType.APNS);
		}
		if (!privateSendingList.isEmpty()) //private서버에 전송해서 보내진 항목 히스토리에 넣는다<- 전부 실패하면 리스트가 비어있으니까 안넣게 되는구나
		{
			pushResultServiceImpl.batchInsertSendingStatus(privateSendingList, appInfo, serverId);
		}
		// The overall result is SUCCESS whatever the per-payload return codes are; failures are
		// reported only per payload.
		mqResponseBuilder.setResultCode(MgsPush.Response.ResultCode.SUCCESS);

		try {
			// build returns an immutable message, so clearing the builder in finally does not
			// affect the returned response. If build throws, the error is logged and null is
			// returned.
			return mqResponseBuilder.build();

		} catch (Exception e) {
			log.error("mqResponseBuilder make response Fail : {}", e);
			return null;
		} finally {
			mqResponseBuilder.clear();
		}
	}

	@Override
	public MgsPush.Response request(MgsPush.Request request, PushMessage pushMessage, boolean isGcmReSend) {
		return null;
	}

	@Override
	public MgsPush.Response request(MgsPush.Request request, PushMessage pushMessage,
			boolean isGcmReSend, boolean unActivePublish) throws Exception {
		return null;
	}

	@Override
	public MgsPush.Response request(MgsPush.Request request, PushMessage pushMessage,
			boolean isGcmReSend, boolean unActivePublish, boolean useWakeupGcm) {
		return null;
	}

	/**
	 * Opens a direct APNS connection only when no manager exists yet. isReal is passed to the
	 * server object to choose its environment.
	 */
	protected void openApnsConnection(String apnsCertPath, String password, boolean isReal) {
		if (pushManager == null) {
			try {

				AppleNotificationServer server = new AppleNotificationServerBasicImpl(apnsCertPath, password, isReal);

				pushManager = new PushNotificationManager();
				pushManager.initializeConnection(server);
			} catch (Exception e) {
				log.error("error : {}",e);
				// A half-initialized manager is stopped and always set to null in finally, so a
				// later call starts again from scratch.
				try {
					if (pushManager != null)
						pushManager.stopConnection();
				} catch (Exception e1) {
					log.error("stop connection error", e1);
				} finally {
					pushManager = null;
				}
			}
		}
	}

	/**
	 * Returns false and adds an APNS_INVALID_DEVICE_TOKEN_FORMAT_EXCEPTION result with the server
	 * id when the token is malformed; otherwise it adds nothing and returns true.
	 */
	protected boolean checkIosValidation(Response.Builder mqResponseBuilder, ResponsePayload.Builder responsePayloadBuilder,
			PushPayload payLoad, String serverId) {
		boolean isValid = true;
		try {
			// The device object is built only so that its constructor validates the token format.
			BasicDevice device = new BasicDevice(payLoad.getToken());
		} catch (InvalidDeviceTokenFormatException e) {
			isValid = false;
			responsePayloadBuilder.clear();
			responsePayloadBuilder.setId(payLoad.getId());
			responsePayloadBuilder.setReturnCode(ReturnCode.APNS_INVALID_DEVICE_TOKEN_FORMAT_EXCEPTION);
			responsePayloadBuilder.setServerId(serverId);
			mqResponseBuilder.addResPayload(responsePayloadBuilder.build());
		}
		return isValid;
	}

	/**
	 * Sends one APNS push; synchronized so only one thread sends at a time.
	 *
	 * @param responsePayloadBuilder builder reused for the result
	 * @param pushPayload payload to send
	 * @param serverId id of the requesting server
	 * @return result payload for the sent message
	 */
	public synchronized ResponsePayload sendApnsMessage(ResponsePayload.Builder responsePayloadBuilder
			, final PushPayload pushPayload, String serverId) {
		StringBuilder sb = new StringBuilder();
		sb.setLength(0);

		// A null manager is rebuilt before sending. If the reconnect throws, the payload is
		// answered APNS_UNKNOWN_ERROR with no server id.
		if (pushManager == null) {
			try {
				reconnectApns();
			} catch (Exception e) {
				log.info("APNS reconnect fail... ", e);
				responsePayloadBuilder.clear();
				responsePayloadBuilder.setId(pushPayload.getId());
				responsePayloadBuilder.setReturnCode(ReturnCode.APNS_UNKNOWN_ERROR);
				return responsePayloadBuilder.build();
			}
		}

		try {

			String message = pushPayload.getApnsMessage().getMessage();
			String pushKey = pushPayload.getApnsMessage().getPushKey();
			String pushValue = pushPayload.getApnsMessage().getPushValue();
			PushNotificationPayload payload = PushNotificationPayload.alert(message);

			// The app's sound is used when set, otherwise "default". A badge is added only for a
			// positive count.
			if (appInfo.getPushSound() == null)
				payload.addSound("default");
			else
				payload.addSound(appInfo.getPushSound());

			if (appInfo.getIOsBadgeCount() > 0) {
				payload.addBadge(appInfo.getIOsBadgeCount());
			}

			// Message type and message id go into the custom keys "t" and "i", the same keys
			// makeRainbootsMessage uses for the private server.
			payload.addCustomDictionary("t", pushPayload.getApnsMessage().getMsgType());
			payload.addCustomDictionary("i", String.valueOf(pushPayload.getApnsMessage().getMsgId()));
			if (log.isDebugEnabled()) {
				log.debug("apns payload add before size:{} payload:{}", payload.getPayloadSize(), payload.toString());
			}
			// The optional key and value pair is added only when the key is non-empty and the size
			// estimate says it still fits. Otherwise it is dropped silently and the alert still
			// goes out.
			if (!StringUtils.isNull(pushKey) && payload.isEstimatedPayloadSizeAllowedAfterAdding(pushKey, pushValue)) {
				payload.addCustomDictionary(pushKey, pushValue);

				if (log.isDebugEnabled()) {
					log.debug("apns payload push key add after size:{} payload:{}", payload.getPayloadSize(), payload.toString());
				}
			}

			// A malformed token throws InvalidDeviceTokenFormatException here, which the outer
			// catch maps to its own return code.
			BasicDevice device = new BasicDevice(pushPayload.getToken());

			PushedNotification notification = null;

			try { // 첫번째 시도에서 실패 (접속 끊김)을 리턴하면 즉시 재접속 후 다시 1번 재시도
				// Send push to the device
				notification = pushManager.sendNotification(device, payload, false);

				// A send that returns with a socket exception is turned into a thrown exception,
				// so the catch below reconnects and retries once.
				if (checkApnsSocketErr(notification)) {
					throw new Exception("java.net.SocketException: Socket is closed");
				}
			} catch (Exception e) {

				// The retry locks the current manager while reconnecting. If the manager is null,
				// this statement throws and the outer catch answers APNS_UNKNOWN_ERROR.
				synchronized (pushManager) {
					try {
						reconnectApns();
						notification = pushManager.sendNotification(device, payload, false);
					} catch (Exception e1) {
						// A failed retry drops the manager, so the next call to this method
						// reconnects before sending.
						pushManager = null;
						log.error(e1.toString());
						throw e1;
					}
				}
			}
			String errorCode = null;

			// Success maps to 1000. A failure starts at 1111 and is replaced when the exception
			// class name matches one of the names below.
			if (notification.isSuccessful()) { // 전송성공
				errorCode = "1000";
			} else {
				errorCode = "1111";

				if (notification.getException() != null) {
					// APNS ERROR CODE Defector
					String[] responseParts = notification.getException().toString().split(":");
					String err = responseParts[0];

					log.error("APNS error : {}", notification.getException());

					if (err.contains("DuplicateDeviceException") || err.contains("InvalidDeviceTokenFormatException")) {
						errorCode = "1001";
					} else if (err.contains("NullDeviceTokenException")) {
						errorCode = "1003";
					} else if (err.contains("NullIdException")) {
						errorCode = "1004";
					} else if (err.contains("UnknownDeviceException")) {
						errorCode = "1005";
					} else if (err.contains("PayloadMaxSizeExceededException")) {
						errorCode = "1009";
					}
				}
			}

			responsePayloadBuilder.clear();
			responsePayloadBuilder.setId(pushPayload.getId());
			// The code string becomes a ReturnCode by protobuf number. A number with no matching
			// constant makes the builder throw, which the outer catch answers APNS_UNKNOWN_ERROR.
			responsePayloadBuilder.setReturnCode(ReturnCode.valueOf(Integer.parseInt(errorCode)));
			responsePayloadBuilder.setServerId(serverId);
			return responsePayloadBuilder.build();

		} catch (Exception e) {
			log.error("APNS Send Error", e);
			// Only a malformed token gets a specific code; every other failure, including a failed
			// retry, is APNS_UNKNOWN_ERROR.
			if(e instanceof InvalidDeviceTokenFormatException)
			{
				responsePayloadBuilder.clear();
				responsePayloadBuilder.setId(pushPayload.getId());
				responsePayloadBuilder.setReturnCode(ReturnCode.APNS_INVALID_DEVICE_TOKEN_FORMAT_EXCEPTION);
				responsePayloadBuilder.setServerId(serverId);
				return responsePayloadBuilder.build();
			}
			responsePayloadBuilder.clear();
			responsePayloadBuilder.setId(pushPayload.getId());
			responsePayloadBuilder.setReturnCode(ReturnCode.APNS_UNKNOWN_ERROR);
			responsePayloadBuilder.setServerId(serverId);
			return responsePayloadBuilder.build();
		}

	}

	/**
	 * 전송시 소켓 에러 검사 함수
	 *
	 * @param notification sent notification
	 * @return true if the send failed with a socket exception
	 */
	public boolean checkApnsSocketErr(PushedNotification notification) {
		// True only for an unsuccessful send whose exception class name contains
		// "SocketException"; a successful send or one without an exception is false.
		if (!notification.isSuccessful()) {
			if (notification.getException() != null) {
				String[] responseParts = notification.getException().toString().split(":");
				String err = responseParts[0];
				log.error("APNS err : {}", err);
				if (err.contains("SocketException"))
					return true;
			}
		}
		return false;
	}

	/**
	 * Builds the JSON text the private server delivers. If a step throws, the error is logged and
	 * the fields added so far are still returned.
	 */
	protected String makeRainbootsMessage(MgsPush.GcmMessage message) {
		JSONObject messageJson = new JSONObject();
		try {
			messageJson.put("notiMsg", StringUtils.validString(message.getPushNotiMsg()));
			messageJson.put("notiTitle", StringUtils.validString(message.getPushNotiTitle()));
			String pushImage = message.getPushNotiImg();
			// An image lacking the PushSendServiceImpl.HTTP_URL prefix is blanked only when it is
			// no longer than that prefix; a longer image without the prefix is kept. A null image
			// is written as an empty string.
			if(pushImage != null) {
				if(!pushImage.startsWith(PushSendServiceImpl.HTTP_URL)
						&& PushSendServiceImpl.HTTP_URL.length() >= pushImage.length()) {
					pushImage = "";
				}
			}
			messageJson.put("notiImg", pushImage == null ? "" : pushImage);
			messageJson.put("message", message.getPushRichContent());
			messageJson.put("t", message.getMsgType());
			messageJson.put("i", String.valueOf(message.getMsgId()));

			JSONObject d = new JSONObject();

			// The message's push data is stored under "d" as it is.
			messageJson.put("d", message.getPushData());

		} catch (Exception e) {
			log.error("exception in makeRainboots messaage", e);
		}

		return messageJson.toString();
	}

	/**
	 * Calls the private server once and returns one result per answered payload. As a side effect
	 * it removes answered ids from androidMap and adds accepted payloads to privateSendingList,
	 * which the caller uses afterwards.
	 */
	protected List<ResponsePayload> sendRainboots(
			ResponsePayload.Builder responsePayloadBuilder,
			List<PushPayload> privateSendingList, Map<String, PushPayload> androidMap,
			PushProtos.PushRequest pushRequest, boolean isGcmReSend, boolean useWakeupGcm) {

		long startTime = System.currentTimeMillis();
		PushProtos.PushResponse response = privateService.request(pushRequest);
		List<ResponsePayload> resultList = new ArrayList<MgsPush.Response.ResponsePayload>();
		// A null response or a non-SUCCESS overall result takes the else branch; nothing there is
		// counted as accepted.
		if (response != null && response.getResult() == PushProtos.PushResponse.ResultType.SUCCESS) {
			log.debug("private server send result : {}", response.toString());

			int payloadSize = response.getPayloadCount();
			// The response payloads are walked from last to first, so results are added in reverse
			// of the server's order.
			for (int i = payloadSize - 1; i >= 0; i--) {
				// The payload is looked up before the entry is removed, so privateSendingList gets
				// the original PushPayload.
				PushPayload pushPayload = androidMap.get(response.getPayload(i).getId());
				if (response.getPayload(i).getResult() == ResultType.SUCCESS) {
					responsePayloadBuilder.clear();
					responsePayloadBuilder.setId(response.getPayload(i).getId());
					responsePayloadBuilder.setReturnCode(ReturnCode.SENDING);
					resultList.add(responsePayloadBuilder.build());

					androidMap.remove(response.getPayload(i).getId());
					privateSendingList.add(pushPayload);
				} else {
					// When GCM resend is on, a rejected payload stays in androidMap so the caller
					// resends it over GCM. Otherwise it is answered here and removed.
					if(!isGcmReSend)
					{
						responsePayloadBuilder.clear();
						responsePayloadBuilder.setId(response.getPayload(i).getId());
						// Unactive and invalid tokens get their own return codes; any other
						// failure type sets no return code.
						if (response.getPayload(i).getResult() == ResultType.UNACTIVED_TOKEN)
						{
							responsePayloadBuilder.setReturnCode(ReturnCode.PRIVATE_UNACTIVED_TOKEN);
						}
						else if (response.getPayload(i).getResult() == ResultType.INVALID_TOKEN)
						{
							responsePayloadBuilder.setReturnCode(ReturnCode.PRIVATE_INVALID_TOKEN);
						}

						resultList.add(responsePayloadBuilder.build());

						androidMap.remove(response.getPayload(i).getId());
					}

				}
				if (log.isDebugEnabled())
					log.debug("return code : {}", response.getPayload(i).toString());
			}
			long rainbootsElapsedTime = (System.currentTimeMillis() - startTime);
			log.info("rainboots send [sendCount:{}, elapsedTime:{}]", pushRequest.getPayloadCount()
					, rainbootsElapsedTime);
			// The wakeup goes to every entry still in androidMap: payloads absent from the
			// response and, when resend is on, the rejected ones.
			if(useWakeupGcm)
			{
				sendWakeupGcm(pushRequest, androidMap);
			}


		} else {
			log.info("private server send fail result : {}", response == null ? "null" : response.getResult().toString());
			// When resend is on, the map is left whole so the caller sends every payload over GCM.
			// Otherwise each payload is answered PRIVATE_SERVER_ERROR and the map is emptied.
			if(!isGcmReSend)
			{
			Set<String> sendRawIdSet = androidMap.keySet();
			for (String ids : sendRawIdSet) {
				PushPayload payLoad = androidMap.get(ids);
				responsePayloadBuilder.clear();
				responsePayloadBuilder.setId(payLoad.getId());
				responsePayloadBuilder.setReturnCode(ReturnCode.PRIVATE_SERVER_ERROR);
				resultList.add(responsePayloadBuilder.build());
			}
			androidMap.clear();
			}
		}

		return resultList;

	}
	/**
	 * Sends one GCM multicast with no data to every payload still in androidMap, using the app's
	 * API key. The logged count is the private request's payload count, not the number of wakeup
	 * targets.
	 */
	protected void sendWakeupGcm(PushProtos.PushRequest pushRequest, Map<String, PushPayload> androidMap)
	{
		long startTime = System.currentTimeMillis();
		Collection<PushPayload> wakeupGcmList = androidMap.values();
		PushPayload[] wakeupSendRaw = new PushPayload[wakeupGcmList.size()];
		wakeupGcmList.toArray(wakeupSendRaw);
		Message.Builder builder = new Message.Builder();
		// The wakeup lives 180 seconds and is not held back while the device is idle.
		builder.timeToLive(180);
		builder.delayWhileIdle(false);
		gcmHttpMqServiceImpl.sendGcmMulticastMessage(wakeupSendRaw, builder.build(), appInfo.getGcmApiKey());
		long gcmWakeUpPushElapsedTime = (System.currentTimeMillis() - startTime);
		log.info("gcm wakeup push count : {} elapsedTime : {}", pushRequest.getPayloadCount(), gcmWakeUpPushElapsedTime);

	}
}
