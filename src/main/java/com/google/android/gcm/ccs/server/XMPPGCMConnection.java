/*
 * A Smack TCP connection that also carries GCM state: the API key and project number it logged in
 * with, and status flags, three of them volatile so that writes from one thread are seen by
 * others. Lombok @Data generates the accessors, and equality ignores the superclass.
 */
package com.google.android.gcm.ccs.server;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
@EqualsAndHashCode(callSuper=false)
public class XMPPGCMConnection extends XMPPTCPConnection{
	private final static Logger log = LoggerFactory.getLogger(XMPPGCMConnection.class);
	private final static int MAX_MESSAGES_PER_CONNECTION = 200;
	
	private volatile boolean isDrainning = false;
	private boolean isRunning = false;
	private volatile boolean isOveflowPendingMessage = false;
	private volatile boolean isBusy = false;
	private String apiKey;
	private Long projectNumber;
			
	public XMPPGCMConnection(XMPPTCPConnectionConfiguration config) {
		super(config);
	}
		
}
