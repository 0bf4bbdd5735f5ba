package com.brimedex.medisplay.utils;

import android.view.View;

/**
 * Receives a selected key, its value and the related view.
 */
public interface OnItemSelected {
		public void onItemSelected(String key, String value, View view);
}
