/*
 * Sends batches of queued pushes and returns status-coded PushResult entries. iOS items go to APNS
 * through a shared PushNotificationManager. Android items go to a private "rainboots" server, and
 * whatever it does not settle falls back to GCM over HTTP or XMPP, or is marked with code 8000.
 * init must run first: it stores the App that every request method, checkValidation and
 * reconnectApns read. In each request method, items first pass checkValidation. Android items then
 * collect in a map keyed by pushId_deviceId, and sendRainboots removes the entries it has settled
 * so the caller handles only the rest. pushManager is shared state that reconnects replace and
 * failed opens set to null.
 */
package com.zaltelio.tms.batch.service.impl;

import com.google.android.gcm.server.Message;
import com.zaltelio.rainboots.proto.messages.PushProtos;
import com.zaltelio.tms.batch.domain.App;
import com.zaltelio.tms.batch.domain.PushMessage;
import com.zaltelio.tms.batch.domain.PushQueue;
import com.zaltelio.tms.batch.domain.PushResult;
import com.zaltelio.tms.batch.service.GcmHttpService;
import com.zaltelio.tms.batch.service.PrivatePushService;
import com.zaltelio.tms.batch.service.PushSendService;
import com.zaltelio.tms.common.security.ZaltelioDecryptor;
import com.zaltelio.tms.common.security.SSLChecker;
import com.zaltelio.tms.common.util.FileUtil;
import com.zaltelio.tms.common.util.StringUtils;
import com.vdurmont.emoji.EmojiParser;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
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

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;

/**
 * One instance serves one app once init has stored its App; the batch element type is PushQueue
 * and results come back as a PushResult list.
 */
public class PushSendServiceImpl implements
		PushSendService<List<? extends PushQueue>, List<PushResult>> {

	private static final Logger log = LoggerFactory
			.getLogger(PushSendServiceImpl.class);

	/**
	 * Prefix used by makeRainbootsMessage to decide whether a short image value is blanked.
	 */
	static final String HTTP_URL = "http://";

	/**
	 * Alias sent to the rainboots server when the no-argument constructor is used.
	 */
	protected static final String DEFAULT_SERVER_NAME = "TMS-SEND-01";

	/**
	 * Value of the app's private flag that, together with privateService.useRainboots(), turns on
	 * rainboots sending.
	 */
	protected static final String RAINBOOTS_RUN = "Y";

	/**
	 * TTL given to rainboots when the push message's own TTL is zero or negative.
	 */
	static final int DEFAULT_PUSH_LIVE_TIME = 1800;

	/**
	 * Null means no usable APNS connection; sendApnsMessage reconnects on first use, and a failed
	 * open or a failed resend sets it back to null.
	 */
	protected PushNotificationManager pushManager;

	@Autowired
	protected PrivatePushService<PushProtos.PushResponse, PushProtos.PushRequest> privateService;

	protected App appInfo;

	/**
	 * Key used to decrypt the stored APNS certificate password before the keystore is opened.
	 */
	@Value("#{config['tms.db.enc.key']}")
	protected String encKey;

	/**
	 * Sent as the alias of every rainboots request built by this instance.
	 */
	protected final String serverName;

	/**
	 * Passed to QosLevel.valueOf, so it must be the number of a defined QosLevel.
	 */
	@Value("#{config['tms.private.qos.level']}")
	protected int privateQosLevel;

	/**
	 * Together with developmentCN, lets SSLChecker decide from the certificate whether to use the
	 * production or development APNS host.
	 */
	@Value("#{config['tms.apns.production.cn']}")
	protected String productionCN;

	@Value("#{config['tms.apns.development.cn']}")
	protected String developmentCN;

	/**
	 * Compared case-insensitively with "http" and "xmpp"; any other value means no GCM service is
	 * initialized and no GCM fallback is sent.
	 */
	@Value("#{config['send.gcm.type']}")
	protected String gcmType;

	@Value("#{config['apns.production.host']}")
	protected String apnsProductionHost;

	@Value("#{config['apns.development.host']}")
	protected String apnsDevelopmentHost;

	@Value("#{config['apns.port']}")
	protected int apnsPort;

	@Autowired
	protected GcmCcsService gcmCcsService;

	@Autowired
	@Qualifier("gcmHttpServiceImpl")
	protected GcmHttpService<PushResult, PushQueue> gcmHttpServiceImpl;

	/**
	 * Filled by init with one entry per comma-separated deny version; duplicates simply overwrite
	 * the same key.
	 */
	protected Map<String, Boolean> denyAppVersionMap = new ConcurrentHashMap<String, Boolean>();

	public PushSendServiceImpl() {
		this.serverName = DEFAULT_SERVER_NAME;
		log.debug("PushSendServiceImpl :{} instance generate hashCode:{}",
				serverName, this.hashCode());
	}

	public PushSendServiceImpl(String serverName) {
		this.serverName = serverName;

		log.debug("PushSendServiceImpl :{} instance generate hashCode:{}",
				serverName, this.hashCode());
	}

	/**
	 * Stores appInfo, registers the deny versions, initializes the GCM service that matches
	 * gcmType when an API key exists, and opens APNS only when the cert and password are set, the
	 * cert file is valid and no manager exists yet. Every failure is logged and swallowed, so a
	 * failed init leaves pushManager null and sendApnsMessage retries the connection on first use.
	 * A null deny-version string or gcmType throws inside the outer try and skips both GCM and
	 * APNS setup.
	 */
	@Override
	public synchronized void init(App appInfo) {
		try {

			this.appInfo = appInfo;
			/**
			 * Send deny appversion map
			 */
			String[] denyAppVersions = appInfo.getDenyAppVersion().split(",");
			for (String denyAppVer : denyAppVersions) {
				denyAppVersionMap.put(denyAppVer, true);
			}

			String apnsCert = appInfo.getApnsPushCert();
			String apnsPwd = appInfo.getApnsPushPwd();

			String gcmApiKey = appInfo.getGcmApiKey();
			long gcmProjectNum = appInfo.getGcmProjectNum();

			if (gcmApiKey != null && gcmType.equalsIgnoreCase("http")) {
				gcmHttpServiceImpl.init(appInfo);
			} else if (gcmApiKey != null && gcmType.equalsIgnoreCase("xmpp")) {
				gcmCcsService.init(gcmProjectNum, gcmApiKey);
			}

			if (apnsCert != null && apnsPwd != null) {
				if (FileUtil.isValidFile(apnsCert)) {
					try {
						// Guards against opening a second APNS connection when init runs again on
						// a connected instance.
						if (pushManager == null) {
							boolean isReal = false;

							// The password is decrypted first because both SSLChecker and the
							// PKCS12 keystore need the clear value.
							String decryptApnsPwd = ZaltelioDecryptor.decrypt(
									apnsPwd, encKey);
							isReal = SSLChecker.isProduction(
									new FileInputStream(apnsCert),
									decryptApnsPwd, productionCN,
									developmentCN, false);
							openApnsConnection(apnsCert, decryptApnsPwd, isReal);

						} else {
							log.error("call init connection, but APNS pushManager is not null");
						}
					} catch (Exception e) {
						log.error("apns init exception [appInfo:{}]", appInfo.toString(), e);
					}
				} else {
					log.error("APNS Cert File {} is not valid ", apnsCert);
				}
			} else {
				log.error("APNS Cert is Null or ApnsPwd is Null {}",
						appInfo.toString());
			}

		} catch (Exception e) {
			log.error("APNS & GCM init error", e);
		}
	}

	@Override
	public void close() {
		try {
			if (pushManager != null) {
				log.info("apns connection close {}", pushManager.toString());
				pushManager.stopConnection();
			}
		} catch (final Exception e) {
			log.error("error : {}", e);
		}
	}

	@Override
	public void reconnectApns() {
		String apnsCert = appInfo.getApnsPushCert();
		String apnsPwd = appInfo.getApnsPushPwd();

		log.info("reconnectApns...");

		if (apnsCert != null && apnsPwd != null) {
			if (FileUtil.isValidFile(apnsCert)) {
				try {
					boolean isReal = false;

					String decryptApnsPwd = ZaltelioDecryptor.decrypt(apnsPwd,
							encKey);
					isReal = SSLChecker.isProduction(
							new FileInputStream(apnsCert), decryptApnsPwd,
							productionCN, developmentCN, false);

					openApnsConnection(apnsCert, decryptApnsPwd, isReal);

				} catch (Exception e) {
					log.error("apns init exception [appInfo:{}]", appInfo.toString(), e);
				}
			} else {
				log.error("APNS Cert File {} is not valid ", apnsCert);
			}
		} else {
			log.error("APNS Cert is Null or ApnsPwd is Null {}",
					appInfo.toString());
		}
	}

	protected void openApnsConnection(String apnsCertPath, String password,
			boolean isReal) {
		try {
			// The certificate is read as a PKCS12 keystore, and isReal picks the production or
			// development host on the shared apnsPort.
			AppleNotificationServer server = new AppleNotificationServerBasicImpl(
					apnsCertPath, password, "PKCS12", isReal ? apnsProductionHost : apnsDevelopmentHost, apnsPort);

			this.pushManager = new PushNotificationManager();
			pushManager.initializeConnection(server);
			log.info("openApnsConnection {}", pushManager.toString());

		} catch (final Exception e) {
			log.error("error : {}", e);
			// on failure, close any half-open connection and drop the manager
			try {
				if (pushManager != null) {
					pushManager.stopConnection();
				}
			} catch (final Exception e2) {
				log.error("stop connection error", e2);
			} finally {
				pushManager = null;
			}
		}
	}

	/**
	 * <pre>
	 * push 요청 메소드
	 * </pre>
	 * 
	 * @param list
	 * @return
	 */
	@Override
	public List<PushResult> request(List<? extends PushQueue> list,
			boolean isGcmReSend, boolean unActivePublish) throws Exception {
		return request(list, isGcmReSend, unActivePublish, false);
	}

	@Override
	public List<PushResult> request(List<? extends PushQueue> list,
			boolean isGcmReSend, boolean unActivePublish, boolean useWakeupGcm) {

		Map<String, PushQueue> reqAndroidUserMap = new HashMap<String, PushQueue>();
		PushQueue pushQueue;
		PushResult pushResult;
		PushResult apnsResult;
		List<PushResult> pushResultList = new ArrayList<PushResult>();

		PushProtos.PushRequest.Builder builder = PushProtos.PushRequest.newBuilder();
		PushProtos.PushRequest.Payload.Builder payloadBuilder = PushProtos.PushRequest.Payload.newBuilder();

		// The same "A" code marks the results of the non-iOS branch below.
		String androidAppKey = appInfo.getAppKey("A");

		if (privateService.useRainboots() == true && !StringUtils.isNull(androidAppKey)) {
			if (RAINBOOTS_RUN.equals(appInfo.getPrivateFlag())) {
				builder.setAppkey(androidAppKey);
				builder.setAlias(serverName);
				builder.setType(PushProtos.PushRequest.PushType.ONE2ONE);
				builder.setQosLevel(PushProtos.PushRequest.QosLevel.valueOf(privateQosLevel));
				builder.setUnActivePublish(unActivePublish);
			}
		}

		int denyAppVerCount = 0;

		for (PushQueue pushQ : list) {
			pushQueue = pushQ;

			// A non-null result means the item was rejected before sending, so it is recorded and
			// skipped.
			pushResult = checkValidation(pushQueue, appInfo.getOs(pushQueue.getAppId()));
			if (pushResult != null) {
				pushResultList.add(pushResult);
				continue;
			}

			// PUSH를 전송할 OS가 IOS일경우
			if ("I".equals(appInfo.getOs(pushQueue.getAppId())) == true) {

				apnsResult = sendApnsMessage(pushQueue);
				pushResultList.add(apnsResult);
			} else {

				// The payload builder is reused across items, so it is cleared to keep the
				// previous item's fields out. Every non-iOS item is also put into
				// reqAndroidUserMap as pushId_deviceId, whether or not rainboots is used, and a
				// second item with the same pair replaces the first.
				payloadBuilder.clear();

				if (privateService.useRainboots() == true && RAINBOOTS_RUN.equals(appInfo.getPrivateFlag())) {
					// Id format pushId&&deviceId&&reqUid&&custId; sendRainboots splits it to
					// rebuild the map key, e.g. "10&&55&&R1&&C9" gives "10_55".
					payloadBuilder.setId(pushQueue.getPushId() + "&&" + pushQueue.getDeviceId() + "&&" + pushQueue.getReqUid() + "&&"
							+ pushQueue.getCustId());
					payloadBuilder.setToken(String.valueOf(pushQueue.getDeviceId()));

					// Example: a message TTL of 0 becomes 1800, while 600 is kept as 600.
					payloadBuilder.setTimeToLive((pushQueue.getPushMessage().getPushTtl() > 0) ? pushQueue.getPushMessage().getPushTtl()
							: DEFAULT_PUSH_LIVE_TIME);
					payloadBuilder.setMsgId(0);

					// rainboots-client message create
					String realTimeRainbootsMsg = makeRainbootsMessage(pushQueue.getPushMessage());

					log.debug("realtime rainboots send message : {}", realTimeRainbootsMsg);
					// rainboots-client message create end

					payloadBuilder.setMessage(realTimeRainbootsMsg);

					builder.addPayload(payloadBuilder.build());
				}

				// Code OS가 GCM일 경우.
				reqAndroidUserMap.put(pushQueue.getPushId() + "_" + pushQueue.getDeviceId(), pushQueue);
			}
		}

		if (denyAppVerCount > 0) {
			log.info("deny app version filter count : {}", denyAppVerCount);
		}

		// 전송할 유저가 없을 경우 로직 수행 안함.
		if (reqAndroidUserMap.size() > 0) {

			// rainboots 서버 메시지 전송
			if (privateService.useRainboots() == true && RAINBOOTS_RUN.equals(appInfo.getPrivateFlag()) && builder.getPayloadCount() > 0) {

				long startTime = System.currentTimeMillis();
				log.debug("rainboots reqeust : {}", builder.build());

				// 발송후 wakeup gcm 전송 여부 false 처리함.
				List<PushResult> rainbootsResult = sendRainboots(reqAndroidUserMap, builder.build(), isGcmReSend, false);
				// sendRainboots has removed the entries it settled, so the map now holds only
				// items still needing GCM or an 8000 result.
				pushResultList.addAll(rainbootsResult);

				log.debug("SEND PUSH RAINBOOTS REQUEST DURATION TIME :{}", System.currentTimeMillis() - startTime);
			}

			// rainboots 서버로 전송되지 않고 남은 메시지를 gcm 으로 재전송함.
			if (reqAndroidUserMap.size() > 0 && isGcmReSend) {

				// Leftovers go to GCM; with HTTP, each item is sent one-to-one with its own
				// message.
				Collection<PushQueue> androidList = reqAndroidUserMap.values();

				if ("http".equalsIgnoreCase(gcmType)) {
					pushResultList.addAll(this.gcmHttpServiceImpl.sendGcmOne2OneList(androidList, appInfo.getGcmApiKey()));
				} else if ("xmpp".equalsIgnoreCase(gcmType)) {
					// sb holds the item's id for the result; the toString() at the end of the
					// append chain is discarded, and sb.toString() rebuilds the same value later.
					StringBuilder sb = new StringBuilder();

					for (Iterator<PushQueue> iterator = androidList.iterator(); iterator.hasNext();) {
						PushQueue que = iterator.next();
						sb.setLength(0);
						sb.append(que.getPushId()).append("&&") //
								.append(que.getDeviceId()).append("&&") //
								.append(que.getReqUid()).append("&&") //
								.append(que.getCustId()).toString();

						String ccsMessage = gcmCcsService.makeCcsMessage(que, que.getPushMessage(), appInfo.getAppGrpId());
						try {
							log.info("ccsMessage: {}", ccsMessage);

							gcmCcsService.sendDownstreamMessage(ccsMessage);

						} catch (Exception e) {
							log.error("exception in resendGcm (XMPP) : {}", que.getPushId(), e);

							// Code 2009 marks a failed XMPP send. The CCS hit count and connection
							// are reset before the next item, which still gets its own attempt.
							pushResultList.add(new PushResult(appInfo.getAppGrpId(), "2009", sb.toString(), "A", que.getRowId()));

							this.gcmCcsService.setHitCount(0);
							this.gcmCcsService.reset();
							continue;
						}
						// Code 3002 marks an item handed to XMPP without an exception.
						pushResultList.add(new PushResult(appInfo.getAppGrpId(), "3002", sb.toString(), "A", que.getRowId()));
					}
				}
			} else if (reqAndroidUserMap.size() > 0) {
				// Without GCM resend, every leftover Android item is reported with code 8000.
				log.error("reqAndroidUserMap size :{} gcmReSendFlag:{}", reqAndroidUserMap.size(), isGcmReSend);
				Collection<PushQueue> androidList = reqAndroidUserMap.values();
				StringBuilder sb = new StringBuilder();
				String id = null;
				for (Iterator<PushQueue> iterator = androidList.iterator(); iterator.hasNext();) {
					PushQueue pq = iterator.next();
					sb.setLength(0);
					id = sb.append(pq.getPushId()).append("&&").append(pq.getDeviceId()).append("&&").append(pq.getReqUid()).append("&&")
							.append(pq.getCustId()).toString();
					pushResultList.add(new PushResult(appInfo.getAppGrpId(), "8000", id, "A", pq.getRowId()));
				}
			}
		}

		return pushResultList;
	}

	@Override
	public List<PushResult> request(List<? extends PushQueue> list, PushMessage pushMessage, boolean isGcmReSend) {
		return request(list, pushMessage, isGcmReSend, false);
	}

	@Override
	public List<PushResult> request(List<? extends PushQueue> list, PushMessage pushMessage, boolean isGcmReSend, boolean unActivePublish) {
		return request(list, pushMessage, isGcmReSend, unActivePublish, false);
	}

	@Override
	public List<PushResult> request(List<? extends PushQueue> list, PushMessage pushMessage, boolean isGcmReSend, boolean unActivePublish, boolean useWakeupGcm) {
		Map<String, PushQueue> reqAndroidUserMap = new HashMap<String, PushQueue>();
		PushResult apnsResult;
		List<PushResult> pushResultList = new ArrayList<PushResult>();

		PushProtos.PushRequest.Builder builder = PushProtos.PushRequest.newBuilder();
		PushProtos.PushRequest.Payload.Builder payloadBuilder = null;
		String rainbootsBulkMsg = null;


		if (privateService.useRainboots() == true && appInfo.getAppKey("A") != null) {
			if (RAINBOOTS_RUN.equals(appInfo.getPrivateFlag())) {
				builder.setAppkey(appInfo.getAppKey("A"));
				builder.setAlias(serverName);
				builder.setType(PushProtos.PushRequest.PushType.BROADCAST);
				// msgId is the numeric msgUid folded below Short.MAX_VALUE, e.g. 100000 % 32767 =
				// 1699. A non-numeric msgUid throws NumberFormatException out of this method.
				builder.setMsgId((int) (Long.parseLong(pushMessage.getMsgUid()) % Short.MAX_VALUE));
				builder.setQosLevel(PushProtos.PushRequest.QosLevel.valueOf(privateQosLevel));
				builder.setUnActivePublish(unActivePublish);

				if (pushMessage.getPushTtl() > 0) {
					builder.setTimeToLive(pushMessage.getPushTtl());
				} else {
					builder.setTimeToLive(DEFAULT_PUSH_LIVE_TIME);
				}
				

				rainbootsBulkMsg = makeRainbootsMessage(pushMessage);

				builder.setMessage(rainbootsBulkMsg);
			}
		}

		PushResult pushResult;
		PushQueue pushQueue;

		for (Iterator<? extends PushQueue> iterator = list.iterator(); iterator.hasNext();) {
			pushQueue = iterator.next();

			pushResult = checkValidation(pushQueue, appInfo.getOs(pushQueue.getAppId()));
			if (pushResult != null) {
				pushResultList.add(pushResult);
				continue;
			}

			// "OM" items pass validation but are only logged, and they get no result.
			if (pushQueue.getPushType().equals("OM")) {
				log.info("OM TARGET : {}", pushQueue.getDeviceId());
				continue;
			}

			// PUSH를 전송할 OS가 IOS일경우
			if ("I".equals(appInfo.getOs(pushQueue.getAppId())) == true) {
				apnsResult = sendApnsMessage(pushQueue);
				pushResultList.add(apnsResult);

			} else {
				// Code OS가 GCM일 경우.
				reqAndroidUserMap.put(pushQueue.getPushId() + "_" + pushQueue.getDeviceId(), pushQueue);
				// A fresh payload builder per item; unlike the one-to-one path, no message or TTL
				// goes on the payload.
				if (privateService.useRainboots() == true && RAINBOOTS_RUN.equals(appInfo.getPrivateFlag())) {
					payloadBuilder = PushProtos.PushRequest.Payload.newBuilder();

					payloadBuilder.setId(pushQueue.getPushId() + "&&" + pushQueue.getDeviceId() + "&&" + pushQueue.getReqUid() + "&&"
							+ pushQueue.getCustId());
					payloadBuilder.setToken(String.valueOf(pushQueue.getDeviceId()));

					builder.addPayload(payloadBuilder.build());
				}
			}
		}

		// GCM 메시지 처리 로직
		if (!reqAndroidUserMap.isEmpty()) {

			if (privateService.useRainboots() == true && RAINBOOTS_RUN.equals(appInfo.getPrivateFlag()) && builder.getPayloadCount() > 0) {

				long startTime = System.currentTimeMillis();

				// Here useWakeupGcm is passed through, so remaining targets can receive a GCM
				// wakeup after the rainboots send.
				List<PushResult> rainbootsResult = sendRainboots(reqAndroidUserMap, builder.build(), isGcmReSend, useWakeupGcm);

				pushResultList.addAll(rainbootsResult);

				log.info("send rainboots [size:{}, elapseTime:{}]", reqAndroidUserMap.size(), System.currentTimeMillis() - startTime);
			}

			if (reqAndroidUserMap.size() > 0 && isGcmReSend) {

				Collection<PushQueue> androidList = reqAndroidUserMap.values();

				try {
					// Any exception in this block is only logged, so items not yet recorded get no
					// result.
					PushQueue[] pushQueues = new PushQueue[androidList.size()];
					androidList.toArray(pushQueues);
					List<PushResult> gcmSendResult;

					long startTime = System.currentTimeMillis();

					// send gcm message
					if ("http".equalsIgnoreCase(gcmType)) {
						Message gcmBulkMessage = null;

						// The bulk GCM message is built from the first item only and shared by all
						// recipients, which relies on every item carrying the same message.
						gcmBulkMessage = gcmHttpServiceImpl.makeGcmMessage(pushQueues[0]);

						gcmSendResult = gcmHttpServiceImpl.sendGcmMulticastMessage(pushQueues, gcmBulkMessage, appInfo.getGcmApiKey());

						pushResultList.addAll(gcmSendResult);
					} else if ("xmpp".equalsIgnoreCase(gcmType)) {

						StringBuilder sb = new StringBuilder();

						for (Iterator<PushQueue> iterator = androidList.iterator(); iterator.hasNext();) {
							PushQueue que = iterator.next();
							sb.setLength(0);
							sb.append(que.getPushId()).append("&&") //
									.append(que.getDeviceId()).append("&&") //
									.append(que.getReqUid()).append("&&") //
									.append(que.getCustId()).toString();

							String ccsMessage = gcmCcsService.makeCcsMessage(que, que.getPushMessage(), appInfo.getAppGrpId());
							try {
								log.info("ccsMessage: {}", ccsMessage);

								gcmCcsService.sendDownstreamMessage(ccsMessage);

							} catch (Exception e) {
								log.error("exception in resendGcm (XMPP) : {}", que.getPushId(), e);

								pushResultList.add(new PushResult(appInfo.getAppGrpId(), "2009", sb.toString(), "A", que.getRowId()));

								this.gcmCcsService.setHitCount(0);
								this.gcmCcsService.reset();
								continue;
							}
							pushResultList.add(new PushResult(appInfo.getAppGrpId(), "3002", sb.toString(), "A", que.getRowId()));
						}
					}

					log.info("send GCM [count:{}, elpasedTime:{}]", androidList.size(), System.currentTimeMillis() - startTime);

				} catch (Exception e) {
					log.error("GCM Send Error", e);
				}

			} else if (reqAndroidUserMap.size() > 0) {
				// Without GCM resend, every leftover item is reported with code 8000.
				log.error("reqAndroidUserMap size :{} reqAndroidUserMap.values():{}, gcmReSendFlag:{}", new Object[] {reqAndroidUserMap.size(), reqAndroidUserMap.values().size(), isGcmReSend});
				Collection<PushQueue> androidList = reqAndroidUserMap.values();
				StringBuilder sb = new StringBuilder();
				String id = null;

				for (Iterator<PushQueue> iterator = androidList.iterator(); iterator.hasNext();) {
					PushQueue pq = iterator.next();
					sb.setLength(0);
					id = sb.append(pq.getPushId()).append("&&").append(pq.getDeviceId()).append("&&").append(pq.getReqUid()).append("&&")
							.append(pq.getCustId()).toString();
					pushResultList.add(new PushResult(appInfo.getAppGrpId(), "8000", id, "A", pq.getRowId()));
				}

			}
		}

		log.info("pushResultList : {}", pushResultList);

		return pushResultList;
	}

	/**
	 * Interprets the rainboots response and removes from androidMap every entry it settles, so
	 * callers treat what remains as unsent. Response payloads are walked from last to first. Their
	 * ids are split back into the pushId_deviceId key.
	 */
	protected List<PushResult> sendRainboots(Map<String, PushQueue> androidMap, PushProtos.PushRequest pushRequest, boolean isGcmReSend, boolean useWakeupGcm) {

		long startTime = System.currentTimeMillis();
		List<PushResult> pushResultList = new ArrayList<PushResult>();

		PushProtos.PushResponse response = privateService.request(pushRequest);

		// A null response, or a non-SUCCESS overall result, takes the whole-request failure branch
		// below.
		if (response != null && response.getResult() == PushProtos.PushResponse.ResultType.SUCCESS) {
			log.debug("private server send result : {}", response.toString());

			int payloadSize = response.getPayloadCount();
			String[] ids;
			PushQueue pq;
			for (int i = payloadSize - 1; i >= 0; i--) {
				ids = response.getPayload(i).getId().split("&&");
				pq = androidMap.get(ids[0] + "_" + ids[1]);
				// Success gives code 3000 and drops the entry, so it will not be resent through
				// GCM.
				if (response.getPayload(i).getResult() == PushProtos.PushResponse.ResultType.SUCCESS) {
					pushResultList.add(new PushResult(appInfo.getAppGrpId(), "3000", response.getPayload(i).getId(), "A", pq.getRowId()));
					androidMap.remove(ids[0] + "_" + ids[1]);
				} else {
					// With GCM resend, failed entries stay in the map for the caller's GCM
					// fallback. Without it, UNACTIVED_TOKEN gives 3102 and INVALID_TOKEN gives
					// 3106. Other failure codes give no result, but the entry is still removed.
					if (isGcmReSend == false) {
						// rainboots 서버메시지 전송결과 코드값에 따라서 미 전송 결과로 데이터 처리함.
						if (response.getPayload(i).getResult() == PushProtos.PushResponse.ResultType.UNACTIVED_TOKEN) {

							pushResultList.add(new PushResult(appInfo.getAppGrpId(), "3102", response.getPayload(i).getId(), "A", pq.getRowId()));

						} else if (response.getPayload(i).getResult() == PushProtos.PushResponse.ResultType.INVALID_TOKEN) {
							pushResultList.add(new PushResult(appInfo.getAppGrpId(), "3106", response.getPayload(i).getId(), "A", pq.getRowId()));
						}

						androidMap.remove(ids[0] + "_" + ids[1]);
					}
				}

				if (log.isDebugEnabled()) {
					log.debug("return code : {}", response.getPayload(i).toString());
				}
			}

			long rainbootsElapsedTime = System.currentTimeMillis() - startTime;

			log.info("rainboots send [sendCount:{}, elapsedTime:{}]", pushRequest.getPayloadCount(), rainbootsElapsedTime);

			// gcm wakeup 전송요청
			if (useWakeupGcm == true) {
				// The wakeup goes to entries still in the map, meaning those the response never
				// settled, plus failed ones when GCM resend is on.
				sendWakeupGcm(pushRequest, androidMap);
			}
		} else {
			log.info("private server send fail result : {}", (response == null) ? "null" : response.getResult().toString());

			// gcm 재전송을 하지 않을 경우 남은 대상 모두 실패 처리함.
			if (isGcmReSend == false) {
				Set<String> sendRawIdSet = androidMap.keySet();
				PushQueue pq;
				for (Iterator<String> iterator = sendRawIdSet.iterator(); iterator.hasNext();) {
					String ids = iterator.next();
					pq = androidMap.get(ids);

					pushResultList.add(new PushResult(appInfo.getAppGrpId(), "8500", ids + "_" + pq.getReqUid() + "_" + pq.getCustId(), "A", pq
							.getRowId()));

				}

				androidMap.clear();
			}
		}

		return pushResultList;
	}

	/**
	 * <pre>
	 * rainboots 서버 발송 후 남은 대상들에 대해서 gcm wakeup 메시지를 전송하는 로직.
	 * </pre>
	 * 
	 * @param pushRequest
	 * @param androidMap
	 */
	protected void sendWakeupGcm(PushProtos.PushRequest pushRequest, Map<String, PushQueue> androidMap) {
		long startTime = System.currentTimeMillis();

		Collection<PushQueue> androidList = androidMap.values();

		PushQueue[] wakeupSendRaw = new PushQueue[androidList.size()];
		androidList.toArray(wakeupSendRaw);

		Message.Builder builder = new Message.Builder();
		builder.timeToLive(180);

		// 백그라운드 상태로 전환될 때까지 메시지를 보류하는 옵션은 false 로 설정함.
		builder.delayWhileIdle(false);

		gcmHttpServiceImpl.sendGcmMulticastMessage(wakeupSendRaw, builder.build(), appInfo.getGcmApiKey());

		long gcmWakeUpPushElapsedTime = System.currentTimeMillis() - startTime;

		log.info("gcm wakeup push count : {} elapsedTime : {}", pushRequest.getPayloadCount(), gcmWakeUpPushElapsedTime);
	}

	/**
	 * send message apns push server
	 * 
	 * @param pushQueue
	 * @return PushResult
	 */
	public synchronized PushResult sendApnsMessage(PushQueue pushQueue) {
		PushResult pushResult;
		StringBuilder sb = new StringBuilder();
		sb.setLength(0);
		String id = sb.append(pushQueue.getPushId()).append("&&").append(pushQueue.getDeviceId()).append("&&").append(pushQueue.getReqUid())
				.append("&&").append(pushQueue.getCustId()).toString();

		// reconnectApns swallows its own errors, so this catch rarely fires. If pushManager is
		// still null afterwards, the send below fails and ends in the outer catch with 1111.
		if (pushManager == null) {
			try {
				reconnectApns();
			} catch (final Exception e) {
				log.info("APNS reconnect fail... ", e);
				pushResult = new PushResult(appInfo.getAppGrpId(), "1111", id, "I", pushQueue.getRowId());

				return pushResult;
			}
		}

		try {
			// 알림 메시지를 만든다, 각종 옵션값도 설정한다(아이콘 숫자, 소리...)
			String message = pushQueue.getPushMessage().getPushMsg();
			// With a title, both parts go through EmojiParser and are joined by a newline, e.g.
			// "Hi" and "Sale" become "Hi\nSale". A message without a title is sent as stored.
			if (pushQueue.getPushMessage().getPushTitle() != null && !"".equals(pushQueue.getPushMessage().getPushTitle())) {
				message = EmojiParser.parseToUnicode(pushQueue.getPushMessage().getPushTitle()) + "\n"
						+ EmojiParser.parseToUnicode(message);
			}

			String pushKey = pushQueue.getPushMessage().getPushKey();
			String pushValue = pushQueue.getPushMessage().getPushValue();

			PushNotificationPayload payload = PushNotificationPayload.alert(message);

			if (appInfo.getPushSound() == null) {
				payload.addSound("default");
			} else {
				payload.addSound(appInfo.getPushSound());
			}
			// A badge is added only for a positive configured count.
			if (appInfo.getIOsBadgeCount() > 0) {
				payload.addBadge(appInfo.getIOsBadgeCount());
			}

			// IOS 푸시 Data domain
			payload.addCustomDictionary("t", pushQueue.getPushMessage().getMsgType());
			payload.addCustomDictionary("i", String.valueOf(pushQueue.getPushMessage().getMsgUid()));

			String pushImage = pushQueue.getPushMessage().getPushImg();
			// An image turns on mutable content and adds a "c" entry holding the image list as
			// JSON.
			if (pushImage != null) {
				payload.setMutableContent(true);
				// IOS 이미지 처리를 위한 특수 처리
				payload.addCustomDictionary("c", makeImgParams(pushImage));
			}
			
			// special push type (category, frame cycle, images)
			if(!StringUtils.isNull(pushQueue.getPushMessage().getSpecialPushType()) && //
					!StringUtils.isNull(pushQueue.getPushMessage().getSpecialPushParam())) {
				payload.setMutableContent(true); // mutable_content 는 항상 1
				payload.addCategory(pushQueue.getPushMessage().getSpecialPushType());
				payload.addCustomDictionary("ft", pushQueue.getPushMessage().getFrameCycle());
				
				payload.addCustomDictionary("c", makeImgParams(pushQueue.getPushMessage().getSpecialPushParam()));
			}
			
			if (log.isDebugEnabled()) {
				log.debug("apns payload add before size:{} payload:{}", payload.getPayloadSize(), payload.toString());
			}
			
			// The custom key is added only when it is set and the payload would stay within the
			// allowed size; otherwise it is dropped without notice.
			if (!StringUtils.isNull(pushKey) && payload.isEstimatedPayloadSizeAllowedAfterAdding(pushKey, pushValue)) {
				payload.addCustomDictionary(pushKey, pushValue);
				if (log.isDebugEnabled()) {
					log.debug("apns payload push key add after size:{} payload:{}", payload.getPayloadSize(), payload.toString());
				}
			}

			BasicDevice device = new BasicDevice(pushQueue.getPushToken());

			PushedNotification notification = null;
			try {
				notification = pushManager.sendNotification(device, payload, false);
				// A closed socket can be reported inside the notification instead of thrown, so it
				// is turned into an exception to reach the reconnect-and-resend path.
				if (checkApnsSocketErr(notification)) {
					throw new Exception("java.net.SocketException: Socket is closed");
				}
			} catch (final Exception e) {

				// reconnect and resend, rethrow on failure
				synchronized (pushManager) {
					try {
						reconnectApns();

						notification = pushManager.sendNotification(device, payload, false);

					} catch (final Exception e1) {
						pushManager = null;
						throw e1;
					}
				}
			}

			String errorCode = null;
			if (notification.isSuccessful()) {
				/* Apple accepted the notification and should deliver it */
				errorCode = "1000";
			} else {
				/* Apple did not accept the notification and would not deliver it */
				errorCode = "1111";

				if (notification.getException() != null) {
					/* Retrieve exception */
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

			pushResult = new PushResult(appInfo.getAppGrpId(), errorCode, id, "I", pushQueue.getRowId());

		} catch (final Exception e) {
			log.error("APNS Send Error", e);
			// InvalidDeviceTokenFormatException comes from the BasicDevice constructor, before
			// anything is sent.
			if ((e instanceof InvalidDeviceTokenFormatException)) {
				pushResult = new PushResult(appInfo.getAppGrpId(), "1002", id, "I", pushQueue.getRowId());
			} else {
				pushResult = new PushResult(appInfo.getAppGrpId(), "1111", id, "I", pushQueue.getRowId());
			}
		}

		return pushResult;
	}

	/**
	 * True only for an unsuccessful notification whose exception name contains "SocketException";
	 * a successful notification, or one without an exception, gives false.
	 */
	public boolean checkApnsSocketErr(PushedNotification notification) {

		if (!notification.isSuccessful()) {
			if (notification.getException() != null) {
				String[] responseParts = notification.getException().toString().split(":");
				String err = responseParts[0];
				log.error("APNS err : {}", err);
				if (err.contains("SocketException")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * IOS 이미지 푸시 메시지 변환 유틸 함수
	 * 
	 * @param richImg
	 * @return
	 */

	public String makeImgParams(String richImg) {

		// Null gives an empty string, so callers still add a "c" key.
		if (richImg == null) {
			return "";
		}

		JSONObject imgParamJson = new JSONObject();
		List<String> imgList = new ArrayList<String>();
		// Example: "a.png,b.png" gives {"img":["a.png","b.png"]}, and an empty string gives
		// {"img":[""]}.
		String richImgArray[] = richImg.split(",");

		for (String imgUrl : richImgArray) {
			imgList.add(imgUrl);
		}

		imgParamJson.put("img", imgList);

		return imgParamJson.toJSONString();
	}

	/**
	 * <pre>
	 * rainboots 메시지 생성을 위한 기능 함수
	 * json 포맷으로 구성되어 있음.
	 * </pre>
	 * @param pushMessage
	 * @return
	 */
	protected String makeRainbootsMessage(PushMessage pushMessage) {
		// Builds the JSON text the rainboots server delivers. On any exception, the error is
		// logged and the partly filled JSON is still returned.
		JSONObject messageJson = new JSONObject();

		try {
			// noti_message 항목
			messageJson.put("notiMsg", EmojiParser.parseToUnicode(StringUtils.validString(pushMessage.getPushMsg())));
			messageJson.put("notiTitle", EmojiParser.parseToUnicode(StringUtils.validString(pushMessage.getPushTitle())));

			String pushImage = pushMessage.getPushImg();

			if (pushImage != null && !pushImage.startsWith(HTTP_URL) && HTTP_URL.length() >= pushImage.length()) {
				pushImage = "";
			}

			messageJson.put("notiImg", (pushImage != null) ? pushImage : "");

			// message domain
			messageJson.put("message", pushMessage.getPopupContent());

			// data domain
			messageJson.put("t", pushMessage.getMsgType());
			messageJson.put("i", String.valueOf(pushMessage.getMsgUid()));
			messageJson.put("category", pushMessage.getSpecialPushType());
			messageJson.put("ft", pushMessage.getFrameCycle());
			messageJson.put("c", makeImgParams(pushMessage.getSpecialPushParam()));

			JSONObject json = new JSONObject();

			// The custom key and value go into a nested object. "d" holds it as a JSON string,
			// e.g. "{\"k\":\"v\"}", not as a JSON object.
			if (!StringUtils.isNull(pushMessage.getPushKey())) {
				json.put(pushMessage.getPushKey(), StringUtils.validString(pushMessage.getPushValue()));

			}

			if (!StringUtils.isNull(appInfo.getPushSound())) {
				messageJson.put("sound", appInfo.getPushSound());
			}

			messageJson.put("d", json.toString());

			log.info("rainboots message [{}]", messageJson.toString());
		} catch (Exception e) {
			log.error("exception in makeRainboots messaage", e);
		}

		return messageJson.toString();
	}

	/**
	 * <pre>
	 * 전송전에 유효성 체크를 하는 로직을 분리함.
	 * 
	 * 현재는 3개의 분기만 처리함.
	 * 1. 차단 시간에 해당하는 시간 체크
	 * 2. 수신 거부 동의 타입체크
	 * 3. IOS 토큰값 형식 체크
	 * </pre>
	 * 
	 * @param pushQueue
	 * @param os
	 * @return
	 */
	protected PushResult checkValidation(PushQueue pushQueue, String os) {
		StringBuilder sb = new StringBuilder();
		
		String id = sb //
				.append(pushQueue.getPushId()).append("&&") //
				.append(pushQueue.getDeviceId()).append("&&") //
				.append(pushQueue.getReqUid()).append("&&") //
				.append(pushQueue.getCustId()).toString();

		// 광고성 푸시 전용 차단 시간 체크
		if (checkBlockingTime() == true //
				&& "CC".equals(pushQueue.getReqUid().substring(0, 2))) {

			return new PushResult(appInfo.getAppGrpId(), "4600", id, os, pushQueue.getRowId());
		} else if ("N".equals(pushQueue.getNotiFlag())) {
			// 수신 거부 타겟 발송 제한
			return new PushResult(appInfo.getAppGrpId(), "4400", id, os, pushQueue.getRowId());
		}

		// 플러그인 API 자체적으로 토큰을 검증함.
		if ("I".equals(os) == true) {
			try {
				new BasicDevice(pushQueue.getPushToken());
			} catch (InvalidDeviceTokenFormatException e) {
				return new PushResult(appInfo.getAppGrpId(), "1002", id, os, pushQueue.getRowId());
			}
		}

		return null;
	}

	/**
	 * <pre>
	 * 현재 시간이 자동 차단 시간대에 해당하는지 체크함.
	 * </pre>
	 * 
	 * @return
	 */
	private boolean checkBlockingTime() {
		boolean isBlockingTime = false;
		int nowTime = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		int minTime = 0;
		int maxTime = 0;

		if (appInfo.getAutoBlockStartHour() <= appInfo.getAutoBlockEndHour()) {
			minTime = appInfo.getAutoBlockStartHour();
			maxTime = appInfo.getAutoBlockEndHour();
		} else {
            // 시작 시간이 종료 시간보다 크면 자정을 넘는 구간이므로 결과를 반전함.
            minTime = appInfo.getAutoBlockEndHour();
            maxTime = appInfo.getAutoBlockStartHour();
            isBlockingTime = true; // block 여부
		}

		if (minTime <= nowTime && nowTime < maxTime) {
		    isBlockingTime = !isBlockingTime;
		}

		log.info("autoBlockStart:{}, autoBlockEnd:{}, nowTime:{} / isBlockingTime:{}", new Object[] {appInfo.getAutoBlockStartHour(), appInfo.getAutoBlockEndHour(), nowTime, isBlockingTime});
		return isBlockingTime;
	}
}
