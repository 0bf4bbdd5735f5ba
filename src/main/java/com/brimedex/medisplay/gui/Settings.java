/*
 * Shows one spinner per device setting in a table, filled from the launching intent's extras.
 * setTick gives each spinner its tick labels and records only changed choices in the shared data
 * intent, as real tick values. Save broadcasts data and closes, while Cancel returns
 * RESULT_CANCELED. Switching speed units instead stores the unit in app_prefs and finishes at once
 * with RESULT_OK, without a broadcast.
 */
package com.brimedex.medisplay.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.brimedex.medisplay.R;
import com.brimedex.medisplay.srv.BrimedexService;

import java.util.Timer;

public class Settings extends Activity {

	/**
	 * Collects one extra per changed setting, keyed by the setting's name.
	 */
	private Intent data = new Intent();
	private final String[] speedUnits = { "Kph", "Mph" };
	private boolean speed_change = false;
	Bundle b = new Bundle();
	Timer timer = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		Intent intent = getIntent();
		Bundle data = intent.getExtras();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		timer = new Timer();

		if (data != null) {
			setTicks(data);
		}
		connect();
	}

	@Override
	public void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}

	private void connect() {
		final Button save = (Button) findViewById(R.id.save);
		final Button cancel = (Button) findViewById(R.id.cancel);

		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				data.setAction("brimedex.intent.action.settings");
				sendBroadcast(data, BrimedexService.CONTROL_PERMISSION);
				finish();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The collected changes go back only as result data, not as a broadcast.
				setResult(RESULT_CANCELED, data);

				finish();
			}

		});

	}

	private void setTicks(Bundle bundle) {
		setTick(bundle, (Spinner) findViewById(R.id.volValue), "vol");
		setTick(bundle, (Spinner) findViewById(R.id.hmwValue), "hmw");
		setTick(bundle, (Spinner) findViewById(R.id.ldwValue), "ldw");
		setTick(bundle, (Spinner) findViewById(R.id.pedValue), "ped");
		setTick(bundle, (Spinner) findViewById(R.id.sliValue), "sli");
		setTick(bundle, (Spinner) findViewById(R.id.flaValue), "fla");
		setTick(bundle, (Spinner) findViewById(R.id.virtualBumperValue), "vb");
		final boolean kph = bundle.getBoolean("kph");
		Spinner spinner = (Spinner) findViewById(R.id.speedUnitValue);
		ArrayAdapter<String> ap = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, speedUnits);
		ap.setDropDownViewResource(android.R.layout.simple_spinner_item);
		spinner.setAdapter(ap);
		// Index 0 is Kph, matching the order of speedUnits.
		if (kph)
			spinner.setSelection(0);
		else
			spinner.setSelection(1);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// Picking the unit already in use matches neither branch, so speed_change stays
				// false and the screen stays open.
				if (pos == 0 && !kph) {
					Settings.this.data.putExtra("kph", true);
					getSharedPreferences("app_prefs",
							MODE_PRIVATE).edit()
							.putBoolean("isKph", true).commit();
					speed_change = true;
				} else if (pos == 1 && kph) {
					Settings.this.data.putExtra("kph", false);
					getSharedPreferences("app_prefs",
							MODE_PRIVATE).edit()
							.putBoolean("isKph", false).commit();
					speed_change = true;
				}

				// On a unit change the screen finishes at once with RESULT_OK, returning data
				// rather than broadcasting it.
				if (speed_change) {
					setResult(Activity.RESULT_OK, data);
					data.putExtra("speedChange", true);
					finish();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}

	private void setTick(Bundle bundle, Spinner spinner, final String key) {
		final String[] ticks = bundle.getStringArray(key + "_ticks");
		final String value = bundle.getString(key + "_value");
		int index;
		final float[] realTicks = bundle.getFloatArray(key + "_real_ticks");
		// With no tick labels the spinner is left without an adapter.
		if (ticks.length == 0)
			return;

		// special case, fla with a single tick: hide its row
		if (ticks.length == 1 && key.compareTo("fla") == 0) {
			TableLayout settingsTable = (TableLayout) findViewById(R.id.settingsTable);
			TableRow flaRow = (TableRow) findViewById(R.id.flaTableRow);
			settingsTable.removeView(flaRow);
			return;
		}

		// Finds the current value among the labels; if it is absent the loop ends at ticks.length
		// and the last tick is chosen, for example index 2 for three ticks.
		for (index = 0; index < ticks.length; index++)
			if (ticks[index].compareTo(value) == 0)
				break;

		if (index == ticks.length) {
			index--;
		}

		ArrayAdapter<String> ap = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, ticks);
		ap.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(ap);
		spinner.setSelection(index);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// Only a tick that differs from the starting value is recorded, as its real value
				// under the setting key; choosing the starting tick again removes the extra.
				if (ticks[pos].compareTo(value) != 0) {
					data.putExtra(key, realTicks[pos]);
				} else {
					data.removeExtra(key);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		spinner.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

	}

	/**
	 * Gives the same broadcast as NewSettings.sendVolume: the key order differs, but extras are
	 * keyed by name, so the result is identical.
	 */
	public static void sendVolume(Context context, int val, Bundle b) {
		Intent volumeLevel = new Intent("brimedex.intent.action.settings");
		String[] SETTING_STRINGS = { "vol", "hmw", "ldw", "ped", "sli", "fla",
				"vb" };
		volumeLevel.putExtra(SETTING_STRINGS[0], (float) val);
		for (int i = 1; i < SETTING_STRINGS.length; i++) {
			volumeLevel.putExtra(SETTING_STRINGS[i],
					b.getFloat(SETTING_STRINGS[i], -1));
		}
		context.sendBroadcast(volumeLevel, BrimedexService.CONTROL_PERMISSION);
	}

}
