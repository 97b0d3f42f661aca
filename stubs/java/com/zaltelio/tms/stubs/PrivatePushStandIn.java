package com.zaltelio.tms.stubs;

import com.zaltelio.rainboots.proto.messages.PushProtos.PushRequest;
import com.zaltelio.rainboots.proto.messages.PushProtos.PushResponse;
import com.zaltelio.rainboots.proto.messages.PushProtos.PushResponse.ResultType;
import com.zaltelio.tms.batch.service.PrivatePushService;

import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * Stands in for the private push server and its client (PrivatePushService). It answers each payload of
 * a request from the devices registered under the app key (StandInRegistry; the payload token is the
 * device id): an unknown device is INVALID_TOKEN, an inactive one UNACTIVED_TOKEN (held as SUCCESS when
 * the request asks to publish to inactive devices), a message that is not JSON INVALID_MESSAGE, an
 * unknown app key fails the whole request. Each delivery leaves its feedback in Redis
 * ("feedbacks:appKey", JSON with request_id, status, send_time, recv_time), as the feedback job reads it.
 */
public class PrivatePushStandIn implements PrivatePushService<PushResponse, PushRequest> {
    private static final Logger log = LoggerFactory.getLogger(PrivatePushStandIn.class);

    @Value("#{config['private.push.use']}")
    private boolean use;

    @Value("#{config['standin.registry']}")
    private String registryFile;

    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    private volatile boolean running;

    @Override
    public PushResponse request(PushRequest request) {
        StandInRegistry registry = new StandInRegistry(registryFile);
        if (!registry.hasCredential(request.getAppkey())) {
            return PushResponse.newBuilder().setResult(ResultType.INVALID_APPKEY).build();
        }
        Map<String, String> devices = registry.devices(request.getAppkey());
        PushResponse.Builder response = PushResponse.newBuilder().setResult(ResultType.SUCCESS);
        for (PushRequest.Payload payload : request.getPayloadList()) {
            String message = request.getType() == PushRequest.PushType.BROADCAST ? request.getMessage() : payload.getMessage();
            String state = devices.get(payload.getToken());
            ResultType result;
            if (!(JSONValue.parse(message) instanceof JSONObject)) {
                result = ResultType.INVALID_MESSAGE;
            } else if (state == null) {
                result = ResultType.INVALID_TOKEN;
            } else if ("inactive".equals(state) && !request.getUnActivePublish()) {
                result = ResultType.UNACTIVED_TOKEN;
            } else {
                result = ResultType.SUCCESS;
                if (!"inactive".equals(state)) {
                    deliver(request.getAppkey(), payload.getId(), payload.getToken(), message);
                }
            }
            response.addPayload(PushResponse.Payload.newBuilder().setId(payload.getId()).setResult(result));
        }
        return response.build();
    }

    private void deliver(String appKey, String id, String device, String message) {
        log.info("private push delivered [appKey:{}, device:{}, message:{}]", appKey, device, message);
        String now = String.valueOf(System.currentTimeMillis());
        JSONObject feedback = new JSONObject();
        feedback.put("request_id", id);
        feedback.put("status", "1000");
        feedback.put("send_time", now);
        feedback.put("recv_time", now);
        redisTemplate.opsForList().rightPush("feedbacks:" + appKey, feedback.toJSONString());
    }

    @Override
    public boolean useRainboots() {
        return use;
    }

    @Override
    public void init() {
    }

    @Override
    public void connect() {
        running = true;
    }

    @Override
    public void disconnect() {
        running = false;
    }

    @Override
    public void setRunning(boolean isRun) {
        running = isRun;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean isActive() {
        return use;
    }
}
