/*
 * Wizard screen that lets the user turn the Bluetooth adapter on or off and then move on to
 * connecting a device. The toggle starts the switch and shows a progress dialog. A receiver for
 * adapter state changes dismisses that dialog and syncs the toggle and the Next button once the
 * adapter reaches on or off. Next either broadcasts a connect request for the stored auto-connect
 * MAC from the connectivity prefs or opens the device list, and this screen finishes in both
 * cases. Listeners and the receiver are attached in onResume, and the receiver is removed in
 * onPause.
 */
package com.brimedex.medisplay.wizard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.brimedex.medisplay.R;
import com.brimedex.medisplay.gui.Statistics;
import com.brimedex.medisplay.utils.Notificator;
import com.brimedex.medisplay.srv.BrimedexService;

public class BluetoothWizard extends Activity {
   
    private BluetoothAdapter mBtAdapter;
    private Button btnNext;
    private Button btnStats;
    private Button btnBack;
    private ToggleButton btnBTSwitcher;

    /**
     * Non-null while a switch the user started has not settled yet. The receiver clears it, and
     * onResume uses it to show the dialog again.
     */
    private ProgressDialog  btWaitDialog;
    private Intent          mBackIntent;
    private SharedPreferences mPrefs;
    private String mAutoConnectMac;
    
    private static final String CAN_GO_BACK             = "back";
    private static final String AUTOCONNECT_FLAG        = "autoconnection";
    private static final String AUTOCONNECT_MAC         = "auto_mac";
    private static final String CONNECTIVITY_PREFS      = "connectivity prefs";
    
    /**
     * Sets the toggle and Next from the adapter's current state on every resume, so changes made
     * while the screen was hidden are picked up. Back starts disabled, and only onResume
     * re-enables it, when the launching intent carries the back extra.
     */
    private void init() {
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setEnabled(false);
        btnNext = (Button) findViewById(R.id.btnNext);
        btnStats = (Button) findViewById(R.id.btnStatistics);
        btnStats.setOnClickListener(onStatisticsButtonClicked);

        btnBTSwitcher = (ToggleButton) findViewById(R.id.bhtnBTSwitcher);
        if (mBtAdapter.isEnabled()) {
            btnBTSwitcher.setChecked(true);
            btnNext.setEnabled(true);
        } else {
            btnBTSwitcher.setChecked(false);
            btnNext.setEnabled(false);
        }
    }

    /**
     * ACTION_STATE_CHANGED also arrives for the turning-on and turning-off states. Those are
     * ignored, so the dialog stays up until the adapter settles.
     */
    public BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (mBtAdapter.getState() == BluetoothAdapter.STATE_ON
                    || mBtAdapter.getState() == BluetoothAdapter.STATE_OFF) {

                if (btWaitDialog != null && btWaitDialog.isShowing()) {
                    btWaitDialog.dismiss();
                }
                btWaitDialog = null; // the switch has settled: none is pending

                // Only STATE_ON gives true; with STATE_OFF, on stays false.
                boolean on = false;
                if (mBtAdapter.getState() == BluetoothAdapter.STATE_ON) {
                    on = true;
                }
                if (mBtAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                    on = false;
                }

                // The toggle listener does nothing when the toggle already matches the adapter, so
                // this call does not start another switch.
                btnBTSwitcher.setChecked(on);
                btnNext.setEnabled(on);
            }

        }
    };

    public View.OnClickListener onStatisticsButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Intent intent = new Intent(BluetoothWizard.this,
                    Statistics.class);

            startActivity(intent);
        }
    };

    private View.OnClickListener onNextBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Checked again because the adapter may have been turned off elsewhere after Next was
            // enabled.
            if (mBtAdapter.isEnabled()) {
                selectActivity();
            } else {
                Toast.makeText(BluetoothWizard.this, "Turn on bluetooth first",
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * When the auto-connect flag is set and the stored MAC is non-empty, the connect request goes
     * out at once and the device list is skipped. The broadcast only reaches holders of the
     * service's control permission. Otherwise the device list opens.
     */
    private void selectActivity() {
        mAutoConnectMac = mPrefs.getString(AUTOCONNECT_MAC, "");
        if (mPrefs.getBoolean(AUTOCONNECT_FLAG, false) && !mAutoConnectMac.equals("") && mAutoConnectMac !=null) {
            Intent intent = new Intent("android.intent.action.connect2Brimedex_with_mac");
            intent.putExtra("selected device", mAutoConnectMac);
            sendBroadcast(intent, BrimedexService.CONTROL_PERMISSION);
        } else {
            startActivity(new Intent(BluetoothWizard.this,
                    ConnectivityWizard.class));
        }
        finish();
    }

    private View.OnClickListener onBackBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mBackIntent = new Intent(BluetoothWizard.this, Introduction.class);
            startActivity(mBackIntent);
            finish();

        }
    };


    /**
     * Acts only when the requested state differs from the adapter's, so setChecked calls that
     * already match the adapter do nothing. The toggle and Next are updated at once, and the
     * receiver corrects them when the switch settles.
     */
    private CompoundButton.OnCheckedChangeListener onBTSwitcher = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {

            if (isChecked) {
                    if (!mBtAdapter.isEnabled()) {
                        btWaitDialog = ProgressDialog.show(BluetoothWizard.this,
                                "Bluetooth Connectivity",
                                "Turning on bluetooth ...");
                        mBtAdapter.enable();
                        btnBTSwitcher.setChecked(isChecked);
                        btnNext.setEnabled(isChecked);
                    }
            } else {
                    
                if (mBtAdapter.isEnabled()) {
                    btWaitDialog = ProgressDialog.show(BluetoothWizard.this,
                            "Bluetooth Connectivity",
                            "Turning off bluetooth ...");
                    mBtAdapter.disable();
                    btnBTSwitcher.setChecked(isChecked);
                    btnNext.setEnabled(isChecked);
                }

            }

        }
    };

    /**
     * On the first resume these are attached after init has set the toggle, so that setChecked
     * call fires no listener.
     */
    private void initListeners() {

        btnBack.setOnClickListener(onBackBtnClick);
        btnNext.setOnClickListener(onNextBtnClick);

        btnBTSwitcher.setOnCheckedChangeListener(onBTSwitcher);

    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.pull_in_form_left, R.anim.hold);
        setContentView(R.layout.activity_bluetooth);
        // The same prefs file the device list uses for the auto-connect flag and MAC.
        mPrefs = getSharedPreferences(CONNECTIVITY_PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public void onResume() {
        super.onResume();

        Notificator.notificate(this, BluetoothWizard.class);

        // onPause dismisses the dialog but keeps the reference, which the receiver clears once the
        // state settles. A non-null reference with the adapter still off means a switch was
        // pending, so the dialog is shown again.
        if (btWaitDialog != null
                && BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_OFF) {

            btWaitDialog = ProgressDialog.show(BluetoothWizard.this,
                    "Bluetooth Connectivity", "Turning on bluetooth ...");
        }

        init();
        initListeners();

        // Registered only while the screen is resumed, and paired with unregisterReceiver in
        // onPause.
        registerReceiver(bluetoothStateReceiver, new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED));

        if (getIntent().getBooleanExtra(CAN_GO_BACK, false)) {
            btnBack.setEnabled(true);
        }
    }

    @Override
    protected void onPause() {
        
        // Must mirror the registration in onResume: unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(bluetoothStateReceiver);
        if (btWaitDialog != null && btWaitDialog.isShowing()) {
            btWaitDialog.dismiss();
        }
        
        super.onPause();
        
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back closes the whole app. A broadcast asks the GUI to close, and the service is stopped
        // by its explicit class name. Then super handles the key, which by default finishes this
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final String SERVICE_BIND_INTENT_ACTION = "brimedex.intent.action.bind2Service";
            final String SERVICE_PACKAGENAME = "com.brimedex.medisplay";
            final String SERVICE_CLASSNAME = ".srv.BrimedexService";
            
            sendBroadcast(new Intent(
                    "android.intent.action.close.brimedex.gui.app"));
            stopService(new Intent(SERVICE_BIND_INTENT_ACTION)
                    .setClassName(SERVICE_PACKAGENAME, SERVICE_PACKAGENAME
                            + SERVICE_CLASSNAME));
        }
        
        return super.onKeyDown(keyCode, event);

    }

}
