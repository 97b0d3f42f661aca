/*
 * Sends Android push messages through the GCM HTTP server library and turns each response into a
 * PushResult row for its queue entry. init must run first for an API key, because it caches the
 * Sender that every send method later looks up by that same key. Each send builds its payload with
 * makeGcmMessage, calls the Sender, and passes the outcome to getGcmResult, which maps GCM error
 * names to numeric codes through the static table. Multicast sends skip entries with blank tokens
 * and pair the results back to the sent entries by position.
 */
package com.zaltelio.tms.batch.service.impl;

import com.google.android.gcm.server.Message;
import com.google.android.gcm.server.MulticastResult;
import com.google.android.gcm.server.Result;
import com.google.android.gcm.server.Sender;
import com.zaltelio.tms.batch.domain.App;
import com.zaltelio.tms.batch.domain.PushMessage;
import com.zaltelio.tms.batch.domain.PushQueue;
import com.zaltelio.tms.batch.domain.PushResult;
import com.zaltelio.tms.batch.service.GcmHttpService;
import com.zaltelio.tms.common.util.StringUtils;
import com.vdurmont.emoji.EmojiParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

/**
 * 
 * @설명 TMS AOS send SDK
 */
public class GcmHttpServiceImpl implements GcmHttpService<PushResult, PushQueue> {
	
	private static final Logger log = LoggerFactory.getLogger(GcmHttpServiceImpl.class);
	
	/**
	 * Senders cached per GCM API key and filled by init. Looking up a key that never went through
	 * init returns null, and each send method catches the exception this causes.
	 */
	ConcurrentHashMap<String, Sender> gcmSenderConcurrentMap = new ConcurrentHashMap<String, Sender>();
	/**
	 * Maps GCM error names to this system's result codes. It is shared by all instances and filled
	 * once in the static block. Names missing from it become "2009" in getGcmResult.
	 */
	public static Map<String, String> GCM_ERROR_CODE_MAP = new ConcurrentHashMap<String, String>();
	
	/**
	 * Supplies the app group id stamped on every PushResult, so init has to run before any send.
	 */
	public App appInfo;

	@Value("#{config['gcm.send.url']}")
	protected String gcmSendUrl;
	
	static {
		GCM_ERROR_CODE_MAP.put("NotRegistered", "2006");
		GCM_ERROR_CODE_MAP.put("QuotaExceeded", "2001");
		GCM_ERROR_CODE_MAP.put("DeviceQuotaExceeded", "2002");
		GCM_ERROR_CODE_MAP.put("MissingRegistration", "2003");
		GCM_ERROR_CODE_MAP.put("InvalidRegistration", "2004");
		GCM_ERROR_CODE_MAP.put("MismatchSenderId", "2005");
		GCM_ERROR_CODE_MAP.put("MessageTooBig", "2007");
		GCM_ERROR_CODE_MAP.put("MissingCollapseKey", "2008");
	}
	
	@Override
	public PushResult sendGcmMessage(PushQueue pushQueue, String gcmApiKey) {
		Message gcmMessage = makeGcmMessage(pushQueue);
		Result result = null;
		try {
			// The Sender retries up to 3 times. Any exception, including one from a missing
			// Sender, leaves result null, and getGcmResult reports that as "2009".
			result = this.gcmSenderConcurrentMap.get(gcmApiKey).send(gcmMessage, pushQueue.getPushToken(), 3);
		} catch (Exception e) {
			log.error("exception in realtime send gcm : {}", e);
		}
		return this.getGcmResult(result, pushQueue);
	}
	@Override
	public List<PushResult> sendGcmMulticastMessage(PushQueue[] rawUser, Message msg, String gcmApiKey) {
		Message message = msg;
		// Without a supplied message, the first entry's payload goes to every device, so rawUser
		// must be non-empty in that case.
		if(message==null) message = makeGcmMessage(rawUser[0]);
		MulticastResult multicastResult = null;
		
		List<String> partialDevices = new ArrayList<String>();
		// users actually sent, in the same order as partialDevices
		List<PushQueue> sentUsers = new ArrayList<PushQueue>();
		for (PushQueue user : rawUser) {
			if(StringUtils.isNull(user.getPushToken())) {
				log.error("GCM empty token is {}", user.getDeviceId());
			} else {
				partialDevices.add(user.getPushToken());
				sentUsers.add(user);
			}
		}
		
		try {
			// Only one retry for the multicast batch.
			multicastResult = this.gcmSenderConcurrentMap.get(gcmApiKey).send(message, partialDevices, 1);
		} catch (Exception e) {
			log.error("multicate send gcm error", e);
			multicastResult = null;
		}
		
		List<PushResult> resultList = new ArrayList<PushResult>();
		if (multicastResult != null) {
			List<Result> results = multicastResult.getResults();
			int size = results.size();
			for (int j = 0; j < size; j++) {
				// Results come back in the order tokens were sent, so index j in results matches
				// sentUsers, not rawUser, because blank-token users were skipped. Their rows get
				// their result after this loop.
				resultList.add(this.getGcmResult(results.get(j), sentUsers.get(j)));
			}
			// a blank-token user was not sent: its result is that of a send that never ran ("2009")
			for (PushQueue user : rawUser) {
				if(StringUtils.isNull(user.getPushToken())) resultList.add(this.getGcmResult(null, user));
			}
		} else {
			// The whole send failed, so every entry, blank-token ones included, gets "4000" with
			// the same &&-joined id that getGcmResult builds.
			StringBuilder sb = new StringBuilder();
			for (PushQueue user : rawUser) {
				sb.setLength(0);
				sb.append(user.getPushId()).append("&&")
					.append(user.getDeviceId()).append("&&")
					.append(user.getReqUid()).append("&&")
					.append(user.getCustId()).toString();
				resultList.add(new PushResult(appInfo.getAppGrpId(), "4000", sb.toString(), "A", user.getRowId()));
			}
		}
		return resultList;
	}
	@Override
	public PushResult getGcmResult(Result result, PushQueue user) {
		String changedToken = null;
		String resultCode = "1000";
		StringBuilder sb = new StringBuilder();
		String id = sb.append(user.getPushId()).append("&&")
				.append(user.getDeviceId()).append("&&")
				.append(user.getReqUid()).append("&&")
				.append(user.getCustId()).toString();
		// Example id: pushId 7, deviceId d1, reqUid u, custId c gives "7&&d1&&u&&c". A null result
		// means no response came back.
		if(result == null)
			 return new PushResult(appInfo.getAppGrpId(), "2009", id, "A", user.getRowId()).setChangedToken(changedToken);
		
		String messageId = result.getMessageId();
		// A message id means delivered: "1000" normally, or "0000" when GCM returned a canonical
		// token, which is passed back as changedToken. Without one it failed, and for example
		// "NotRegistered" maps to "2006".
		if (messageId != null) {
			if (result.getCanonicalRegistrationId() != null) {
				changedToken = result.getCanonicalRegistrationId();
				resultCode = "0000";
			}
		} else {
			String error = result.getErrorCodeName();
			if(GCM_ERROR_CODE_MAP.containsKey(result.getErrorCodeName())) {
				resultCode= GCM_ERROR_CODE_MAP.get(error);
			} else {
				resultCode= "2009";
				log.error("gcm response is unavaliable : {}", result.toString());
			}
		}
		return new PushResult(appInfo.getAppGrpId(), resultCode, id, "A", user.getRowId()).setChangedToken(changedToken);
	}
	
	@Override
	public void init(App appInfo) {
		this.appInfo = appInfo;
		this.appInfo = appInfo;
		if(this.gcmSenderConcurrentMap.get(appInfo.getGcmApiKey()) == null) {
			// The anonymous subclass ignores the URL the library passes in and always connects to
			// the configured gcm.send.url.
			Sender sender = new Sender(appInfo.getGcmApiKey()) {
				@Override
				protected HttpURLConnection getConnection(String url) throws IOException {
					return super.getConnection(gcmSendUrl);
				}
			};
			this.gcmSenderConcurrentMap.put(appInfo.getGcmApiKey(), sender);
		}
	}
	@Override
	public Message makeGcmMessage(PushQueue que) {
		PushMessage pushMessage = que.getPushMessage();
		Message.Builder builder = new Message.Builder();
		// Emoji aliases in the text are turned into Unicode characters before sending.
		builder.addData("notiMsg", EmojiParser.parseToUnicode(pushMessage.getPushMsg()));
		// 따로 푸시 타이틀 값 있으면 넣어줌. 없으면 공백.
		builder.addData("notiTitle", EmojiParser.parseToUnicode(StringUtils.validString(pushMessage.getPushTitle())));
		// 따로 푸시 이미지 값 있으면 넣어줌.
		
		String pushImage = pushMessage.getPushImg();
		if(pushImage != null && !pushImage.startsWith(PushSendServiceImpl.HTTP_URL) 
				&& PushSendServiceImpl.HTTP_URL.length() >= pushImage.length())
			pushImage = "";
		builder.addData("notiImg", pushImage == null ? "" : pushImage);
		// 무조건 추가하는 헤더
		builder.addData("message", StringUtils.validString(pushMessage.getPopupContent()));
		builder.addData("t", StringUtils.validString(pushMessage.getMsgType()));
		builder.addData("i", String.valueOf(pushMessage.getMsgUid()));
		builder.addData("category", StringUtils.validString(pushMessage.getSpecialPushType()));
		builder.addData("ft", StringUtils.validString(pushMessage.getFrameCycle()));
		// "c" carries the special push parameter as an image-list JSON string.
		builder.addData("c", this.makeImgParams(pushMessage.getSpecialPushParam()));
		JSONObject json = new JSONObject();
		if(!StringUtils.isNull(pushMessage.getPushKey()))
			json.put(pushMessage.getPushKey(), StringUtils.validString(pushMessage.getPushValue()));
		// "d" holds one key/value pair when pushKey is set, otherwise "{}".
		builder.addData("d", json.toString());
		builder.delayWhileIdle(false);
		log.info("gcm message [{}]", builder.build().toString());
		
		return builder.build();
	}
	
	/**
	 * Splits a comma-separated list into a JSON array under "img": "a.jpg,b.jpg" gives
	 * {"img":["a.jpg","b.jpg"]}. Null gives an empty string, not JSON.
	 */
	public String makeImgParams(String richImg) {
		if(richImg == null) return "";
		JSONObject imgParamJson = new JSONObject();
		List<String> imgList = new ArrayList<String>();
		String[] richImgArray = richImg.split(",");
		for(String imgUrl : richImgArray) {
			imgList.add(imgUrl);
		}
		
		imgParamJson.put("img", imgList);
		return imgParamJson.toJSONString();
	}
	@Override
	public List<PushResult> sendGcmOne2OneList(Collection<PushQueue> pushQueueCollection, String gcmApiKey) {
		List<PushResult> resList = new ArrayList<PushResult>();
		// The Sender is fetched once. If it is absent, each send throws inside the try and every
		// entry gets "2009". Each entry is sent alone with its own message, unlike the multicast
		// path.
		Sender sender = this.gcmSenderConcurrentMap.get(gcmApiKey);
		for(PushQueue pushQueue : pushQueueCollection) {
			Message gcmMessage = this.makeGcmMessage(pushQueue);
			Result result = null;
			try {
				result = sender.send(gcmMessage, pushQueue.getPushToken(), 3);
			} catch (Exception e) {
				log.error("exception in realtime send gcm : {}", e);
			}
			resList.add(this.getGcmResult(result, pushQueue));	
		}
		return resList;
	}
	@Override
	public void setServerId(String serverId) {
		
		
	}

}
