/*
 * Forwards each ProtocolOutput to every client of the ClientsHandler as a
 * BRIMEDEX_EVENT_NOTIFICATION message. The method is synchronized, so calls from several threads
 * on one instance go out one at a time.
 */
package com.brimedex.medisplay.utils;

import com.brimedex.engine.Constants;
import com.brimedex.medisplay.protocol.ProtocolOutput;
import com.brimedex.medisplay.srv.ClientsHandler;

public class BrimedexEventsParser {

	ClientsHandler mHandler;

	public BrimedexEventsParser(ClientsHandler clientsHandler) {
		mHandler = clientsHandler;
	}

	public synchronized void eventNotification(ProtocolOutput data) {
		mHandler.sendMessageToAllClients(Constants.BRIMEDEX_EVENT_NOTIFICATION, data);

	}
}
