/*
 * Keeps one javapns push manager per iOS app key. The APNs connection opens when the app key is
 * first requested and stays cached until reconnectApns removes and stops it. The gateway host
 * comes from checking the .p12 certificate against the configured production and development CNs,
 * and all apps share one port. Both methods are synchronized, so a lookup-and-open cannot
 * interleave with a removal.
 */
package com.apple.ios.apns;

import com.zaltelio.tms.batch.domain.App;
import com.zaltelio.tms.common.security.SSLChecker;

import java.io.FileInputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javapns.notification.AppleNotificationServerBasicImpl;
import javapns.notification.PushNotificationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

/**
 * iOS 앱 키별 APNs 연결(javapns PushNotificationManager). 운영/개발 gateway 는 인증서의 CN 으로 고른다.
 */
public class ApnsConnectionManager {
	private static final Logger log = LoggerFactory.getLogger(ApnsConnectionManager.class);

	@Value("#{config['tms.apns.production.cn']}")
	protected String productionCN;

	@Value("#{config['tms.apns.development.cn']}")
	protected String developmentCN;

	@Value("#{config['apns.production.host']}")
	protected String apnsProductionHost;

	@Value("#{config['apns.development.host']}")
	protected String apnsDevelopmentHost;

	@Value("#{config['apns.port']}")
	protected int apnsPort;

	/**
	 * An entry is put only after initializeConnection returns, so a failed open leaves no entry
	 * and the next call tries again.
	 */
	private final Map<String, PushNotificationManager> managers = new ConcurrentHashMap<String, PushNotificationManager>();

	/**
	 * The app's connected manager, opened on first use with its .p12 certificate and plain password.
	 */
	public synchronized PushNotificationManager getPushNotificationManager(String iosAppKey, String certPath, String password)
			throws Exception {
		PushNotificationManager manager = managers.get(iosAppKey);
		if (manager == null) {
			// true selects apnsProductionHost and false selects apnsDevelopmentHost.
			boolean isReal = SSLChecker.isProduction(new FileInputStream(certPath), password, productionCN, developmentCN, false);
			manager = new PushNotificationManager();
			manager.initializeConnection(new AppleNotificationServerBasicImpl(certPath, password, "PKCS12",
					isReal ? apnsProductionHost : apnsDevelopmentHost, apnsPort));
			managers.put(iosAppKey, manager);
		}
		return manager;
	}

	/**
	 * Closes the app's connection, so the next getPushNotificationManager opens a new one.
	 */
	public synchronized void reconnectApns(App app) {
		// The key is getAppKey("I"). It must equal the iosAppKey that callers passed when opening,
		// or nothing is found and nothing is closed.
		PushNotificationManager manager = managers.remove(app.getAppKey("I"));
		if (manager != null) {
			try {
				// The entry is already removed, so a failed stop is only logged and the next
				// request still opens a new connection.
				manager.stopConnection();
			} catch (Exception e) {
				log.error("apns connection close error [appKey:{}]", app.getAppKey("I"), e);
			}
		}
	}
}
