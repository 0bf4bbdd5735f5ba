/*
 * Binds to a separate Android service through an explicit intent and talks to it over a pair of
 * Messengers. Requests leave through sendMessage with replyTo set to mClient, so the service's
 * replies land in a ServiceHandler, which routes them to the listener fields held here. The needed
 * order is: connect binds, then onServiceConnected builds the handler, wires both Messengers into
 * it and posts a local message that makes the handler call connectToBrimedex. Until that callback
 * runs, mService is null and sendMessage drops every request without any error.
 */
package com.brimedex.engine;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.brimedex.listeners.FCWEventListener;
import com.brimedex.listeners.FlaStateNotifier;
import com.brimedex.listeners.HMWEventListener;
import com.brimedex.listeners.LDWEventListener;
import com.brimedex.listeners.PCWEventListener;
import com.brimedex.listeners.SLIEventListener;

public class BrimedexEngine implements ServiceConnection {



    /**
     * Null until onServiceConnected and again after a disconnect; sendMessage checks it and skips
     * sending while it is null.
     */
    private Messenger mService = null;
    /**
     * Wraps mServiceHandler and goes out as replyTo on every request, so the service's answers are
     * delivered to that handler.
     */
    private Messenger mClient = null;
    private Context mContext = null;
    /**
     * Set only in onServiceConnected; disconnect unbinds only while it is true.
     */
    private boolean mBound;
    /**
     * A new handler is made on each onServiceConnected; it caches the serial, firmware and device
     * name that the getters below read.
     */
    private ServiceHandler mServiceHandler = null;


    private static final String LOG_TAG_EXCEPTION = "exceptions log";
    private static final String SERVICE_BIND_INTENT_ACTION = "brimedex.intent.action.bind2Service";
    private static final String SERVICE_PACKAGENAME = "com.brimedex.medisplay";
    private static final String SERVICE_CLASSNAME = ".srv.BrimedexService";

    /**
     * Message codes sent to the service to ask again for the serial or firmware when the cached
     * value is missing.
     */
    private static final int FORCE_SERIAL_REQUEST = 88445577;
    private static final int FORCE_BRAIN_REQUEST = 88554477;

    /**
     * Package-private so ServiceHandler can read them directly when a matching code arrives; it
     * calls them without checking for null, so each must be set before the service can send its
     * code.
     */
    OnBrimedexStateChangeListener onBrimedexStateChanged;
    BrimedexEventListener brimedexEventsListener;
    LDWEventListener ldwEventListener;
    FCWEventListener fcwEventListener;
    HMWEventListener hmwEventListener;
    SLIEventListener sliEventListener;
    PCWEventListener pcwEventListener;
    FlaStateNotifier flaStateListener;

    /**
     * The listener gets every state code the handler forwards; the context is passed on to the
     * ServiceHandler.
     */
    public BrimedexEngine(Context context, OnBrimedexStateChangeListener listner) {
        super();
        this.onBrimedexStateChanged = listner;

        this.mContext = context;
    }


    /**
     * Returns the serial cached from the last event bundle; when it is null or "Not Available" it
     * sends FORCE_SERIAL_REQUEST, so a later call may see a value, but this call still returns the
     * missing one. It needs onServiceConnected to have run first.
     */
    public String getSerialNumber() {
        String result = mServiceHandler.getSerialNumber();
        if (result == null || result.equals("Not Available")) {
            sendMessage(FORCE_SERIAL_REQUEST); // re-check
        }

        return result;
    }


    /**
     * Same pattern as getSerialNumber, but for firmware, using FORCE_BRAIN_REQUEST.
     */
    public String getFirmwareVersion() {
        String result = mServiceHandler.getFirmwareVersion();
        if (result == null || result.equals("Not Available")) {
            sendMessage(FORCE_BRAIN_REQUEST);
        }
        return result;
    }

    /**
     * Before the handler exists, the NullPointerException is caught and "Not Available" is
     * returned; after that it returns the handler's value, which may be null.
     */
    public String getConnectedDevName() {
        String result = "Not Available";
        try {
            result = mServiceHandler.getConnectedDevName();
        } catch (NullPointerException e) {

        }
        return result;
    }


    @Override
    public void onServiceConnected(ComponentName cn, IBinder binder) {

        // mService is assigned before the handler is built, so the ServiceHandler constructor
        // already reads a real service Messenger.
        mService = new Messenger(binder);
        mBound = true;
        // The handler must exist before mClient, because the client Messenger wraps it.
        mServiceHandler = new ServiceHandler(mContext, this);
        mClient = new Messenger(mServiceHandler);
        // These setters are needed because mClient was still null when the handler's constructor
        // read it. The empty message posted next runs on the handler after this callback returns,
        // and it triggers connectToBrimedex.
        mServiceHandler.setService(mService);
        mServiceHandler.setClient(mClient);
        // handled locally by connecting to the device
        mServiceHandler.sendEmptyMessage(12436578);

    }

    @Override
    public void onServiceDisconnected(ComponentName cn) {

        // The handler and mClient are kept; requests after this point are dropped by the null
        // check in sendMessage until the service binds again.
        mService = null;
        mBound = false;

    }





    // api methods

    public boolean connect(Context context) {
        // Binding is asynchronous: a true result means only that the bind started, and
        // onServiceConnected comes later. BIND_AUTO_CREATE starts the service if it is not
        // running.
        return context.bindService(getBindingIntent(), this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Makes the same bind call as connect.
     */
    public boolean connectFirstTime(Context context) {

        // bind service
        return  context.bindService(getBindingIntent(), this, Context.BIND_AUTO_CREATE);
    }

    public void disconnect(Context context) {

        // Android does not call onServiceDisconnected on an explicit unbind, so mService and
        // mBound are cleared here by hand.
        if (mBound) {

            // disconnect from service
            if (mService != null) {
                mService = null;
            }

            mBound = false;
            context.unbindService(this);

        }
    }


    /**
     * Stores the listener that ServiceHandler.eventsNotifier calls with each decoded
     * BrimedexEvent.
     */
    public void setSpeedListener(BrimedexEventListener callBackListener) {
        this.brimedexEventsListener = callBackListener;
    }
    // binding

    private Intent getBindingIntent() {

        Intent intent = new Intent(SERVICE_BIND_INTENT_ACTION);
        // The full class name is the package constant joined with the relative class suffix.
        intent.setClassName(SERVICE_PACKAGENAME, SERVICE_PACKAGENAME + SERVICE_CLASSNAME);
        return intent;
    }



    /**
     * arg1 and arg2 are 0. A RemoteException is only logged, so callers get no sign that a send
     * failed.
     */
    public void sendMessage(int what) {

        Message msg = Message.obtain(null, what, 0, 0);
        msg.replyTo = mClient;

        try {
            if(mService!=null)
                mService.send(msg);
        } catch (RemoteException e) {
            Log.e(LOG_TAG_EXCEPTION, String.valueOf(e.getLocalizedMessage()));
        }
    }

    /**
     * Like the one-argument form, but it sets arg1 so the service can tell variants of one code
     * apart.
     */
    public void sendMessage(int what, int arg1) {

        Message msg = Message.obtain(null, what, 0, 0);
        msg.arg1 = arg1;
        msg.replyTo = mClient;

        try {
            if(mService!=null)
                mService.send(msg);
        } catch (RemoteException e) {
            Log.e(LOG_TAG_EXCEPTION, String.valueOf(e.getLocalizedMessage()));
        }
    }



    /**
     * ServiceHandler's constructor reads both of these; before onServiceConnected both are null.
     */
    public Messenger getServiceMessenger() {
        return mService;
    }

    public Messenger getClientMEssenger() {
        return mClient;
    }



    /**
     * Also called by the handler itself right after binding, through the locally posted message.
     */
    public void connectToBrimedex() {
        sendMessage(Constants.BRIMEDEX_REQUEST_CONNECT);

    }
    // rotate data view
    public void rotate() {
        sendMessage(Constants.BRIMEDEX_ROTATING, 0);


    }

    /**
     * disconnectFromBrimedex, reconnectToBrimedex and openBTConnectivity all send the same code
     * and differ only in arg1 (0, 1 and 2); the service chooses the action from arg1.
     */
    public void disconnectFromBrimedex() {
        sendMessage(Constants.BRIMEDEX_REQUEST_DISCONNECT, 0);
    }

    public void reconnectToBrimedex() {
        Log.d("NOLLEC", "reconnectToBrimedex():BrimedexEnine");
        sendMessage(Constants.BRIMEDEX_REQUEST_DISCONNECT, 1);
    }

    public void openBTConnectivity() {
        sendMessage(Constants.BRIMEDEX_REQUEST_DISCONNECT, 2);
    }

    /**
     * Picks one of two codes by the flag; neither code carries any argument.
     */
    public void openWizard(boolean isActivity) {
        Log.d("BUG", "open wizard? "+isActivity);
        if (isActivity) {
            sendMessage(Constants.BRIMEDEX_RESPONSE_STATE_WIZARD_REQUIRED_YES);
        } else {
            sendMessage(Constants.BRIMEDEX_RESPONSE_STATE_WIZARD_REQUIRED_NO);
        }
    }


    /**
     * The setters only store the listener; ServiceHandler reads the field each time a message is
     * dispatched, so a later call replaces the target at once.
     */
    public void setLdwListener(LDWEventListener ldwEventListener) {
        this.ldwEventListener = ldwEventListener;
    }


    public void setFcwListener(FCWEventListener fcwEventListener) {
        this.fcwEventListener = fcwEventListener;

    }

    public void setHmwListener(HMWEventListener hmwEventListener){
        this.hmwEventListener = hmwEventListener;
    }

    public void setSliListener(SLIEventListener sliEventListener) {
        this.sliEventListener = sliEventListener;
    }

    public void setFlaStateListener(final FlaStateNotifier flaListner) {
        this.flaStateListener = flaListner;
    }

    public void setPcwListener(PCWEventListener pcwListener) {
        this.pcwEventListener = pcwListener;
    }

}
