/*
 * Holds three button states and the time of the last press. buttonPressed refreshes the time,
 * clear resets only the buttons, and reset also zeroes the time so that isIdle reports true at
 * once.
 */
package com.brimedex.medisplay.protocol;

import java.io.Serializable;

public class ProtocolInput implements Serializable
{

	private static final long serialVersionUID = 3594596633109249017L;

	// Button states.
	public static final byte STATE_NOTPRESSED = 0x01;

	public static final byte STATE_PRESSED = 0x02;

	public static final byte STATE_LONGPRESSED = 0x03;

	public static final byte STATE_BOTH = 0x04;

	public byte plusButton = STATE_NOTPRESSED;

	public byte minusButton = STATE_NOTPRESSED;

	public byte modeButton = STATE_NOTPRESSED;

	private long lastModified = System.currentTimeMillis();

	// seconds for idle event.
	public static final int SECONDS_FOR_IDLE = 5;

	public  void buttonPressed()
	{
		lastModified = System.currentTimeMillis();
	}

	public boolean isIdle()
	{
		long now = System.currentTimeMillis();
		long diff = now - lastModified;

		// Strictly greater: a gap of exactly 5000 ms is not yet idle.
		return (diff > (SECONDS_FOR_IDLE * 1000));
	}

	/**
	 * Clears all
	 */
	public  void clear()
	{
		plusButton = STATE_NOTPRESSED;
		minusButton = STATE_NOTPRESSED;
		modeButton = STATE_NOTPRESSED;
	}

	public  void reset()
	{
		clear();
		lastModified = 0;
	}
}
