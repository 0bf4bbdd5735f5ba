package com.brimedex.medisplay.utils;

/**
 * Notified with the BrimedexSettings instance after a change.
 */
public interface SettingsChangedListener {
	public void onSettingsChanged(BrimedexSettings mSettings);

}
