package com.zaltelio.tms.stubs;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocket;

/**
 * Stands in for the APNs feedback service (Apple's binary feedback protocol over TLS). On each connection it
 * sends one tuple per token that the APNs gateway stand-in found unknown (its unknownTokens): the time it saw
 * the token (4 bytes, seconds), the token length (2 bytes) and the token (32 bytes), then closes the
 * connection. The tokens it has sent leave the list, as Apple clears the list it has reported.
 */
public class ApnsFeedbackStandIn {

    private final Map<String, Long> unknownTokens;
    private final ServerSocket server;

    public ApnsFeedbackStandIn(int port, Map<String, Long> unknownTokens, String keyStore, String password) throws Exception {
        this.unknownTokens = unknownTokens;
        this.server = TlsServers.listen(port, keyStore, password, this::serve);
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve(Socket socket) {
        Map<String, Long> sent = new HashMap<>(unknownTokens);
        // the tokens are sent once the connection is up, then the list is cleared of them
        try (Socket s = socket;
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()))) {
            ((SSLSocket) s).startHandshake();
            for (Map.Entry<String, Long> dead : sent.entrySet()) {
                byte[] token = bytes(dead.getKey());
                out.writeInt(dead.getValue().intValue());
                out.writeShort(token.length);
                out.write(token);
            }
            out.flush();
        } catch (IOException e) {
            return; // the provider went away: the tokens stay for its next connection
        }
        sent.forEach(unknownTokens::remove);
        System.out.println("APNs feedback stand-in reported " + sent.keySet());
    }

    private static byte[] bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
