/*
 * Coordinates one Bluetooth link to a device through static state shared by every instance: the
 * target MAC, talker, connection, parser and state listener. A constructor stores these, then
 * connectToBrimedex() announces connecting and starts a BTConnection with the talker.
 * setConnectedStatus(true) hands the connection's streams to the talker and takes its parser,
 * which the settings and request methods then use. Status flags are guarded by statusLock, and
 * state changes are reported as Constants states to the OnBrimedexStateChangeListener.
 */
package com.brimedex.medisplay.utils;

import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.brimedex.engine.Constants;
import com.brimedex.medisplay.connection.BTConnection;
import com.brimedex.medisplay.connection.BTTalker;
import com.brimedex.medisplay.protocol.EyeQADP;
import com.brimedex.medisplay.protocol.ProtocolParser;
import com.brimedex.medisplay.protocol.ProtocolSettings;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BTManager {

    public static final String LOG_TAG = "BT_MANAGER_LOG";

    public static final int RETRY       = 600000;
    public static final int TIMEOUT     = 3000;


    /**
     * Intent extra keys for sendSettings(); each array index is the settings index passed to
     * setFromUser, so the order matters.
     */
    private static final String[] SETTING_STRINGS = { "vol", "hmw", "ldw", "ped", "sli", "fla", "vb" };


    /**
     * These are static, so a later constructor replaces what an earlier instance set, and
     * connectToBrimedex() and setConnectedStatus() read them without an instance.
     */
    private static BTConnection mBtConnection = null;

    private static BTTalker mBtTalker = null;
    private static BluetoothSocket mSocket;
    private static ProtocolParser mParser = null;
   

    private static ExecutorService mParserExecutor = null;

    private static String mMacAddress;

    private static OnBrimedexStateChangeListener stateListener;
    private OnBrimedexEventsListener eventsListener;

    private static boolean mIsConnecting;
    private static boolean mIsConnected;
    private static boolean mIsDisconnecting;
    private static boolean mIsDisconnected;

    /**
     * These locks belong to each instance, while the connection and talker they guard are static.
     */
    private Object cancelConnectionLock;
    private Object disconnectLock;

    private static Object statusLock = new Object();




    public BTManager(String selctedAddress, OnBrimedexStateChangeListener listener,
            OnBrimedexEventsListener eventsListener, DBManager pDbMgr) {

    	disconnectLock = new Object();
        cancelConnectionLock = new Object();


        mMacAddress = selctedAddress;
        // Passing false reads no talker or connection, so this works before either exists.
        setConnectedStatus(false);
        setConnectingStatus(false);
        setDisconnectingStatus(false);

        // A single-thread pool that setDisconnectingStatus(true) shuts down.
        mParserExecutor = Executors.newFixedThreadPool(1);

        this.eventsListener = eventsListener;
        // connectToBrimedex() uses this static talker; the deprecated constructor creates none and
        // keeps any left by an earlier instance.
        mBtTalker = new BTTalker(this.eventsListener,pDbMgr,selctedAddress);

        // Static, so the listener from the most recent constructor receives all state reports.
        BTManager.stateListener = listener;

    }

    @Deprecated
    public BTManager(String selctedAddress, OnBrimedexStateChangeListener listener, OnBrimedexEventsListener eventsListener) {


    	disconnectLock = new Object();
        cancelConnectionLock = new Object();


        mMacAddress = selctedAddress;
        setConnectedStatus(false);
        setConnectingStatus(false);
        setDisconnectingStatus(false);

        mParserExecutor = Executors.newFixedThreadPool(1);

        this.eventsListener = eventsListener;

        BTManager.stateListener = listener;

    }

    public static String getConnectedMacAddress() {
        return mMacAddress;
    }

    /**
     * Needs a constructor to have set the listener and talker first; each call makes a new
     * BTConnection that replaces the previous one.
     */
    public static synchronized void connectToBrimedex() {

        setConnectingStatus(true);
        stateListener.onBrimedexStateChanged(Constants.STATE_CONNECTING);
        mBtConnection = new BTConnection(mMacAddress, mBtTalker);
        mBtConnection.startConnectionProcess();


    }

    public void disconnect() {
        synchronized (disconnectLock) {
    	mBtTalker.disconnect();

        }

    }

    public void cancelConnection() {
        synchronized (cancelConnectionLock) {
        mBtConnection.stopConnection();
        }

    }

    /**
     * Always ends by reporting STATE_DISCONNECTED, whether or not a cancel or disconnect ran; with
     * neither flag set, it reports only DISCONNECTING and then DISCONNECTED.
     */
    public void disconnectFromBrimedex(boolean isLockedMode) {

    	stateListener.onBrimedexStateChanged(Constants.STATE_DISCONNECTING);

        if (getConnectingStatus()) {
            cancelConnection();
        }

        if (getConnectedStatus()) {
            disconnect();
        }
        BTManager.stateListener.onBrimedexStateChanged(Constants.STATE_DISCONNECTED);

    }

    public static void reconnect() {
        stateListener.onBrimedexStateChanged(Constants.STATE_TIMEOUT_RECONNECTION);
    }

    public static synchronized void closeOnTimeOut() {
        stateListener.onBrimedexStateChanged(Constants.STATE_CONNECTION_TIMEOUT);
    }

    /**
     * With no parser yet, this returns default settings. If the first tick array is empty, the
     * settings are fetched once more, with no further retry.
     */
    public ProtocolSettings getBrimedexSettings() {

        ProtocolSettings settings;
        if (mParser != null) {
            settings = mParser.getProtocolSettings();
            if (settings.getTicks(0).length == 0) {
                settings = mParser.getProtocolSettings();
            }
        }

        else {
            settings = new ProtocolSettings();

        }

        return settings;
    }

    /**
     * These casts assume the parser is an EyeQADP and that setConnectedStatus(true) has already
     * set it.
     */
    public void requestSettingsFromMEDevice() {
        ((EyeQADP) mParser).forceRequestSettings();
    }

    public void requestSerialNumberFromMEDevice() {
        ((EyeQADP) mParser).forceRequestSerialNumber();
    }

    public void requestBrainVersionFromMEDevice() {
        ((EyeQADP) mParser).forceRequestBrainVersion();
    }

    /**
     * Each key missing from the intent gives -1.0; an intent carrying only "vol" = 5 sets index 0
     * to 5 and indices 1 to 6 to -1. Returns true once sendSettings() returns.
     */
    public synchronized boolean sendSettings(Intent intent) {

        ProtocolSettings settings = mParser.getProtocolSettings();

        for (int i = 0; i < SETTING_STRINGS.length; ++i) {

            settings.setFromUser(i, intent.getFloatExtra(SETTING_STRINGS[i], (float) -1.0));
        }

        mParser.sendSettings();

        return true;
    }

    /**
     * Read from the talker's parser: its thread reports the first events while
     * setConnectedStatus may still wait to take the parser into mParser.
     */
    public String getS_N_ID() {
        return mBtTalker.getParser().getSN();
    }

    public String getF_M_ID() {
        return mBtTalker.getParser().getBrainVersion();
    }

    public static void setConnectingStatus(boolean status) {
        synchronized (statusLock) {
            mIsConnecting = status;

        }
    }

    /**
     * Setting true shuts down the parser executor and marks the link not connected; setting false
     * changes only the flag.
     */
    public static void setDisconnectingStatus(boolean status) {
        synchronized (statusLock) {
            mIsDisconnecting = status;
            if (mIsDisconnecting) {
                mParserExecutor.shutdownNow();
                setConnectedStatus(false);
            }

        }
    }

    /**
     * Locks both the class and statusLock. Passing true needs mBtConnection from
     * connectToBrimedex(); if the talker cannot take its streams, it is closed and a reconnect is
     * announced.
     */
    public static synchronized void setConnectedStatus(boolean status) {
        synchronized (statusLock) {
            mIsDisconnected = !status;
            mIsConnected = status;
            if (mIsConnected) {
                // make parser ready to work with new input stream
                boolean isReady = mBtTalker.prepareForParsing(mBtConnection.getInputStream(), mBtConnection.getOutputStream());

                // On failure the talker's resources are closed and a reconnect state is reported,
                // and mParser keeps its earlier value.
                if (!isReady) {

                    mBtTalker.closeInfrastructures();

                    reconnect();
                    return;
                } else {
                    mParser = mBtTalker.getParser();
                }


            }

        }
    }

    /**
     * Reports STATE_CONNECTED without changing any status flag.
     */
    public static void isConnectedSuccefully() {
        stateListener.onBrimedexStateChanged(Constants.STATE_CONNECTED);

    }



    public static boolean getConnectingStatus() {
        synchronized (statusLock) {
            return mIsConnecting;

        }
    }

    public static boolean getDisconnectingStatus() {
        synchronized (statusLock) {
            return mIsDisconnecting;

        }
    }

    public static boolean getConnectedStatus() {
        synchronized (statusLock) {
            return mIsConnected;

        }
    }

    public static boolean getDisconnectedStatus() {
        synchronized (statusLock) {
            return mIsDisconnected;

        }
    }

    /**
     * Socket accessors share the class monitor with connectToBrimedex() and setConnectedStatus().
     */
    public static synchronized void
            setSocket(BluetoothSocket pSocket) {
    	mSocket = pSocket;

    }

    public static synchronized BluetoothSocket getSocket() {
        return mSocket;

    }

    public static synchronized void resetSocket() {
    	mSocket = null;

    }


}
