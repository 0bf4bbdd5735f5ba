/*
 * Callback interface that receives a speed value as an int.
 */
package com.brimedex.medisplay.utils;

public interface BrimedexSpeedListener {

	public void gotBrimedexSpeed(int speed);
}
