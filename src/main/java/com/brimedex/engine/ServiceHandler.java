/*
 * A Handler whose Messenger goes to the service as replyTo, so every reply from the service
 * arrives in handleMessage on the looper thread that built it. handleMessage routes by code:
 * connection and state codes pass arg1 through handleState to the engine's state listener, event
 * notifications become a BrimedexEvent and refresh the cached serial and firmware, and feature
 * codes go to the matching engine listener. It reads the engine's listener fields at dispatch time
 * rather than copying them.
 */
package com.brimedex.engine;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

public class ServiceHandler extends Handler {

	private Context mContext = null;
	private Messenger mService = null;
	private Messenger mClient = null;

	private BrimedexEngine mEngine;
	private String s_n_id;
	private String f_m_id;
	private String mConnectedDevName;

	/**
	 * When built from onServiceConnected, the engine's service Messenger is already set here but
	 * its client Messenger is still null; the engine calls setClient afterward.
	 */
	public ServiceHandler(Context context, BrimedexEngine engine) {
		super();
		this.mContext = context;
		this.mService = engine.getServiceMessenger();
		this.mClient = engine.getClientMEssenger();
		this.mEngine = engine;
	}

	/**
	 * Each getter returns the value from the last eventsNotifier call, and null before the first
	 * one.
	 */
	public String getSerialNumber() {
		return s_n_id;
	}

	public String getFirmwareVersion() {
		return f_m_id;
	}

	public String getConnectedDevName() {
		return mConnectedDevName;
	}

	public void setService(Messenger service) {
		this.mService = service;
	}

	public void setClient(Messenger client) {
		this.mClient = client;
	}

	// forwards a state code to the engine's state listener
	public void handleState(int state) {

		mEngine.onBrimedexStateChanged.onBrimedexStateChanged(state);

	}

	/**
	 * Serial and firmware are stored here for getSerialNumber and getFirmwareVersion. Keys that
	 * are absent store null, which makes the engine ask again.
	 */
	public void eventsNotifier(Bundle b) {
		// The caches are updated before the listener runs, so a listener that calls
		// getSerialNumber sees this bundle's value.
		BrimedexEvent evt = new BrimedexEvent(b);
		this.s_n_id = b.getString("S_N_ID");
		this.f_m_id = b.getString("F_M_ID");
		mEngine.brimedexEventsListener.onEventOccured(evt);
	}



	// dispatches service replies to the engine's listeners
	@Override
	public void handleMessage(Message msg) {
		// Codes not listed here are ignored. The six connection and state codes all pass only arg1
		// on.
		switch (msg.what) {

		case Constants.BRIMEDEX_RESPONSE_CONNECT_CONNECTING:
			handleState(msg.arg1);
			break;

		case Constants.BRIMEDEX_RESPONSE_CONNECT_OK:
            handleState(msg.arg1);
			break;

		case Constants.BRIMEDEX_EVENT_NOTIFICATION:
			eventsNotifier(msg.getData());
			break;

		case Constants.BRIMEDEX_RESPONSE_DISCONNECT_OK:
			handleState(msg.arg1);
			break;

		case Constants.BRIMEDEX_RESPONSE_STATE:
			handleState(msg.arg1);
			break;

		case Constants.BRIMEDEX_RESPONSE_RECONNECT:
			handleState(msg.arg1);
			break;

		case Constants.BRIMEDEX_LDW_EVT:
			// The LDW, FCW and PCW codes pass arg1; HMW passes arg1 and arg2; SLI passes the whole
			// bundle.
			mEngine.ldwEventListener.LdwEventOccured(msg.arg1);
			break;

		case Constants.BRIMEDEX_HMW_EVT:
			mEngine.hmwEventListener.hmwEventOccured(msg.arg1,msg.arg2);
			break;

		case Constants.BRIMEDEX_SLI_EVT:
			mEngine.sliEventListener.sliEventListener(msg.getData());
			break;

		case Constants.BRIMEDEX_FCW_EVT:
			mEngine.fcwEventListener.fcwEventOccured(msg.arg1);
			break;

		case Constants.BRIMEDEX_PCW_EVT:
			mEngine.pcwEventListener.pcwEventOcccured(msg.arg1);
			break;

		case Constants.BRIMEDEX_FLA_STATE:
			mEngine.flaStateListener.notifyFlaState(msg.arg1);
			break;

		// The engine posts this code to this handler after binding; it sends the connect request
		// to the service.
		case 12436578:
			mEngine.connectToBrimedex();
			break;
		}

	}
}
