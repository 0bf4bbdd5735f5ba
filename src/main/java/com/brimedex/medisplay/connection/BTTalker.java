/*
 * Runs the byte-level exchange with a device once its socket streams exist. prepareForParsing
 * loads unit and sign-style choices from preferences and passes them to
 * ProtocolSettings.readFileFromBrimedexSystem over the streams. On success that step sets the
 * parsing flag and starts run on a new thread, and prepareForParsing installs an EyeQADP parser
 * and calls requestSN, requestSettings and requestBrainVersion on it. run repeats startParsing
 * while the flag holds: it sends queued requests, performs one read bounded by CONNECTING_TIMEOUT,
 * parses it, passes results to the listener, and writes the poll and answer. Once the flag drops,
 * run closes the socket and streams and calls disconnect, which may ask BTManager to reconnect.
 */
package com.brimedex.medisplay.connection;

import android.content.Context;
import android.util.Log;

import com.brimedex.medisplay.protocol.EyeQADP;
import com.brimedex.medisplay.protocol.ProtocolParser;
import com.brimedex.medisplay.protocol.ProtocolSettings;
import com.brimedex.medisplay.srv.Constants;
import com.brimedex.medisplay.utils.BTManager;
import com.brimedex.medisplay.utils.DBManager;
import com.brimedex.medisplay.utils.OnBrimedexEventsListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BTTalker implements Runnable
{
	
	/**
	 * On expiry the pending read is cancelled and the talker flags itself for reconnect.
	 */
	private static final int CONNECTING_TIMEOUT = 10000;
	private static final String USER_SPEED_UNITS_CHANGE_KEY = "user_speed_units";
	private static final String USER_SPEED_SIGNS_TYPES_CHANGE_KEY = "user_speed_signs_type";

	
	/**
	 * Leaves the context, database manager and address null, while prepareForParsing needs the
	 * context for preference lookups.
	 */
	@Deprecated
	public BTTalker(OnBrimedexEventsListener listener){
		super();
		this.eventsListener = listener;	
	}
	/**
	 * The context comes from dbMgr, which also stores the device's unit settings under pMac.
	 */
	public BTTalker(OnBrimedexEventsListener listener , DBManager dbMgr , String pMac){
		super();
		this.eventsListener = listener;
		mDbManager = dbMgr;
		mMacAddr = pMac;
		mContext = dbMgr.getContext();
	}

	private OnBrimedexEventsListener eventsListener;
	private String mMacAddr;

	private InputStream mInput;

	private OutputStream mOutput;
	private ExecutorService mExecutor;

	private static final int BUFFER_SIZE = 128;
	private boolean mStop;
	/**
	 * Serialises disconnect apart from the instance monitor used by the other accessors.
	 */
	private Object disconnectLock = new Object();
	private boolean mParsing;
	private boolean mReconnect = false;


	/**
	 * Static, so every instance reads into this same 128-byte array; mReadBytes tells how much of
	 * it the last read filled.
	 */
	private final static byte[] mBuffer = new byte[BUFFER_SIZE];
	private int mReadBytes = 0;

	private DBManager mDbManager = null;
	private Context mContext = null;
	

	public synchronized ProtocolParser getParser() {
		return parser;
	}

	public synchronized void setParser(EyeQADP pParser) {
		this.parser = pParser;
	}

	/**
	 * Must be called with the connected socket's streams before parsing. When the settings
	 * exchange fails, connected and parsing are set false, no parser is installed and false is
	 * returned.
	 */
	public synchronized boolean prepareForParsing(InputStream pIn,
			OutputStream pOut) {

		boolean lSuccess = false;

		this.mInput = pIn;
		this.mOutput = pOut;

		// setting during initial before start threads and sockets infrastructure
		mExecutor = Executors
				.newFixedThreadPool(1);

		if (!readMeaurementUnits(this,mOutput, mInput, mContext)) {

			// Failed to read the file

			Log.d("BT_MANAGER_LOG", "failed to read the file");
			BTManager.setConnectedStatus(false);
			setParsingState(false);
		} else {

			// prepare to parse ADP protocol

			setParser(new EyeQADP());
			parser.clearQueue();

			((EyeQADP) parser).requestSN();
			((EyeQADP) parser).requestSettings();
			((EyeQADP) parser).requestBrainVersion();

			lSuccess = true;

		}

		return lSuccess;

	}
	private Future<?> mFuture;

	private void startParsing() {

		byte[] bytesToSend;
		// parsing Logic begins from here

		do {
			// send it if it's not empty
			bytesToSend = parser.nextSend();
			// nextSend is drained until it returns null, so every queued request goes out before
			// the read.
			if (bytesToSend != null) {
				write(bytesToSend);	
			}
		} while (bytesToSend != null);

		// The same Thread object is submitted each cycle as a plain Runnable, so its run executes
		// on the pool thread and is bounded by the timed get.
		mFuture = mExecutor.submit(readThread);
		
		
		try{
		mFuture.get(CONNECTING_TIMEOUT, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Log.e("BT_MANAGER_LOG", "InterruptedException ");
		} catch (ExecutionException e) {
			Log.e("BT_MANAGER_LOG", "ExecutionException ");
		} catch (TimeoutException e){
			// The cancel interrupts the pending read. Clearing parsing ends run's loop, and the
			// reconnect flag makes disconnect call BTManager.reconnect.
			Log.w("BT_MANAGER_LOG", "TimeoutException ");
			mFuture.cancel(true);
			setStopReadFile(true);
			setParsingState(false);
			setReconnectStatus(true);			
			if(!BTManager.getDisconnectedStatus()){
				BTManager.setConnectedStatus(false);
			}
			return;
		}
		
		// Reached after a completed read and also after an interrupted or failed wait, parsing the
		// first mReadBytes bytes of the shared buffer.
		if (parser.parse(mBuffer, mReadBytes))
		{
			// Propagate the parsed events to the listener
			eventsListener.onBrimedexEventsGot(parser.getProtocolOutput());
		}

		// prepare pool in some cases
		bytesToSend = parser.getPool();

		if (bytesToSend != null) {
			write(bytesToSend);
		}

		// send answer if something was read
		if (mReadBytes != 0) {
			bytesToSend = parser.getAnswer();
			if (bytesToSend != null) {
				write(bytesToSend);
			}
		}	
	}
	/**
	 * Formats each byte in unpadded hex between spaces; for example, bytes 1, 0x1f and -128 give "
	 * 1  1f  80 ", and an empty array gives "".
	 */
	public synchronized String parseMessage(byte[] message){
		String str = "";
		for(int i=0;i<message.length;i++)
		str+=String.format(" %1$x ",message[i]);
		
		return str;
		
	}

	/**
	 * Failures are logged and mark the link not connected unless BTManager already reports it
	 * disconnected; nothing is rethrown.
	 */
	private synchronized void write(byte[] bytes) {
		try {
			mOutput.write(bytes);
		} catch (IOException e) {
			e.printStackTrace();
			if(!BTManager.getDisconnectedStatus())
				BTManager.setConnectedStatus(false);
		}

	}

	/**
	 * Polls available() every 100 ms until data arrives or the stop flag is set, then reads up to
	 * 128 bytes in one call. With the stop flag already set, it returns the previous count.
	 */
	private synchronized int read() {

		try {

			while(!isStopRead()){
				if(mInput.available()>0){
					
				mReadBytes = mInput.read(mBuffer);
			
				break;
				}
				Thread.sleep(100);
		} // end while


			
		} catch (IOException e) {
			e.printStackTrace();
			mReadBytes = 0; // nothing was read: the last buffer is not parsed again
			// Reconnect is flagged before disconnect so that disconnect asks BTManager to
			// reconnect.
			setReconnectStatus(true);
			disconnect();
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return mReadBytes;
	}
	
	/**
	 * Stores read's result and swallows any exception, so the future completes normally.
	 */
	private final Thread readThread = new Thread(new Runnable(){
		@Override
		public void run() {
			try {
				mReadBytes = read();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	});

	
	private ProtocolParser parser;


	private Context getContext() {
		return mContext;
	}
	
	/**
	 * A result of -1 fails the exchange; 1 succeeds but sets error_vf in app_pref, and any other
	 * result succeeds silently. On success it starts the talker's run thread and saves the units
	 * and sign style then held by ProtocolSettings for this MAC. An IOException sets error_vf and
	 * fails.
	 */
	private synchronized static boolean readMeaurementUnits(final BTTalker instance,OutputStream out , InputStream in,Context pContext ) {
		Constants.MeasurementUnits msu;
		
		boolean isSpeedSet = pContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getBoolean(USER_SPEED_UNITS_CHANGE_KEY , false);
		if(!isSpeedSet)
			msu = Constants.MeasurementUnits.NO_SET_UNITS;//The user has not chosen speed units, so none are set here.
		else
		{
		boolean isKph = pContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getBoolean("isKph",false);
		msu = (isKph)?Constants.MeasurementUnits.KPH_MEASUREMENT_UNITS:Constants.MeasurementUnits.MILES_MEASUREMENT_UNITS;
		// Only an explicit user choice is pushed into ProtocolSettings before the exchange.
		ProtocolSettings.setSpeedUnits(msu);
		}
		
		boolean isSignsSet = pContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getBoolean(USER_SPEED_SIGNS_TYPES_CHANGE_KEY , false);

		int signsStyle = 0;
		if(isSignsSet)
		{
		signsStyle = pContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getInt("sign_style", 0);
		}
		
		
		// True only when both choices were made; with units chosen but no sign style, style 0 is
		// sent with false.
		boolean isSetSpeedUnits = isSpeedSet & isSignsSet;
		
		try {			
			int res = ProtocolSettings.readFileFromBrimedexSystem(signsStyle,out,in,isSetSpeedUnits,pContext);
			if (res == -1)
				return false;
			if(res==1) {
				Context cx = instance.getContext();
				if(cx != null) {
				cx.getSharedPreferences("app_pref",Context.MODE_PRIVATE).edit().putBoolean("error_vf",true).commit();
				}
				}
			// The connection successfully passed our parsing verification
			
			BTManager.isConnectedSuccefully();
			
			instance.setParsingState(true);
			new Thread(instance).start();
			
			//adding device to data base
			int signStyle = ProtocolSettings.getSignsStyle();
			msu = ProtocolSettings.getSpeedUnits();
			instance.mDbManager.setMeasurementUnitsWithSignsStyle(instance.mMacAddr,msu.getMeasurementUnitsId(),signStyle);
			
			return true;

		} catch (IOException e) {
			Log.e("BT_MANAGER_LOG", 
					"Couldn't get measurement speed units. Will be used default Speed Measurement Units. Error:  " + e.getMessage());
			
			instance.getContext().getSharedPreferences("app_pref",Context.MODE_PRIVATE).edit().putBoolean("error_vf",true).commit();
			return false;
		}

	}
	
	public synchronized void setParsingState(boolean pIsParsing) {
		this.mParsing = pIsParsing;
	}

	public synchronized boolean getParsingState() {
		return this.mParsing;
	}
	
	/**
	 * DOCUMENT READING RELATED
	 */
	private synchronized void setStopReadFile(boolean stop) {
		this.mStop = stop;
	}

	public synchronized boolean isStopRead() {
		return mStop;
	}
	
	public synchronized void setReconnectStatus(boolean isReconnect) {
		this.mReconnect = isReconnect;
	}

	public synchronized boolean getReconnectStatus() {
		return mReconnect;
	}
	/**
	 * A pending reconnect flag is consumed here, so each setting of it leads to at most one
	 * BTManager.reconnect call.
	 */
	public void disconnect() {

		synchronized (this.disconnectLock) {

			BTManager.setDisconnectingStatus(true);

			setParsingState(false);

			if (getReconnectStatus()) {
				setReconnectStatus(false);
				BTManager.reconnect();
			}

		}
	}
	
	/**
	 * The first IOException skips the remaining closes, but resetSocket still runs.
	 */
	public synchronized void closeInfrastructures(){
		try {
					
			BTManager.getSocket().close();
			mInput.close();
			mOutput.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		BTManager.resetSocket();
	}
	@Override
	public void run()
	{
		// The flag drops on a read timeout, an I/O error or an outside disconnect.
		while (this.getParsingState()) {
			
				startParsing();
		}
		
		mExecutor.shutdownNow();
		closeInfrastructures();
		BTManager.setConnectedStatus(false);
		disconnect();
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}


	

}
