/*
 * Turns each ProtocolOutput frame into client messages and DriveStatistics updates. updateEvents
 * stores the statistics object, then runs the speed, FLA, LDW, SLI, pedestrian, DZ, FCW and HMW
 * steps in a fixed order, so clients get that message order for each frame. The steps share edge
 * flags, so each warning episode is counted once, and timers that turn open periods into
 * millisecond durations. mStats is set only in updateEvents, and the close methods write to it
 * only when a period is open, which needs an earlier updateEvents call.
 */
package com.brimedex.medisplay.utils;

import android.os.Bundle;

import com.brimedex.engine.Constants;
import com.brimedex.engine.DriveStatistics;
import com.brimedex.listeners.LDWEventListener;
import com.brimedex.medisplay.protocol.ProtocolOutput;
import com.brimedex.medisplay.srv.ClientsHandler;

public class EventsUpdater {

	/**
	 * Error code of the latest frame; -1 starts a drive when the statistics show none running.
	 */
	private int mErrorCode = 0;

	private DriveStatistics mStats;

	private long mStationrayTime;
	/**
	 * True from startHmw until stopHmw, while the headway stays inside the 0.1 to 0.9 window.
	 */
	private boolean mIsHmwCounting = false;

	// hmw varible
	private long mStartHmwTime;
	private long mStopHmwTime;
	private double fromHmwDist;
	private double toHmwDist;
	private long mHmwDist;

	// sli varible
	private long mStartSliTime;
	private long mStopSliTime;
	private LDWEventListener ldwEventListener;

	private boolean mHmwInProgress;
	private boolean mFcwInProgress;
	private boolean mLdwInProgress;
	private boolean mSliInProgress;
	private boolean mPcwInProgress;

	/**
	 * Edge flags keep later frames of the same warning episode from being counted again.
	 */
	private boolean mFcwEventHappened;
	private boolean mLdwEventHappened;
	private boolean mPcwEventHappened;

	/**
	 * Speeds below this count as stationary and are left out of the highest and average speed.
	 */
	private final static int MINIMAL_SPEED = 3;

	private long mStartStationaryTime;

	/**
	 * Count of moving frames passed to setAvgSpeed as the divisor; resetAvgDenomirator sets it
	 * back to 0.
	 */
	private float mAvgDenominator = 0;
	public static final int LDW_FLAG = 0xF0;

	public static final int PCW_FLAG = 0xF00;
	public static final int SLI_FLAG = 0xF000;
	/**
	 * Values sent on BRIMEDEX_PCW_EVT: 0 and 1 come from updateFcwPcw and 2 and 3 from
	 * updatePcwDZ, so clients can tell the two sources apart on one message type.
	 */
	public static final int PCW_DZ_OFF = 2;
	public static final int PCW_DZ_ON = 3;
	public static final int PCW_FCW_OFF = 0;
	public static final int PCW_FCW_ON = 1;

	private static final int SLI_PRIMARY_MODE_START = 2;
	private static final int SLI_PRIMARY_MODE_END = 0;
	private static final int LDW_NO_DETECTION = 0;
	private static final int LDW_NO_WARNING = 1;
	private static final int LDW_LEFT_WARNING = 2;
	private static final int LDW_RIGHT_WARNING = 3;

	private static final int PCW_DZ_NONE = 0;
	private static final int PCW_DZ_WARN = 1;

	private static final int PCW_FCW_NONE = 0;
	private static final int PCW_FCW__WARN = 1;

	private static final int FCW_NONE = 0;
	private static final int FCW_SOFT = 1;
	private static final int FCW_HARD = 2;

	private static final int HMW_NO_CIPV = 0;
	private static final int HMW_CIPV = 1;
	private static final int HMW_CLOSE = 3;
	private static final int HMW_FAR = 2;

	/**
	 * Inclusive headway window for timed violations, compared after the one-decimal truncation in
	 * updateHMW.
	 */
	private static final double MINIMAL_HMW = 0.9;
	private static final double FINALLY_HMW = 0.1;

	/**
	 * Static, so every instance adds to the same count.
	 */
	private static long ldwNightCounter = 0;

	ClientsHandler handler;

	public EventsUpdater(ClientsHandler _handler) {
		handler = _handler;
		mAvgDenominator = 0;
		
		
	}

	public void updateEvents(ProtocolOutput output, DriveStatistics driveStats, int settings) {

		float currentSpeed;
		currentSpeed = output.speed;
		mErrorCode = output.error;
		mStats = driveStats;
		// A drive is started only when none is running, so repeated -1 frames don't restart it.
		if (mErrorCode == -1) {
			if (!mStats.getIsDriving()) {
				mStats.setStartDrive();
			}
		}

		// updateSpeed writes to mStats, so it has to run after the assignment above.
		updateSpeed(currentSpeed);
		notifyFlaState(output.fla);
		updateLDW(output.ldw);
		updateSLI(output);
		updateFcwPcw(output.ped_fcw);
		updatePcwDZ(output.ped_dz);
		updateFCW(output.fcw);
		updateHMW(output.hw, output.headway);

	}

	/**
	 * A value of 0 in mStartStationaryTime means no period is open, so a second call does nothing.
	 * Example: a start at 10,000 ms and a call at 14,500 ms give setStationaryTime(4500).
	 */
	public void stopStationaryTime() {
		if (mStartStationaryTime != 0) {
			mStationrayTime = System.currentTimeMillis()
					- mStartStationaryTime;
			mStats.setStationaryTime(mStationrayTime);
			mStartStationaryTime = 0;
		}
	}

	private void updateSpeed(float speed) {
		long currentTime = System.currentTimeMillis();
		// Only the first slow frame records a start, so a run of slow frames makes one period.
		if (speed < MINIMAL_SPEED) {
			if (mStartStationaryTime == 0) {
				mStartStationaryTime = currentTime;
			}
		} else {
			stopStationaryTime();
			if (mStats.getHighSpeed() < speed) {
				mStats.setHighestSpeed(speed);
			}
			// Example: speeds 50 then 60 raise the divisor to 1 then 2, so setAvgSpeed receives
			// (60, 2).
			mAvgDenominator += 1;
			mStats.setAvgSpeed(speed, mAvgDenominator);
			mStats.currenSpeed = (int) speed;
		}
	}

	/**
	 * Closes any open HMW-close flag, SLI period and HMW timing, so their durations reach the
	 * statistics. Stationary time is not closed here.
	 */
	public void closeService() {
		stopHmwDuration();
		stopSli();
		stopHmw(0.0);
	}

	/**
	 * Runs the same close steps as closeService.
	 */
	public void updateDataBeforeDump() {
		stopHmwDuration();

		stopSli();
		stopHmw(0.0);

	}

	// /***************Fcw Varibles*******************************//
	private void updateFCW(int fcwType) {
		// SOFT clears the flags like NONE, so only HARD is counted. The sequence HARD, HARD, NONE,
		// HARD counts 2. Unknown types leave the flags as they are, and every type is still sent
		// to clients.
		switch (fcwType) {
		case FCW_NONE:
			mFcwInProgress = false;
			mFcwEventHappened = false;
			break;
		case FCW_SOFT:
			mFcwInProgress = false;
			mFcwEventHappened = false;
			break;
		case FCW_HARD:
			if (!mFcwEventHappened) {
				mFcwInProgress = true;
				mFcwEventHappened = true;
				mStats.incFcw();
			}
			break;
		default:
			break;
		}
		handler.sendMessageToAllClients(Constants.BRIMEDEX_FCW_EVT, fcwType);
	}

	// /************************HMW******************************************/

	private void updateHMW(int type, float measurement) {
		// builds "<units>.<tenths>" from the headway measurement
		double hmwVal = Double.parseDouble(String
				.valueOf((int) (measurement % 10)) + "."
				+ String.valueOf((int) ((measurement * 10) % 10)));

		// Example of the value built above: 1.27 gives digits 1 and 2, so hmwVal is 1.2
		// (truncated, not rounded). NO_CIPV reports 0 and sets -1, which fails the window test
		// below, so timing stops.
		switch (type) {
		case HMW_NO_CIPV:
			stopHmwDuration();
			notifyHMW(type, 0.0);
			hmwVal = -1;
			break;
		case HMW_CIPV:
			stopHmwDuration();
			notifyHMW(type, hmwVal);
			break;
		case HMW_FAR:
			stopHmwDuration();
			notifyHMW(type, hmwVal);
			break;
		case HMW_CLOSE:
			startHmwDuration(hmwVal);
			notifyHMW(type, hmwVal);
			break;
		default:
			break;
		}

		// A zero measurement ends timing whatever the type is.
		if (measurement == 0) {
			stopHmw(hmwVal);
			return;
		}
		// Inside the window every frame bumps the counter and distance, while startHmw records the
		// start only once. Example: 0.97 truncates to 0.9 and still counts.
		if (hmwVal <= MINIMAL_HMW && hmwVal >= FINALLY_HMW) {
			mStats.setHmwCounter();
			mStats.setHmwDistance(hmwVal);
			startHmw(hmwVal);
		} else {
			stopHmw(hmwVal);
		}

	}

	private void notifyHMW(int type, double measurement) {
		// Clients get tenths as an int: 0.8 becomes 8.
		handler.sendMessageToAllClients(Constants.BRIMEDEX_HMW_EVT, type, (int) (measurement * 10));
	}

	private void notifyFlaState(int flaType) {
		handler.sendMessageToAllClients(Constants.BRIMEDEX_FLA_STATE, flaType);
	}

	/**
	 * Counts an event only on entering CLOSE, and any other type clears the flag. The sequence
	 * CLOSE, CLOSE, FAR, CLOSE counts 2.
	 */
	private void startHmwDuration(double hmwVal) {
		if (!mHmwInProgress) {
			mHmwInProgress = true;
			mStats.incHmwEvt();
		}
	}

	private void stopHmwDuration() {
		if (mHmwInProgress) {
			mHmwInProgress = false;
		}
	}

	private void startHmw(double hmwVal) {
		if (!mIsHmwCounting) {
			mIsHmwCounting = true;
			mStartHmwTime = System.currentTimeMillis();
			fromHmwDist = mStats.getDriveDistance();
		}
	}

	/**
	 * Reports the milliseconds since startHmw, and does nothing when no window period is open.
	 */
	private void stopHmw(double hmwVal) {
		if (mIsHmwCounting) {
			mIsHmwCounting = false;
			mStopHmwTime = System.currentTimeMillis();
			toHmwDist = mStats.getDriveDistance();
			mStats.setHmwViolation(mStopHmwTime - mStartHmwTime);
		}
	}

	private void updateSLI(ProtocolOutput output) {
		int type = output.sli_primary_mode;
		// Order sent to clients: primary mode and sign, secondary mode and sign, supp mode and
		// sign, then the primary and secondary values.
		Bundle b = new Bundle();
		int[] sliValues = { output.sli_primary_mode, output.sli_primary,
				output.sli_secondry_mode, output.sli_secondry,
				output.sli_supp_mode, output.sli_supp,
				output.sli_primary_value, output.sli_secondry_value };
		b.putIntArray("sli", sliValues);
		handler.sendMessageToAllClients(Constants.BRIMEDEX_SLI_EVT, b);

		// The primary sign's mode 2 (flashing) opens a timed SLI period counted once, and 0 (plain)
		// closes it and reports its length in ms. Other modes keep the current state.
		switch (type) {
		case SLI_PRIMARY_MODE_END:
			if (mSliInProgress) {
				mSliInProgress = false;
				mStopSliTime = System.currentTimeMillis();
				mStats.setSliViolation(mStopSliTime - mStartSliTime);
			}
			break;
		case SLI_PRIMARY_MODE_START:
			if (!mSliInProgress) {
				mSliInProgress = true;
				mStats.incSliEvt();
				mStartSliTime = System.currentTimeMillis();

			}
		default:
			break;
		}
	}

	/**
	 * Same close step as the mode-0 case in updateSLI, used at shutdown.
	 */
	private void stopSli() {
		if (mSliInProgress) {
			mSliInProgress = false;
			mStopSliTime = System.currentTimeMillis();
			mStats.setSliViolation(mStopSliTime - mStartSliTime);
		}
	}

	/************************** fcw /pcw **********************************/
	private void updateFcwPcw(int type) {
		// Only the first WARN frame of an episode is counted, and NONE clears it. Other types send
		// nothing.
		switch (type) {
		case PCW_FCW_NONE:
			mPcwInProgress = false;
			handler.sendMessageToAllClients(Constants.BRIMEDEX_PCW_EVT,
					PCW_FCW_OFF);
			break;
		case PCW_FCW__WARN:
			handler.sendMessageToAllClients(Constants.BRIMEDEX_PCW_EVT,
					PCW_FCW_ON);
			if (!mPcwEventHappened && !mPcwInProgress) {
				mPcwInProgress = true;

				mStats.incPcw();

			}
			break;
		default:
			break;
		}
	}

	public void updatePcwDZ(int type) {
		switch (type) {
		case PCW_DZ_NONE:
			handler.sendMessageToAllClients(Constants.BRIMEDEX_PCW_EVT,
					PCW_DZ_OFF);
			break;
		case PCW_DZ_WARN:
			handler.sendMessageToAllClients(Constants.BRIMEDEX_PCW_EVT,
					PCW_DZ_ON);
			break;
		default:
			break;
		}
	}

	/******************** LDW FUNCTIONS ****************/
	private void updateLDW(int type) {

		// A warning is counted only after it ends. Trace of LEFT, NONE, then any frame: LEFT sets
		// both flags and NONE clears mLdwInProgress. The third call then sees the happened flag
		// without progress, counts the warning and clears the happened flag before its own type is
		// handled.
		if ((mLdwEventHappened) && !mLdwInProgress) {
			mStats.incLdw();
			ldwNightCounter++;

			mLdwInProgress = true;
			mLdwEventHappened = false;
		}

		switch (type) {
		case LDW_NO_DETECTION:
			mLdwInProgress = false;
			break;
		case LDW_NO_WARNING:
			mLdwInProgress = false;
			break;
		case LDW_LEFT_WARNING:
			if (!mLdwEventHappened) {
				mLdwEventHappened = true;
				mLdwInProgress = true;
			}

			break;
		case LDW_RIGHT_WARNING:
			if (!mLdwEventHappened) {
				mLdwEventHappened = true;
				mLdwInProgress = true;
			}
			break;
		default:
			break;
		}
		handler.sendMessageToAllClients(Constants.BRIMEDEX_LDW_EVT, type);
	}

	public void setLdwListener(LDWEventListener listener) {
		ldwEventListener = listener;

	}

	/**
	 * After this, the next moving frame passes a divisor of 1.
	 */
	public void resetAvgDenomirator() {

		mAvgDenominator = 0;
	}

}
