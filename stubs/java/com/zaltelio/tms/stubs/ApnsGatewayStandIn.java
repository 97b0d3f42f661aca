package com.zaltelio.tms.stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Stands in for the APNs gateway (Apple's binary provider protocol over TLS): simple (0) and enhanced (1)
 * notification frames. A wrong token size (5), an empty (4) or oversized (7) payload, a payload that is
 * not a JSON object with "aps" (1) or an unknown command (1) gets the error frame (8, status, identifier)
 * and the connection is closed, as Apple does. A well-formed token that is not registered (credential
 * "apns" in StandInRegistry) is accepted and kept in unknownTokens, which the feedback service reports.
 */
public class ApnsGatewayStandIn {

    /** the delivered notifications: token (hex) and payload. */
    public final List<Map<String, String>> delivered = new CopyOnWriteArrayList<>();
    /** well-formed tokens the gateway did not know, with the time (seconds) it saw them. */
    public final Map<String, Long> unknownTokens = new java.util.concurrent.ConcurrentHashMap<>();

    private final StandInRegistry registry;
    private final ServerSocket server;

    public ApnsGatewayStandIn(int port, StandInRegistry registry, String keyStore, String password) throws Exception {
        this.registry = registry;
        this.server = TlsServers.listen(port, keyStore, password, this::serve);
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve(Socket socket) {
        try (Socket s = socket; DataInputStream in = new DataInputStream(s.getInputStream());
                DataOutputStream out = new DataOutputStream(s.getOutputStream())) {
            while (true) {
                int command = in.read();
                if (command < 0) {
                    return;
                }
                int identifier = 0;
                if (command == 1) {
                    identifier = in.readInt();
                    in.readInt(); // expiry
                } else if (command != 0) {
                    // Command 2, the frame format the real APNs gateway also accepts, counts as
                    // unknown here: it gets status 1 and the connection closes.
                    error(out, 1, 0);
                    return;
                }
                byte[] token = new byte[in.readUnsignedShort()];
                in.readFully(token);
                byte[] payload = new byte[in.readUnsignedShort()];
                in.readFully(payload);
                int status = check(token, payload);
                if (status != 0) {
                    error(out, status, identifier);
                    return;
                }
                deliver(hex(token), new String(payload, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // connection closed by the provider
        }
    }

    private static int check(byte[] token, byte[] payload) {
        if (token.length != 32) {
            return 5;
        } else if (payload.length == 0) {
            return 4;
        } else if (payload.length > 2048) {
            return 7;
        }
        Object json = JSONValue.parse(new String(payload, StandardCharsets.UTF_8));
        return json instanceof JSONObject && ((JSONObject) json).containsKey("aps") ? 0 : 1;
    }

    private void deliver(String token, String payload) {
        if (registry.devices("apns").keySet().stream().noneMatch(token::equalsIgnoreCase)) {
            unknownTokens.put(token, System.currentTimeMillis() / 1000);
            System.out.println("APNs stand-in: unknown token " + token);
            return;
        }
        Map<String, String> delivery = new HashMap<>();
        delivery.put("token", token);
        delivery.put("payload", payload);
        delivered.add(delivery);
        System.out.println("APNs stand-in delivered " + delivery);
    }

    private static void error(DataOutputStream out, int status, int identifier) throws IOException {
        out.writeByte(8);
        out.writeByte(status);
        out.writeInt(identifier);
        out.flush();
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
