package com.zaltelio.tms.stubs;

import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

/**
 * Starts the stand-ins of the outside push hosts (GCM HTTP, the APNs gateway and feedback service, GCM CCS) on
 * the ports the program's settings point at (config.properties: gcm.send.url, apns.port, apns.feedback.port,
 * xmpp.ccs.port), with the registry and TLS key store the settings name (standin.*). Runs until stopped.
 */
public class StandIns {

    public final GcmHttpStandIn gcmHttp;
    public final ApnsGatewayStandIn apns;
    public final ApnsFeedbackStandIn apnsFeedback;
    public final CcsStandIn ccs;

    public StandIns(Properties config) throws Exception {
        StandInRegistry registry = new StandInRegistry(config.getProperty("standin.registry"));
        String keyStore = config.getProperty("standin.keystore");
        String password = config.getProperty("standin.keystore.password");
        gcmHttp = new GcmHttpStandIn(URI.create(config.getProperty("gcm.send.url")).getPort(), registry);
        gcmHttp.start();
        apns = new ApnsGatewayStandIn(Integer.parseInt(config.getProperty("apns.port")), registry, keyStore, password);
        apnsFeedback = new ApnsFeedbackStandIn(Integer.parseInt(config.getProperty("apns.feedback.port")), apns.unknownTokens,
                keyStore, password);
        ccs = new CcsStandIn(Integer.parseInt(config.getProperty("xmpp.ccs.port")), registry, keyStore, password);
    }

    public void stop() throws Exception {
        gcmHttp.stop();
        apns.stop();
        apnsFeedback.stop();
        ccs.stop();
    }

    public static void main(String[] args) throws Exception {
        Properties config = new Properties();
        try (InputStream in = StandIns.class.getResourceAsStream("/config.properties")) {
            config.load(in);
        }
        new StandIns(config);
        System.out.println("stand-ins started (GCM HTTP, APNs gateway and feedback, GCM CCS)");
        Thread.currentThread().join();
    }
}
