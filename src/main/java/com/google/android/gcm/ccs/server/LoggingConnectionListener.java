/*
 * Logs lifecycle events for one XMPPGCMConnection. On a successful automatic reconnection it also
 * clears that connection's draining flag, which makes the connection usable again for the pool
 * lookup in CcsConnectionManager.
 */
package com.google.android.gcm.ccs.server;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingConnectionListener implements ConnectionListener {
	private final static Logger log = LoggerFactory.getLogger(LoggingConnectionListener.class);
	private XMPPGCMConnection connection;
	
	public LoggingConnectionListener(XMPPGCMConnection connection) {		
		this.connection = connection;
	}
	
	@Override
	public void connected(XMPPConnection xmppConnection) {
		log.info("Connected.");
	}
	
	@Override
	public void reconnectionSuccessful() {
		// getConnection treats a draining connection as unusable, so clearing the flag here lets
		// the connection be handed out again.
		if(connection.isDrainning())
			connection.setDrainning(false);
		
		log.info("{} Reconnect SuccesFul", connection.isDrainning() ? "Drainning Connection" : "Conenction");
	}
	
	@Override
	public void reconnectionFailed(Exception e) {
		log.info("Reconnection failed.. ", e);
	}
	
	@Override
	public void reconnectingIn(int seconds) {
		log.info("Reconnecting in {} secs", seconds);
	}
	
	@Override
	public void connectionClosedOnError(Exception e) {
		log.info("Connection closed on error.");
	}
	
	@Override
	public void connectionClosed() {
		// The label shows draining only when the flag is still set at the moment the connection
		// closes.
		log.info("Connection {} closed.", connection.isDrainning() ? "Drainning":"");
	}

	@Override
	public void authenticated(XMPPConnection xmppConnection, boolean resumed) {
		log.info("Connection authenticated.");
	}
}
