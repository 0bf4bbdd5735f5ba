/*
 * Opens an RFCOMM link to one Bluetooth device, picked by MAC address, and retries until it
 * connects, times out or is cancelled. startConnectionProcess hands this object to a one-thread
 * executor, and run loops over connect. Each connect call builds the socket by reflection, waits
 * BTManager.TIMEOUT, connects and publishes the socket and its streams. run mirrors connecting and
 * connected status into BTManager at its start and end. stopConnection sets a cancel flag and
 * interrupts the worker; on timeout, or on a cancel after success, the BTTalker is told to
 * disconnect.
 */
package com.brimedex.medisplay.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.brimedex.medisplay.utils.BTManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class BTConnection implements Runnable
{
	private static final UUID UUID_RFCOMM_GENERIC = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Declare temporary adapter used in this session
	 */

	BluetoothAdapter mBtAdapterTmp = null;

	/**
	 * Declare data communication elements
	 */

	private BluetoothSocket mSocket;
	private InputStream mInput;
	private OutputStream mOutput;

	/**
	 * Declare data communication elements
	 */

	private BluetoothDevice mBtDevice;

	/**
	 * Device type MAC address
	 */

	private String mMacAddress;

	/**
	 * Threads interaction elements
	 */

	private ExecutorService mExecutor;
	/**
	 * Set inside run to end the retry loop after a success or a timeout, and reset at the start of
	 * each run.
	 */
	private boolean mStopConnection;
	/**
	 * Separate monitor for mCancel, so cancel checks never wait on the instance lock used by the
	 * socket and stream accessors.
	 */
	private Object cancelFlagLock = new Object();

	/**
	 * BTTalker creates an istance of the executor for scheduling tasks
	 */
	private BTTalker mBtTalker;

	/**
	 * Flag which allows check connection state
	 */

	private boolean mConnected = false;
	private boolean mConnecting = false;
	/**
	 * Set only by stopConnection and never cleared, so a cancelled instance ends run after its
	 * current attempt.
	 */
	private boolean mCancel = false;

	/**
	 * The default adapter is fetched once here and reused by every connect attempt.
	 */
	public BTConnection(String pMacAddress, BTTalker pBtTalker) {

		this.mMacAddress = pMacAddress;

		mExecutor = Executors.newFixedThreadPool(1);

		this.mBtTalker = pBtTalker;

		mBtAdapterTmp = BluetoothAdapter.getDefaultAdapter();

	}

	/**
	 * Makes one attempt and returns whether it succeeded; each failure is logged and turned into
	 * false, so run can simply retry.
	 */
	private boolean connect() {

		mConnected = false;
		try {

			mBtDevice = mBtAdapterTmp.getRemoteDevice(mMacAddress);

			// connect using RFCOMM channel

			Method createRfcommSocket = mBtDevice.getClass().getMethod("createRfcommSocket",
					new Class[] { int.class });

			// Invokes createRfcommSocket with channel 1; setSocket first closes the socket and
			// streams left by the previous attempt.
			setSocket((BluetoothSocket) createRfcommSocket.invoke(mBtDevice,
					1));

			BluetoothSocket lSocket = getSocket();

			// This sleep also paces the retries, and an interrupt from stopConnection lands here
			// and counts as a failed attempt.
			Thread.sleep(BTManager.TIMEOUT);

			lSocket.connect();

			setInputStream(lSocket.getInputStream());
			setOutputStream(lSocket.getOutputStream());

			// BTTalker.closeInfrastructures later closes this shared socket through BTManager.
			BTManager.setSocket(lSocket);

			mConnected = true;

		} catch (IOException ex) {
			Log.e("BT_MANAGER_LOG",
					"BTConnection:connect() IOException : Error while connecting: " + ex.getMessage());
			mConnected = false;
		} catch (NoSuchMethodException e) {
			Log.e("BT_MANAGER_LOG",
					"BTConnection:connect() NoSuchMethodException : Error while connecting: " + e.getMessage());
			mConnected = false;
		} catch (IllegalArgumentException e) {
			Log.e("BT_MANAGER_LOG",
					"BTConnection:connect() IllegalArgumentException : Error while connecting: " + e.getMessage());
			mConnected = false;
		} catch (IllegalAccessException e) {
			Log.e("BT_MANAGER_LOG",
					"BTConnection:connect() IllegalAccessException : Error while connecting: " + e.getMessage());
			mConnected = false;
		} catch (InvocationTargetException e) {
			Log.e("BT_MANAGER_LOG",
					"BTConnection:connect() InvocationTargetException : Error while connecting: " + e.getMessage());
			mConnected = false;
		} catch (InterruptedException e) {
			Log.e("BT_MANAGER_LOG",
					"BTConnection:connect() InterruptedException : Error while connecting: " + e.getMessage());
			mConnected = false;
		}

		return mConnected;
	}

	/**
	 * Start/stop connecting task
	 */

	public void startConnectionProcess() {

		// The executor is never shut down here, so awaitTermination only blocks the caller for up
		// to 10 ms, and its result is ignored.
		mExecutor.execute(this);
		
		try {
		mExecutor.awaitTermination(
				10, TimeUnit.MILLISECONDS); 
		} catch (InterruptedException e) {
			Log.e("BT_MANAGER_LOG",
					"BTConnection:startConnectionProcess() : " + e.getMessage());
		}

	}

	public void stopConnection() {

		setCancelFlag(true);
		// shutdownNow interrupts the worker; after it, the executor rejects any later
		// startConnectionProcess on this instance.
		mExecutor.shutdownNow();

	}

	@Override
	public void run() {
		// Status is published before the first attempt, so observers see connecting for the whole
		// retry window.
		mStopConnection = false;
		BTManager.setConnectingStatus(true);
		BTManager.setConnectedStatus(false);

		long lTimeStamp = System.currentTimeMillis();

		while (true) {
		
			if (mStopConnection == true)
				break;
			// On success the stop flag ends the loop at its next check, unless the cancel branch
			// breaks first.
			mConnected = connect();
			if (mConnected) {
				mConnecting = false;
				mStopConnection = true;
			}
			
			// Uncancelled failures retry until BTManager.RETRY milliseconds have passed since
			// lTimeStamp.
			if (!getCancelFlag()) {
				
				// Check timeout connection process
				if ((System.currentTimeMillis() - lTimeStamp) >= BTManager.RETRY) {
					Log.i("BT_MANAGER_LOG","End retries - timeout");
					mStopConnection = true;
					mConnected = false;
					mConnecting = false;
					mBtTalker.disconnect();
					BTManager.closeOnTimeOut();
					
				}
			} else {

				// Connection trying are over
				if (mConnected) {
					// A cancel after a successful connect still disconnects the talker, so the
					// final status is false.
					mBtTalker.disconnect();
				}

				mConnected = false;
				mConnecting = false;
				mBtTalker.setParsingState(false);

				break;
			}
		}

		BTManager.setConnectingStatus(false);
		BTManager.setConnectedStatus(mConnected);

	}

	/**
	 * Replacing the socket closes and drops both streams too, so new streams must be set after
	 * this call, as connect does.
	 */
	public synchronized void setSocket(BluetoothSocket pSocket) {

		if (mSocket != null) {
			try {

				mSocket.close();

			} catch (IOException e) {
				Log.e("BT_MANAGER_LOG",
						"I/O Exception in setSocket() with message: "
								+ e.getMessage());
			}
			mSocket = null;
		}

		if (mInput != null) {
			try {
				mInput.close();

			} catch (IOException e) {

				Log.e("BT_MANAGER_LOG",
						"I/O Exception in setSocket() with message: "
								+ e.getMessage());

			}
			mInput = null;
		}

		if (mOutput != null) {
			try {
				mOutput.close();
			} catch (IOException e) {

				Log.e("BT_MANAGER_LOG",
						"I/O Exception in setSocket() with message: "
								+ e.getMessage());
				
			}
			mOutput = null;
		}

		mSocket = pSocket;
	}

	public synchronized void setInputStream(InputStream pIn) {

		mInput = pIn;

	}

	public synchronized void setOutputStream(OutputStream pOut) {

		mOutput = pOut;

	}

	public synchronized BluetoothSocket getSocket() {
		return mSocket;
	}

	public synchronized InputStream getInputStream() {

		return mInput;
	}

	public synchronized OutputStream getOutputStream() {

		return mOutput;
	}

	/**
	 * Set/get the flag that makes run() stop its loop
	 */
	private void setCancelFlag(boolean pCancelFlag) {

		synchronized (this.cancelFlagLock) {

			this.mCancel = pCancelFlag;

		}
	}

	private boolean getCancelFlag() {

		synchronized (this.cancelFlagLock) {

			return this.mCancel;

		}
	}

}
