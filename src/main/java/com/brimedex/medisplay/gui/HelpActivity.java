/*
 * Shows a help screen made of fixed sample images, with a small help button beside each feature;
 * tapping a button opens a dialog that explains that feature. Positions come from a 480x800
 * portrait or an 800x480 landscape design, scaled to the real display and placed by absolute
 * margins in the help_activity_layout RelativeLayout. onResume creates the ten buttons, indexed by
 * the *_HELP constants, and calls pack, which chooses scale and offsets by rotation and then adds
 * every image and button. The dialog's title, text lines and row images are looked up with the
 * same type constant. onPause detaches the views, clears their images and drops the references, so
 * each resume rebuilds the screen from scratch.
 */
package com.brimedex.medisplay.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimedex.medisplay.R;
import com.brimedex.medisplay.protocol.ProtocolSettings;
import com.brimedex.medisplay.srv.Constants;

public class HelpActivity extends Activity {
	/**
	 * These constants are indexes into the ten-slot mHelpButtons array and also the keys of every
	 * lookup switch, so adding a type needs a free slot, a listener and a case in each switch.
	 */
	private static final int SLI_MAIN_HELP = 0;
	private static final int SLI_MAIN_HELP_SEC = 1;
	private static final int SLI_SUPP_HELP = 2;
	private static final int SPEED_HELP = 3;
	private static final int LDW_HELP = 4;
	private static final int HMW_HELP = 5;	
	private static final int PCW_HELP = 6;
	private static final int FLA_HELP = 7;
	private static final int VISIBILITY_HELP = 8;
	private static final int VOLUME_HELP = 9;
 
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
	private ImageView uiImgLogo = null;
	private ImageView uiImgVisibility = null;
	private ImageView uiImgVolume = null;
	private ImageView uiImgSettings = null;
	private ImageView vehicleSide = null;
	
	
	/**
	 * Recreated on every onResume; a button's index is its type constant.
	 */
	private ImageButton[] mHelpButtons;
	private ListView mListView = null;

	/**
	 * Ratio of the real display size to the design size, set by getScale or getScaleHorizontal.
	 * createObject and stickHelpButton both multiply by these, so the scale must be set before
	 * either one runs.
	 */
	private float xScale, yScale;
	/**
	 * Holds getOrientation or getRotation, whichever pack used; getDrawableByType reads it to
	 * choose the PCW image.
	 */
	private int mOrientation;
	private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;
	private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
	private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;

	/**
	 * xOffset and yOffset shift the images, while the mHelp pair shifts only the help buttons.
	 * Both start from the negative status bar height, so content moves up by that many pixels.
	 */
	private float xOffset = 0, yOffset = 0, mHelpXOffset = 0, mHelpYOffset = 0;

	/**
	 * On API level 7 and lower only ROTATION_0 counts as portrait; newer levels also treat
	 * ROTATION_180 as portrait. In both branches the scale call must come before the pack call,
	 * because the pack methods read xScale, yScale and the offsets.
	 */
	public void pack() {

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
			mOrientation = getWindowManager()
					.getDefaultDisplay().getOrientation();
			if (mOrientation == Surface.ROTATION_0) { // portrait
				getScale();
				verticalPack();
			} else {
				getScaleHorizontal();
				horizontalPack();
			}
		} else {

			mOrientation = getWindowManager()
					.getDefaultDisplay().getRotation();
			if ((mOrientation == Surface.ROTATION_0) || (mOrientation == Surface.ROTATION_180)) { // portrait
				getScale();
				verticalPack();
			} else {
				getScaleHorizontal();
				horizontalPack();
			}

		}

		showAll();

	}

	/**
	 * Coordinates are design pixels for 480x800 portrait, given as left, top, width, height. Each
	 * stickHelpButton call takes a feature's rectangle but its own left and top, which place the
	 * button next to that image.
	 */
	public void verticalPack() {
		uiHmw = createObject(R.drawable.hmw_red, 40, 243, (400), (423));
		stickHelpButton(HMW_HELP, 40 + 180, 243 + 210, 400, 423);
		uiSliMain = createObject(getDrawableByType(SLI_MAIN_HELP), 10, 48, 125, 125);
		stickHelpButton(SLI_MAIN_HELP, 120,  48, 125, 125);
		uiSliSecn = createObject(getDrawableByType(SLI_MAIN_HELP_SEC), 155, 48, 125, 125);
		stickHelpButton(SLI_MAIN_HELP_SEC, 265, 48, 125, 125);
		uiSliSupp = createObject(getDrawableByType(SLI_SUPP_HELP), 155, 181, 125, 62);
		stickHelpButton(SLI_SUPP_HELP, 110, 181 + 11, 125, 62);
		// With resource 0 the view is still added to the layout but gets no image.
		uiLeft = createObject(0, 136, 521, 80, 119);
		uiRight = createObject(0, 254, 521, 80, 119);
		uiDot = createObject(R.drawable.dec_point_red, 136 + 80 , 521 + 91, 38, 28);
		uiSec = createObject(R.drawable.sec_red, 254 + 85, 521 + 89, 54, 28);
		uiLdwLeft =	createObject(R.drawable.ldw_left, 9, 382, 115, 284);
		stickHelpButton(LDW_HELP, 9, 382 + 124, 115, 284);
		uiLdwRight = createObject(R.drawable.ldw_right, 356, 382, 115, 284);
		uiFla = createObject(getDrawableByType(FLA_HELP), 14, 194, 58, 225);
		stickHelpButton(FLA_HELP, 20 + 2, 194 + 60, 58, 225);
		vehicleSide = createObject(getDrawableByType(PCW_HELP), 361, 232, 119, 244);
		stickHelpButton(PCW_HELP, 383, 254, 119, 244);
		uiImgSpeed100 = createObject(0, 291, 75, 54, 78);
		uiImgSpeed10 = createObject(0, 348, 75, 54, 78);
		uiImgSpeed1 = createObject(0, 405, 75, 54, 78);
		// The unit label follows the speed units setting as read at pack time.
		uiImgMph = createObject(getDrawableByType(SPEED_HELP), 405, 82 + 75, 54, 28);
		stickHelpButton(SPEED_HELP, 363, 74 + 78, 54, 28);
		
		// These overlay the same 80x119 rectangles as uiLeft and uiRight, at 136,521 and 254,521.
		uiImgDigitLeft = createObject(R.drawable.hmw_numbers_red_0, 136, 521, 80, 119);
		uiImgDigitRight = createObject(R.drawable.hmw_numbers_red_6, 254, 521, 80, 119);
		uiImgLogo = createObject(R.drawable.icon_brimedex, 0, 700, 75, 70);
		uiImgVisibility = createObject(R.drawable.vis_ok, 152, 700, 75, 70);
		stickHelpButton(VISIBILITY_HELP, 167, 680, 75, 70);
		uiImgVolume = createObject(R.drawable.vol2, 273, 700, 75, 70);
		stickHelpButton(VOLUME_HELP, 292, 680, 75, 70);
		uiImgSettings = createObject(R.drawable.icon_settings, 413, 700, 75, 70);
		uiImgBox = createObject(0, 53, 133, 368, 472);
		uiImgBox_icon = createObject(0, 53 + 33, 133 + 27, 45, 45);
		uiImgBox_button = createObject(0, 53 + 93, 133 + 373, 192, 72);
	}

	

	/**
	 * Coordinates are design pixels for 800x480 landscape; several views here are placed with
	 * resource 0 and so stay blank.
	 */
	public void horizontalPack() {

		uiSliMain = createObject(getDrawableByType(SLI_MAIN_HELP), 523, 177, 125, 125);
		stickHelpButton(SLI_MAIN_HELP,627, 177, 125, 125);
		
		uiSliSecn = createObject(getDrawableByType(SLI_MAIN_HELP_SEC), 658, 177, 125, 125);
		stickHelpButton(SLI_MAIN_HELP_SEC,768, 177, 125, 125);
		
		uiSliSupp = createObject(getDrawableByType(SLI_SUPP_HELP), 658, 315, 125, 62);
		stickHelpButton(SLI_SUPP_HELP,623, 325, 125, 62);

		uiSec = createObject(0, 293 + 51, 363 + 52, 54, 28);
		uiLdwLeft = createObject(R.drawable.ldw_left, 16, 188, 115, 284);
		stickHelpButton(LDW_HELP,16, 312, 115, 284);
		uiLdwRight = createObject(R.drawable.ldw_right, 363, 188, 115, 284);

		uiHmw = createObject(R.drawable.hmw_green, 40 + 7, 243 - 194, (400), (423));
		uiPcw = createObject(getDrawableByType(PCW_HELP), 40, 243, (400), (423));
		stickHelpButton(HMW_HELP, 40 + 187, 243 - 94, 400, 423);

		vehicleSide = createObject(0, 375, 38, 119, 244);
		// The PCW button sits at design position 175,254.
		stickHelpButton(PCW_HELP,  375 - 200, 254, 400, 423);
		uiLeft = createObject(0, 143, 261 + 66, 80, 119);
		uiRight = createObject(0, 261 + 0, 261 + 66, 80, 119);
		uiDot = createObject(0, 304 - 81, 390 + 28, 38, 28);
		uiFla = createObject(getDrawableByType(FLA_HELP), 21, 100, 58, 37);
		stickHelpButton(FLA_HELP, 29, 60, 58, 37);

		uiImgSpeed100 = createObject(0, 610, 56, 54, 78);
		uiImgSpeed10 = createObject(0, 667, 56, 54, 78);
		uiImgSpeed1 = createObject(0, 724, 56, 54, 78);
		uiImgMph = createObject(getDrawableByType(SPEED_HELP), 724, 82 + 56, 54, 28);
		stickHelpButton(SPEED_HELP, 689 , 133, 54, 28);

		uiImgDigitLeft = createObject(0, 143, 261 + 66, 80, 119);
		uiImgDigitRight = createObject(0, 261 + 0, 261 + 66, 80, 119);

		uiImgLogo = createObject(R.drawable.icon_brimedex, 478, 385, 75, 70);
		uiImgVisibility = createObject(R.drawable.vis_ok, 568, 385, 75, 70);
		stickHelpButton(VISIBILITY_HELP, 568, 375, 75, 70);
		uiImgVolume = createObject(R.drawable.vol2, 643, 385, 75, 70);
		stickHelpButton(VOLUME_HELP, 643, 375, 75, 70);
		uiImgSettings = createObject(R.drawable.icon_settings, 725, 385, 75, 70);
		uiImgBox = createObject(0, 21, 100, 400, 400);
		uiImgBox_icon = createObject(0, 21 +33, 100 + 28, 45, 45);
		// Zero size after scaling, so this view takes no space.
		uiImgBox_button = createObject(0, 0, 0, 0, 0);

	}

	/**
	 * The button is always 50x50 real pixels, not scaled; only its margins follow the screen.
	 * Example: _left 120, xScale 1.5 and mHelpXOffset -10 give leftMargin 170. addView needs a
	 * button that has no parent, which holds because onResume creates fresh buttons before each
	 * pack.
	 */
	private void stickHelpButton(int btnType, float _left, float _top, float width, float height){
		int buttonSize = 50;
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.help_activity_layout);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(buttonSize, buttonSize);

		_left *= xScale;
		_top *= yScale;
		height *= yScale;
		width *= xScale;

		// The int cast truncates toward zero after the offset is added.
		lp.leftMargin = (int) (_left + mHelpXOffset);
		lp.topMargin = (int) (_top + mHelpYOffset);
		
		mHelpButtons[btnType].setBackgroundColor(Color.TRANSPARENT);
		mainLayout.addView(mHelpButtons[btnType], lp);		
	}
	
	private void removeAllViews() {
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.help_activity_layout);
		mainLayout.removeAllViews();

	}

	private ImageView uiImgSpeed1, uiImgSpeed10, uiImgSpeed100, uiImgMph,
			uiImgDigitLeft, uiImgDigitRight, uiImgBox, uiImgBox_icon,
			uiImgBox_button;

	private int mBackgroundRes;

	/**
	 * Example: a 720x1280 display gives xScale 1.5 and yScale 1.6, so a design width of 80 becomes
	 * 120 pixels.
	 */
	private void getScale() {
		final int initialX = 480, initialY = 800;
		int screenX = 480, screenY = 800;

		screenX = getWindowManager().getDefaultDisplay()
				.getWidth();
		screenY = getWindowManager().getDefaultDisplay()
				.getHeight();

		xScale = (float) (screenX / (double) initialX);
		yScale = (float) (screenY / (double) initialY);

		yOffset = getStatusBarHeight() * -1;
		xOffset = 0;
		
		mHelpXOffset = xOffset;
		mHelpYOffset = yOffset;
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int densityDpi = metrics.densityDpi;
		// Low density: yOffset is -19 + 10 = -9. The help offsets then move 15 further left and
		// up, to -15 and -24.
		if (densityDpi == DisplayMetrics.DENSITY_LOW) { // low-density screens
			yOffset += 10;
			xOffset = 0;
			mHelpXOffset = xOffset;
			mHelpXOffset -= 15;
			mHelpYOffset = yOffset;
			mHelpYOffset -= 15;
		}
		// Medium density: yOffset stays at -25 and the help offsets become -10 and -35. At other
		// densities the help offsets equal the image offsets.
		if (densityDpi == DisplayMetrics.DENSITY_MEDIUM) { // medium-density screens
			mHelpXOffset -= 10;
			mHelpYOffset -= 10;
		}
		
		
	}

	/**
	 * Returns a fixed estimate chosen from the density bucket, not a measured bar height.
	 */
	private int getStatusBarHeight() {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		disp.getMetrics(metrics);
		int height = MEDIUM_DPI_STATUS_BAR_HEIGHT;
		// Result by density: 120 and below gives 19; up to 239 gives 25; 240 to 319 gives 38; 320
		// and above gives 48.
		if (metrics.densityDpi <= DisplayMetrics.DENSITY_LOW)
			height = LOW_DPI_STATUS_BAR_HEIGHT;
		else if (metrics.densityDpi < DisplayMetrics.DENSITY_HIGH
				&& metrics.densityDpi >= DisplayMetrics.DENSITY_MEDIUM)
			height = MEDIUM_DPI_STATUS_BAR_HEIGHT;
		else if (metrics.densityDpi >= DisplayMetrics.DENSITY_HIGH && metrics.densityDpi < DisplayMetrics.DENSITY_XHIGH)
			height = HIGH_DPI_STATUS_BAR_HEIGHT;
		else if (metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH)
			height = 48;
		return height;
	}

	/**
	 * Same steps as getScale, but with landscape design sizes and smaller density corrections.
	 */
	private void getScaleHorizontal() {
		final int initialX = 800, initialY = 480;
		int screenX = 800, screenY = 480;

		screenX = getWindowManager().getDefaultDisplay()
				.getWidth();
		screenY = getWindowManager().getDefaultDisplay()
				.getHeight();

		xScale = (float) (screenX / (double) initialX);
		yScale = (float) (screenY / (double) initialY);

		yOffset = getStatusBarHeight() * -1;
		xOffset = 0;
		
		mHelpXOffset = xOffset;
		mHelpYOffset = yOffset;
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int densityDpi = metrics.densityDpi;
		// Low density leaves the image offsets at 0 and -19 and gives the help buttons -15 and
		// -34.
		if (densityDpi == DisplayMetrics.DENSITY_LOW) { // low-density screens
			yOffset += 0;
			xOffset -= 0;
			mHelpXOffset = xOffset;
			mHelpXOffset -= 15;
			mHelpYOffset = yOffset;
			mHelpYOffset -= 15;
		}
		// Medium density gives the help buttons -5 and -30, with -25 coming from the status bar.
		if (densityDpi == DisplayMetrics.DENSITY_MEDIUM) { // medium-density screens
			mHelpXOffset -= 5;
			mHelpYOffset -= 5;
		}
		

	}

	/**
	 * Scales the design rectangle to pixels. Width and height are truncated; each margin is
	 * truncated before the int offset is added. Example: left 136 at xScale 1.5 gives 204; top 521
	 * at yScale 1.6 gives 833, and a yOffset of -38 makes it 795. The view is added at once, so a
	 * later call draws above an earlier one that overlaps it.
	 */
	private ImageView createObject(int res, int left, int top, int width,
			int height) {

		ImageView imageView = new ImageView(this);
		int leftMargin = (int) (left * xScale);
		int localWidth = (int) (width * xScale);
		leftMargin += xOffset;
		int topMargin = (int) (top * yScale);
		int localHeight = (int) (height * yScale);
		topMargin += yOffset;

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				localWidth, localHeight);
		lp.leftMargin = leftMargin;
		lp.topMargin = topMargin;
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.help_activity_layout);
		mainLayout.setBackgroundResource(mBackgroundRes);
		mainLayout.addView(imageView, lp);
		if (res != 0) {
			imageView.setImageResource(res);
		}

		return imageView;

	}

	/**
	 * Must run before freeAllElements, which sets these fields to null. The help buttons also lose
	 * their icon here.
	 */
	public void clearAll() {
		uiHmw.setImageResource(0);
		uiSliMain.setImageResource(0);
		uiSliSecn.setImageResource(0);
		uiSliSupp.setImageResource(0);
		uiLeft.setImageResource(0);
		uiRight.setImageResource(0);
		uiDot.setImageResource(0);
		uiSec.setImageResource(0);
		uiLdwLeft.setImageResource(0);
		uiLdwRight.setImageResource(0);
		uiFla.setImageResource(0);
		vehicleSide.setImageResource(0);
		for(int i=0;i<mHelpButtons.length;i++){
			mHelpButtons[i].setImageResource(0);
		}

	}

	/**
	 * pack reassigns every field nulled here, so this is only safe while the views are detached
	 * and a new pack follows.
	 */
	public void freeAllElements() {
		for(int i=0;i<mHelpButtons.length;i++){
			mHelpButtons[i] = null;
		}
		uiSliMain = null;
		uiSliSecn = null;
		uiSliSupp = null;
		uiSec = null;
		uiLdwLeft = null;
		uiLdwRight = null;
		uiHmw = null;
		vehicleSide = null;
		uiLeft = null;
		uiRight = null;
		uiDot = null;
		uiFla = null;

	}

	/**
	 * Shows a fixed sample speed in the ones and tens digits only. The speed views must already
	 * exist, so this runs at the end of pack through showAll.
	 */
	private void showSpeed() {
		uiImgSpeed1.setImageResource(R.drawable.speed_8);
		uiImgSpeed10.setImageResource(R.drawable.speed_6);

	}

	private void showAll() {
		showSpeed();
	}
	private int mSignsStyle;
	/**
	 * Shows one dialog row for each string in the type's message array, with the image at the same
	 * index of the type's image array. The builder comes from onResume and is reused; each call
	 * sets the adapter, title and button again on it.
	 */
	private void createAndShowDialog(int type){
		getDrawableByType(type);
		getMessageByType(type);
		int titleRes = getTitleByType(type);
		
		mListView = new ListView(this);
		mListView.setClickable(false);
		mListView.setEnabled(false);
		// Image and text arrays are paired by position, so they should list entries in the same
		// order.
		TypedArray resIds = getResources().obtainTypedArray(getImgsArrayByType(type));
		String[] vals = getResources().getStringArray(getMessageByType(type));
		final ExplanationAdapter adapter = new ExplanationAdapter( this , vals , resIds , type);
		// The null listener makes row taps do nothing; getView also makes each row non-clickable.
		builder.setAdapter(adapter, null);
		builder.setTitle(getString(titleRes));
		builder.setCancelable(true);
		// The positive button only dismisses the dialog; setCancelable(true) also lets back close
		// it.
		builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {	
				@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	/**
	 * Each listener opens the dialog for one fixed type; onResume attaches it to the button at
	 * that type's index.
	 */
	private View.OnClickListener OnLdwInfoClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			createAndShowDialog(LDW_HELP);
		}
	};

	private View.OnClickListener OnHmwInfoClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			createAndShowDialog(HMW_HELP);
		}
	};
	private View.OnClickListener OnSpeedInfoClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			createAndShowDialog(SPEED_HELP);
		}
	};
	private View.OnClickListener OnSliMainInfoClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			createAndShowDialog(SLI_MAIN_HELP);
		}
	};
	private View.OnClickListener OnSliSecondaryInfoClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			createAndShowDialog(SLI_MAIN_HELP_SEC);
		}
	};
	private View.OnClickListener OnSliSupplementaryInfoClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			createAndShowDialog(SLI_SUPP_HELP);
		}
	};
	private View.OnClickListener OnPcwInfoClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			createAndShowDialog(PCW_HELP);
		}
	};
	private View.OnClickListener OnFlaInfoClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			createAndShowDialog(FLA_HELP);
		}
	};
	private View.OnClickListener OnVisibilityInfoClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			createAndShowDialog(VISIBILITY_HELP);
		}
	};
	private View.OnClickListener OnVolumeInfoClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			createAndShowDialog(VOLUME_HELP);
		}
	};
	/**
	 * Returns 0 for an unknown type, which createObject treats as no image. A nonzero mSignsStyle
	 * picks the miles sign, and the PCW case picks the red pedestrian image when the rotation is
	 * neither 0 nor 180.
	 */
	private int getDrawableByType(int type){
		int rv = 0;
		switch (type){
			case SLI_MAIN_HELP:
				rv = R.drawable.help_sli_speed_normal_speed;
				if(mSignsStyle != 0){
					rv = R.drawable.help_sli_normal_miles;	
				}
				break; 
			case SLI_MAIN_HELP_SEC:
				rv = R.drawable.help_sli_speed_normal_speed;
				if(mSignsStyle != 0){
					rv = R.drawable.help_sli_normal_miles;	
				}
				break;
			case SLI_SUPP_HELP:
				rv = R.drawable.sli_supp_snow;
				break;
			case SPEED_HELP:
				// Units are read from ProtocolSettings on each call, not cached.
				Constants.MeasurementUnits msu = ProtocolSettings.getSpeedUnits();
				if (msu == Constants.MeasurementUnits.KPH_MEASUREMENT_UNITS) {
					rv = R.drawable.kmh;
				} else {
					rv = R.drawable.mph;
				}
				break;
			case LDW_HELP:
				rv = R.drawable.lane_departure;
				break;
			case HMW_HELP:
				rv = R.drawable.hmw_green;
				break;
			case PCW_HELP:
				rv = R.drawable.pedestrian_warning_orange;
				if (mOrientation != Surface.ROTATION_0 && mOrientation != Surface.ROTATION_180) {
					rv = R.drawable.pedestrian_red;
				}
				break;
			case FLA_HELP:
				rv = R.drawable.high_beam;
				break;
			case VISIBILITY_HELP:
				rv = R.drawable.vis_ok;
				break;
			case VOLUME_HELP:
				rv = R.drawable.vol3;
				break;
		}
			
		return rv;
	}
	
	/**
	 * Maps a type to its string-array resource, which sets the dialog's row count; returns 0 for
	 * an unknown type.
	 */
	private int getMessageByType(int type){
		int rv = 0;
		switch (type){
			case SLI_MAIN_HELP:
				rv = R.array.help_activity_sli_prim_array;
				break; 
			case SLI_MAIN_HELP_SEC:
				rv = R.array.help_activity_sli_sec_array;
				break;
			case SLI_SUPP_HELP:
				rv = R.array.help_activity_sli_supp_array;
				break;
			case SPEED_HELP:
				rv = R.array.help_activity_speed_array;
				break;
			case LDW_HELP:
				rv = R.array.help_activity_ldw_array;
				break;
			case HMW_HELP:
				rv = R.array.help_activity_vehicle_array;
				break;
			case PCW_HELP:
				rv = R.array.help_activity_pcw_array;
				break;
			case FLA_HELP:
				rv = R.array.help_activity_hlb_array;
				break;
			case VISIBILITY_HELP:
				rv = R.array.help_activity_vis_array;
				break;
			case VOLUME_HELP:
				rv = R.array.help_activity_vol_array;
				break;
		}
			
		return rv;
	}
	/**
	 * Maps a type to the dialog title string; returns 0 for an unknown type.
	 */
	private int getTitleByType(int type){
		int rv = 0;
		switch (type){
			case SLI_MAIN_HELP:
				rv = R.string.help_activity_sli_main_title;
				break; 
			case SLI_MAIN_HELP_SEC:
				rv = R.string.help_activity_sli_secondary_title;
				break;
			case SLI_SUPP_HELP:
				rv = R.string.help_activity_sli_supp_title;
				break;
			case SPEED_HELP:
				rv = R.string.help_activity_speed_title;
				break;
			case LDW_HELP:
				rv = R.string.help_activity_ldw_title;
				break;
			case HMW_HELP:
				rv = R.string.help_activity_vehicle_title;
				break;
			case PCW_HELP:
				rv = R.string.help_activity_pcw_title;
				break;
			case FLA_HELP:
				rv = R.string.help_activity_hlb_title;
				break;
			case VISIBILITY_HELP:
				rv = R.string.help_activity_vis_title;
				break;
			case VOLUME_HELP:
				rv = R.string.help_activity_vol_title;
				break;
		}
			
		return rv;
	}
	/**
	 * For SLI main and secondary, mSignsStyle 0 picks the kph images and any other value picks
	 * mph, matching getDrawableByType.
	 */
	private int getImgsArrayByType(int type){
		int rv = 0;
		switch (type){
			case SLI_MAIN_HELP:
				if(mSignsStyle == 0){
				   rv = R.array.help_activity_sli_img_kph_array;	
				}
				else{
				   rv = R.array.help_activity_sli_img_mph_array;
				}
				break; 
			case SLI_MAIN_HELP_SEC:
				if(mSignsStyle == 0){
				   rv = R.array.help_activity_sli_sec_img_kph_array;	
				}
				else{
				   rv = R.array.help_activity_sli_sec_img_mph_array;
				}
				break;
			case SLI_SUPP_HELP:
				rv = R.array.help_activity_sli_img_supp_array;
				break;
			case SPEED_HELP:
				Constants.MeasurementUnits msu = ProtocolSettings.getSpeedUnits();
				if (msu == Constants.MeasurementUnits.KPH_MEASUREMENT_UNITS) {
					rv = R.array.help_acticvity_speed_img_kph;
				} else {
					rv = R.array.help_acticvity_speed_img_mph;
				}
				break;
			case LDW_HELP:
				rv = R.array.help_activity_img_ldw_array;
				break;
			case HMW_HELP:
				rv = R.array.help_activity_img_vehicle_array;
				break;
			case PCW_HELP:
				rv = R.array.help_activity_img_pcw_array;
				break;
			case FLA_HELP:
				rv = R.array.help_activity_img_hlb_array;
				break;
			case VISIBILITY_HELP:
				rv = R.array.help_activity_img_vis_array;
				break;
			case VOLUME_HELP:
				rv = R.array.help_activity_img_vol_array;
				break;
		}
			
		return rv;
	}
	
	/**
	 * The row count comes from the values array passed to ArrayAdapter; each row's image comes
	 * from mResIds at the same position.
	 */
	private class ExplanationAdapter extends ArrayAdapter<String> {
		Context mmContext;
		TypedArray mResIds;
		String[] mValues;
		int type;
		public ExplanationAdapter(Context context, String[] values, TypedArray resourceIds, int pType) {
			super(context, R.layout.dialog_help_list_item, values);
			mResIds = resourceIds;
			mValues = values;
			type  = pType;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call and does not reuse convertView.
			LayoutInflater inflater = getLayoutInflater();
			View rowView = inflater.inflate(R.layout.dialog_help_list_item, parent, false);
			rowView.setClickable(false);
			TextView uiText = (TextView) rowView.findViewById(R.id.uiTxtHelpExpl);
			ImageView uiImg = (ImageView) rowView.findViewById(R.id.uiImgHelpExpl);
			
			uiText.setText(mValues[position]);
			uiText.setClickable(false);
			// getResourceId returns 0 when that entry holds no resource.
			uiImg.setImageResource(mResIds.getResourceId(position, 0));
			// Since && binds tighter than ||, the flashing animation runs on row 3 of SLI main and
			// on rows 4 and 5 of HMW.
			if(type == SLI_MAIN_HELP && position == 3 || type == HMW_HELP && (position == 4 || position == 5) ){
				Animation changeColorToSilenced = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.flashing);
				uiImg.startAnimation(changeColorToSilenced );
			}
			return rowView;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
	}

	/**
	 * Created in onResume and shared by every dialog opened until the next resume.
	 */
	AlertDialog.Builder builder;
	@Override
	public void onResume() {
		super.onResume();
		builder = new AlertDialog.Builder(this);
		// Read once per resume, so a change to the sign style is shown after the next resume.
		mSignsStyle = ProtocolSettings.getSignsStyle();
				
		mHelpButtons = new ImageButton[10];
		for(int i=0;i<mHelpButtons.length;i++){
			mHelpButtons[i] = new ImageButton(this);
			mHelpButtons[i].setImageResource(R.drawable.help);
		}
		mHelpButtons[SLI_MAIN_HELP].setOnClickListener(OnSliMainInfoClicked);
		mHelpButtons[SLI_MAIN_HELP_SEC].setOnClickListener(OnSliSecondaryInfoClicked);
		mHelpButtons[SLI_SUPP_HELP].setOnClickListener(OnSliSupplementaryInfoClicked);
		mHelpButtons[FLA_HELP].setOnClickListener(OnFlaInfoClicked);
		mHelpButtons[PCW_HELP].setOnClickListener(OnPcwInfoClicked);
		mHelpButtons[SPEED_HELP].setOnClickListener(OnSpeedInfoClicked);
		mHelpButtons[LDW_HELP].setOnClickListener(OnLdwInfoClicked);
		mHelpButtons[HMW_HELP].setOnClickListener(OnHmwInfoClicked);
		mHelpButtons[VISIBILITY_HELP].setOnClickListener(OnVisibilityInfoClicked);
		mHelpButtons[VOLUME_HELP].setOnClickListener(OnVolumeInfoClicked);
		pack();
	}

	@Override
	public void onPause() {
		super.onPause();
		removeAllViews();
		clearAll();
		freeAllElements();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}

}
