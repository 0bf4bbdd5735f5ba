/*
 * First wizard screen; it picks the next step from the Bluetooth adapter state and the
 * auto-connect flag kept in the connectivity prefs. Next goes to the Bluetooth screen when the
 * adapter is off, and to the device list when auto-connect is off. Otherwise it broadcasts a
 * connect request for the stored MAC without opening another screen. This screen finishes in every
 * case. A checkbox keeps a show flag in its own prefs file.
 */
package com.brimedex.medisplay.wizard;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.brimedex.medisplay.R;
import com.brimedex.medisplay.utils.Notificator;
import com.brimedex.medisplay.srv.BrimedexService;

public class Introduction extends Activity {

    private boolean mIsAutoConnectSet;
    private boolean mIsBluetoothON;
    private boolean mIsShowFlagChecked;
    private Button mBtnNext;
    private Button mBtnBack;
    private CheckBox mShowFlagCheck;
    private SharedPreferences mPrefs;
    private String mAutoConnectMac;
    private static final String INTRODUCTION_PREFS_NAME = "INTRODUCTION_PREFS";
    private static final String SHOW_FLAG               = "show flag";
    private static final String AUTO_CONNECT_FLAG       = "autoconnection";
    private static final String CONNECTIVITY_PREFS      = "connectivity prefs";
    private static final String CAN_GO_BACK             = "back";
    private static final String AUTOCONNECT_MAC         = "auto_mac";
    
    /**
     * Back is always disabled on this screen. The checkbox is set from the flag that onResume read
     * just before.
     */
    private void init() {
        mShowFlagCheck  = (CheckBox) findViewById(R.id.wizard_show_flag);
        mShowFlagCheck.setChecked(mIsShowFlagChecked);
        mShowFlagCheck.setOnCheckedChangeListener(onShowFlagSelect);
        
        mBtnBack        = (Button) findViewById(R.id.btnBack);
        mBtnBack.setEnabled(false);
        mBtnNext        = (Button) findViewById(R.id.btnNext);
        mBtnNext.setOnClickListener(onClickBtnNext);
    }

    /**
     * Re-read on each resume so Bluetooth changes made elsewhere are seen. The auto-connect flag
     * is the one the device dialog and the other wizards keep in the connectivity prefs.
     */
    private void initWizardFlags() {
        
        mPrefs = getSharedPreferences(INTRODUCTION_PREFS_NAME, MODE_PRIVATE);
        mIsShowFlagChecked = mPrefs.getBoolean(SHOW_FLAG, false);
        mIsBluetoothON     = BluetoothAdapter.getDefaultAdapter().isEnabled();
        mIsAutoConnectSet  = getSharedPreferences(CONNECTIVITY_PREFS, MODE_PRIVATE).getBoolean(AUTO_CONNECT_FLAG, false);

    }
    
    /**
     * In the auto-connect case setNextActivity has already sent the broadcast and returns null, so
     * only finish runs.
     */
    private View.OnClickListener onClickBtnNext =  new View.OnClickListener() {
        public void onClick(View v) {
            Intent next = setNextActivity();
            if (next != null) {
                startActivity(next);
            }
            finish();
        }
    };
    
    private CompoundButton.OnCheckedChangeListener onShowFlagSelect = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Saves the new state right away, so it holds even if the screen is left without
            // pressing Next.
            mIsShowFlagChecked = isChecked;
            mPrefs.edit().putBoolean(SHOW_FLAG, mIsShowFlagChecked).commit();
        }
    };

    /**
     * Bluetooth off is checked first. For example, with the adapter off and auto-connect set, the
     * Bluetooth screen still opens. Every returned intent carries the back extra, so the next
     * screen enables its Back button.
     */
    private Intent setNextActivity() {
        Intent nextActivityIntent = null;
        
        if (!mIsBluetoothON) {
            nextActivityIntent = new Intent(this, BluetoothWizard.class);
        } else if (!mIsAutoConnectSet) {
              nextActivityIntent = new Intent(this, ConnectivityWizard.class);
        } else {
              // From here mPrefs points to the connectivity prefs, until initWizardFlags sets it
              // back on the next resume.
              mPrefs = getSharedPreferences(CONNECTIVITY_PREFS,MODE_PRIVATE);
              mAutoConnectMac = mPrefs.getString(AUTOCONNECT_MAC, "");
              connectToDevice();
        }
        
        if (nextActivityIntent != null) {
            nextActivityIntent.putExtra(CAN_GO_BACK, true);
        }
        return nextActivityIntent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduction);
        // Set here as well so mPrefs is ready before onResume.
        mPrefs = getSharedPreferences(INTRODUCTION_PREFS_NAME, MODE_PRIVATE);
        Intent intent = getIntent();
        String action = "";
        if (intent != null) {
            action = intent.getAction();
        }
        
        Log.d("BUG", "Introduction onCreate() with Intent: " + action);
    }
    
    @Override
    public void onResume() {
        super.onResume();
       
        initWizardFlags();

        Log.d("BUG", "Introduction onResume()");

        mIsShowFlagChecked = mPrefs.getBoolean(SHOW_FLAG, false);
        
        init();
        
        Notificator.notificate(this, Introduction.class);
    }
    
    /**
     * Uses the same action and extra key as the Bluetooth screen's auto-connect request, and only
     * holders of the service's control permission receive it.
     */
    private void connectToDevice() {
        Intent mServiceIntent= new Intent("android.intent.action.connect2Brimedex_with_mac");
        mServiceIntent.putExtra("selected device", mAutoConnectMac);
        sendBroadcast(mServiceIntent, BrimedexService.CONTROL_PERMISSION);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back closes the whole app, the same way as on the other wizard screens. It sends the
        // close broadcast and stops the service by class name before super handles the key.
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
