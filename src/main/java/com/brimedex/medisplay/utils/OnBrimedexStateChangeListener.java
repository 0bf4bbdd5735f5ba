package com.brimedex.medisplay.utils;

/**
 * Receives the status as a raw int code.
 */
public interface OnBrimedexStateChangeListener {

	public void onBrimedexStateChanged(int brimedexStatus);
}
