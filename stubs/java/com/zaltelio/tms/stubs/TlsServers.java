package com.zaltelio.tms.stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in support (no outside host): a TLS server socket from a PKCS12 key store, each connection
 * handled on its own thread.
 */
public final class TlsServers {

    private TlsServers() {
    }

    public static ServerSocket listen(int port, String keyStore, String password, Consumer<Socket> handler) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        // No client certificate is requested, unlike the APNs gateway, which identifies the sender
        // by one.
        ServerSocket server = context.getServerSocketFactory().createServerSocket(port);
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread worker = new Thread(() -> handler.accept(socket), "stand-in-" + port);
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "stand-in-accept-" + port);
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }
}
