/*
 * Empty type used as the parameter of SettingsChangedListener.onSettingsChanged.
 */
package com.brimedex.medisplay.utils;

public class BrimedexSettings {

}
