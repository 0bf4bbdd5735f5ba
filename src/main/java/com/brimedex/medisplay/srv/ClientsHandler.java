/*
 * Routes messages between a bound service and its client Messengers through one Handler. Clients
 * reach it through the Messenger returned by getServiceMessenger, and each incoming Message passes
 * through dispatchMessage. dispatchMessage first refreshes the widget event handler for the
 * current screen orientation, then switches on msg.what to connect, disconnect, open activities,
 * forward settings or pass widget events on. Replies go either to the one replyTo Messenger of a
 * request or to every messenger in mClientsList. requestBrimedexConnect fills that list, and the
 * disconnect, rotate and dead-object paths shrink it. The service given to the constructor
 * supplies state, preferences and actions for every branch.
 */
package com.brimedex.medisplay.srv;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.brimedex.medisplay.R;
import com.brimedex.medisplay.gui.NewSettings;
import com.brimedex.medisplay.gui.Settings;
import com.brimedex.medisplay.gui.Statistics;
import com.brimedex.medisplay.protocol.ProtocolOutput;
import com.brimedex.medisplay.pseudo_widget.WidgetEventHandler;
import com.brimedex.medisplay.wizard.BluetoothWizard;
import com.brimedex.medisplay.wizard.ConnectivityWizard;
import com.brimedex.medisplay.wizard.Introduction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static com.brimedex.engine.Constants.BRIMEDEX_ACK_ROTATING;
import static com.brimedex.engine.Constants.BRIMEDEX_HIDE_WIDGET;
import static com.brimedex.engine.Constants.BRIMEDEX_REQUEST_CONNECT;
import static com.brimedex.engine.Constants.BRIMEDEX_REQUEST_DISCONNECT;
import static com.brimedex.engine.Constants.BRIMEDEX_REQUEST_RECONNECT;
import static com.brimedex.engine.Constants.BRIMEDEX_REQUEST_SETTINGS;
import static com.brimedex.engine.Constants.BRIMEDEX_REQUEST_STATISTICS;
import static com.brimedex.engine.Constants.BRIMEDEX_RESPONSE_CONNECT_CONNECTING;
import static com.brimedex.engine.Constants.BRIMEDEX_RESPONSE_CONNECT_OK;
import static com.brimedex.engine.Constants.BRIMEDEX_RESPONSE_DISCONNECT_OK;
import static com.brimedex.engine.Constants.BRIMEDEX_RESPONSE_STATE_WIZARD_REQUIRED_YES;
import static com.brimedex.engine.Constants.BRIMEDEX_ROTATING;
import static com.brimedex.engine.Constants.BRIMEDEX_SHOW_WIDGET;
import static com.brimedex.engine.Constants.BRIMEDEX_UPDATE_VOLUME;
import static com.brimedex.engine.Constants.EMPTY_FLAG;
import static com.brimedex.engine.Constants.STATE_CONNECTED;
import static com.brimedex.engine.Constants.STATE_CONNECTING;
import static com.brimedex.engine.Constants.STATE_DISCONNECTED;
import static com.brimedex.engine.Constants.STATE_DISCONNECTING;
import static com.brimedex.engine.Constants.STATE_IDLE;
import static com.brimedex.engine.Constants.STATE_TIMEOUT_RECONNECTION;
import static com.brimedex.engine.Constants.STATE_WIZARD_REQUIRED;
import static com.brimedex.engine.Constants.UPDATE_DATABASE;

/**
 * This Parallel handler class which send or receive messages from all Clients
 *
 */
public class ClientsHandler extends Handler {

    /**
     * The owning service: every request branch reads state from it or calls into it, and
     * dispatchMessage reads its isShowWidget flag on each message.
     */
    private BrimedexService mBrimedexService;
    /**
     * Created in dispatchMessage on the first message and replaced whenever the orientation
     * changes, so it is null until a message arrives.
     */
    private WidgetEventHandler mWidgetEventHandler = null;
    // ME commands
    private static final int ME_NO_ERROR = -1; /**< no ME error */
    /**
     * Private message codes handled by the same switch as the shared constants; a value equal to
     * another case label would stop the switch from compiling.
     */
    private static final int FORCE_SERIAL_REQUEST = 88445577; /**< force serial ME request */
    private static final int FORCE_BRAIN_REQUEST = 88554477; /**< force brain ME request */
    /**
     * Registered clients; the broadcast methods lock on this list while iterating and drop any
     * messenger that throws DeadObjectException.
     */
    private final List<Messenger> mClientsList;
    /**
     * Wraps this handler; it is set as replyTo on every outgoing message so clients can answer,
     * and it is passed to the wizard activity.
     */
    private final Messenger mService;
    /**
     * Cleared by requestBrimedexConnect when the service state is connecting or connected.
     */
    boolean isReconnect = false;
    /**
     * Compared with Configuration.orientation on each message; a first message in portrait matches
     * it, so the null check in dispatchMessage creates the widget handler instead.
     */
    int prevOrient = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    /**
     *
     * @param pInstance Brimedex Service
     */
    public ClientsHandler(BrimedexService pInstance) {
        // Plain list; addClient keeps duplicates out of it.
        mClientsList = new ArrayList<>();
        // Messenger(this) delivers messages sent to it into this handler's queue.
        mService = new Messenger(this);
        mBrimedexService = pInstance;
    }

    /**
     *
     * @return service messenger
     */
    public Messenger getServiceMessenger() {
        return mService;
    }

    /**
     * Adds Client to Clients list
     *
     * @param pMessenger client messenger to add
     */
    private void addClient(Messenger pMessenger) {
        // Keeps one entry per messenger, so each broadcast reaches a client once.
        if (!mClientsList.contains(pMessenger)) {
            mClientsList.add(pMessenger);
        }
    }

    /**
     * Remove Client to Clients list
     *
     * @param pMessenger client messenger to remove
     */
    private void removeClient(Messenger pMessenger) {
        // Removing a messenger that is not registered does nothing.
        if (mClientsList.contains(pMessenger)) {
            mClientsList.remove(pMessenger);
        }
    }

    /**
     *
     * @return clients list
     */
    public List<Messenger> getClientsList() {
        return mClientsList;
    }

    /**
     * Response request BrimedexConnect
     *
     * @param pMessenger client messenger
     */
    private void requestBrimedexConnect(Messenger pMessenger) {
        // Registers before replying, so the client gets broadcasts from now on even in states that
        // match no branch below, such as disconnected or wizard required, which get no direct
        // reply.
        addClient(pMessenger);
        int state = mBrimedexService.getState();
        // Connecting, idle, disconnecting and timeout states all answer CONNECT_CONNECTING, and
        // connected answers CONNECT_OK; arg1 carries the state itself.
        if (state == STATE_CONNECTING) {
            sendMessage(pMessenger, BRIMEDEX_RESPONSE_CONNECT_CONNECTING, state, EMPTY_FLAG);
            isReconnect = false;
        } else if (state == STATE_CONNECTED) {
            sendMessage(pMessenger, BRIMEDEX_RESPONSE_CONNECT_OK, state, EMPTY_FLAG);
            isReconnect = false;
        } else if (state == STATE_IDLE
                || state == STATE_DISCONNECTING) {
            // Reports connecting without starting a connection here, and leaves isReconnect
            // unchanged.
            sendMessage(pMessenger, BRIMEDEX_RESPONSE_CONNECT_CONNECTING, state, EMPTY_FLAG);
        } else if (state == STATE_TIMEOUT_RECONNECTION) {
            Log.w("LOG_TAG", "Response to STATE_TIMEOUT_RECONNECTION");
            sendMessage(pMessenger, BRIMEDEX_RESPONSE_CONNECT_CONNECTING, state, EMPTY_FLAG);
            // The reconnection-timeout state is the only one in which this request starts a new
            // connection attempt.
            mBrimedexService.brimedexConnect();
        }
    }

    private void response_rotate(Messenger pMessenger) {
        // Acknowledges while the client is still registered, then prepares the service to close
        // and drops the client from broadcasts.
        sendMessage(pMessenger, BRIMEDEX_ACK_ROTATING, EMPTY_FLAG,
                EMPTY_FLAG);
        mBrimedexService.prepareServiceClose();
        removeClient(pMessenger);
    }

    /**
     * Response request BrimedexDisconnect
     *
     * @param pMessenger client messenger
     */
    private void requestBrimedexDisconnect(Messenger pMessenger) {
        // Same order as the rotate reply, plus closing drive statistics with the disconnected
        // state before the client is removed.
        sendMessage(pMessenger, BRIMEDEX_RESPONSE_DISCONNECT_OK, EMPTY_FLAG,
                EMPTY_FLAG);
        mBrimedexService.prepareServiceClose();
        mBrimedexService.manageDriveStatistics(STATE_DISCONNECTED);
        removeClient(pMessenger);
    }

    /**
     * Send message to client messenger
     *
     * @param pMessenger client messenger
     * @param pMsgID message tag
     * @param pArg1 Integer argument
     * @param pArg2 Integer argument
     */
    public void sendMessage(Messenger pMessenger, int pMsgID, int pArg1, int pArg2) {
        // obtainMessage sets this handler as target, but Messenger.send delivers the message to
        // the client's handler; replyTo lets the client answer here.
        Message msg = this.obtainMessage(pMsgID, pArg1, pArg2);
        msg.replyTo = mService;
        try {
            pMessenger.send(msg);
        } catch (RemoteException e) {
            // A failed send is only logged, and the client stays registered.
            e.printStackTrace();
        }
    }

    /**
     * Send message to all clients
     *
     * @param msgId message tag
     * @param arg1 integer arguments
     */
    public synchronized void sendMessageToAllClients(int msgId, int arg1) {
        // Only copies made by Message.obtain(msg) are sent; the template is built outside the
        // lock.
        Message msg = this
                .obtainMessage(msgId, arg1, EMPTY_FLAG);
        msg.replyTo = mService;
        // Locking the list keeps the broadcasts from walking it at the same time while they drop
        // dead clients.
        // Each client is sent its own copy: one message can be queued only once.
        synchronized (mClientsList) {
            // Iterator.remove lets dead clients be dropped during the loop without a
            // ConcurrentModificationException.
            for (Iterator<Messenger> it = mClientsList.iterator(); it.hasNext(); ) {
                Messenger msngr = it.next();
                try {
                    msngr.send(Message.obtain(msg));
                } catch (DeadObjectException e) {
                    it.remove(); // Removing broken messenger
                } catch (RemoteException e) {
                    // Other remote failures are logged and the client stays in the list for the
                    // next broadcast.
                    e.printStackTrace();
                }

            }
        }

    }

    /**
     * Send message with bundle to all clients
     *
     * @param msgId message tag
     * @param data bundle data
     */
    public synchronized void sendMessageToAllClients(int msgId, Bundle data) {
        // Same broadcast with a Bundle payload; arg1 and arg2 are both EMPTY_FLAG, so receivers
        // read only the data.
        synchronized (mClientsList) {
            Message msg = this
                    .obtainMessage(msgId, EMPTY_FLAG, EMPTY_FLAG);
            // Setting the data on the template means every copy from Message.obtain carries the
            // bundle too.
            msg.setData(data);
            msg.replyTo = mService;
            for (Iterator<Messenger> it = mClientsList.iterator(); it.hasNext(); ) {
                Messenger msngr = it.next();
                try {
                    msngr.send(Message.obtain(msg));
                } catch (DeadObjectException e) {
                    it.remove(); // Removing broken messenger
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Send message with two integer arguments to all clients
     *
     * @param pMsgId message tag
     * @param pArg1 integer argument
     * @param pArg2 integer argument
     */
    public synchronized void sendMessageToAllClients(int pMsgId, int pArg1, int pArg2) {
        // Both integers travel in arg1 and arg2, and no Bundle is attached.
        synchronized (mClientsList) {
            final Message msg = obtainMessage(pMsgId, pArg1, pArg2);
            msg.replyTo = mService;
            for (Iterator<Messenger> it = mClientsList.iterator(); it.hasNext(); ) {
                Messenger msgr = it.next();
                try {
                    msgr.send(Message.obtain(msg));
                } catch (DeadObjectException e) {
                    it.remove(); // Removing broken messenger
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        
    }

    /**
     * send ProtocolOutput to all clients with message tag
     *
     * @param pMsgId message tag
     * @param pData ProtocolOutput data object
     */
    public synchronized void sendMessageToAllClients(int pMsgId, ProtocolOutput pData) {

        final Message msg = this.obtainMessage(pMsgId);
        // The bundle holds every ProtocolOutput field written by createBundleWithData, plus the
        // three identity strings added below.
        final Bundle bundle = Constants.createBundleWithData(pData);
        // Device identity strings from the service, sent under fixed keys with every protocol
        // update.
        bundle.putString("S_N_ID",
                mBrimedexService.getS_N_ID());
        bundle.putString("F_M_ID",
                mBrimedexService.getF_M_ID());
        bundle.putString("CONNECTED_DEV_NAME",
                mBrimedexService.getConnectedDeviceName());
        synchronized (mClientsList) {
            // Data is attached to the template, so each client's copy carries the full bundle.
            msg.setData(bundle);
            msg.replyTo = mService;
            for (Iterator<Messenger> it = mClientsList.iterator(); it.hasNext(); ) {
                Messenger msngr = it.next();
                try {
                    msngr.send(Message.obtain(msg));
                } catch (DeadObjectException e) {
                    it.remove(); // Removing broken messenger
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /*
     * Handles client requests and widget events
     */
    @Override
    public void dispatchMessage(Message msg) {
        // The requesting client, or null if the sender set no replyTo; branches that reply pass it
        // straight to sendMessage.
        Messenger pMessenger = msg.replyTo;
        Intent intent;
        int rotation;

        // Orientation is read on every message, so a rotation takes effect at the next message of
        // any kind.
        rotation = mBrimedexService.getResources().getConfiguration().orientation;
        if (rotation != prevOrient) {
            // The old handler clears its widgets before it is replaced.
            if (mWidgetEventHandler != null)
                mWidgetEventHandler.clearAll();

            mWidgetEventHandler = null;
            // Example: prevOrient is portrait and the device is now landscape, so the old handler
            // is cleared, a landscape one is built and prevOrient is updated; the next message
            // skips this block.
            mWidgetEventHandler = new WidgetEventHandler(mBrimedexService, rotation);
            prevOrient = rotation;
        }

        // Covers the first message when the orientation already equals prevOrient, so the rebuild
        // above did not run.
        if (mWidgetEventHandler == null) {
            if (mBrimedexService != null)
                mWidgetEventHandler = new WidgetEventHandler(mBrimedexService, rotation);
        }
        // While the widget is hidden, earsoNotifications runs before every message, not only on
        // BRIMEDEX_HIDE_WIDGET.
        if (!mBrimedexService.isShowWidget)
            mWidgetEventHandler.earsoNotifications();
        switch (msg.what) {
            case BRIMEDEX_REQUEST_CONNECT:
                requestBrimedexConnect(pMessenger);
                break;
            case BRIMEDEX_ROTATING:
                response_rotate(pMessenger);
                break;
            case BRIMEDEX_REQUEST_DISCONNECT:
                // arg1 0 replies to one leaving client; arg1 1 disconnects the device and tells
                // every client a wizard is required; any other value only clears mGuiIsConnected
                // below.
                if (msg.arg1 == 0) {
                    requestBrimedexDisconnect(pMessenger);
                } else if (msg.arg1 == 1) {
                    // Drops queued 32 messages, which would otherwise call brimedexConnect again
                    // after this disconnect.
                    removeMessages(BRIMEDEX_REQUEST_RECONNECT);
                    mBrimedexService.brimedexDisconnect();
                    sendMessageToAllClients(BRIMEDEX_RESPONSE_DISCONNECT_OK,
                            STATE_WIZARD_REQUIRED);
                }
                // Runs for every disconnect request, whatever arg1 is.
                mBrimedexService.mGuiIsConnected = false;
                break;
            case BRIMEDEX_REQUEST_RECONNECT:
                // This is the message the arg1 == 1 disconnect branch removes from the queue.
                mBrimedexService.brimedexConnect();
                break;
            case BRIMEDEX_RESPONSE_STATE_WIZARD_REQUIRED_YES:
                intent = new Intent();
                SharedPreferences pref_intro = mBrimedexService
                        .getSharedPreferences(
                                "INTRODUCTION_PREFS",
                                Context.MODE_PRIVATE);
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // NEW_TASK is required because the activity is started from a service context
                // rather than an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                // The default false means a first run with no saved flag opens the introduction.
                boolean showIntro = pref_intro.getBoolean("show flag", false);
                boolean isSettingsPressed = mBrimedexService.getSharedPreferences("connectivity_prefs"
                        , Context.MODE_PRIVATE).getBoolean("settings_pressed", false);
                // Checked in order: settings flag, introduction not yet shown, Bluetooth not on,
                // otherwise the connectivity wizard; for example, with the introduction shown and
                // the adapter off, BluetoothWizard opens.
                if (isSettingsPressed) {
                    // Clearing the flag means only the first wizard request after it was set goes
                    // straight to the connectivity wizard; commit writes synchronously.
                    mBrimedexService.getSharedPreferences("connectivity_prefs",
                            Context.MODE_PRIVATE).edit().putBoolean("settings_pressed", false).commit();
                    intent.setClass(mBrimedexService, ConnectivityWizard.class);
                } else if (!showIntro) {
                    intent.setClass(mBrimedexService,
                            Introduction.class);
                } else if (bluetoothAdapter.getState() !=
                        BluetoothAdapter.STATE_ON) {
                    intent.setClass(mBrimedexService, BluetoothWizard.class);
                } else {
                    intent.setClass(mBrimedexService, ConnectivityWizard.class);
                }
                intent.putExtra("DISCONNECTED", true);
                // The wizard receives this handler's messenger so it can send requests back here.
                intent.putExtra("client", mService);
                mBrimedexService.startActivity(intent);
                break;
            case BRIMEDEX_REQUEST_SETTINGS:
                // Any device error code other than ME_NO_ERROR shows a toast and opens nothing.
                if (mBrimedexService.getDeviceError() != ME_NO_ERROR) {
                    Toast.makeText(mBrimedexService.getBaseContext(),
                            mBrimedexService.getBaseContext().getString(R.string.device_error_notification), Toast.LENGTH_LONG).show();
                } else {
                    final Intent settingsIntent = new Intent(mBrimedexService.getBaseContext(),
                            NewSettings.class);
                    final Bundle extras = mBrimedexService.getBrimedexSettings();
                    // When settings are not ready, the service asks the device again and no
                    // activity opens, so the user must retry.
                    if (!extras.getBoolean("READY")) {
                        Toast.makeText(mBrimedexService,
                                "Settings isn't ready now, try later",
                                Toast.LENGTH_LONG).show();
                        mBrimedexService.requestManuallySettingsFromME();
                    } else {
                        // Unset preferences fall back to km/h true and sign style 0.
                        final boolean isKph = mBrimedexService.getSharedPreferences(Constants.APP_PREFS, Context.MODE_PRIVATE).getBoolean("isKph", true);
                        extras.putBoolean("kph", isKph);
                        final int signStyle = mBrimedexService.getSharedPreferences(Constants.APP_PREFS, Context.MODE_PRIVATE).getInt("sign_style", 0);
                        extras.putInt("sign_style", signStyle);
                        settingsIntent.putExtras(extras);
                        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mBrimedexService.startActivity(settingsIntent);
                    }
                }
                break;
            case BRIMEDEX_REQUEST_STATISTICS:
                // A non-zero start time means a drive is in progress; its data is written with
                // MANUAL_DUMP before the statistics screen opens.
                if ((mBrimedexService.getCurrentDriveStats()).getStartDriveTime() != 0) {
                    mBrimedexService.updateDatabaseImmediately(Constants.MANUAL_DUMP);
                }
                final Intent statisticsIntent = new Intent(mBrimedexService.getBaseContext(),
                        Statistics.class);
                statisticsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mBrimedexService.startActivity(statisticsIntent);
                break;
            case BRIMEDEX_UPDATE_VOLUME:
                // arg1 carries the volume value that is passed to Settings.sendVolume.
                Settings.sendVolume(mBrimedexService, msg.arg1, mBrimedexService.getBrimedexSettings());
                break;
            case FORCE_SERIAL_REQUEST:
                mBrimedexService.requestManuallySerialNumberFromME();
                break;
            case FORCE_BRAIN_REQUEST:
                mBrimedexService.requestManuallyBrainVersionFromME();
                break;
            case UPDATE_DATABASE:
                Log.d("UPDATE_DB",
                        "Got message with request to update:"
                                + System.currentTimeMillis());
                // The current time is passed as the timestamp for this data write.
                mBrimedexService.addDataByTimer(System.currentTimeMillis());
                break;
            case BRIMEDEX_SHOW_WIDGET:
                mBrimedexService.isShowWidget = true;
                break;
            case BRIMEDEX_HIDE_WIDGET:
                mBrimedexService.isShowWidget = false;
                // Hides the notifications immediately instead of waiting for the next message.
                mWidgetEventHandler.earsoNotifications();
                break;
            // widget events
            case Constants.FLA_WIDGET_EVENT: {
                // Widget events are dropped while isShowWidget is false; obj must hold an Integer,
                // or the cast throws ClassCastException.
                if (mBrimedexService.isShowWidget) {
                    mWidgetEventHandler.notifyFlaState(((Integer) msg.obj));
                }
            }
                break;
            case Constants.FCW_WIDGET_EVENT: {
                if (mBrimedexService.isShowWidget) {
                    mWidgetEventHandler.fcwEventOccured(((Integer) msg.obj).intValue());
                }
            }
                break;
            case Constants.HMW_WIDGET_EVENT: {
                if (mBrimedexService.isShowWidget) {
                    // Arguments are passed as arg2 first, then arg1.
                    mWidgetEventHandler.
                            hmwEventOccurred(msg.arg2, msg.arg1);
                }
            }
                break;

            case Constants.LDW_WIDGET_EVENT: {
                if (mBrimedexService.isShowWidget) {
                    mWidgetEventHandler.showLdwEvent(((Integer) msg.obj).intValue());
                }
            }
                break;
            case Constants.PCW_WIDGET_EVENT: {
                if (mBrimedexService.isShowWidget) {
                    mWidgetEventHandler.pcwEventOcccured(((Integer) msg.obj).intValue());
                }
            }
                break;
            case Constants.SLI_WIDGET_EVENT: {
                if (mBrimedexService.isShowWidget) {
                    // SLI events carry their values in the message Bundle rather than in obj.
                    mWidgetEventHandler.
                            sliEventListener(msg.getData());
                }
            }
                break;
            // Unknown codes are ignored, though the widget refresh above has already run for them.
            default:
                break;
        }
    }

}
