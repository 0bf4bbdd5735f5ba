package com.brimedex.medisplay.utils;

import com.brimedex.medisplay.protocol.ProtocolOutput;

/**
 * Receives one ProtocolOutput frame per call.
 */
public interface OnBrimedexEventsListener {
	
	public void onBrimedexEventsGot(ProtocolOutput data);

}
