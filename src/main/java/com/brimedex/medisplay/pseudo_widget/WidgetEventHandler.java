/*
 * Draws HMW, FCW, PCW, LDW, SLI and FLA indicators as image views on the service's floating widget
 * layout. The constructor reads preferences and calls pack, which computes scale factors and
 * offsets, then creates every view in test_layout at positions given on a 480 by 800 portrait or
 * 800 by 480 landscape grid. Each event method re-reads its own show preference, then sets or
 * blanks drawables on those views. Flashing icons share one counter through flash(). clearAll
 * drops every view reference, so pack must run again before further events.
 */
package com.brimedex.medisplay.pseudo_widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brimedex.engine.Constants;
import com.brimedex.medisplay.R;
import com.brimedex.medisplay.srv.BrimedexService;
import com.brimedex.medisplay.ui.DisplayGUI;

public class WidgetEventHandler {

	/**
	 * Status bar heights in pixels assumed for each density band; getStatusBarHeight uses these,
	 * and 48 for extra-high density and above.
	 */
	private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;
	private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
	private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
	/**
	 * Resource id 0 given to setImageResource leaves the view with no drawable, which is how every
	 * indicator is blanked.
	 */
	private static final int REMOVE_IMG_RES = 0;
	private BrimedexService mBrimedexService = null;
	private ImageView uiHmw = null;
	private ImageView uiLeft = null;
	private ImageView uiRight = null;
	private ImageView uiDot = null;
	private ImageView uiSec = null;
	private ImageView uiLdwLeft = null;
	private ImageView uiLdwRight = null;
	private ImageView uiSliMain = null;
	private ImageView uiSliSecn = null;
	private ImageView uiSliSupp = null;
	private ImageView uiPcw = null;
	private ImageView uiFla = null;
	private ImageView vehicleSide = null;
	/**
	 * Set once flash() has advanced the counter; FCW and SLI drawing reset it so that each such
	 * call steps the counter once.
	 */
	public boolean flashed = false;
	private Context mContext;
	/**
	 * True after an FCW type 1 or 2 drew on uiHmw, so a later other type blanks uiHmw only once.
	 */
	private boolean mIsFCW = false;
	Animation flashAnimation = null;
	private boolean showTsr;
	private SharedPreferences mPrefs;
	/**
	 * The scales and offsets are set by getScale or getScaleHorizontal and must be set before
	 * createObject reads them.
	 */
	private float xScale;
	private float yScale;
	private float yOffset;
	private float xOffset;
	private boolean showSliOnly;
	private boolean showHmw;
	private boolean showHmwRedOnly;
	private boolean showFcw;
	private boolean showLdw;
	private boolean showFla;
	private int flashCounter;
	private boolean showPcw;

	/**
	 * pPackType 1 selects the vertical layout and any other value the horizontal one.
	 * mBrimedexService.widgetView must already hold test_layout, because createObject adds views to
	 * it.
	 */
	public WidgetEventHandler(BrimedexService pBrimedexService, int pPackType) {
		mBrimedexService = pBrimedexService;
		mContext = mBrimedexService.getApplicationContext();
		mPrefs = mContext.getSharedPreferences(
				"app_prefs", Context.MODE_PRIVATE);
		flashAnimation = AnimationUtils.loadAnimation(mContext, R.anim.sli_flash);
		// pack needs mContext for display metrics and mBrimedexService for the layout, so it runs
		// after both are set.
		pack(pPackType);
	}

	public void pack(int pType) {
		// The scale step must come before the pack step because createObject multiplies every
		// coordinate by xScale and yScale and adds the offsets.
		if (pType == Configuration.ORIENTATION_PORTRAIT) { // vertical
			getScale();
			verticalPack();
		} else { // horizontal
			getScaleHorizontal();
			horizontalPack();
		}
	}

	/**
	 * Arguments after the resource are left, top, width and height on the 480 by 800 grid. Every
	 * view starts empty (res 0). uiHmw and uiPcw share the same box, and views added later draw on
	 * top.
	 */
	public void verticalPack() {
		uiHmw = createObject(0, 40, 243, 400, 423);
		uiSliMain = createObject(0, 10, 48, 125, 125);
		uiSliSecn = createObject(0, 155, 48, 125, 125);
		uiSliSupp = createObject(0, 155, 181, 125, 62);
		uiLeft = createObject(0, 136, 521, 80, 119);
		uiRight = createObject(0, 254, 521, 80, 119);
		uiDot = createObject(0, 216, 612, 38, 28);
		uiSec = createObject(0, 339, 610, 54, 28);
		uiLdwLeft = createObject(0, 9, 382, 115, 284);
		uiLdwRight = createObject(0, 356, 382, 115,
				284);
		uiPcw = createObject(0, 40, 243, 400, 423);
		uiFla = createObject(0, 14, 194, 58, 225);
		vehicleSide = createObject(0, 361,
				232, 119, 244);
		// setAlpha(int) takes 0 to 255, so 191 draws each icon at about 75 percent opacity.
		uiHmw.setAlpha(191);
		uiSliMain.setAlpha(191);
		uiSliSecn.setAlpha(191);
		uiSliSupp.setAlpha(191);
		uiLeft.setAlpha(191);
		uiRight.setAlpha(191);
		uiDot.setAlpha(191);
		uiSec.setAlpha(191);
		uiLdwLeft.setAlpha(191);
		uiLdwRight.setAlpha(191);
		uiPcw.setAlpha(191);
		uiFla.setAlpha(191);
		vehicleSide.setAlpha(191);
	}

	/**
	 * Same views on the 800 by 480 grid. Here uiFla is 58 by 37 against 58 by 225 in portrait, and
	 * the digits are added after uiHmw and uiPcw, so they draw above them.
	 */
	public void horizontalPack() {
		uiSliMain = createObject(0, 524, 177, 125, 125);
		uiSliSecn = createObject(0, 659, 177, 125, 125);
		uiSliSupp = createObject(0, 659, 315, 125, 62);
		uiSec = createObject(0, 344, 415, 54, 28);
		uiLdwLeft = createObject(0, 16, 188, 115, 284);
		uiLdwRight = createObject(0, 363, 188, 115,
				284);
		uiHmw = createObject(0, 47, 49, 400, 423);
		uiPcw = createObject(0, 47, 49, 400, 423);
		vehicleSide = createObject(0, 375,
				38, 119, 244);
		uiLeft = createObject(0, 143, 327, 80, 119);
		uiRight = createObject(0, 261, 327, 80, 119);
		uiDot = createObject(0, 223, 418, 38, 28);
		uiFla = createObject(0, 21, 100, 58, 37);

		uiHmw.setAlpha(191);
		uiSliMain.setAlpha(191);
		uiSliSecn.setAlpha(191);
		uiSliSupp.setAlpha(191);
		uiLeft.setAlpha(191);
		uiRight.setAlpha(191);
		uiDot.setAlpha(191);
		uiSec.setAlpha(191);
		uiLdwLeft.setAlpha(191);
		uiLdwRight.setAlpha(191);
		uiPcw.setAlpha(191);
		uiFla.setAlpha(191);
		vehicleSide.setAlpha(191);
	}

	/**
	 * pValue carries two digits placed around the decimal point: 17 gives left 1 and right 7,
	 * drawn as 1.7 followed by the sec icon. A pValue above 99 gives a left index of 10 or more
	 * into the digit arrays. Unknown types change nothing.
	 */
	public void hmwEventOccurred(int pType, int pValue) {
		showHmw = mPrefs.getBoolean("show_floating_hmw", false);
		showHmwRedOnly = mPrefs.getBoolean("show_floating_hmw_red_only", true);
		// Red-only defaults to true, so with no stored preferences CIPV and FAR events blank the
		// HMW views and only CLOSE draws.
		if (showHmw || showHmwRedOnly) {
			int right = pValue % 10;
			int left = pValue / 10;
			switch (pType) {
			case Constants.STOP_HMW:
				clearHMWScreen();
				break;
			case Constants.CIPV_HMW:
				showHmwEvent(false, left, right);
				break;
			case Constants.FAR_HMW:
				showHmwEvent(false, left, right);
				break;
			case Constants.CLOSE_HMW: // shown in red
				showHmwEvent(true, left, right);
				break;
			}
		}
	}

	/**
	 * Blanks every view and clears the service's isShowWidget flag, but keeps the references, so
	 * later events can draw again.
	 */
	public void earsoNotifications() {
		
		mBrimedexService.isShowWidget = false;
		uiHmw.setImageResource(REMOVE_IMG_RES);
		uiSliMain.setImageResource(REMOVE_IMG_RES);
		uiSliSecn.setImageResource(REMOVE_IMG_RES);
		uiSliSupp.setImageResource(REMOVE_IMG_RES);
		uiLeft.setImageResource(REMOVE_IMG_RES);
		uiRight.setImageResource(REMOVE_IMG_RES);
		uiDot.setImageResource(REMOVE_IMG_RES);
		uiSec.setImageResource(REMOVE_IMG_RES);
		uiLdwLeft.setImageResource(REMOVE_IMG_RES);
		uiLdwRight.setImageResource(REMOVE_IMG_RES);
		uiPcw.setImageResource(REMOVE_IMG_RES);
		uiFla.setImageResource(REMOVE_IMG_RES);
		vehicleSide.setImageResource(REMOVE_IMG_RES);
		
	}
	/**
	 * After blanking, the references are dropped while the views stay in test_layout. Any event
	 * method whose preference is on would then throw NullPointerException until pack runs again.
	 */
	public void clearAll() {
		uiHmw.setImageResource(REMOVE_IMG_RES);
		uiSliMain.setImageResource(REMOVE_IMG_RES);
		uiSliSecn.setImageResource(REMOVE_IMG_RES);
		uiSliSupp.setImageResource(REMOVE_IMG_RES);
		uiLeft.setImageResource(REMOVE_IMG_RES);
		uiRight.setImageResource(REMOVE_IMG_RES);
		uiDot.setImageResource(REMOVE_IMG_RES);
		uiSec.setImageResource(REMOVE_IMG_RES);
		uiLdwLeft.setImageResource(REMOVE_IMG_RES);
		uiLdwRight.setImageResource(REMOVE_IMG_RES);
		uiPcw.setImageResource(REMOVE_IMG_RES);
		uiFla.setImageResource(REMOVE_IMG_RES);
		vehicleSide.setImageResource(REMOVE_IMG_RES);
		uiSliMain = null;
		uiSliSecn = null;
		uiSliSupp = null;
		uiSec = null;
		uiLdwLeft = null;
		uiLdwRight = null;
		uiHmw = null;
		uiPcw = null;
		vehicleSide = null;
		uiLeft = null;
		uiRight = null;
		uiDot = null;
		uiFla = null;
	}

	private void clearHMWScreen() {
		setHmwImages(REMOVE_IMG_RES, REMOVE_IMG_RES, REMOVE_IMG_RES, REMOVE_IMG_RES, REMOVE_IMG_RES);
	}

	/**
	 * Red is chosen whenever isHarmHmw is set, because callers reach here only with one HMW
	 * preference on. Green also needs show_floating_hmw. If neither branch matches, every id stays
	 * 0 and all five HMW views are blanked.
	 */
	private void showHmwEvent(boolean isHarmHmw, int left, int right) {
		int carId = 0;
		int rightId = 0;
		int leftId = 0;
		int dotId = 0;
		int secId = 0;
		if (isHarmHmw && (showHmw | showHmwRedOnly)) {
			carId = R.drawable.hmw_red;
			rightId = DisplayGUI.RED_DIGITS[right];
			leftId = DisplayGUI.RED_DIGITS[left];
			dotId = R.drawable.dec_point_red;
			secId = R.drawable.sec_red;
		} else if (!isHarmHmw && showHmw) {
			carId = R.drawable.hmw_green;
			rightId = DisplayGUI.GREEN_DIGITS[right];
			leftId = DisplayGUI.GREEN_DIGITS[left];
			dotId = R.drawable.dec_point_green;
			secId = R.drawable.sec_green;
		}
		// A pValue of 0 hides the digits, dot and sec icon but keeps the car icon.
		if ((left + right) == 0) {
			rightId = REMOVE_IMG_RES;
			leftId = REMOVE_IMG_RES;
			dotId = REMOVE_IMG_RES;
			secId = REMOVE_IMG_RES;
		}
		setHmwImages(rightId, leftId, dotId, secId, carId);
	}

	private void setHmwImages(int pRightId, int pLeftId, int pDotId,
			int pSecId, int pCarId) {
		uiRight.setImageResource(pRightId);
		uiLeft.setImageResource(pLeftId);
		uiDot.setImageResource(pDotId);
		uiSec.setImageResource(pSecId);
		uiHmw.setImageResource(pCarId);
	}

	/**
	 * Types 1 and 2 clear the HMW digits and car, then flash fcw_red_big on uiHmw. flashed is
	 * reset first so this call advances the counter once. Any other type blanks uiHmw only if an
	 * FCW icon was the last thing drawn, and leaves HMW content alone otherwise.
	 */
	public void fcwEventOccured(int type) {
		int iconId = REMOVE_IMG_RES;

		showFcw = mPrefs.getBoolean("show_floating_fcw", false);
		if (showFcw) {
			flashed = false;

			switch (type) {

			case 1:
			case 2:
				clearHMWScreen();
				iconId = flash() ? R.drawable.fcw_red_big : REMOVE_IMG_RES;
				uiHmw.setImageResource(iconId);
				mIsFCW = true;
				break;
			default:
				if (mIsFCW) {
					uiHmw.setImageResource(REMOVE_IMG_RES);
					mIsFCW = false;
				}
			}
		}
	}

	/**
	 * Types 0 and 1 blank both sides. Types 2 and 3 light one side and leave the other as it was,
	 * so both can be lit at once. Other types change nothing.
	 */
	public void showLdwEvent(int pType) {
		showLdw = mPrefs.getBoolean("show_floating_ldw", false);
		if(!showLdw){
			return;
		}
		switch (pType) {
		case 0:
			uiLdwLeft.setImageResource(REMOVE_IMG_RES);
			uiLdwRight.setImageResource(REMOVE_IMG_RES);
			break;
		case 1:
			uiLdwLeft.setImageResource(REMOVE_IMG_RES);
			uiLdwRight.setImageResource(REMOVE_IMG_RES);
			break;
		case 2:
			uiLdwLeft.setImageResource(R.drawable.ldw_left_active);
			break;
		case 3:
			uiLdwRight.setImageResource(R.drawable.ldw_right_active);
			break;
		}
	}

	/**
	 * Advances the counter at most once between resets of flashed, wraps it to 0 once it passes
	 * 40, and returns true for counts 0 to 19. For example, 19 becomes 20 and returns false; 40
	 * becomes 41, wraps to 0 and returns true.
	 */
	public boolean flash() {
		if (!flashed) {
			flashCounter++;
			flashed = true;
		}
		if (flashCounter > 40) {
			flashCounter = 0;
		}
		if (flashCounter < 20) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Scales the grid box to pixels, truncating each product, then adds the offsets. On a 720 by
	 * 1280 portrait screen xScale is 1.5 and yScale 1.6, so uiSliMain (10, 48, 125, 125) becomes
	 * left 15, width 187 and height 200, with top 76 less the status bar height, e.g. 28 with a
	 * bar of 48.
	 */
	private ImageView createObject(int res, int left, int top, int width,
			int height) {
		ImageView view = new ImageView(mContext);
		left = (int) (left * xScale);
		width = (int) (width * xScale);
		left += xOffset;
		top = (int) (top * yScale);
		height = (int) (height * yScale);
		top += yOffset;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				width, height);
		params.leftMargin = left;
		params.topMargin = top;
		RelativeLayout layout = (RelativeLayout) mBrimedexService.widgetView
				.findViewById(R.id.test_layout);
		layout.addView(view, params);

		if (res != 0) {
			view.setImageResource(res);
		}
		return view;
	}

	/**
	 * xScale and yScale map the 480 by 800 grid to the display's current pixel size. yOffset lifts
	 * everything by the estimated status bar height, and low-density screens are moved back down
	 * by 10.
	 */
	private void getScale() {
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		xScale = (float) (width / 480. );
		yScale = (float) (height / 800.);
		yOffset = getStatusBarHeight()*-1;
		xOffset = 0;
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wmMetric = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		wmMetric.getDefaultDisplay().getMetrics(metrics);
		if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW) {
			yOffset += 10;
			xOffset -= 0;
		}
	}

	/**
	 * Picks a height by density band: up to low gives 19, medium up to below high 25, high up to
	 * below extra-high 38, and extra-high and above 48. Densities between low and medium keep the
	 * default 25.
	 */
	private int getStatusBarHeight() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) mContext.
			    getSystemService(Context.WINDOW_SERVICE);

		wm.getDefaultDisplay().getMetrics(displayMetrics);
		int statusBarHeight=MEDIUM_DPI_STATUS_BAR_HEIGHT;
		
		if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_LOW) {
			statusBarHeight = LOW_DPI_STATUS_BAR_HEIGHT;
		} else if (displayMetrics.densityDpi < DisplayMetrics.DENSITY_HIGH && displayMetrics.densityDpi >= DisplayMetrics.DENSITY_MEDIUM) {
			statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
		} else if (displayMetrics.densityDpi >= DisplayMetrics.DENSITY_HIGH && displayMetrics.densityDpi < DisplayMetrics.DENSITY_XHIGH) {
			statusBarHeight = HIGH_DPI_STATUS_BAR_HEIGHT;
		}else if (displayMetrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH ) {
			statusBarHeight = 48;
		}
		
		return statusBarHeight;
	}

	/**
	 * Same as getScale but on the 800 by 480 grid, with the low-density shift being 5 down and 3
	 * right.
	 */
	private void getScaleHorizontal() {
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		xScale = (float) (width / 800.);
		yScale = (float) (height / 480.);
		yOffset = getStatusBarHeight()*-1;
		xOffset = 0;
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wmMetric = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		wmMetric.getDefaultDisplay().getMetrics(metrics);
		if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW) {
			yOffset += 5;
			xOffset += 3;
		}
	}

	/**
	 * Values other than 0, 1 and 2 leave uiFla unchanged.
	 */
	public void notifyFlaState(int flaType) {
		showFla = mPrefs.getBoolean("show_floating_fla", false);
		if(!showFla){
			return;
		}
		switch (flaType) {
		case 0: // off
			uiFla.setImageResource(REMOVE_IMG_RES);
			break;
		case 1: // low beam
			uiFla.setImageResource(R.drawable.low_beam);
			break;
		case 2: // high beam
			uiFla.setImageResource(R.drawable.high_beam);
			break;
		}
	}

	/**
	 * Types 0 and 1 drive uiPcw, and 2 and 3 drive vehicleSide, with 1 and 3 flashing through
	 * flash(). This method does not reset flashed, so the counter steps only if an FCW or SLI call
	 * has reset it since. Other types change nothing.
	 */
	public void pcwEventOcccured(int type) {
		showPcw = mPrefs.getBoolean("show_floating_pcw", false);
		if(!showPcw){
			return;
		}
		int iconId = REMOVE_IMG_RES;
		if (type == 0) {
			uiPcw.setImageResource(REMOVE_IMG_RES);
		} else if (type == 1) {
			iconId = flash() ? R.drawable.pedestrian_red : REMOVE_IMG_RES;
			uiPcw.setImageResource(iconId);
		} else if (type == 2) {
			vehicleSide.setImageResource(REMOVE_IMG_RES);
		} else if (type == 3) {
			iconId = flash() ? R.drawable.pedestrian_warning_orange
					: REMOVE_IMG_RES;
			vehicleSide.setImageResource(iconId);
		}
	}

	/**
	 * value indexes both arrays. Modes 0 and 1 draw the plain or faded image only with the TSR
	 * preference on. Modes 2 and 3 flash it when either preference is on. Any other mode leaves
	 * the image unchanged. Because flashed is reset on each call, one SLI event can step the
	 * counter several times.
	 */
	private void drawSliEvent(int sli_mode, int value, int[] color,
			int[] faded, ImageView image) {
		flashed = false;
		switch (sli_mode) {
		case 0:
			if (showTsr) {
				image.setImageResource(color[value]);
			} else {
				image.setImageResource(REMOVE_IMG_RES);
			}
			break;
		case 1:
			if (showTsr) {
				image.setImageResource(faded[value]);
			} else {
				image.setImageResource(REMOVE_IMG_RES);
			}

			break;
		case 2:
			if (showSliOnly || showTsr) {
				int icon = flash() ? color[value] : REMOVE_IMG_RES;
				image.setImageResource(icon);
			} else {
				image.setImageResource(REMOVE_IMG_RES);
			}
			break;
		case 3:
			if (showSliOnly || showTsr) {
				int icon = flash() ? faded[value] : REMOVE_IMG_RES;
				image.setImageResource(icon);
			} else {
				image.setImageResource(REMOVE_IMG_RES);
			}
			break;
		}

	}

	/**
	 * The sli int array must hold at least eight entries: mode and code for the primary, secondary
	 * and supplementary signs, then the primary and secondary speed values.
	 */
	public void sliEventListener(Bundle bundle) {
		showSliOnly = mPrefs.getBoolean("show_floating_sli", true);
		showTsr = mPrefs.getBoolean("show_flaoting_tsr", false);
		// Returns without touching the views when both preferences are off. By default
		// show_floating_sli is on.
		if(!(showSliOnly||showTsr)){
			return;
		}
		int[] sliData = bundle.getIntArray("sli");
		int sli_primary_mode = sliData[0]; // 0 - plain 1 - faded 2 - flashing 3 -
										// flashing faded
		int sli_primary = sliData[1];
		int sli_secondary_mode = sliData[2];
		int sli_secondary = sliData[3];
		int sli_supp_mode = sliData[4];
		int sli_supp = sliData[5];
		int sli_primary_value = sliData[6];
		int sli_secondary_value = sliData[7];

		updateSliEvent(sli_primary_mode, sli_primary, sli_secondary_mode,
				sli_secondary, sli_supp_mode, sli_supp, sli_primary_value,
				sli_secondary_value);
	}

	/**
	 * sign_style 0 selects the EU arrays and any other value the miles arrays. Each sign is first
	 * drawn from its code. For speed codes it is then redrawn over the same view with a speed
	 * image, and that image is drawn only when its index is below SLI_SPEED's length.
	 */
	private void updateSliEvent(int sli_primary_mode, int sli_primary,
			int sli_secondary_mode, int sli_secondary, int sli_supp_mode,
			int sli_supp, int sli_primary_value, int sli_secondary_value) {
		Log.d("SLI", "SLI SUPP MODE is: " + sli_supp_mode + "SLI SUPP is: "
				+ sli_supp);
		SharedPreferences prefs = mBrimedexService.getSharedPreferences(
				"app_prefs", Context.MODE_PRIVATE);
		int signsType = prefs.getInt("sign_style", 0);
		boolean eu_signs = signsType == 0 ? true : false;

		drawSliEvent(sli_primary_mode, sli_primary, DisplayGUI.SLI_PRIMARY,
				DisplayGUI.SLI_PRIMARY_FADED, uiSliMain);

		drawSliEvent(sli_secondary_mode, sli_secondary,
				DisplayGUI.SLI_SECONDRY, DisplayGUI.SLI_SECONDRY_FADED,
				uiSliSecn);
		int value;

		// Speeds are grouped in steps of five by integer division: 80 and 83 both give index 16.
		value = sli_primary_value / 5;
		if (value < DisplayGUI.SLI_SPEED.length) {

			if (sli_primary == 2) { // Speed Limit
				drawSliEvent(sli_primary_mode, value, eu_signs ? DisplayGUI.SLI_SPEED
						: DisplayGUI.SLI_SPEED_MILES, eu_signs ? DisplayGUI.SLI_FADED
						: DisplayGUI.SLI_FADED_MILES, uiSliMain);
			} else if (sli_primary == 3) { // End of Speed Limit
				drawSliEvent(sli_primary_mode, value, eu_signs ? DisplayGUI.SLI_ENDOF
						: DisplayGUI.SLI_ENDOF_MILES, eu_signs ? DisplayGUI.SLI_ENDOF
						: DisplayGUI.SLI_ENDOF_MILES, uiSliMain);
			}
		}

		// Secondary signs use code 1 for a speed limit and 2 for its end, one lower than the
		// primary codes.
		value = sli_secondary_value / 5;
		if (value < DisplayGUI.SLI_SPEED.length) {
			if (sli_secondary == 1) { // Speed Limit
				drawSliEvent(sli_secondary_mode, value, eu_signs ? DisplayGUI.SLI_SPEED
						: DisplayGUI.SLI_SPEED_MILES, eu_signs ? DisplayGUI.SLI_FADED
						: DisplayGUI.SLI_FADED_MILES, uiSliSecn);
			} else if (sli_secondary == 2) { // End of Speed Limit
				drawSliEvent(sli_secondary_mode, value, eu_signs ? DisplayGUI.SLI_ENDOF
						: DisplayGUI.SLI_ENDOF_MILES, eu_signs ? DisplayGUI.SLI_ENDOF
						: DisplayGUI.SLI_ENDOF_MILES, uiSliSecn);
			}
		}

		value = sli_secondary_value / 5;
		if (value < DisplayGUI.SLI_SPEED.length) {
			if (sli_secondary == 1) { // Speed Limit
				drawSliEvent(sli_secondary_mode, value, eu_signs ? DisplayGUI.SLI_SPEED
						: DisplayGUI.SLI_SPEED_MILES, eu_signs ? DisplayGUI.SLI_FADED
						: DisplayGUI.SLI_FADED_MILES, uiSliSecn);
			} else if (sli_secondary == 2) { // End of Speed Limit
				drawSliEvent(sli_secondary_mode, value, eu_signs ? DisplayGUI.SLI_ENDOF
						: DisplayGUI.SLI_ENDOF_MILES, eu_signs ? DisplayGUI.SLI_ENDOF
						: DisplayGUI.SLI_ENDOF_MILES, uiSliSecn);
			}
		}

	}

}
