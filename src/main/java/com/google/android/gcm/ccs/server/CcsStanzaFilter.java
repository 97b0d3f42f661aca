/*
 * Accepts a stanza only when its runtime class is exactly Message, so subclasses and all other
 * stanza types are rejected.
 */
package com.google.android.gcm.ccs.server;

import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

public class CcsStanzaFilter implements StanzaFilter{
	@Override
	public boolean accept(Stanza stanza) {
		if(stanza.getClass() == Message.class) {
			return true;
		}else {
			return false;
		}
	}
}
