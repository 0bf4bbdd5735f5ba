/*
 * Runs as a foreground Android service that owns the Bluetooth link to a Brimedex unit, passes its
 * event data to bound screens and an overlay widget, and records drive statistics through
 * DBManager. A start command or a bind picks a wizard or screen through checkFlags and
 * selectActivity, or connects at once when started on boot with a saved device. A chosen device
 * comes back as the connect broadcast, which only senders holding CONTROL_PERMISSION can deliver,
 * and brimedexConnect then builds a BTManager that reports to this service's listener methods.
 * setState keeps the notification, the widget and the drive start and end in step with the
 * connection state. Minute-aligned UPDATE_DATABASE messages and updateDatabaseImmediately dump the
 * shared DriveStatistics, and onCreate must run first because it builds the handler, preferences,
 * DB manager and overlay view that the other methods use.
 */
package com.brimedex.medisplay.srv;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.brimedex.engine.DriveStatistics;
import com.brimedex.medisplay.R;
import com.brimedex.medisplay.protocol.ProtocolOutput;
import com.brimedex.medisplay.protocol.ProtocolSettings;
import com.brimedex.medisplay.ui.BrimedexActicvity;
import com.brimedex.medisplay.utils.BTManager;
import com.brimedex.medisplay.utils.DBManager;
import com.brimedex.medisplay.utils.EventsUpdater;
import com.brimedex.medisplay.utils.BrimedexEventsParser;
import com.brimedex.medisplay.utils.OnBrimedexEventsListener;
import com.brimedex.medisplay.utils.OnBrimedexStateChangeListener;
import com.brimedex.medisplay.wizard.BluetoothWizard;
import com.brimedex.medisplay.wizard.ConnectivityWizard;
import com.brimedex.medisplay.wizard.Introduction;

import java.util.Calendar;
import java.util.Set;

import static com.brimedex.engine.Constants.BRIMEDEX_EVENT_NOTIFICATION;
import static com.brimedex.engine.Constants.BRIMEDEX_HIDE_WIDGET;
import static com.brimedex.engine.Constants.BRIMEDEX_RESPONSE_STATE;
import static com.brimedex.engine.Constants.BRIMEDEX_SHOW_WIDGET;
import static com.brimedex.engine.Constants.MILLIS_TO_MINUTES;
import static com.brimedex.engine.Constants.STATE_CONNECTED;
import static com.brimedex.engine.Constants.STATE_CONNECTING;
import static com.brimedex.engine.Constants.STATE_DISCONNECTED;
import static com.brimedex.engine.Constants.STATE_IDLE;
import static com.brimedex.engine.Constants.STATE_RECONNECT;
import static com.brimedex.engine.Constants.STATE_TIMEOUT_RECONNECTION;
import static com.brimedex.engine.Constants.UPDATE_DATABASE;

/**
 * The service hands itself twice to every BTManager it builds, so it serves as both listeners:
 * connection states arrive in onBrimedexStateChanged and decoded packets in onBrimedexEventsGot.
 */
@SuppressWarnings("deprecation")
public class BrimedexService extends Service implements
		OnBrimedexStateChangeListener, OnBrimedexEventsListener {

	/** SLI SETTING CONST **/
	public  static final int AMERICAN_SIGNS_STYLE = 1;
	/**
	 * Values for the signs style; brimedexConnect reads a per-device style from DBManager and
	 * passes it to ProtocolSettings.setSignsStyle.
	 */
	public  static final int EUROPEAN_SIGNS_STYLE = 0;

	/** signs style shared prefs key **/
	public static final String SIGNS_STYLE_KEY = "signs_style_key";

	/**
	 * Compared in collectDriveStatisticss against each packet's ldw, ped_dz and ped_fcw fields and
	 * against the sli setting; a zero there narrows the event filter mask.
	 */
	private static final int LDW_OFF=0, PCW_OFF=0;
	private static final int SLI_OFF = 0;
	private static final int RECONNECTION_TIMEOUT = 15000;

	/**
	 * Holds output.error of the latest packet; both onBrimedexEventsGot and
	 * collectDriveStatisticss write it.
	 */
	private int mDeviceError = 0;

	/**
	 * Taken from the "master" extra of the last start intent; onBind and onRebind copy it into
	 * isMaster before checkFlags runs.
	 */
	boolean masterFlag = false;// for letting the service (and the gui) know that it is a master

	/**
	 * While true, onBrimedexEventsGot also posts per-feature widget messages; each bind or rebind
	 * sets it back to false.
	 */
	public boolean isShowWidget = false;

	/**
	 * Set when a screen binds; setState then does not show the overlay widget on connect.
	 */
	public boolean mGuiIsConnected = false;

	/**
	 * Passed to setServiceStatusNotification: true rebuilds the notification for the current
	 * state, and false, used in onDestroy, cancels every notification this app posted.
	 */
	private boolean mIsStatusRefresh = true;

	/**
	 * Static so it can be read through getReceiverStatus without an instance; true after create
	 * and destroy, false while a screen is bound.
	 */
	private static boolean enableReceiver = true;

	/**
	 * Shared preferences tags
	 */
	private static final String BLUETOOTH_FLAG = "bluewtooth flag";
	private static final String SHOW_FLAG = "show flag";
	private static final String SERVICE_PREFS_NAME = "Service Preferences";
	private static final String INTRODUCTION_PREFS_NAME = "INTRODUCTION_PREFS";
	/**
	 * Key in the "app_prefs" file; when false, states other than connected get no icon, and
	 * setServiceStatusNotification then leaves foreground mode.
	 */
	public static final String DISCONNECTED_NOTIFICATION = "brimedex_disconnected_notification";
	/** Signature permission that senders of the connect and settings broadcasts must hold. */
	public static final String CONTROL_PERMISSION = "com.brimedex.medisplay.permission.CONTROL_UNIT";

	/**
	 * Selects the MASTER_ID branch of checkFlags; it changes only in onBind and onRebind, and only
	 * while the service is not connected.
	 */
	private boolean isMaster;

	/**
	 * Auto connection
	 */
	private static final String AUTOCONNECT_FLAG = "autoconnection";
	private static final String AUTOCONNECT_MAC = "auto_mac";
	private static final String AUTOCONNECT_NAME = "auto_name";
	/**
	 * Device for automatic connection, filled from the connectivity prefs, from "bt_pref" on a
	 * boot start, or from the start intent extras; read by showMainWS and the AUTOCONNECTION_ID
	 * branch.
	 */
	private String mAutoConnectionMac;
	private String mAutoConnectionName;
	/**
	 * Extra keys shared by the connect broadcast and the start intent, so senders, connectReceiver
	 * and onStartCommand must all use them.
	 */
	private static final String SELECTED_DEVICE = "selected device";
	private static final String SELECTED_DEVICE_NAME = "selected device name";

	/**
	 * Status variables
	 */

	private static final String BCAST_CONFIGCHANGED = "android.intent.action.CONFIGURATION_CHANGED";
	/**
	 * Holds service flags such as ON_BOOT_START and STARTED_ON_BOOT; it is opened in onCreate, so
	 * onStartCommand and initService depend on onCreate having run.
	 */
	private SharedPreferences mPrefs;
	/**
	 * checkFlags points this at the introduction prefs file, while checkFlags_deprecated leaves it
	 * pointing at the connectivity prefs file, so later readers such as showMainActivity see
	 * whichever file was assigned last.
	 */
	private SharedPreferences mPrefsFlags;

	/**
	 * Class Items
	 */
	private Notification notification;
	private NotificationManager mNotificationManager;
	/**
	 * Assigned only in the brimedexConnect overloads; the settings, serial and version requests,
	 * the settings receiver and collectDriveStatisticss all reach the unit through it.
	 */
	private BTManager mBtManager;
	private IntentFilter filter;
	private IntentFilter settingsFilter;
	private IntentFilter clearDataFilter;
	private Messenger mMessenger;
	private BrimedexEventsParser mEventNotificator;
	/**
	 * A new instance is built around the same ClientsHandler on every initService call; it gathers
	 * per-event statistics that updateDatabaseImmediately prepares before each dump.
	 */
	private EventsUpdater mBrimedexEventsUpdater;
	/**
	 * Handler behind mMessenger; it receives the widget and UPDATE_DATABASE messages this service
	 * posts and sends results to clients through sendMessageToAllClients.
	 */
	private ClientsHandler mClientsHandler;
	private DBManager mDbManager;

	/**
	 * Live statistics for the current drive, shared by the event path and the dump path; each dump
	 * passes DBManager a new DriveStatistics built from it and then restarts it.
	 */
	private final DriveStatistics mCurrentDriveStats = new DriveStatistics();

	private String mCurrentBTName;
	/**
	 * Static, so the last selected device address is shared by every instance in the process; set
	 * by the connect broadcast and by onStartCommand.
	 */
	private static String mCurrentBTMac;
	/**
	 * Resource id of the notification last shown; onBind and onRebind compare it with
	 * notification_id_connected to skip initService while connected.
	 */
	private int mCurrentNotificationID;
	private Bundle mBrimedexSettingsBundle;

	/**
	 * Serialises setState so that the state, widget, notification and drive updates of one
	 * transition finish before the next transition starts.
	 */
	private Object stateLock = new Object();

	private String f_m_id;
	private String s_n_id;

	// guards against overlapping database dumps
	private static boolean dumpInProgress = false;

	/**
	 * Counts the packets passed to collectDriveStatisticss since the class was loaded.
	 */
	public static int counter = 0;

	/**
	 * Status constants
	 */
	private static final int BLUETOOTH_ID = 1;
	/**
	 * Return codes of checkFlags consumed by selectActivity; NO_CHANGE_ID matches no case there,
	 * so it falls to default and nothing is started.
	 */
	private static final int CONNECTIVITY_ID = 2;
	private static final int INTROIDUCTION_ID = 0;
	private static final int AUTOCONNECTION_ID= 3;
	private static final int SLI_SETTING_ID = 4;
	private static final int NO_CHANGE_ID = 4;
	private static final int MASTER_ID = 5;
	private static final String CONNECTIVITY_PREFS = "connectivity prefs";

	/**
	 * Widget service Items
	 */
	private WindowManager.LayoutParams params;

	/**
	 * The widget view is added to this window manager in onCreate and stays attached until
	 * onDestroy removes it.
	 */
	private WindowManager wm;
	public View widgetView;

	public static final String WIDGET_NOTIFICATION = "brimedex_widget_notification";

	/**
	 * Records whether BRIMEDEX_SHOW_WIDGET was sent without a later hide, so setState sends each
	 * show or hide only on a change.
	 */
	boolean isWidgetWork = false;

	/**
	 * True only after selectActivity opened BluetoothWizard; every other selectActivity call
	 * resets it.
	 */
	private boolean isBtWizardOpen = false;

	/**
	 * End of class Items
	 */

	/**
	 * Getters And Setters
	 */
	public static boolean getReceiverStatus() {
		return enableReceiver;
	}

	public DriveStatistics getCurrentDriveStats() {
		return mCurrentDriveStats;
	}

	public int getCurrentState() {
		return mState;
	}



	/**
	 * Settings
	 */
	private static final String[] SETTING_STRINGS = { "vol", "hmw", "ldw",
		"ped", "sli", "fla", "vb"};

	public synchronized void setBrimedexSettings() {
	}

	// Get ME Devices Settings and put them in a Bundle
	public synchronized Bundle getBrimedexSettings() {		
		// The first setting's tick list decides readiness: if it is empty the bundle carries only
		// READY=false, otherwise each key gets _ticks, _real_ticks and _value entries, for example
		// vol_ticks, vol_real_ticks and vol_value. A new bundle replaces the stored one on each
		// call.
		ProtocolSettings settings=mBtManager.getBrimedexSettings();

		mBrimedexSettingsBundle = new Bundle();		
		if (settings.getTicks(0).length != 0) {
			// Index i is also the ProtocolSettings setting index, so SETTING_STRINGS must follow
			// the unit's setting order; "sli" sits at 4, the same index as SLI_SETTING_ID in
			// collectDriveStatisticss.
			for (int i = 0; i < SETTING_STRINGS.length; i++) {
				// Every Setting
				addSettingData(mBrimedexSettingsBundle, settings, SETTING_STRINGS[i],
						i);
			}
			mBrimedexSettingsBundle.putBoolean("READY", true);
			return mBrimedexSettingsBundle;
		}
		mBrimedexSettingsBundle.putBoolean("READY", false);
		return mBrimedexSettingsBundle;
	}

	/**
	 * These request methods forward straight to the current BTManager, so they need an earlier
	 * connect.
	 */
	public void requestManuallySettingsFromME() {
		mBtManager.requestSettingsFromMEDevice();
	}

	public void requestManuallySerialNumberFromME() {
		mBtManager.requestSerialNumberFromMEDevice();
	}

	public void requestManuallyBrainVersionFromME() {
		mBtManager.requestBrainVersionFromMEDevice();
	}

	private void addSettingData(Bundle bundle, ProtocolSettings settings, String key,
			int index) {
		// The speed unit is read again from "app_prefs" for every key, defaulting to true, so tick
		// labels follow the current user choice.
		settings.setIsKph(getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getBoolean("isKph", true));
		bundle.putStringArray(key + "_ticks", settings.ticks2string(index));
		bundle.putFloatArray(key + "_real_ticks", settings.getTicks(index));
		float[] ticks = settings.getTicks(index);
		float value = settings.get(index);
		boolean exists = false;
		// The comparison is exact, so the stored value is kept only if it equals one of the ticks.
		for (int i = 0; i < ticks.length; i++) {
			if (ticks[i] == value) {
				exists = true;
				break;
			}
		}
		// fall back to the first tick when the current value is not one of them
		if (!exists && ticks.length > 0) {
			value = ticks[0];
		}
		// Example: ticks {0, 1, 2} with a stored value of 5 give the label for 0; with no ticks at
		// all the stored value is formatted unchanged.
		bundle.putString(key + "_value",
				settings.value2string(index, value));
	}

	public void initService(Messenger client) {

		// Replaces any earlier updater each time initService runs, both on bind and on a boot
		// start.
		mBrimedexEventsUpdater = new EventsUpdater(mClientsHandler);

		// check if bluetooth is enabled.
		// if TRUE - let introduction check if user should see the screen or
		// not.
		// if FALSE - let bluetooth approve
		final BluetoothAdapter btAdapter = BluetoothAdapter
				.getDefaultAdapter();
		String name = btAdapter.getName();
		String mac = btAdapter.getAddress();
		// Saves in the service prefs whether the adapter was on at this moment.
		mPrefs.edit().putBoolean(BLUETOOTH_FLAG, btAdapter.isEnabled()).commit();

		// With the adapter off, the Bluetooth wizard opens directly, without checkFlags and so
		// without the introduction either.
		if (!btAdapter.isEnabled()) {

			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent.setClass(BrimedexService.this,
					BluetoothWizard.class));

		} else {
			String autoConnectMac = getSharedPreferences("bt_pref", Context.MODE_PRIVATE).getString("auto_mac", "N/A");
			// After a boot start with a saved device, onStartCommand connects by itself, so no
			// screen is chosen here; onBootStart is the field onStartCommand set, which stays true
			// after the pref is cleared.
			if(!onBootStart || autoConnectMac.equalsIgnoreCase("N/A")) {
				selectActivity(checkFlags());
			}
		}
	}

	/**
	 * Starts from whether the adapter is on or turning on; with auto-connection set, the result
	 * becomes whether the saved address is among bonded devices, and a missing device clears the
	 * flag. With no bonded devices the loop never runs and the adapter result stands.
	 */
	private boolean showMainActivity() {
		boolean result = false;

		BluetoothAdapter adapter;
		adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter.getState() == BluetoothAdapter.STATE_ON ||
				adapter.getState() == BluetoothAdapter.STATE_TURNING_ON) 
		{
			result = true;
		}
		if(mPrefsFlags.getBoolean(AUTOCONNECT_FLAG, false))
		{
			mAutoConnectionMac = mPrefsFlags.getString(AUTOCONNECT_MAC, "");
			mAutoConnectionName = mPrefsFlags.getString(AUTOCONNECT_NAME, "");
			Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
			for(BluetoothDevice dev : pairedDevices)
			{
				if(dev.getAddress().equals(mAutoConnectionMac))
				{
					result = true;
					break;
				}

				else
					result = false;
			}

			if (!result)
			{
				mPrefsFlags.edit().putBoolean(AUTOCONNECT_FLAG,false).commit();
				return result;
			}

			return result;
		}
		else
			return result;

	}
	private boolean showIntroduction(SharedPreferences pPrefs)
	{
		// The introduction shows only while its show flag is false and no auto-connection is
		// saved; if either flag is true, it is skipped.
		boolean isShow = pPrefs.getBoolean(SHOW_FLAG, false);
		boolean isAutoConnection = getSharedPreferences(CONNECTIVITY_PREFS, Context.MODE_PRIVATE).getBoolean(AUTOCONNECT_FLAG, false);
		return !isShow && !isAutoConnection;
	}

	private boolean showBluetoothConnectivity()
	{
		BluetoothAdapter lAdapter = BluetoothAdapter.getDefaultAdapter();
		// Every state but STATE_ON counts, so an adapter that is still turning on also sends the
		// user to the Bluetooth wizard.
		return lAdapter.getState() != BluetoothAdapter.STATE_ON;
	}

	private boolean showConnectivity(SharedPreferences pPrefs)
	{
		// The connectivity wizard is needed exactly when auto-connection is off in the given file.
		boolean isAutoconnectionEnabled = pPrefs.getBoolean(AUTOCONNECT_FLAG, false);
		return !isAutoconnectionEnabled;
	}

	private int showMainWS(SharedPreferences pPrefs)
	{
		// While a connection attempt or a timed-out reconnection is under way, NO_CHANGE_ID keeps
		// the current screen.
		if (mState==STATE_CONNECTING || 
				mState==STATE_RECONNECT || 
				mPrefsFlags.getBoolean("timeout_reconnection", false) || 
				mState==STATE_TIMEOUT_RECONNECTION)
			return NO_CHANGE_ID;
		boolean isAutoconnectionEnabled = getSharedPreferences(CONNECTIVITY_PREFS, Context.MODE_PRIVATE).getBoolean(AUTOCONNECT_FLAG, false);
		// mAutoConnectionMac may already hold a value from the start intent or the boot path; the
		// prefs value is used only while it is still null.
		if (mAutoConnectionMac == null)
			mAutoConnectionMac = getSharedPreferences(CONNECTIVITY_PREFS, Context.MODE_PRIVATE).getString(AUTOCONNECT_MAC, "");
		if(isAutoconnectionEnabled)
		{
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
			for(BluetoothDevice dev : pairedDevices)
			{
				if(dev.getAddress().equals(mAutoConnectionMac))
				{
					return AUTOCONNECTION_ID;
				}
			}
			// The saved device is no longer bonded, so auto-connection is switched off and later
			// calls go straight to the connectivity wizard.
			getSharedPreferences(CONNECTIVITY_PREFS, Context.MODE_PRIVATE).edit().putBoolean(AUTOCONNECT_FLAG, false).commit();
			return CONNECTIVITY_ID;
		}
		else
			return CONNECTIVITY_ID;

	}

	private int checkFlags() {
		mPrefsFlags = getSharedPreferences(INTRODUCTION_PREFS_NAME, Context.MODE_PRIVATE);
		// The first match wins: introduction, Bluetooth not on, auto-connection off, master mode,
		// then showMainWS. Example: introduction dismissed, adapter on, auto-connection on and
		// isMaster false reach showMainWS, which returns AUTOCONNECTION_ID when the saved address
		// is bonded.
		return showIntroduction(mPrefsFlags)?INTROIDUCTION_ID: 
			showBluetoothConnectivity()?BLUETOOTH_ID:
				showConnectivity(getSharedPreferences(CONNECTIVITY_PREFS, Context.MODE_PRIVATE))?CONNECTIVITY_ID:
					isMaster?MASTER_ID:
						showMainWS(mPrefsFlags);

	}
	/**
	 * Another decision order besides checkFlags: master mode comes before any Bluetooth check, and
	 * a connected notification or a connection in progress gives NO_CHANGE_ID; it reassigns
	 * mPrefsFlags on the way.
	 */
	private int checkFlags_deprecated()
	{
		mPrefsFlags = getSharedPreferences(INTRODUCTION_PREFS_NAME, Context.MODE_PRIVATE);

		// show flag true if show, false if show didnt pressed
		if (!mPrefsFlags.getBoolean(SHOW_FLAG, false))
		{
			return INTROIDUCTION_ID;
		}
		if(isMaster) {
			return MASTER_ID;
		}
		if (mPrefsFlags.getBoolean("timeout_reconnection", false)) {
			return NO_CHANGE_ID;
		}

		// A connected notification means the link is already up, so the screen stays as it is.
		if(mCurrentNotificationID == R.id.notification_id_connected)
			return NO_CHANGE_ID;

		if(mState == STATE_CONNECTING || mState == STATE_RECONNECT)
		{
			return NO_CHANGE_ID;
		}

		if(mState == STATE_TIMEOUT_RECONNECTION)
		{
			return NO_CHANGE_ID;
		}

		mPrefsFlags = getSharedPreferences(CONNECTIVITY_PREFS, Context.MODE_PRIVATE);
		if (!mPrefsFlags.getBoolean(AUTOCONNECT_FLAG, false)) {
			return CONNECTIVITY_ID;
		} 
		else {
			if (mPrefsFlags.getBoolean(AUTOCONNECT_FLAG, false)) 
			{
				mAutoConnectionMac = mPrefsFlags.getString(
						AUTOCONNECT_MAC, "");
				mAutoConnectionName = mPrefsFlags.getString(
						AUTOCONNECT_NAME, "");
				Set<BluetoothDevice> pairedDevices = BluetoothAdapter
						.getDefaultAdapter().getBondedDevices();
				for (BluetoothDevice dev : pairedDevices) {
					if (dev.getAddress().equals(mAutoConnectionMac)) {
						return AUTOCONNECTION_ID;
					}
				}
				// if it got to here we need to set the new autoconnection pref to false
				mPrefsFlags.edit().putBoolean(AUTOCONNECT_FLAG, false)
				.commit();
				return CONNECTIVITY_ID;
			} else {
				if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
					return BLUETOOTH_ID;
				}
				else {
					if (getSharedPreferences(INTRODUCTION_PREFS_NAME, Context.MODE_PRIVATE).getBoolean("rotating", false)) {
						getSharedPreferences(INTRODUCTION_PREFS_NAME, Context.MODE_PRIVATE).edit()
						.putBoolean("rotating", false).commit();
						return NO_CHANGE_ID;
					}

					return CONNECTIVITY_ID;
				}
			}
		}
	}

	/**
	 * Service connection state indicator
	 */
	private int mState;

	/**
	 * mState is written first because setServiceStatusNotification reads it back through getState.
	 * Example: CONNECTED with no screen bound sends SHOW and sets isWidgetWork; a later RECONNECT
	 * sends HIDE and clears it; CONNECTED while a screen is bound shows nothing.
	 */
	public void setState(int state) {
		synchronized (stateLock) {
			mState = state;
			if (isWidgetWork) {
				if (state != STATE_CONNECTED) {
					mClientsHandler
					.sendEmptyMessage(BRIMEDEX_HIDE_WIDGET);
					isWidgetWork = false;
				}
			} else {
				// At connect the widget starts only when no screen holds the service; the main
				// screen starts it itself when it goes to the background.
				if (state == STATE_CONNECTED && !mGuiIsConnected) {
					mClientsHandler
					.sendEmptyMessage(BRIMEDEX_SHOW_WIDGET);
					isWidgetWork = true;
				}
			}
			// tell notification bar to get refreshed
			setServiceStatusNotification(mIsStatusRefresh);

			// tell the drive statistics manager that state has been changed to start/stop drive
			manageDriveStatistics(state);

			// update clients with the new state
			mClientsHandler.sendMessageToAllClients(
					BRIMEDEX_RESPONSE_STATE, state);
		}
	}

	public int getState() {
		return mState;
	}

	/**
	 * Static, so it outlives a single instance; it makes manageDriveStatistics end a drive only
	 * once per connection.
	 */
	private static boolean driveEnded = false;

	public synchronized boolean isDriveEnded()
	{
		return driveEnded;
	}

	public synchronized void setDriveEnded(boolean b)
	{
		BrimedexService.driveEnded = b;
	}
	// in order to manage drive statistics - start drive and end drive in the appropriate state
	public synchronized void manageDriveStatistics(int state) {
		// Example: CONNECTED starts a drive and clears driveEnded; the first DISCONNECTED ends it
		// and dumps with SHUTDOWN_DUMP when the drive date is not zero; a second DISCONNECTED does
		// nothing until the next CONNECTED. Other states leave the drive as it is.
		if (state == STATE_CONNECTED) {
			setDriveEnded(false);
			mCurrentDriveStats.setStartDrive();
			mCurrentDriveStats.setIsDriving(true);
		} else if (state == STATE_DISCONNECTED && !isDriveEnded()) {
			setDriveEnded(true);
			mCurrentDriveStats.setEndDriving();
			if (mCurrentDriveStats.getDriveDate() != 0)
				updateDatabaseImmediately(Constants.SHUTDOWN_DUMP);
		}
	}

	public boolean isBtWizardOpen() {
		return isBtWizardOpen;
	}

	public void selectActivity(int netxActivity) {

		// Reset first so that only the Bluetooth case leaves it true.
		isBtWizardOpen = false;
		Intent intent = new Intent();
		// Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		switch (netxActivity) {
		case INTROIDUCTION_ID:
			startActivity(intent.setClass(BrimedexService.this,
					Introduction.class));
			break;
		case BLUETOOTH_ID:
			isBtWizardOpen = true;
			startActivity(intent.setClass(BrimedexService.this,
					BluetoothWizard.class));
			break;
		case CONNECTIVITY_ID:
			startActivity(intent.setClass(BrimedexService.this,
					ConnectivityWizard.class));
			break;
		case MASTER_ID:
			// Master mode connects straight to the current device by sending the same broadcast
			// connectReceiver handles; only receivers holding CONTROL_PERMISSION get it.
			Intent intentMaster = new Intent(
					"android.intent.action.connect2Brimedex_with_mac");
			intentMaster.putExtra(SELECTED_DEVICE, mCurrentBTMac);
			intentMaster.putExtra(SELECTED_DEVICE_NAME, mCurrentBTName);
			sendBroadcast(intentMaster, CONTROL_PERMISSION);
			break;
		case AUTOCONNECTION_ID:
			Intent intentAutoConnection = new Intent(
					"android.intent.action.connect2Brimedex_with_mac");
			// Fields left null by the start intent fall back to the connectivity prefs, empty if
			// unset.
			if (mAutoConnectionMac == null)
				mAutoConnectionMac = getSharedPreferences(CONNECTIVITY_PREFS, Context.MODE_PRIVATE).getString(AUTOCONNECT_MAC, "");
			intentAutoConnection.putExtra(SELECTED_DEVICE, mAutoConnectionMac);
			if (mAutoConnectionName == null)
				mAutoConnectionName = getSharedPreferences(CONNECTIVITY_PREFS, Context.MODE_PRIVATE).getString(AUTOCONNECT_NAME, "");
			intentAutoConnection.putExtra(SELECTED_DEVICE_NAME, mAutoConnectionName);

			// The connect broadcast goes out first, then the main screen opens while the
			// connection proceeds.
			sendBroadcast(intentAutoConnection, CONTROL_PERMISSION);
			startActivity(intent.setClass(BrimedexService.this,
					BrimedexActicvity.class));
			break;
		default:
			break;
		}
	}

	/**
	 * Registered in onCreate with CONTROL_PERMISSION, so only senders holding it reach this; the
	 * device is stored in the fields first because the one-argument brimedexConnect builds
	 * BTManager from mCurrentBTMac.
	 */
	BroadcastReceiver connectReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(
					"android.intent.action.connect2Brimedex_with_mac")) {
				mCurrentBTMac = intent.getStringExtra(SELECTED_DEVICE);
				mCurrentBTName = intent.getStringExtra(SELECTED_DEVICE_NAME);
				SharedPreferences btPrefs = getSharedPreferences("bt_pref",
						Context.MODE_PRIVATE);
				// The chosen name is also saved under "test_key" in the "bt_pref" file.
				btPrefs.edit().putString("test_key", mCurrentBTName).commit();

				// this is the part that actually connects to Brimedex
				brimedexConnect(mCurrentBTMac);
			}
		}
	};

	/**
	 * Forwards the whole settings intent to BTManager; mBtManager is assigned only by a connect,
	 * so this relies on one having happened.
	 */
	BroadcastReceiver mSettingsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(
					"brimedex.intent.action.settings")) {
				mBtManager.sendSettings(intent);
			}

		}
	};

	/**
	 * Its handler is empty, yet it is registered in onCreate without a permission and unregistered
	 * in onDestroy, so those two calls must be kept or removed together.
	 */
	@Deprecated
	BroadcastReceiver disconnectionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	boolean isStartedOnBoot = false;
	/**
	 * Copy of the ON_BOOT_START pref as read by the latest onStartCommand; initService uses it to
	 * skip the wizards on a boot start.
	 */
	@SuppressWarnings("static-access")
	boolean onBootStart = false;
	private Object lock = new Object();

	int x = 1;

	public int mOrientation = Configuration.ORIENTATION_PORTRAIT;

	// keeps track of the current screen orientation
	public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reads the orientation of the current resources on each configuration change; it
			// starts as portrait.
			if (intent.getAction().equals(BCAST_CONFIGCHANGED)) {
				mOrientation = getResources().getConfiguration().orientation;
			}
		}
	};

	/**
	 * Service create
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		enableReceiver = true;

		filter = new IntentFilter(
				"android.intent.action.connect2Brimedex_with_mac");
		settingsFilter = new IntentFilter ("brimedex.intent.action.settings");		
		mPrefs = getSharedPreferences(SERVICE_PREFS_NAME, Context.MODE_PRIVATE);
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);	

		 
		// The handler and messenger must exist before the first setServiceStatusNotification call,
		// which in the connected state posts a delayed message to the handler.
		mClientsHandler = new ClientsHandler(this);
		mMessenger = new Messenger(mClientsHandler);

		mIsStatusRefresh = true;
		setServiceStatusNotification(mIsStatusRefresh);
		// The connect and settings receivers require CONTROL_PERMISSION from the sender, so a
		// broadcaster without it cannot start a connection or push settings.
		registerReceiver(mSettingsReceiver, settingsFilter, CONTROL_PERMISSION, null);
		registerReceiver(connectReceiver, filter, CONTROL_PERMISSION, null);
		registerReceiver(disconnectionReceiver, new IntentFilter("android.intent.action.close_bt_socket"));
		mEventNotificator = new BrimedexEventsParser(mClientsHandler);

		// Init DB Manager
		mDbManager = new DBManager(this);

		// overlay window parameters for the widget view
		params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.TYPE_PHONE,WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				,PixelFormat.TRANSLUCENT);
		// TYPE_PHONE with NOT_TOUCHABLE and NOT_FOCUSABLE gives a full-screen translucent overlay
		// that lets touches and keys reach the app beneath; adding it needs the system overlay
		// permission.
		wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		// The view is added at once and stays for the service's lifetime; it is shown and hidden
		// through BRIMEDEX_SHOW_WIDGET and BRIMEDEX_HIDE_WIDGET messages.
		inflateview();
	}

	/**
	 * Service destroy
	 */
	@Override
	public void onDestroy() {
		// Receivers are removed before disconnecting, so no connect or settings broadcast arrives
		// during teardown; refresh false then cancels the app's notifications.
		unregisterReceiver(connectReceiver);
		unregisterReceiver(mSettingsReceiver);
		unregisterReceiver(disconnectionReceiver);
		brimedexDisconnect();

		mIsStatusRefresh = false;
		setServiceStatusNotification(mIsStatusRefresh);
		enableReceiver = true;

		// remove the widget view only on destroy
		if (widgetView != null) {
			((WindowManager) this.getSystemService(Context.WINDOW_SERVICE))
			.removeView(widgetView);
			widgetView = null;
		}

		super.onDestroy();
	}

	/**
	 * Service bind, connect activity to service
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// A bound screen takes over: widget event messages stop, setState no longer shows the
		// widget, and enableReceiver reads false. The wizard flow runs again only while not
		// connected, using the master flag from the last start intent.
		isShowWidget = false;
		if (mCurrentNotificationID != R.id.notification_id_connected) {
			isMaster=masterFlag;
			initService(null);
		}
		mGuiIsConnected = true;
		enableReceiver = false;

		IBinder binder = null;
		try {
			binder = mMessenger.getBinder();
			binder = mMessenger.getBinder();
		} catch (NullPointerException e) {
			Log.e("SERVICE EXCEPTION", 
					"mMessenger is: "+(mMessenger==null?"Null":"Not Null"));
			Log.e("SERVICE EXCEPTION", 
					"mClientsHandler is: "+(mClientsHandler==null?"Null":"Not Null"));
			Log.e("SERVICE EXCEPTION", 
					"testBinder is: "+(binder==null?"Null":"Not Null"));
			binder = mMessenger.getBinder();
		}
		return binder;
	}

	@Override
	public void onRebind(Intent intent) {
		// The system calls this for later binds because onUnbind returns true, and it reuses the
		// binder from the first onBind, so the bind-time state changes are repeated here.
		super.onRebind(intent);
		isShowWidget = false;
		enableReceiver = false;	if (mCurrentNotificationID != R.id.notification_id_connected) {
			isMaster=masterFlag;	initService(null);
		}
		mGuiIsConnected = true;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		super.onUnbind(intent);
		// Returning true asks the system to call onRebind when the next client binds.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		super.onStartCommand(intent, flags, startId);
		// A boot start needs both ON_BOOT_START set and a saved auto address in "bt_pref"; for
		// example ON_BOOT_START true with auto_mac still "N/A" takes the normal path.
		onBootStart = mPrefs.getBoolean("ON_BOOT_START", false);
		String autoConnectMac = getSharedPreferences("bt_pref", Context.MODE_PRIVATE).getString("auto_mac", "N/A");

		if(onBootStart && !autoConnectMac.equalsIgnoreCase("N/A"))
		{
			/**MUST NOT TOUCH!!!!!
		   ALL RELEVANT INITIALIZATIONS!!!**/
			setState(STATE_CONNECTING);
			// ON_BOOT_START is cleared so the next start command takes the normal path, while the
			// onBootStart field stays true for initService.
			mPrefs.edit().putBoolean("STARTED_ON_BOOT", true).commit();
			mPrefs.edit().putBoolean("ON_BOOT_START", false).commit();

			// Name and address default to "N/A" when missing; the current and the auto-connection
			// fields both get the saved device.
			mCurrentBTName = mAutoConnectionName = getSharedPreferences("bt_pref", Context.MODE_PRIVATE).getString(AUTOCONNECT_NAME, "N/A");
			mCurrentBTMac = mAutoConnectionMac = getSharedPreferences("bt_pref", Context.MODE_PRIVATE).getString(AUTOCONNECT_MAC, "N/A");

			// initService sees onBootStart true and opens no wizard; the no-argument
			// brimedexConnect then loads per-device units and style and connects.
			initService(null);
			brimedexConnect();

		}
		else
		{
			try{
				// A sticky service that the system recreates gets a null intent; the
				// NullPointerException lands here, and START_NOT_STICKY keeps the system from
				// recreating the service again after a kill.
				masterFlag = intent.getBooleanExtra("master", false);
			}
			catch(NullPointerException e)
			{
				Log.e("SERVICE EXCEPTION", " master flag is null , received null'ed intent" + e.getMessage());
				return START_NOT_STICKY;
			}
			try{
				// Address and name fill both the auto-connection and the current fields; a missing
				// extra leaves them null.
				mAutoConnectionMac = intent.getStringExtra(SELECTED_DEVICE);
			}
			catch(NullPointerException e)
			{
				Log.e("SERVICE EXCEPTION" , " mAutoconnectionMac , received SELECTED_DEVICE null??? -> " + e.getMessage());
				return START_NOT_STICKY;
			}
			try{
				mAutoConnectionName = intent.getStringExtra(SELECTED_DEVICE_NAME);
			}
			catch(NullPointerException e)
			{
				Log.e("SERVICE EXCEPTION" , " mAutoconnectionName , received SELECTED_DEVICE_NAME null??? -> " + e.getMessage());
				return START_NOT_STICKY;
			}
			try{
				mCurrentBTMac = intent.getStringExtra(SELECTED_DEVICE);
			}
			catch(NullPointerException e)
			{
				Log.e("SERVICE EXCEPTION" , " mCurrentBTMac , received SELECTED_DEVICE null??? -> " + e.getMessage());
				return START_NOT_STICKY;
			}
			try{
				mCurrentBTName = intent.getStringExtra(SELECTED_DEVICE_NAME);
			}
			catch(NullPointerException e)
			{
				Log.e("SERVICE EXCEPTION" , " mCurrentBTName , received SELECTED_DEVICE_NAME null??? -> " + e.getMessage());
				return START_NOT_STICKY;
			}
		}

		// START_STICKY lets the system recreate the service after it is killed.
		return START_STICKY;
	}

	public void setServiceStatusNotification(boolean refresh) {
		int state = getState();
		String text="";
		int iconId=0;
		// Non-connected states get the off icon and text only while the user keeps the
		// disconnected notification, which defaults to true; otherwise the icon stays 0 and the
		// text empty.
		boolean showDisconnectedNotification =  getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getBoolean(DISCONNECTED_NOTIFICATION, true);
		if (showDisconnectedNotification) {
			iconId = R.drawable.service_icon_off;
			text = "Brimedex's service is running, but not connected";
		}
		if (!refresh) {
			// refresh false is used on destroy and cancels every notification this app posted.
			mNotificationManager.cancelAll();
		} else {
			if (state == STATE_CONNECTED) {
				mNotificationManager.cancel(mCurrentNotificationID);
				text = "Brimedex's service is running and connected";
				iconId = R.drawable.service_icon_on;
				mCurrentNotificationID = R.id.notification_id_connected;
				// Each refresh in the connected state queues one more UPDATE_DATABASE message
				// aligned to the next minute.
				updateDatabaseWithDelay();
			} else if (state == STATE_IDLE) {
				mNotificationManager.cancel(mCurrentNotificationID);
				mCurrentNotificationID = R.id.notification_id_disconnected;
			} else {
				mNotificationManager.cancel(mCurrentNotificationID);
				mCurrentNotificationID = R.id.notification_id_disconnected;
			}

			notification = new Notification(iconId, text, System.currentTimeMillis());	

			// Text and icon are stored before the early return, so readers of NOTIFICATION_PREFS
			// see icon 0 when no notification is shown.
			SharedPreferences.Editor n_prefs = getSharedPreferences("NOTIFICATION_PREFS", Context.MODE_PRIVATE).edit();
			n_prefs.putString("NOTIFICATION_TEXT", text);
			n_prefs.putInt("NOTIFICATION_ICON_ID", iconId);
			n_prefs.commit();
			// the user hid the notification while not connected: none is shown, as none has no icon
			if (iconId == 0) {
				// Leaving foreground mode with true also removes its notification.
				stopForeground(true);
				return;
			}

			Intent i = new Intent("brimedex.intent.action.viewer");
			i.putExtra("CONNECTED_DEV_NAME", mCurrentBTName);
			i.putExtra("STATE", state);
			i.putExtra("NotificationManager", true);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, 0);
			notification.setLatestEventInfo(this, getString(R.string.brimedex_service_notification), text, contentIntent);
			// The same R.id.service_id is used every time, so each call replaces the single
			// foreground notification.
			startForeground(R.id.service_id, notification);
		}
	}

	@Override
	public void onBrimedexStateChanged(int state) {
		setState(state);
	}

	@Override
	public synchronized void onBrimedexEventsGot(ProtocolOutput output) {
		// Each packet is handled in a fixed order: event parsing, error and id capture,
		// statistics, widget messages, then the raw output to every client.
		mEventNotificator.eventNotification(output);
		
		mDeviceError = output.error;
		
		s_n_id = mBtManager.getS_N_ID();
		f_m_id = mBtManager.getF_M_ID();

		collectDriveStatisticss(output);
		// forward the event data to the widget
		if (isShowWidget == true) {
			// Headway travels in arg1 as truncated tenths, so 1.27 becomes 12; hw goes in arg2.
			Message.obtain(mClientsHandler,
					Constants.HMW_WIDGET_EVENT, (int) (output.headway * 10),
					output.hw).sendToTarget();


			Bundle b = new Bundle();
			// Eight values in a fixed order, sli_primary_mode, sli_primary, sli_secondry_mode,
			// sli_secondry, sli_supp_mode, sli_supp, sli_primary_value and sli_secondry_value,
			// which the widget handler must read in the same order.
			int[] sliData = {output.sli_primary_mode,output.sli_primary,
					output.sli_secondry_mode,output.sli_secondry,
					output.sli_supp_mode,output.sli_supp,
					output.sli_primary_value,output.sli_secondry_value};
			b.putIntArray("sli", sliData);
			
			
			// Each alert value travels as the message obj.
			Message.obtain(mClientsHandler,
					Constants.FCW_WIDGET_EVENT, output.fcw).sendToTarget();
			Message.obtain(mClientsHandler,
					Constants.LDW_WIDGET_EVENT, output.ldw).sendToTarget();
			Message.obtain(mClientsHandler,
					Constants.FLA_WIDGET_EVENT, output.fla).sendToTarget();
			Message.obtain(mClientsHandler,
					Constants.PCW_WIDGET_EVENT, output.ped_fcw).sendToTarget();
			Message msg=Message.obtain(mClientsHandler,
					Constants.SLI_WIDGET_EVENT);
			msg.setData(b);
			msg.sendToTarget();
		}
		
			mClientsHandler.sendMessageToAllClients(
					BRIMEDEX_EVENT_NOTIFICATION, output);

	}

	// will be used to get the Brimedex's f_m_id
	public synchronized String getF_M_ID() {
		return f_m_id;
	}

	// will be used to get the Brimedex's s_n_id
	public synchronized String getS_N_ID()
	{
		return s_n_id;
	}

	public synchronized String getConnectedDeviceName()
	{
		return mCurrentBTName;
	}

	public void prepareServiceClose()
	{

		// Only tells the events updater to close; it neither disconnects nor stops the service.
		mBrimedexEventsUpdater.closeService();
	}

	// will send the ProtocolOutput events data to the eventsUpdater
	public void collectDriveStatisticss(ProtocolOutput output) {
		mDeviceError = output.error;
		// Increments once per packet.
		counter++;
		// this bit mask is common for all filter relate to Alerts (NOT special alerts)
		// now updates:
		// advancedSly
		// slySupportSign
		// pedAlertZone
		int filterBitMask = 0xffff;
		// Settings are read from BTManager on every packet, so a settings change alters the mask
		// from the next packet on.
		ProtocolSettings ps = mBtManager.getBrimedexSettings();

		// set filter for advancedSly (using the sli setting)
		if (ps.get(SLI_SETTING_ID) == SLI_OFF) {
			// update only Primary and Secondary sings
			filterBitMask = filterBitMask & 0xfff;
		}
		// set filter for LDW
		if (output.ldw == LDW_OFF) {
			// 0xfff clears bits 12 to 15, 0xff0f clears bits 4 to 7 and 0xf0ff clears bits 8 to
			// 11.
			filterBitMask = filterBitMask & 0xff0f;
		}
		// set filter for pedestrian warning 
		if (output.ped_dz == PCW_OFF && output.ped_fcw == PCW_OFF) {
			filterBitMask = filterBitMask & 0xf0ff;
		}
		// set filter for advancedSly (using the sli setting)
		if (ps.get(SLI_SETTING_ID) == SLI_OFF) {
			// update only Primary and Secondary sings
			filterBitMask = filterBitMask & 0xfff;
		}

		// Example: sli setting 0, ldw 0 and both pedestrian fields 0 give 0xffff & 0xfff & 0xff0f
		// & 0xf0ff = 0x00f; with none of them at zero the full 0xffff is passed.
		mBrimedexEventsUpdater.updateEvents(output, mCurrentDriveStats, filterBitMask);
	}

	public synchronized void addDriveStats2DB() {
		// Dumps now, then queues the next minute-aligned update.
		updateDatabaseImmediately(0); // 0 = update only
		// 1 = update and insert
		// 2 = update and insert with case switch (all filters) - END DRIVE - UNBIND SERVICE + DISCONNECTION
		updateDatabaseWithDelay();
	}

	/**
	 * The minute of the given time picks the dump type: a time of 11:01 gives ROUND_HOUR_DUMP and
	 * any other minute gives TIMER_DUMP; a new minute-aligned update is then queued.
	 */
	public synchronized void addDataByTimer(long date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date);
		int minute = calendar.get(Calendar.MINUTE);
		calendar.setTimeInMillis(System.currentTimeMillis());
		if (minute == 1) {
			updateDatabaseImmediately(Constants.ROUND_HOUR_DUMP); // 0 = update only
			// 1 = update and insert
			// 2 = update and insert with case switch (all filters)
		} else {
			updateDatabaseImmediately(Constants.TIMER_DUMP); // 0 = update only
		}
		updateDatabaseWithDelay();
	}

	// schedules the next database update at the start of the next minute
	private boolean updateDatabaseWithDelay() {
		// Adds MILLIS_TO_MINUTES to now, then drops seconds and milliseconds; with a one-minute
		// step, a call at 10:15:42.300 targets 10:16:00.000 and waits 17,700 ms.
		Calendar cl = Calendar.getInstance();
		long current = cl.getTimeInMillis();
		cl.setTimeInMillis(current + MILLIS_TO_MINUTES);
		cl.set(Calendar.SECOND, 0);
		cl.set(Calendar.MILLISECOND, 0);
		long delay = cl.getTimeInMillis() - current;
		return mClientsHandler
				.sendEmptyMessageDelayed(
						UPDATE_DATABASE, delay);
	}

	public void dumpToLog(long startMs, DriveStatistics ds)
	{
		// The time measured runs from the start of updateDatabaseImmediately, so it covers the
		// whole dump preparation, not only the insert.
		long ms = System.currentTimeMillis();
		Log.d("DUMP_TEST", "Insert action duration is: " +
					(ms - startMs) + "\nData " + ds.getStringedData() + "\n");
	}

	public synchronized boolean updateDatabaseImmediately(int type) {
		// The static flag skips a dump while another is under way; the method returns true whether
		// or not a dump ran.
		if (dumpInProgress == false) {
			dumpInProgress = true;
			long startMs = System.currentTimeMillis();
			mBrimedexEventsUpdater
			.stopStationaryTime();
			if (mCurrentDriveStats.getIsDriving()) // type 0
				mCurrentDriveStats.setUpdateTime();
			// A shutdown dump drops queued UPDATE_DATABASE messages, so no timer dump follows the
			// disconnect.
			if (type == Constants.SHUTDOWN_DUMP) // type 2
				mClientsHandler
				.removeMessages(
						UPDATE_DATABASE);
			mCurrentDriveStats.setEndDriving(); // type 1
			long copyStartMs = System.currentTimeMillis();
			// dumpInThread gets a new DriveStatistics built from the live one, and the live object
			// is reset and restarted afterwards.
			DriveStatistics ds = new DriveStatistics(
					mCurrentDriveStats, true);
			long copyDurationMs = System.currentTimeMillis() - copyStartMs;
			mBrimedexEventsUpdater.updateDataBeforeDump();
			mDbManager.dumpInThread(type, ds);
			mBrimedexEventsUpdater
			.resetAvgDenomirator();
			mCurrentDriveStats.setStartDrive();
			dumpToLog(startMs, ds);
			dumpInProgress = false;
		}
		return true;
	}

	public int getDeviceError() {
		return mDeviceError;
	}

	public void brimedexConnect() {
		// Units and signs style are stored per device address and pushed into the ProtocolSettings
		// statics before BTManager is built, so packets on the new link are formatted with them;
		// with no device selected nothing happens.
		if(mCurrentBTMac!=null){
			Constants.MeasurementUnits lUnits =
					mDbManager.getMeasurementUnits(mCurrentBTMac);
			ProtocolSettings.setSpeedUnits(lUnits);
			
			int signsStyle = mDbManager.getSignsStyle(mCurrentBTMac);
			ProtocolSettings.setSignsStyle(signsStyle);
			
			mBtManager = new BTManager(mCurrentBTMac,this, this,mDbManager);
			BTManager.connectToBrimedex();
			setState(STATE_CONNECTING);
		}
	}

	/**
	 * Both branches build the manager from mCurrentBTMac, which connectReceiver sets just before
	 * calling; unlike the no-argument form, this one loads no units or style and does not set
	 * CONNECTING.
	 */
	public void brimedexConnect(String mac) {
		if(mac!=null){
			mBtManager = new BTManager(mCurrentBTMac,this, this,mDbManager);
			BTManager.connectToBrimedex();
		}
		else {
			mBtManager = new BTManager(mCurrentBTMac,this, this,mDbManager);
			BTManager.connectToBrimedex();
		}
	}

	public void brimedexDisconnect() {
		// Disconnect passes false and reconnect passes true to the same BTManager call; both do
		// nothing before the first connect.
		if(mBtManager!=null){
			mBtManager.disconnectFromBrimedex(false);
		}
	}

	public void brimedexReconnect() {
		// Same call as brimedexDisconnect with true.
		if(mBtManager!=null){
			mBtManager.disconnectFromBrimedex(true);			
		}
	}


	/**
	 * Called from onCreate; it inflates the layout without a parent and adds it to the window at
	 * once, and onDestroy removes the view.
	 */
	public void inflateview() {

			widgetView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.brimedex_app_widget_layout, null);
			wm.addView(widgetView, params);

	}

}
