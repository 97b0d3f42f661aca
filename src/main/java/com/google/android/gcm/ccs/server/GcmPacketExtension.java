/*
 * Carries a CCS JSON string as the gcm XML extension element in the google:mobile:data namespace.
 * The same type reads received JSON (getJson) and wraps outgoing JSON into a message stanza
 * (toPacket).
 */
package com.google.android.gcm.ccs.server;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.StringUtils;

/**
 * CCS 메시지 본문: &lt;gcm xmlns="google:mobile:data"&gt; 안의 JSON.
 */
public class GcmPacketExtension extends DefaultExtensionElement {

	public static final String GCM_ELEMENT_NAME = "gcm";
	public static final String GCM_NAMESPACE = "google:mobile:data";

	private final String json;

	public GcmPacketExtension(String json) {
		super(GCM_ELEMENT_NAME, GCM_NAMESPACE);
		this.json = json;
	}

	public String getJson() {
		return json;
	}

	@Override
	public String toXML() {
		// The JSON is XML-escaped so that quotes and angle brackets in it cannot break the
		// enclosing element.
		return String.format("<%s xmlns=\"%s\">%s</%s>", GCM_ELEMENT_NAME, GCM_NAMESPACE, StringUtils.escapeForXML(json), GCM_ELEMENT_NAME);
	}

	/**
	 * The message stanza that carries this JSON.
	 */
	public Stanza toPacket() {
		// No recipient is set on the stanza; the target travels in the JSON to field.
		Message message = new Message();
		message.addExtension(this);
		return message;
	}
}
