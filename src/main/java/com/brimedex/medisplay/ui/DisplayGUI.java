/*
 * Builds and updates a driving-assistance dashboard on an Android activity: image views are
 * created at fixed positions on a 480x800 portrait or 800x480 landscape design grid, scaled to the
 * real screen, and then repainted from engine events. pack must run first, because it picks the
 * orientation, computes the shared scale and offset fields that createObject reads, and assigns
 * every view field. After that, onEventOccured pushes each event's visibility, volume and speed
 * into the matching views and caches the raw values for the getters. The static arrays map small
 * integer codes or digits to drawable ids, with 0 meaning no image.
 */
package com.brimedex.medisplay.ui;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimedex.engine.BrimedexEngine;
import com.brimedex.engine.BrimedexEvent;
import com.brimedex.engine.BrimedexEventListener;
import com.brimedex.medisplay.R;

public class DisplayGUI implements BrimedexEventListener {
	/**
	 * Step that displayed speeds are rounded down to once they pass START_SPEED_FACTOR.
	 */
	private static final int SPEED_FACTOR = 5;
    /**
     * Speeds at or below this value are shown exactly, without rounding to SPEED_FACTOR.
     */
    private static final int START_SPEED_FACTOR = 20;
	static final int NUMBER_OF_SPEED_UNITS_FOR_AVERAGE = 20;
	public static boolean gotSpeed = false;
	/**
	 * Set only by pack and reported by ready(), so callers can tell whether the view fields exist
	 * yet.
	 */
	private boolean isPacked = false;

	/**
	 * Status bar heights in pixels, one per density class; getStatusBarHeight picks one and the
	 * scale methods subtract it from every top margin.
	 */
	private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
	private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
	private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;

	/**
	 * Indexed directly by a decimal digit 0 to 9, so any index outside that range throws.
	 */
	static final int[] SPEED_DIGITS = { R.drawable.speed_0,
			R.drawable.speed_1,
			R.drawable.speed_2,
			R.drawable.speed_3,
			R.drawable.speed_4,
			R.drawable.speed_5,
			R.drawable.speed_6,
			R.drawable.speed_7,
			R.drawable.speed_8,
			R.drawable.speed_9
	};

	/** HMW RED DIGITS */
	public static final int RED_DIGITS[] = {
			R.drawable.hmw_numbers_red_0,
			R.drawable.hmw_numbers_red_1,
			R.drawable.hmw_numbers_red_2,
			R.drawable.hmw_numbers_red_3,
			R.drawable.hmw_numbers_red_4,
			R.drawable.hmw_numbers_red_5,
			R.drawable.hmw_numbers_red_6,
			R.drawable.hmw_numbers_red_7,
			R.drawable.hmw_numbers_red_8,
			R.drawable.hmw_numbers_red_9

	};

	/** HMW GREEN DIGITS */
	public static final int GREEN_DIGITS[] = {
			R.drawable.hmw_numbers_green_0,
			R.drawable.hmw_numbers_green_1,
			R.drawable.hmw_numbers_green_2,
			R.drawable.hmw_numbers_green_3,
			R.drawable.hmw_numbers_green_4,
			R.drawable.hmw_numbers_green_5,
			R.drawable.hmw_numbers_green_6,
			R.drawable.hmw_numbers_green_7,
			R.drawable.hmw_numbers_green_8,
			R.drawable.hmw_numbers_green_9
	};

	public ImageView sliMain;// main sli sign
	public ImageView sliSecn; // secondary sign
	public ImageView sliSupp; // suplemntary veiw
	public ImageView mph;// kph image or mph
	public ImageView sec;// timer
	public ImageView speed100;
	public ImageView speed10;
	public ImageView speed1;

	public ImageView ldwLeft;
	public ImageView ldwRight;
	public ImageView vehicle;
	public ImageView ped;
	public ImageView vehicleSide;
	public ImageView digitLeft;
	public ImageView digitRight;
	public ImageView dot;
	public ImageView fla;

	public ImageView logo;
	public ImageView visibility;
	public ImageView volume;
	private ImageView settings;
	
	public ImageView mbox;
	public ImageView mbox_icon;
	public ImageView mbox_button;
	
	public static TextView tvDebug;
	int counterFCW = 0;
	float counterHMW = 0;
	float counterSLI = 0;
	int counterPcw = 0;
	int counterLdw = 0;
	/**
	 * Host activity; it supplies the window manager, the mainLayout container that every created
	 * view is added to, and the Context for new ImageViews.
	 */
	private BrimedexActicvity context;
	/**
	 * Cycles from 0 to 15 and back to 0 inside flash().
	 */
	private int flashCounter;
	/**
	 * Chooses between the km/h and mph speed display in updateSpeed; the incoming speed value
	 * itself is always treated as km/h.
	 */
	public boolean mIsKph = true;
	/**
	 * Latch read by flash(): while it is true, the counter does not advance, so it moves at most
	 * one step until this is set back to false.
	 */
	public boolean flashed = false;

	public boolean SLIInProgress = false;
	public boolean HMWInProgress = false;

	public long HMWDuration = 0;
	public int FCWmin = -1;
	public int FCWnum = -1;
	public int LDWmin = -1;
	public int LDWnum = -1;
	public int PCWmin = -1;
	public int PCWnum = -1;

	public int SLImin = -1;
	public int SLInum = -1;
	public int HMWmin = -1;
	public int HMWnum = -1;
	public boolean sendMail = false;
	public boolean sendSMS = false;

	public boolean waitForHMWEnd = false;
	public boolean waitForSLIEnd = false;
	public boolean isHMWCounting = false;
	public double SLIDistance = 0.0;
	public double HMWDistance = 0.0;
	public double hmwVal = 0.0;

	public boolean isStationaryState = false;

	/**
	 * False until pack has finished creating the views; the event handlers dereference those
	 * views, so events should not be fed in before this returns true.
	 */
	public boolean ready() {
		return isPacked;
	}

	long startFCW, endFCW, startHMW, endHMW;

	// SLI Resources arrays
	public static final int[] SLI_PRIMARY = { 0,
			R.drawable.sli_signs_end_of,
			0,
			0,
			R.drawable.sli_signs_motorway,
			R.drawable.sli_signs_motorway_end,
			R.drawable.sli_signs_expressway,
			R.drawable.sli_signs_expressway_end,
			R.drawable.sli_signs_residential_area,
			R.drawable.sli_signs_residential_area_end };

	/**
	 * A 0 entry is no resource id, so passing it to setImageResource leaves the view blank.
	 */
	public static final int[] SLI_SECONDRY = { 0,
			0,
			0,
			R.drawable.sli_signs_no_passing,
			R.drawable.sli_signs_no_passing_end,
			R.drawable.sli_signs_motorway,
			R.drawable.sli_signs_motorway_end,
			R.drawable.sli_signs_expressway,
			R.drawable.sli_signs_expressway_end,
			R.drawable.sli_signs_residential_area,
			R.drawable.sli_signs_residential_area_end };
			
	/**
	 * Supplementary-panel drawables; index 0 is 0, meaning no panel.
	 */
	public static final int[] SLI_SUPP = { 0,
			R.drawable.sli_supp_distance_in,
			R.drawable.sli_supp_distance_for,
			R.drawable.sli_supp_time,
			R.drawable.sli_supp_curve_right,
			R.drawable.sli_supp_curve_left,
			R.drawable.sli_supp_diagonal_left,
			R.drawable.sli_supp_diagonal_right,
			R.drawable.sli_supp_snow,
			R.drawable.sli_supp_rain_snow,
			R.drawable.sli_supp_rain,
			R.drawable.sli_supp_trailer,
			R.drawable.sli_supp_truck,
			R.drawable.sli_supp_weight,
			R.drawable.sli_supp_tracktor,
			R.drawable.sli_supp_zone
			};

	/**
	 * Same index layout as SLI_PRIMARY, with faded drawables in the same slots so a code maps to
	 * either look.
	 */
	public static final int[] SLI_PRIMARY_FADED = { 0,
			R.drawable.sli_signs_faded_end_of,
			0,
			0,
			R.drawable.sli_signs_faded_motorway,
			R.drawable.sli_signs_faded_motorway_end,
			R.drawable.sli_signs_faded_expressway,
			R.drawable.sli_signs_faded_expressway_end,
			R.drawable.sli_signs_faded_residential_area,
			R.drawable.sli_signs_faded_residential_area_end };

	/**
	 * Same index layout as SLI_SECONDRY, in the faded style.
	 */
	public static final int[] SLI_SECONDRY_FADED = { 0,
			0,
			0,
			R.drawable.sli_signs_faded_no_passing,
			R.drawable.sli_signs_faded_no_passing_end,
			R.drawable.sli_signs_faded_motorway,
			R.drawable.sli_signs_faded_motorway_end,
			R.drawable.sli_signs_faded_expressway,
			R.drawable.sli_signs_faded_expressway_end,
			R.drawable.sli_signs_faded_residential_area,
			R.drawable.sli_signs_faded_residential_area_end };
			
	/**
	 * Same index layout as SLI_SUPP, in the faded style.
	 */
	public static final int[] SLI_SUPP_FADED = { 0,
			R.drawable.sli_supp_faded_distance_in,
			R.drawable.sli_supp_faded_distance_for,
			R.drawable.sli_supp_faded_time,
			R.drawable.sli_supp_faded_curve_right,
			R.drawable.sli_supp_faded_curve_left,
			R.drawable.sli_supp_faded_diagonal_left,
			R.drawable.sli_supp_faded_diagonal_right,
			R.drawable.sli_supp_faded_snow,
			R.drawable.sli_supp_faded_rain_snow,
			R.drawable.sli_supp_faded_rain,
			R.drawable.sli_supp_faded_trailer,
			R.drawable.sli_supp_faded_truck,
			R.drawable.sli_supp_faded_weight,
			R.drawable.sli_supp_faded_tracktor,
			R.drawable.sli_supp_faded_zone
			};
	
	/**
	 * Entry i is the drawable whose name ends in 5*i, so a limit of 80 sits at index 16 and 140 at
	 * the last index, 28; index 0 is no image.
	 */
	public static final int[] SLI_SPEED = {0,
		R.drawable.sli_speed_normal_speed_5,
		R.drawable.sli_speed_normal_speed_10,
		R.drawable.sli_speed_normal_speed_15,
		R.drawable.sli_speed_normal_speed_20,
		R.drawable.sli_speed_normal_speed_25,
		R.drawable.sli_speed_normal_speed_30,
		R.drawable.sli_speed_normal_speed_35,
		R.drawable.sli_speed_normal_speed_40,
		R.drawable.sli_speed_normal_speed_45,
		R.drawable.sli_speed_normal_speed_50,
		R.drawable.sli_speed_normal_speed_55,
		R.drawable.sli_speed_normal_speed_60,
		R.drawable.sli_speed_normal_speed_65,
		R.drawable.sli_speed_normal_speed_70,
		R.drawable.sli_speed_normal_speed_75,// 15
		R.drawable.sli_speed_normal_speed_80,
		R.drawable.sli_speed_normal_speed_85,
		R.drawable.sli_speed_normal_speed_90,
		R.drawable.sli_speed_normal_speed_95,
		R.drawable.sli_speed_normal_speed_100,
		R.drawable.sli_speed_normal_speed_105,
		R.drawable.sli_speed_normal_speed_110,
		R.drawable.sli_speed_normal_speed_115,
		R.drawable.sli_speed_normal_speed_120,
		R.drawable.sli_speed_normal_speed_125,// 25
		R.drawable.sli_speed_normal_speed_130,
		R.drawable.sli_speed_normal_speed_135,
		R.drawable.sli_speed_normal_speed_140,
		};
	
	/**
	 * Same 29-entry layout as SLI_SPEED, in the faded style.
	 */
	public static final int[] SLI_FADED = {0,
		R.drawable.sli_speed_faded_speed_5,
		R.drawable.sli_speed_faded_speed_10,
		R.drawable.sli_speed_faded_speed_15,
		R.drawable.sli_speed_faded_speed_20,
		R.drawable.sli_speed_faded_speed_25,
		R.drawable.sli_speed_faded_speed_30,
		R.drawable.sli_speed_faded_speed_35,
		R.drawable.sli_speed_faded_speed_40,
		R.drawable.sli_speed_faded_speed_45,
		R.drawable.sli_speed_faded_speed_50,
		R.drawable.sli_speed_faded_speed_55,
		R.drawable.sli_speed_faded_speed_60,
		R.drawable.sli_speed_faded_speed_65,
		R.drawable.sli_speed_faded_speed_70,
		R.drawable.sli_speed_faded_speed_75,// 15
		R.drawable.sli_speed_faded_speed_80,
		R.drawable.sli_speed_faded_speed_85,
		R.drawable.sli_speed_faded_speed_90,
		R.drawable.sli_speed_faded_speed_95,
		R.drawable.sli_speed_faded_speed_100,
		R.drawable.sli_speed_faded_speed_105,
		R.drawable.sli_speed_faded_speed_110,
		R.drawable.sli_speed_faded_speed_115,
		R.drawable.sli_speed_faded_speed_120,
		R.drawable.sli_speed_faded_speed_125,// 25
		R.drawable.sli_speed_faded_speed_130,
		R.drawable.sli_speed_faded_speed_135,
		R.drawable.sli_speed_faded_speed_140,
		};
	
	/**
	 * Same 29-entry layout as SLI_SPEED, for the end-of-limit drawables.
	 */
	public static final int[] SLI_ENDOF = {0,
	R.drawable.sli_speed_endof_speed_5,
	R.drawable.sli_speed_endof_speed_10,
	R.drawable.sli_speed_endof_speed_15,
	R.drawable.sli_speed_endof_speed_20,
	R.drawable.sli_speed_endof_speed_25,
	R.drawable.sli_speed_endof_speed_30,
	R.drawable.sli_speed_endof_speed_35,
	R.drawable.sli_speed_endof_speed_40,
	R.drawable.sli_speed_endof_speed_45,
	R.drawable.sli_speed_endof_speed_50,
	R.drawable.sli_speed_endof_speed_55,
	R.drawable.sli_speed_endof_speed_60,
	R.drawable.sli_speed_endof_speed_65,
	R.drawable.sli_speed_endof_speed_70,
	R.drawable.sli_speed_endof_speed_75,// 15
	R.drawable.sli_speed_endof_speed_80,
	R.drawable.sli_speed_endof_speed_85,
	R.drawable.sli_speed_endof_speed_90,
	R.drawable.sli_speed_endof_speed_95,
	R.drawable.sli_speed_endof_speed_100,
	R.drawable.sli_speed_endof_speed_105,
	R.drawable.sli_speed_endof_speed_110,
	R.drawable.sli_speed_endof_speed_115,
	R.drawable.sli_speed_endof_speed_120,
	R.drawable.sli_speed_endof_speed_125,// 25
	R.drawable.sli_speed_endof_speed_130,
	R.drawable.sli_speed_endof_speed_135,
	R.drawable.sli_speed_endof_speed_140,
	};
	
	/**
	 * Mile-labelled counterpart of SLI_SPEED, with the same index-to-value layout.
	 */
	public static final int[] SLI_SPEED_MILES = {0,
	R.drawable.sli_normal_miles_5,
	R.drawable.sli_normal_miles_10,
	R.drawable.sli_normal_miles_15,
	R.drawable.sli_normal_miles_20,
	R.drawable.sli_normal_miles_25,
	R.drawable.sli_normal_miles_30,
	R.drawable.sli_normal_miles_35,
	R.drawable.sli_normal_miles_40,
	R.drawable.sli_normal_miles_45,
	R.drawable.sli_normal_miles_50,
	R.drawable.sli_normal_miles_55,
	R.drawable.sli_normal_miles_60,
	R.drawable.sli_normal_miles_65,
	R.drawable.sli_normal_miles_70,
	R.drawable.sli_normal_miles_75,// 15
	R.drawable.sli_normal_miles_80,
	R.drawable.sli_normal_miles_85,
	R.drawable.sli_normal_miles_90,
	R.drawable.sli_normal_miles_95,
	R.drawable.sli_normal_miles_100,
	R.drawable.sli_normal_miles_105,
	R.drawable.sli_normal_miles_110,
	R.drawable.sli_normal_miles_115,
	R.drawable.sli_normal_miles_120,
	R.drawable.sli_normal_miles_125,// 25
	R.drawable.sli_normal_miles_130,
	R.drawable.sli_normal_miles_135,
	R.drawable.sli_normal_miles_140,
	};
	
	/**
	 * Mile-labelled counterpart of SLI_FADED.
	 */
	public static final int[] SLI_FADED_MILES = {0,
	R.drawable.sli_faded_miles_5,
	R.drawable.sli_faded_miles_10,
	R.drawable.sli_faded_miles_15,
	R.drawable.sli_faded_miles_20,
	R.drawable.sli_faded_miles_25,
	R.drawable.sli_faded_miles_30,
	R.drawable.sli_faded_miles_35,
	R.drawable.sli_faded_miles_40,
	R.drawable.sli_faded_miles_45,
	R.drawable.sli_faded_miles_50,
	R.drawable.sli_faded_miles_55,
	R.drawable.sli_faded_miles_60,
	R.drawable.sli_faded_miles_65,
	R.drawable.sli_faded_miles_70,
	R.drawable.sli_faded_miles_75,// 15
	R.drawable.sli_faded_miles_80,
	R.drawable.sli_faded_miles_85,
	R.drawable.sli_faded_miles_90,
	R.drawable.sli_faded_miles_95,
	R.drawable.sli_faded_miles_100,
	R.drawable.sli_faded_miles_105,
	R.drawable.sli_faded_miles_110,
	R.drawable.sli_faded_miles_115,
	R.drawable.sli_faded_miles_120,
	R.drawable.sli_faded_miles_125,// 25
	R.drawable.sli_faded_miles_130,
	R.drawable.sli_faded_miles_135,
	R.drawable.sli_faded_miles_140,
	};
	
	/**
	 * Mile-labelled counterpart of SLI_ENDOF.
	 */
	public static final int[] SLI_ENDOF_MILES = {0,
	R.drawable.sli_end_miles_5,
	R.drawable.sli_end_miles_10,
	R.drawable.sli_end_miles_15,
	R.drawable.sli_end_miles_20,
	R.drawable.sli_end_miles_25,
	R.drawable.sli_end_miles_30,
	R.drawable.sli_end_miles_35,
	R.drawable.sli_end_miles_40,
	R.drawable.sli_end_miles_45,
	R.drawable.sli_end_miles_50,
	R.drawable.sli_end_miles_55,
	R.drawable.sli_end_miles_60,
	R.drawable.sli_end_miles_65,
	R.drawable.sli_end_miles_70,
	R.drawable.sli_end_miles_75,// 15
	R.drawable.sli_end_miles_80,
	R.drawable.sli_end_miles_85,
	R.drawable.sli_end_miles_90,
	R.drawable.sli_end_miles_95,
	R.drawable.sli_end_miles_100,
	R.drawable.sli_end_miles_105,
	R.drawable.sli_end_miles_110,
	R.drawable.sli_end_miles_115,
	R.drawable.sli_end_miles_120,
	R.drawable.sli_end_miles_125,// 25
	R.drawable.sli_end_miles_130,
	R.drawable.sli_end_miles_135,
	R.drawable.sli_end_miles_140,
	};
	
	/**
	 * Multiplier from kilometres to miles, used when mIsKph is false; for example, 100 km/h
	 * becomes 62.
	 */
	private static final float KM_TO_MILE = 0.6213712f;
	/**
	 * Design-grid-to-screen factors and pixel shifts written by getScale or getScaleHorizontal and
	 * read by every createObject call.
	 */
	private float xScale;
	private float yScale;
	private float xOffset;
	private float yOffset;
	
	/**
	 * Only keeps the activity and zeroes the flash counter; no views exist until pack is called.
	 */
	public DisplayGUI(BrimedexActicvity mainActivity, BrimedexEngine engine) {
		context = mainActivity;
		flashCounter = 0;
	}

	public void setIsKph(boolean val) {
		mIsKph = val;
	}

	public boolean getIsKph() {
		return mIsKph;
	}

	/**
	 * Creates all dashboard views once for the current orientation and marks the GUI ready; each
	 * call builds a new set of views and adds it to mainLayout.
	 */
	public void pack() {
		// Up to that API level only getOrientation is used, and only ROTATION_0 counts as portrait
		// there.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
			int orientation = context.getWindowManager()
					.getDefaultDisplay().getOrientation();
			if (orientation == Surface.ROTATION_0)
				_packVertical();
			else
				_packHorizontal();

		} else {
			// On newer platforms getRotation is read, and both 0 and 180 degree rotations are laid
			// out as portrait.
			int orientation = context.getWindowManager()
					.getDefaultDisplay().getRotation();
			if ((orientation == Surface.ROTATION_0)
					|| (orientation == Surface.ROTATION_180))
				_packVertical();
			else
				_packHorizontal();
		}
		// Set after the views exist, so ready() never reports true for a half-built layout.
		isPacked = true;
	}

	public ImageView getVolumeBtn() {
		return volume;
	}

	/**
	 * Shows the pressed or normal variant of the icon for the cached level: 0 mute, 1 and 2 low, 3
	 * middle, 4 and 5 high; any other level leaves the image unchanged.
	 */
	public void setVolumePressed(boolean isDown) {
		switch (getCurrentVolume()) {
		case 0:
			volume.setImageResource(isDown ? R.drawable.pressed_vol_mute
					: R.drawable.vol_mute);
			break;
		case 1:
		case 2:
			volume.setImageResource(isDown ? R.drawable.pressed_vol1
					: R.drawable.vol1);
			break;
		case 3:
			volume.setImageResource(isDown ? R.drawable.pressed_vol2
					: R.drawable.vol2);
			break;
		case 4:
		case 5:
			volume.setImageResource(isDown ? R.drawable.pressed_vol3
					: R.drawable.vol3);
			break;
		}

	}

	public void setLogoPressed(boolean isDown) {
		if (isDown)

			logo.setImageResource(R.drawable.pressed_icon_brimedex);
		else
			logo.setImageResource(R.drawable.icon_brimedex);

	}

	public void setSettingsPressed(boolean isDown) {
		if (isDown)
			settings.setImageResource(R.drawable.pressed_icon_settings);
		else
			settings.setImageResource(R.drawable.icon_settings);

	}

	/**
	 * Blink helper: returns true for counter values 0 to 9 and false for 10 to 15, so if flashed
	 * is reset once per tick, the result is on for 10 ticks and off for 6. Example: at 15 the next
	 * step gives 16, which wraps to 0 and returns true.
	 */
	public boolean flash() {
		if (!flashed) {
			flashCounter++;
			flashed = true;
		}
		if (flashCounter > 15) {
			flashCounter = 0;
		}
		return flashCounter < 10;
	}

	/**
	 * Portrait layout: coordinates are in a 480x800 grid and are scaled by getScale, which must
	 * run before the first createObject call.
	 */
	private void _packVertical() {
		((RelativeLayout) context.findViewById(R.id.mainLayout))
				.setBackgroundResource(R.drawable.app_bg);
	
		getScale();

		// Arguments are resource id (0 for empty), left, top, width and height in grid units.
		sliMain = createObject(0, 10, 48, 125, 125);
		sliSecn = createObject(0, 155, 48, 125, 125);
		sliSupp = createObject(0, 155, 181, 125, 62);
		speed100 = createObject(0, 291, 75, 54, 78);
		speed10 = createObject(0, 348, 75, 54, 78);
		speed1 = createObject(0, 405, 75, 54, 78);
		mph = createObject(0, 405, 157, 54, 28);
		sec = createObject(0, 339, 610, 54, 28);

		// The lane images are created with their drawables and then blanked, so both start
		// invisible.
		ldwLeft = createObject(R.drawable.ldw_left, 9, 382, 115, 284);
		ldwRight = createObject(R.drawable.ldw_right, 356, 382, 115, 284);
		ldwLeft.setImageResource(0);
		ldwRight.setImageResource(0);

		// vehicle and ped share one rectangle, so they overlap and whichever shows an image is
		// what appears there.
		vehicle = createObject(0, 40, 243, 400, 423);
		ped = createObject(0, 40, 243, 400, 423);
		vehicleSide = createObject(0, 361, 232, 119, 244);
		digitLeft = createObject(0, 136, 521, 80, 119);
		digitRight = createObject(0, 254, 521, 80, 119);
		dot = createObject(0, 216, 612, 38, 28);
		fla = createObject(0, 14, 194, 58, 225);

		// The four bottom-row buttons start with their idle icons; volume starts at the middle
		// level until the first event arrives.
		logo = createObject(R.drawable.icon_brimedex, 0, 700, 75, 70);
		visibility = createObject(R.drawable.vis_ok, 152, 700, 75, 70);
		volume = createObject(R.drawable.vol2, 273, 700, 75, 70);
		settings = createObject(R.drawable.icon_settings, 413, 700, 75, 70);
		
		// Message box views start empty and are not reset by clear().
		mbox = createObject(0, 53, 133, 368, 472);
		mbox_icon = createObject(0, 86, 160, 45, 45);
		mbox_button = createObject(0, 146, 506, 192, 72);

	}

	/**
	 * Blanks the listed views by setting resource 0; the mbox views are not in the list, and pack
	 * must have run first or the loop meets null entries.
	 */
	public void clear() {
		ImageView[] objects = { sliMain, sliSecn, sliSupp, speed100, speed10,
				speed1, mph, sec, ldwLeft, ldwRight, vehicle, ped, vehicleSide,
				digitLeft, digitRight, dot, fla, logo, visibility, volume,
				settings };
		for (int i = 0; i < objects.length; i++) {
			objects[i].setImageResource(0);
		}

	}

	/**
	 * Landscape layout on an 800x480 grid, mirroring _packVertical with different positions.
	 */
	private void _packHorizontal() {

		((RelativeLayout) context.findViewById(R.id.mainLayout))
				.setBackgroundResource(R.drawable.app_bg_horizontal);

		// Must precede the createObject calls because it sets the scale and offset fields they
		// read.
		getScaleHorizontal();

		sliMain = createObject(0, 524, 177, 125, 125);
		sliSecn = createObject(0, 659, 177, 125, 125);
		sliSupp = createObject(0, 659, 315, 125, 62);
		mph = createObject(0, 724, 138, 54, 28);
		sec = createObject(0, 344, 415, 54, 28);
		speed100 = createObject(0, 610, 56, 54, 78);
		speed10 = createObject(0, 667, 56, 54, 78);
		speed1 = createObject(0, 724, 56, 54, 78);

		ldwLeft = createObject(R.drawable.ldw_left, 16, 188, 115, 284);
		ldwRight = createObject(R.drawable.ldw_right, 363, 188, 115, 284);
		ldwLeft.setImageResource(0);
		ldwRight.setImageResource(0);

		vehicle = createObject(0, 47, 49, 400, 423);
		ped = createObject(0, 47, 49, 400, 423);
		vehicleSide = createObject(0, 375, 38, 119, 244);
		digitLeft = createObject(0, 143, 327, 80, 119);
		digitRight = createObject(0, 261, 327, 80, 119);
		dot = createObject(0, 223, 418, 38, 28);
		// Much shorter than the 225-unit portrait height, so the same image is squeezed vertically
		// in landscape.
		fla = createObject(0, 21, 100, 58, 37);

		logo = createObject(R.drawable.icon_brimedex, 478, 385, 75, 70);
		visibility = createObject(R.drawable.vis_ok, 568, 385, 75, 70);
		volume = createObject(R.drawable.vol2, 643, 385, 75, 70);
		settings = createObject(R.drawable.icon_settings, 725, 385, 75, 70);

		mbox = createObject(0, 21, 100, 400, 400);
		mbox_icon = createObject(0, 54, 128, 45, 45);
		// Zero size, so in landscape the message box button takes no space.
		mbox_button = createObject(0, 0, 0, 0, 0);


	}

	/**
	 * Converts a grid rectangle to pixels and adds a new ImageView to mainLayout. Example: on a
	 * 720x1280 portrait screen with a 48-pixel status bar, (10, 48, 125, 125) gives xScale 1.5 and
	 * yScale 1.6, so left 15, top 76 - 48 = 28, and size 187 by 200.
	 */
	private ImageView createObject(int resId, int xPos, int yPos, int width,
			int height) {

		ImageView image = new ImageView(context);


		// Casting to int truncates, so positions and sizes can each lose up to one pixel.
		int xPosInt = (int) (xPos * xScale);
		int widthInt = (int) (width * xScale);

		// The offset is added after scaling, so it is in screen pixels, not grid units.
		int xPosIntFix = (int) (xPosInt + xOffset);

		int yPosInt = (int) (yPos * yScale);
		int heightInt = (int) (height * yScale);

		int yPosIntFix = (int) (yPosInt + yOffset);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				widthInt, heightInt);
		// Placement relies on margins only, with no alignment rules, so views are laid out from
		// the layout's top-left corner.
		params.leftMargin = xPosIntFix;
		params.topMargin = yPosIntFix;

		((RelativeLayout) context.findViewById(R.id.mainLayout)).addView(image,params);
		
		// A 0 resId means the view starts empty; the caller sets its image later.
		if (resId != 0)
			image.setImageResource(resId);

		return image;
	}

	/**
	 * Portrait scaling: the 480x800 grid is stretched to the full display size, and the top offset
	 * is pulled up by the status bar height because the grid includes it.
	 */
	private void getScale() {

		int screenWidth = context.getWindowManager().getDefaultDisplay()
				.getWidth();
		int screenheight = context.getWindowManager().getDefaultDisplay()
				.getHeight();

	
		// Divides by double literals, so a 320-pixel width yields 0.666..., not integer 0.
		xScale = (float) (screenWidth / 480.0);
		yScale = (float) (screenheight / 800.0);
		// Negative, so every view moves up by the status bar height.
		yOffset = getStatusBarHeight() * -1;
		xOffset = 0;
		
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Low-density screens get a 10-pixel downward nudge on top of their 19-pixel status bar,
		// for a net shift of -9.
		if (dm.densityDpi == DisplayMetrics.DENSITY_LOW){
			yOffset += 10;
			xOffset -= 0;		
		}
		
		
	}

	/**
	 * Landscape counterpart of getScale, using an 800x480 grid.
	 */
	private void getScaleHorizontal() {

		int screenWidth = context.getWindowManager().getDefaultDisplay()
				.getWidth();
		int screenheight = context.getWindowManager().getDefaultDisplay()
				.getHeight();

		xScale = (float) (screenWidth / 800.0);
		yScale = (float) (screenheight / 480.0);
		yOffset = getStatusBarHeight() * -1;
		xOffset = 0;
		
		DisplayMetrics dm = new DisplayMetrics();
		 context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		 // On low-density screens the landscape layout moves 5 pixels down and 3 right, giving net
		 // offsets of -14 vertically and +3 horizontally.
		 if (dm.densityDpi == DisplayMetrics.DENSITY_LOW){
		 yOffset += 5;
		 xOffset += 3;
		 }
		 
		
	}

	/**
	 * Returns 48 at DENSITY_XHIGH or above, 38 from DENSITY_HIGH up to it and 19 at DENSITY_LOW or
	 * below. The default is 25.
	 */
	private int getStatusBarHeight() {
		// Densities strictly between the low and medium classes match no branch and keep this
		// default.
		int result = MEDIUM_DPI_STATUS_BAR_HEIGHT;
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);

		// The checks are ordered and non-overlapping, so at most one branch assigns a value.
		if (dm.densityDpi <= DisplayMetrics.DENSITY_LOW) {
			result = LOW_DPI_STATUS_BAR_HEIGHT;
		} else if (dm.densityDpi < DisplayMetrics.DENSITY_HIGH
				&& dm.densityDpi >= DisplayMetrics.DENSITY_MEDIUM) {
			result = MEDIUM_DPI_STATUS_BAR_HEIGHT;
		} else if (dm.densityDpi >= DisplayMetrics.DENSITY_HIGH
				&& dm.densityDpi < DisplayMetrics.DENSITY_XHIGH) {
			result = HIGH_DPI_STATUS_BAR_HEIGHT;
		} else if (dm.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
			// Applies to extra-high density and anything above it.
			result = 48;
		}

		return result;
	}

	public ImageView getSettingsButton() {
		return settings;
	}

	public ImageView getAboutBoxBtn() {
		return logo;
	}

	/**
	 * Engine callback: refreshes visibility, volume and speed in that order, then stores the error
	 * code, which is only cached and not drawn. All three update methods touch views created by
	 * pack.
	 */
	@Override
	public void onEventOccured(BrimedexEvent data) {
		updateVisibility(data.visibility);
		updateVolume(data.volume);
		updateSpeed(data.speed);
		// Stored after the view updates, so getCurrentError returns the value from the latest
		// event.
		mCurrentError = data.error;
	}

	/**
	 * Caches the code even when it matches no case; codes outside 0 to 2 leave the icon showing
	 * its previous state.
	 */
	private void updateVisibility(int value) {
		mCurrentVisibility = value;
		switch (value) {
		case 0:
			visibility.setImageResource(R.drawable.vis_ok);
			break;
		case 1:
			visibility.setImageResource(R.drawable.vis_low);
			break;
		case 2:
			visibility.setImageResource(R.drawable.warning);
			break;
		}
	}

	protected void setVolumeListener(View.OnClickListener click) {
		volume.setOnClickListener(click);

	}

	/**
	 * Same level-to-icon grouping as setVolumePressed, in its unpressed form; levels outside 0 to
	 * 5 are cached but leave the icon unchanged.
	 */
	private void updateVolume(int value) {
		mCurrentVolumeLevel = value;
		switch (value) {
		case 0:
			volume.setImageResource(R.drawable.vol_mute);
			break;
		case 1:
		case 2:
			volume.setImageResource(R.drawable.vol1);
			break;
		case 3:
			volume.setImageResource(R.drawable.vol2);
			break;
		case 4:
		case 5:
			volume.setImageResource(R.drawable.vol3);
			break;
		}

	}
	
	/**
	 * Latest raw values from events or setters, returned unchanged by the getters below.
	 */
	private int mCurrentVolumeLevel;
	private int mCurrentSpeed;
	private int mCurrentVisibility;
	private int mCurrentError;

	/**
	 * Draws the speed as up to three digit images plus a unit image. Example: 87 km/h is above 20,
	 * so it rounds to 85, giving a blank hundreds digit, then 8 and 5. At 17 no rounding applies.
	 * In mph mode, 100 km/h becomes 62 and then 60.
	 */
	private void updateSpeed(float value) {
		int speedShownValue = 0;
		mCurrentSpeed = (int) value;
		speedShownValue = (int) value;
		// mCurrentSpeed keeps the unconverted km/h value in both modes; only the displayed number
		// is converted.
		if (mIsKph) {
			mph.setImageResource(R.drawable.kmh);
		} else {
			// The speed is cut to an int before and after the multiplication, so fractions are
			// dropped twice; 99.9 km/h shows as 61.
			speedShownValue = (int) ((int) value * KM_TO_MILE);
			mph.setImageResource(R.drawable.mph);
		}

		// above the start threshold, round down to a multiple of the speed step
		if (speedShownValue > START_SPEED_FACTOR)
			speedShownValue -= speedShownValue % SPEED_FACTOR;

		// Units digit; it is drawn for every value shown here, including 0.
		int speedDigit = speedShownValue % 10;


		if (speedDigit < 0 && speedShownValue < 10) {
			speed1.setImageResource(0);
		} else {
			speed1.setImageResource(SPEED_DIGITS[speedDigit]);
		}

		// Tens digit, blanked only when it is zero and the value is below 100; 5 shows a blank
		// tens digit, but 105 shows 0.
		speedDigit = (speedShownValue / 10) % 10;
		if (speedDigit == 0 && speedShownValue < 100) {
			speed10.setImageResource(0);
		} else {
			speed10.setImageResource(SPEED_DIGITS[speedDigit]);
		}

		// Hundreds digit; for values below 1000 it is zero only when the value is below 100, so
		// the view is blank for 0 to 99.
		speedDigit = (speedShownValue / 100) % 10;

		if (speedDigit == 0 && speedShownValue < 1000) {
			speed100.setImageResource(0);
		} else {
			speed100.setImageResource(SPEED_DIGITS[speedDigit]);
		}
	}

	public int getCurrentVolume() {
		return mCurrentVolumeLevel;		
	}
	
	/**
	 * Repaints the volume icon for an externally chosen level and caches it, so setVolumePressed
	 * uses this level until the next event overwrites it.
	 */
	public void saveCurrentVolumeLevel(int value) {
		updateVolume(value);
		// updateVolume has already stored the same value, so this repeat assignment does not
		// change the result.
		mCurrentVolumeLevel = value;
	}

	public int getCurrentSpeed() {
		
		return mCurrentSpeed;
	}

	public int getCurrentVisibility() {
		
		return mCurrentVisibility;
	}

	public int getCurrentError() {
		return mCurrentError;
	}

}
