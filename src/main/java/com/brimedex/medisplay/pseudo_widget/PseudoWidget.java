/*
 * Keeps a fixed-size view floating over other windows for as long as this activity lives. onCreate
 * inflates activity_pseudo_widget and adds it to the window manager as a translucent system
 * overlay. onDestroy removes that same view through mOverlay, so the two steps must stay paired or
 * the overlay outlives the activity.
 */
package com.brimedex.medisplay.pseudo_widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.brimedex.medisplay.R;

@Deprecated
public class PseudoWidget  extends Activity {
	private View mOverlay; // the floating view, taken down when this screen goes

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final WindowManager.LayoutParams lParams =
		        new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, 
		        		WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, 
		        		PixelFormat.TRANSLUCENT);
		// This LayoutParams constructor leaves both sizes as match-parent, so they are set here in
		// raw pixels, not scaled to the display.
		lParams.width =294;
		lParams.height = 72;
		
		LayoutInflater lInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mOverlay = lInflater.inflate(R.layout.activity_pseudo_widget, null);
		
		final WindowManager lWm = (WindowManager) getSystemService(WINDOW_SERVICE);
		lWm.addView(mOverlay, lParams);

	}

	@Override
	protected void onDestroy() {
		((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(mOverlay);
		super.onDestroy();
	}

}
