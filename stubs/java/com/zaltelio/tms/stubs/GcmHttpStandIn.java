package com.zaltelio.tms.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Stands in for the GCM HTTP send endpoint (POST /gcm/send, "Authorization: key=API key"), in its two
 * forms: form-encoded (registration_id, data.*) answered "id=..." or "Error=...", and JSON
 * (registration_ids, data) answered with one result per token. An unknown API key gets 401, a JSON body
 * that is not an object or has non-string data values 400. Per token: missing is MissingRegistration,
 * malformed InvalidRegistration, not registered under the key (StandInRegistry) NotRegistered; the rest
 * are delivered and given a message id.
 */
public class GcmHttpStandIn {

    /** what was delivered: the token, then the data. */
    public final List<Map<String, Object>> delivered = new CopyOnWriteArrayList<>();

    private final StandInRegistry registry;
    private final HttpServer server;
    private final AtomicLong messageSeq = new AtomicLong(System.currentTimeMillis());

    public GcmHttpStandIn(int port, StandInRegistry registry) throws IOException {
        this.registry = registry;
        this.server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/gcm/send", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String apiKey = auth != null && auth.startsWith("key=") ? auth.substring(4) : "";
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "Method Not Allowed");
        } else if (!registry.hasCredential(apiKey)) {
            reply(exchange, 401, "Unauthorized");
        } else if (contentType.startsWith("application/json")) {
            Object request = JSONValue.parse(body);
            if (!(request instanceof JSONObject) || !(((JSONObject) request).get("registration_ids") instanceof JSONArray)
                    || !stringValues((Map<?, ?>) ((JSONObject) request).get("data"))) {
                reply(exchange, 400, "Bad Request");
                return;
            }
            Map<?, ?> data = (Map<?, ?>) ((JSONObject) request).get("data");
            JSONArray results = new JSONArray();
            int success = 0;
            for (Object token : (JSONArray) ((JSONObject) request).get("registration_ids")) {
                String error = send(apiKey, (String) token, data);
                JSONObject result = new JSONObject();
                result.put(error == null ? "message_id" : "error", error == null ? nextMessageId() : error);
                results.add(result);
                success += error == null ? 1 : 0;
            }
            JSONObject response = new JSONObject();
            response.put("multicast_id", messageSeq.incrementAndGet());
            response.put("success", success);
            response.put("failure", results.size() - success);
            // Here canonical_ids is always 0 and no result carries a registration_id, whereas GCM
            // reports a canonical token when a device has a newer registration.
            response.put("canonical_ids", 0);
            response.put("results", results);
            reply(exchange, 200, response.toJSONString());
        } else {
            Map<String, String> form = new HashMap<>();
            Map<String, String> data = new HashMap<>();
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
                if (kv[0].startsWith("data.")) {
                    data.put(kv[0].substring(5), value);
                } else {
                    form.put(kv[0], value);
                }
            }
            // In both request forms, options such as dry_run or time_to_live are ignored, so a dry
            // run is still recorded as delivered here, unlike GCM, which delivers nothing for it.
            String error = send(apiKey, form.get("registration_id"), data);
            reply(exchange, 200, error == null ? "id=" + nextMessageId() : "Error=" + error);
        }
    }

    /** null when delivered, otherwise the GCM error name. */
    private String send(String apiKey, String token, Map<?, ?> data) {
        if (token == null || token.isEmpty()) {
            return "MissingRegistration";
        } else if (!token.matches("[A-Za-z0-9_:\\-]{20,}")) {
            return "InvalidRegistration";
        } else if (!registry.devices(apiKey).containsKey(token)) {
            return "NotRegistered";
        }
        Map<String, Object> delivery = new HashMap<>();
        delivery.put("token", token);
        delivery.put("data", data);
        delivered.add(delivery);
        System.out.println("GCM HTTP stand-in delivered " + delivery);
        return null;
    }

    private static boolean stringValues(Map<?, ?> data) {
        return data == null || data.values().stream().allMatch(v -> v instanceof String);
    }

    private String nextMessageId() {
        return "0:" + messageSeq.incrementAndGet() + "%" + Long.toHexString(messageSeq.get() * 31);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
