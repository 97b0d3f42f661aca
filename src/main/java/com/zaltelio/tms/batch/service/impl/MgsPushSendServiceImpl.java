/*
 * Sends push requests through a message queue when the use.mgs.public.push flag is on, and
 * otherwise hands every overridden call to the parent PushSendServiceImpl. The two request
 * variants share one flow. Each row is validated first. iOS rows go into an APNS request. Non-iOS
 * rows are collected in a map, optionally sent through Rainboots via sendRainboots, and then
 * either added to a GCM request (when isGcmReSend) or recorded with code 8000. The APNS and GCM
 * requests are published through mgsProducer only at the end, and only if they hold payloads. In
 * queue mode, request relies on appInfo, which init assigns.
 */
package com.zaltelio.tms.batch.service.impl;

import com.zaltelio.rainboots.proto.messages.PushProtos;
import com.zaltelio.tms.batch.domain.App;
import com.zaltelio.tms.batch.domain.PushMessage;
import com.zaltelio.tms.batch.domain.PushQueue;
import com.zaltelio.tms.batch.domain.PushResult;
import com.zaltelio.tms.batch.service.MqProducer;
import com.zaltelio.tms.common.util.StringUtils;
import com.zaltelio.tms.mq.model.MgsPush;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * MQ 기반 푸쉬 서버 REQUEST 처리 클래스
 *
 */
public class MgsPushSendServiceImpl extends PushSendServiceImpl {

    private static final Logger log = LoggerFactory.getLogger(MgsPushSendServiceImpl.class);

    @Autowired
    private MqProducer mgsProducer;

    /**
     * When false, init, close, both request variants and sendWakeupGcm all delegate to the parent;
     * the constructors do not check it.
     */
    @Value("#{config['use.mgs.public.push']}")
    protected boolean useMgsPublicPush;

    public MgsPushSendServiceImpl() {
        log.debug("MQPushSendServiceImpl :{} instance generate hashCode:{}", serverName, hashCode());
    }

    public MgsPushSendServiceImpl(String serverName) {
        super(serverName);
    }

    @Override
    public synchronized void init(App appInfo) {
        if(!useMgsPublicPush) {
            super.init(appInfo);
        } else {
            this.appInfo = appInfo;
            String[] denyAppVersions = appInfo.getDenyAppVersion().split(",");
            for(String denyAppVer : denyAppVersions) {
                denyAppVersionMap.put(denyAppVer, true);
            }
        }
    }

    @Override
    public void close() {
        // In queue mode close does nothing, since init did not run the parent setup here.
        if(!useMgsPublicPush) {
            super.close();
        }
    }

    @Override
    public java.util.List<PushResult> request(List<? extends PushQueue> list, boolean isGcmReSend, boolean unActivePublish, boolean useWakeupGcm) {
        if(!useMgsPublicPush) {
            return super.request(list, isGcmReSend, unActivePublish, useWakeupGcm);
        }

        // Keyed by pushId + "_" + deviceId. Two rows with the same pair collapse into one entry,
        // so only the last one is sent and reported for Android.
        Map<String, PushQueue> reqAndroidUserMap = new HashMap<>();
        List<PushResult> pushResultList = new ArrayList<>();
        
        PushProtos.PushRequest.Builder builder = PushProtos.PushRequest.newBuilder();
        String androidAppKey = appInfo.getAppKey("A");
        // The shared Rainboots header is filled only when Rainboots is enabled, the Android app
        // key is present and the private flag is RAINBOOTS_RUN. Payloads are added later under a
        // similar check.
        if(privateService.useRainboots()
                && !StringUtils.isNull(androidAppKey)
                && RAINBOOTS_RUN.equals(appInfo.getPrivateFlag())) {
            builder.setAppkey(androidAppKey);
            builder.setAlias(serverName);
            builder.setType(PushProtos.PushRequest.PushType.ONE2ONE);
            builder.setQosLevel(PushProtos.PushRequest.QosLevel.valueOf(privateQosLevel));
            builder.setUnActivePublish(unActivePublish);
        }

        int denyAppVerCount = 0;

        MgsPush.Request.Builder gcmRequestBuilder = null;
        MgsPush.Request.Builder apnsRequestBuilder = null;
        
        // A queue request exists only for an OS whose app key is set. Without one, that OS's
        // payloads are never added or published, but those rows are still reported with 3001.
        if(appInfo.getAppKey("A") != null) {
            gcmRequestBuilder = MgsPush.Request.newBuilder()
                    .setAppKey(appInfo.getAppKey("A"))
                    .setAckMode(MgsPush.Request.AckMode.ACK)
                    .setPushChnType(MgsPush.PushChnType.GCM)
                    .setSendType(MgsPush.Request.SendType.ONE2ONE);
        }
        if(appInfo.getAppKey("I") != null) {
            apnsRequestBuilder = MgsPush.Request.newBuilder()
                    .setAppKey(appInfo.getAppKey("I"))
                    .setAckMode(MgsPush.Request.AckMode.ACK)
                    .setPushChnType(MgsPush.PushChnType.APNS)
                    .setSendType(MgsPush.Request.SendType.ONE2ONE);
        }

        MgsPush.PushPayload.Builder pushPayloadBuilder = MgsPush.PushPayload.newBuilder();
        StringBuilder sb = new StringBuilder();

        String id = null;
        for(PushQueue pushQueue : list) {
            sb.setLength(0);
            // The id joins four fields with "&&". For example, pushId 10, deviceId 55, reqUid 7
            // and custId C1 give "10&&55&&7&&C1". The same string is the payload id and the
            // PushResult id.
            id = sb.append(pushQueue.getPushId()).append("&&")
                    .append(pushQueue.getDeviceId()).append("&&")
                    .append(pushQueue.getReqUid()).append("&&")
                    .append(pushQueue.getCustId()).toString();

            // The payload builder is reused across rows, so it must be cleared to drop the
            // previous row's token and message.
            pushPayloadBuilder.clear();
            
            // A non-null result means the row was rejected. That result is kept and nothing is
            // sent for the row.
            PushResult pushResult = checkValidation(pushQueue, appInfo.getOs(pushQueue.getAppId()));
            if (pushResult != null) {
                pushResultList.add(pushResult);
                continue;
            }

            // Only OS "I" goes to APNS. Every other value, including an unknown OS, takes the
            // Android path.
            if("I".equals(appInfo.getOs(pushQueue.getAppId()))) {
                pushPayloadBuilder.setToken(pushQueue.getPushToken())
                        .setId(id)
                        .setApnsMessage(makeApnsMqMessage(pushQueue.getPushMessage()));
                if(apnsRequestBuilder != null) {
                    apnsRequestBuilder.addPayload(pushPayloadBuilder.build());
                }
                // 3001 is recorded as soon as the payload is queued into the builder, before
                // anything is published.
                pushResultList.add(new PushResult(appInfo.getAppGrpId(), "3001", id, "I", pushQueue.getRowId()));
            } else {
                com.zaltelio.rainboots.proto.messages.PushProtos.PushRequest.Payload.Builder payloadBuilder = com.zaltelio.rainboots.proto.messages.PushProtos.PushRequest.Payload
                        .newBuilder();
                if(privateService.useRainboots()
                        && RAINBOOTS_RUN.equals(appInfo.getPrivateFlag())) {
                    payloadBuilder.setId(id);
                    // Rainboots addresses the device by its device id, not by the push token.
                    payloadBuilder.setToken(String.valueOf(pushQueue.getDeviceId()));
                    payloadBuilder.setTimeToLive(pushQueue.getPushMessage().getPushTtl());
                    // Per-recipient Rainboots payloads always use message id 0.
                    payloadBuilder.setMsgId(0);
                    String realTimeRainbootsMsg = makeRainbootsMessage(pushQueue.getPushMessage());

                    log.debug("realtime rainboots send message : {}", realTimeRainbootsMsg);
                    payloadBuilder.setMessage(realTimeRainbootsMsg);

                    builder.addPayload(payloadBuilder.build());
                }

                // Every non-iOS row enters the map whether or not a Rainboots payload was built,
                // so the GCM or 8000 branches below can still see it.
                reqAndroidUserMap.put(pushQueue.getPushId() + "_" + pushQueue.getDeviceId(), pushQueue);
            }

        }
        if (denyAppVerCount > 0) {
            log.info("deny app version filter count : {}", denyAppVerCount);
        }


        if (reqAndroidUserMap.size() > 0) {
            // RAINBOOTS 개인화
            if(privateService.useRainboots()
                    && RAINBOOTS_RUN.equals(appInfo.getPrivateFlag())
                    && builder.getPayloadCount() > 0) {
                long startTime = System.currentTimeMillis();
                if (log.isDebugEnabled()) {
                    log.debug("rainboots reqeust : {}", builder.build());
                }
                // The wakeup flag is passed as false in this path, regardless of the useWakeupGcm
                // argument.
                List<PushResult> rainbootsResult = sendRainboots(reqAndroidUserMap, builder.build(), isGcmReSend, false);
                pushResultList.addAll(rainbootsResult);
                if (log.isDebugEnabled()) {
                    log.debug("SEND PUSH RAINBOOTS REQUEST DURATION TIME :{}", System.currentTimeMillis() - startTime);
                }
            }

            // GCM 개인화
            if(!reqAndroidUserMap.isEmpty() && isGcmReSend) {
                Collection<PushQueue> androidList = reqAndroidUserMap.values();
                for(PushQueue gcmPushQueue : androidList) {
                    sb.setLength(0);
                    id = sb.append(gcmPushQueue.getPushId()).append("&&")
                            .append(gcmPushQueue.getDeviceId()).append("&&")
                            .append(gcmPushQueue.getReqUid()).append("&&")
                            .append(gcmPushQueue.getCustId()).toString();

                    // The builder is cleared, so an iOS row's APNs message set above is not carried over.
                    pushPayloadBuilder.clear().setId(id)
                            .setToken(StringUtils.validString(gcmPushQueue.getPushToken()))
                            .setGcmMessage(makeGcmMqMessage(gcmPushQueue.getPushMessage()));
                    if(gcmRequestBuilder != null) {
                        gcmRequestBuilder.addPayload(pushPayloadBuilder.build());
                    }
                    pushResultList.add(new PushResult(appInfo.getAppGrpId(), "3001", id, "A", gcmPushQueue.getRowId()));
                }
            } else if(reqAndroidUserMap.size() > 0) {
                log.error("reqAndroidUserMap size :{} gcmReSendFlag:{}", reqAndroidUserMap.size(), isGcmReSend);
                Collection<PushQueue> androidList = reqAndroidUserMap.values();
                for(PushQueue pushQueue : androidList) {
                    sb.setLength(0);
                    id = sb.append(pushQueue.getPushId()).append("&&")
                            .append(pushQueue.getDeviceId()).append("&&")
                            .append(pushQueue.getReqUid()).append("&&")
                            .append(pushQueue.getCustId()).toString();
                    pushResultList.add(new PushResult(appInfo.getAppGrpId(), "8000", id, "A", pushQueue.getRowId()));
                }
            }
        }
        // APNS is published before GCM, and each only when it has payloads. This log line
        // serializes the whole APNS request at info level.
        if(apnsRequestBuilder != null && !apnsRequestBuilder.getPayloadList().isEmpty()) {
            log.info("mgs apns public push send [payloadSize:{}, payload:{}]", apnsRequestBuilder.getPayloadList().size(), apnsRequestBuilder.build().toString());
            mgsProducer.send(apnsRequestBuilder.build());
        }

        if(gcmRequestBuilder != null && !gcmRequestBuilder.getPayloadList().isEmpty()) {
            log.info("mgs gcm public push send [payloadSize:{}]", gcmRequestBuilder.getPayloadList().size());
            mgsProducer.send(gcmRequestBuilder.build());
        }
        return pushResultList;
    }

    /**
     * Title and body are joined with a newline into one APNS text field (the body alone without a
     * title). The custom key/value pair is added only when a push key is present.
     */
    private MgsPush.ApnsMessage makeApnsMqMessage(PushMessage pushMessage) {

        MgsPush.ApnsMessage.Builder apnsMsgBuilder = MgsPush.ApnsMessage.newBuilder();
        // For example, title "Sale" and message "50% off" give "Sale\n50% off".
        apnsMsgBuilder.setMessage(StringUtils.isNull(pushMessage.getPushTitle()) ? pushMessage.getPushMsg()
                        : pushMessage.getPushTitle() + "\n" + pushMessage.getPushMsg())
                .setSound(StringUtils.validString(appInfo.getPushSound()))
                .setMsgType(pushMessage.getMsgType())
                .setMsgId(String.valueOf(pushMessage.getMsgUid()));
        if(!StringUtils.isNull(pushMessage.getPushKey())) {
            apnsMsgBuilder.setPushKey(pushMessage.getPushKey())
                    .setPushValue(StringUtils.validString(pushMessage.getPushValue()));
        }
        return apnsMsgBuilder.build();
    }

    private MgsPush.GcmMessage makeGcmMqMessage(PushMessage pushMessage) {
        // Builds a GCM message. Text fields pass through validString, and delayWhileIdle is always
        // false. The push data is a JSON object with at most one key: key "url" with value "x"
        // gives {"url":"x"}, and no key gives "{}".
        MgsPush.GcmMessage.Builder gcmMsgBuilder = MgsPush.GcmMessage.newBuilder();
        gcmMsgBuilder.setTimeToLive(pushMessage.getPushTtl())
                .setDelayWhileIdle(false)
                .setPushNotiMsg(StringUtils.validString(pushMessage.getPushMsg()))
                .setPushRichContent(StringUtils.validString(pushMessage.getPopupContent()))
                .setPushNotiTitle(StringUtils.validString(pushMessage.getPushTitle()))
                .setPushNotiImg(StringUtils.validString(pushMessage.getPushImg()))
                .setMsgType(pushMessage.getMsgType())
                .setMsgId(pushMessage.getMsgUid());
        JSONObject json = new JSONObject();
        if(!StringUtils.isNull(pushMessage.getPushKey())) {
            json.put(pushMessage.getPushKey(), StringUtils.validString(pushMessage.getPushValue()));
        }
        gcmMsgBuilder.setPushData(json.toString());
        return gcmMsgBuilder.build();
    }

    @Override 
    public List<PushResult> request(List<? extends PushQueue> list, PushMessage pushMessage, boolean isGcmReSend, boolean unActivePublish, boolean useWakeupGcm) {
        if(!useMgsPublicPush) {
            return super.request(list, pushMessage, isGcmReSend, unActivePublish, useWakeupGcm);
        }
        
        Map<String, PushQueue> reqAndroidUserMap = new HashMap<>();
        List<PushResult> pushResultList = new ArrayList<>();

        PushProtos.PushRequest.Builder privateReqBuilder = PushProtos.PushRequest.newBuilder();
        //RAINBOOTS 공통 설정
        if (privateService.useRainboots()
                && appInfo.getAppKey("A") != null
                && RAINBOOTS_RUN.equals(appInfo.getPrivateFlag())) {
            privateReqBuilder.setAppkey(appInfo.getAppKey("A"));
            privateReqBuilder.setAlias(serverName);
            privateReqBuilder.setType(PushProtos.PushRequest.PushType.BROADCAST);
            // msgUid must parse as a long, or parseLong throws. The value is reduced modulo
            // Short.MAX_VALUE (32767): for example, 100000 % 32767 = 1699.
            privateReqBuilder.setMsgId((int) (Long.parseLong(pushMessage.getMsgUid()) % Short.MAX_VALUE));    // short 범위로 변환
            privateReqBuilder.setQosLevel(PushProtos.PushRequest.QosLevel.valueOf(privateQosLevel));
            privateReqBuilder.setUnActivePublish(unActivePublish);
            // TTL is set only when it is positive. Zero or a negative value leaves the request's
            // default.
            if(pushMessage.getPushTtl() > 0) {
                privateReqBuilder.setTimeToLive(pushMessage.getPushTtl());
            }

            String rainbootsBulkMsg = makeRainbootsMessage(pushMessage);
            privateReqBuilder.setMessage(rainbootsBulkMsg);
        }

        // Unlike the per-recipient variant, the GCM and APNS messages are attached to the request
        // itself. The payloads added later hold only the id and token.
        MgsPush.Request.Builder mgsGcmRequestBuilder = null;
        MgsPush.Request.Builder apnsRequestBuilder = null;


        if(appInfo.getAppKey("A") != null) {
            mgsGcmRequestBuilder = MgsPush.Request.newBuilder()
                    .setAppKey(appInfo.getAppKey("A"))
                    .setAckMode(MgsPush.Request.AckMode.ACK)
                    .setSendType(MgsPush.Request.SendType.MULTICAST)
                    .setGcmMessage(makeGcmMqMessage(pushMessage))
                    .setPushChnType(MgsPush.PushChnType.GCM);
        }
        if(appInfo.getAppKey("I") != null) {
            apnsRequestBuilder = MgsPush.Request.newBuilder()
                    .setAppKey(appInfo.getAppKey("I"))
                    .setAckMode(MgsPush.Request.AckMode.ACK)
                    .setSendType(MgsPush.Request.SendType.MULTICAST)
                    .setApnsMessage(makeApnsMqMessage(pushMessage))
                    .setPushChnType(MgsPush.PushChnType.APNS);
        }

        MgsPush.PushPayload.Builder mgsPublicPayloadBuilder = MgsPush.PushPayload.newBuilder();
        StringBuilder sb = new StringBuilder();

        String id = null;
        Iterator<? extends PushQueue> iterator = list.iterator();
        while (iterator.hasNext()) {

            PushQueue pushQueue = iterator.next();
            mgsPublicPayloadBuilder.clear();

            // 아이디 생성
            sb.setLength(0);
            id = sb.append(pushQueue.getPushId()).append("&&")
                    .append(pushQueue.getDeviceId()).append("&&")
                    .append(pushQueue.getReqUid()).append("&&")
                    .append(pushQueue.getCustId()).toString();

            // Rejected rows are reported and skipped before they are routed to APNS or Android.
            PushResult pushResult = checkValidation(pushQueue, appInfo.getOs(pushQueue.getAppId()));
            if (pushResult != null) {
                pushResultList.add(pushResult);
                continue;
            }

            mgsPublicPayloadBuilder.clear();
            if("I".equals(appInfo.getOs(pushQueue.getAppId()))) {
                if(apnsRequestBuilder != null) {
                    // The APNS payload needs only the id and push token, because the message is
                    // already on apnsRequestBuilder.
                    apnsRequestBuilder.addPayload(mgsPublicPayloadBuilder.setId(id).setToken(pushQueue.getPushToken()).build());
                }
                pushResultList.add(new PushResult(appInfo.getAppGrpId(), "3001", id, "I", pushQueue.getRowId()));
            } else {
                // The row is recorded as Android before the Rainboots check, so the GCM or 8000
                // handling below covers it either way.
                reqAndroidUserMap.put(pushQueue.getPushId() + "_" + pushQueue.getDeviceId(), pushQueue);

                if(privateService.useRainboots()
                        && RAINBOOTS_RUN.equals(appInfo.getPrivateFlag())) {
                    com.zaltelio.rainboots.proto.messages.PushProtos.PushRequest.Payload.Builder payloadBuilder = com.zaltelio.rainboots.proto.messages.PushProtos.PushRequest.Payload
                            .newBuilder();
                    // Rainboots broadcast payloads hold only the id and the device id. The message
                    // was set once on privateReqBuilder.
                    payloadBuilder.setId(id)
                            .setToken(String.valueOf(pushQueue.getDeviceId()));

                    privateReqBuilder.addPayload(payloadBuilder.build());
                }
            }

        }

        if(!reqAndroidUserMap.isEmpty()) {
            // RAINBOOTS 발송
            if (privateService.useRainboots()
                    && RAINBOOTS_RUN.equals(appInfo.getPrivateFlag())
                    && privateReqBuilder.getPayloadCount() > 0) {
                long startTime = System.currentTimeMillis();
                // Here the caller's useWakeupGcm is passed through, unlike in the per-recipient
                // variant.
                List<PushResult> rainbootsResult = sendRainboots(reqAndroidUserMap, privateReqBuilder.build(), isGcmReSend, useWakeupGcm);
                pushResultList.addAll(rainbootsResult);

                log.info("send rainboots [size:{}, elapseTime:{}]", reqAndroidUserMap.size(), System.currentTimeMillis() - startTime);
            }
            // GCM payloads carry only the id and token; the shared GCM message is already on
            // mgsGcmRequestBuilder.
            if (isGcmReSend) {
                Collection<PushQueue> androidList = reqAndroidUserMap.values();
                for (PushQueue pushQueue : androidList) {
                    sb.setLength(0);
                    id = sb.append(pushQueue.getPushId()).append("&&")
                            .append(pushQueue.getDeviceId()).append("&&")
                            .append(pushQueue.getReqUid()).append("&&")
                            .append(pushQueue.getCustId()).toString();

                    mgsPublicPayloadBuilder.clear();
                    mgsPublicPayloadBuilder.setId(id)
                            .setToken(StringUtils.validString(pushQueue.getPushToken()));
                    if(mgsGcmRequestBuilder != null) {
                        mgsGcmRequestBuilder.addPayload(mgsPublicPayloadBuilder.build());
                    }
                    pushResultList.add(new PushResult(appInfo.getAppGrpId(), "3001", id, "A", pushQueue.getRowId()));
                }
            } else if(!reqAndroidUserMap.isEmpty()) {
                log.error("reqAndroidUserMap size :{} reqAndroidUserMap.values():{}, gcmReSendFlag:{}", reqAndroidUserMap.size(), reqAndroidUserMap.values().size(), isGcmReSend);
                Collection<PushQueue> androidList = reqAndroidUserMap.values();
                for (PushQueue pushQueue : androidList) {
                    sb.setLength(0);
                    id = sb.append(pushQueue.getPushId()).append("&&")
                            .append(pushQueue.getDeviceId()).append("&&")
                            .append(pushQueue.getReqUid()).append("&&")
                            .append(pushQueue.getCustId()).toString();
                    pushResultList.add(new PushResult(appInfo.getAppGrpId(), "8000", id, "A", pushQueue.getRowId()));
                }
            }
        }

        // The publish order and the empty-payload checks match the per-recipient variant.
        if(apnsRequestBuilder != null && !apnsRequestBuilder.getPayloadList().isEmpty()) {
            log.info("mgs apns public push send [payloadSize:{}]", apnsRequestBuilder.getPayloadList().size());
            mgsProducer.send(apnsRequestBuilder.build());
        }

        if(mgsGcmRequestBuilder != null && !mgsGcmRequestBuilder.getPayloadList().isEmpty()) {
            log.info("mgs gcm public push send [payloadSize:{}]", mgsGcmRequestBuilder.getPayloadList().size());
            mgsProducer.send(mgsGcmRequestBuilder.build());
        }

        return pushResultList;
    }

    @Override
    protected void sendWakeupGcm(com.zaltelio.rainboots.proto.messages.PushProtos.PushRequest pushRequest, Map<String, PushQueue> androidMap){
        if(useMgsPublicPush) {
            long startTime = System.currentTimeMillis();

            Collection<PushQueue> wakeupGcmList = androidMap.values();
            MgsPush.Request.Builder wakeupRequestBuilder = MgsPush.Request.newBuilder()
                    .setAppKey(appInfo.getAppKey("A"))
                    .setAckMode(MgsPush.Request.AckMode.NOACK)
                    .setSendType(MgsPush.Request.SendType.MULTICAST)
                    .setPushChnType(MgsPush.PushChnType.GCM);

            MgsPush.PushPayload.Builder payloadBuilder = MgsPush.PushPayload.newBuilder();
            for(PushQueue wakeUpQueue : wakeupGcmList) {
                payloadBuilder.clear();
                wakeupRequestBuilder.addPayload(
                        payloadBuilder.setId(String.valueOf(wakeUpQueue.getPushId()))
                                .setToken(StringUtils.validString(wakeUpQueue.getPushToken())).build()
                );
            }

            // Nothing is published when the map is empty.
            if(!wakeupRequestBuilder.getPayloadList().isEmpty()) {
                log.info("mgs gcm wakeup public push send [payloadSize:{}]", wakeupRequestBuilder.getPayloadList().size());
                mgsProducer.send(wakeupRequestBuilder.build());
            }

            long gcmWakeUpPushElapsedTime = System.currentTimeMillis() - startTime;
            log.info("gcm wakeup push count : {} elapsedTime : {}", pushRequest.getPayloadCount(),
                    gcmWakeUpPushElapsedTime);
        } else {
            super.sendWakeupGcm(pushRequest, androidMap);
        }
    }
}
