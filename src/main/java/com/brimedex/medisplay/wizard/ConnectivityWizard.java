/*
 * Shows the bonded Bluetooth devices whose name contains "Brimedex" as selectable rows, followed
 * by an add-device row and an info row. It sends the chosen device's MAC to the service as a
 * connect broadcast. When the auto-connect flag is set, onCreate skips the list and sends the
 * stored MAC right away, unless the launching intent marks a disconnection. If the adapter is off,
 * onResume sends the user back to the Bluetooth screen; otherwise it rebuilds the list. A row
 * reports its selection through onItemSelected, which enables Next. Dismissing a dialog this
 * activity listens to also rebuilds the list.
 */
package com.brimedex.medisplay.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brimedex.medisplay.R;
import com.brimedex.medisplay.gui.Statistics;
import com.brimedex.medisplay.utils.BTDeviceItem;
import com.brimedex.medisplay.utils.Notificator;
import com.brimedex.medisplay.utils.OnItemSelected;
import com.brimedex.medisplay.srv.BrimedexService;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists bonded devices whose name contains "Brimedex" and broadcasts a connect request with the
 * chosen device's MAC.
 */
public class ConnectivityWizard extends Activity implements OnItemSelected, DialogInterface.OnDismissListener {
    private LinearLayout mDeviceListLayout;
    private Button btnNext;
    private Button btnStatistics;
    private Button btnBack;
    private List<BluetoothDevice> mDevList;
    BluetoothDevice selectedBTDev;
    private View selectedItem;
    /**
     * MAC of the selected row, set by onItemSelected and sent by Next.
     */
    private String mCurrentMac;
    private String mAutoConnectionDevMac;
    private SharedPreferences mPrefs;
    /**
     * Name passed in by the selected row, or the stored auto-connect name in onCreate. It is the
     * fallback when no custom name is stored for the MAC.
     */
    private String mCurrentOrigDevName;
    
    private static final String SERVICE_BIND_INTENT_ACTION = "brimedex.intent.action.bind2Service";
    private static final String SERVICE_PACKAGENAME = "com.brimedex.medisplay";
    private static final String SERVICE_CLASSNAME = ".BrimedexService";
    private static final String SELECTED_DEVICE = "selected device";
    private static final String SELECTED_DEVICE_NAME = "selected device name";
    private static final String CONNECTIVITY_PREFS = "connectivity prefs";
    private static final String AUTOCONNECTION_NAME = "auto_name";
    private static final String AUTOCONNECT_FLAG    = "autoconnection";
    private static final String AUTOCONNECT_MAC     = "auto_mac";
    
    /**
     * Can run repeatedly. Earlier rows and the selection are dropped, and Next stays disabled
     * until a row is chosen again.
     */
    public void init() {
        selectedItem = null;
        btnNext.setEnabled(false);
        
        if (mDeviceListLayout != null) {
            mDeviceListLayout.removeAllViews();
        }

        if (mDevList != null) {
            mDevList.clear();
        }

        // A fresh copy of the bonded set is taken on every call.
        mDevList = new ArrayList<BluetoothDevice>(BluetoothAdapter
                .getDefaultAdapter().getBondedDevices());
        addViews();

    }

    /**
     * A row is added only for a bonded device with a non-null name containing "Brimedex". The loop
     * also notes whether the stored auto-connect MAC is still among those devices.
     */
    private void addViews() {
        boolean pairedMEDevice = false;
        for (BluetoothDevice dev : mDevList) {
            if (dev.getName() != null && dev.getName().contains("Brimedex")) {
                String mac = dev.getAddress();
                // The stored MAC is matched case-insensitively. An empty stored MAC never matches,
                // so the auto-connect flag is cleared below.
                if(mac.equalsIgnoreCase(mPrefs.getString(AUTOCONNECT_MAC, mPrefs.getString(AUTOCONNECT_MAC, "")))) {
                    pairedMEDevice = true;
                }
                String name = loadExternalBTName(mac, dev.getName());
                // The activity serves as both the selection listener and the dismiss listener for
                // the row.
                RelativeLayout r = new BTDeviceItem(this, name, mac, this, this).getLayout();
                mDeviceListLayout.addView(r);
                // Copies the row's own layout params so the top margin is added to them.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(r.getLayoutParams());
                params.topMargin = 10;
                r.setLayoutParams(params);
            }
        }
        
        // The stored auto-connect device is no longer paired, so drop it
        if(!pairedMEDevice) {
            mPrefs.edit().putBoolean(AUTOCONNECT_FLAG, false).commit();
            mPrefs.edit().putString(AUTOCONNECT_MAC, "").commit();
        }

        // The add-device row always follows the device rows, even when there are none, and the
        // info row comes last.
        RelativeLayout r = (RelativeLayout) getLayoutInflater().inflate(
                R.layout.add_new_bt_dev_item, null);
        mDeviceListLayout.addView(r);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(r.getLayoutParams());
        params.topMargin = 10;
        params.bottomMargin = 15;
        r.setLayoutParams(params);

        RelativeLayout infoRow = (RelativeLayout) getLayoutInflater().inflate(
                R.layout.connectivity_bt_info, null);
        mDeviceListLayout.addView(infoRow);

    }

    /**
     * Custom names are stored in the connectivity prefs keyed by MAC. With no entry for the MAC,
     * originName is returned unchanged.
     */
    private String loadExternalBTName(String mac, String originName) {
        return mPrefs.getString(mac, originName);
    }

    /**
     * Broadcasts the MAC and display name to holders of the service's control permission. The name
     * and MAC are also written to the "bt_pref" file, which is separate from the connectivity
     * prefs that hold the auto-connect flag.
     */
    private void sendSelectedMac(String mac) {
        Intent intent = new Intent(
                "android.intent.action.connect2Brimedex_with_mac");
        intent.putExtra(SELECTED_DEVICE, mac);
        String name = loadExternalBTName(mac, mCurrentOrigDevName);
        intent.putExtra(SELECTED_DEVICE_NAME, name);
        mPrefs.getBoolean(AUTOCONNECT_FLAG, false);
        getSharedPreferences("bt_pref", MODE_PRIVATE).edit().putString("test_key", name)
                .commit();
        getSharedPreferences("bt_pref", MODE_PRIVATE).edit()
                .putString(AUTOCONNECTION_NAME, name).commit();
        getSharedPreferences("bt_pref", MODE_PRIVATE).edit()
                .putString(AUTOCONNECT_MAC, mac).commit();
        sendBroadcast(intent, BrimedexService.CONTROL_PERMISSION);

    }

    /**
     * init disables Next and only onItemSelected enables it, so the MAC sent here comes from a
     * selected row.
     */
    public View.OnClickListener onNextButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendSelectedMac(mCurrentMac);
            finish();
        }
    };

    public View.OnClickListener onStatisticsButtonClicked = new View.OnClickListener() {
        public void onClick(final View v) {
            Intent intent = new Intent(ConnectivityWizard.this,
                    Statistics.class);

            startActivity(intent);

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = getSharedPreferences(CONNECTIVITY_PREFS, MODE_PRIVATE);
        setContentView(R.layout.activity_connectivity_wizard);
        mDeviceListLayout = (LinearLayout) findViewById(
                R.id.connectivity_body_dev_list);
        btnNext = (Button) findViewById(R.id.btnNext);
        btnNext.setOnClickListener(onNextButtonClicked);
        btnBack = (Button) findViewById(R.id.btnBack);

        // Back opens the Bluetooth screen without the back extra, so that screen's Back button
        // stays disabled.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ConnectivityWizard.this,
                        BluetoothWizard.class));
                finish();
            }
        });

        btnStatistics = (Button) findViewById(R.id.btnStatistics);
        btnStatistics.setOnClickListener(onStatisticsButtonClicked);
        // The "DISCONNECTED" extra turns off auto-connect, so after a disconnect the user picks a
        // device instead of reconnecting at once.
        boolean isDisconnected = false;

        Intent intent = getIntent();
        if (intent != null) {
            isDisconnected = intent.getBooleanExtra("DISCONNECTED", false);
        }

        if (!isDisconnected) {
            // With auto-connect on, the stored MAC is sent and the activity finishes in onCreate.
            // The name defaults to "Not Available", but sendSelectedMac prefers a custom name
            // stored under the MAC.
            if (mPrefs.getBoolean(AUTOCONNECT_FLAG, false)) {
                mAutoConnectionDevMac = mPrefs.getString(AUTOCONNECT_MAC, "");
                mCurrentOrigDevName   =
                        mPrefs.getString(AUTOCONNECTION_NAME, "Not Available");
                sendSelectedMac(mAutoConnectionDevMac);
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Notificator.notificate(this, ConnectivityWizard.class);

        // The adapter check comes first: with Bluetooth off, getBondedDevices returns an empty
        // set, and addViews would clear the stored auto-connect flag.
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!btAdapter.isEnabled()) {
            startActivity(new Intent(ConnectivityWizard.this, BluetoothWizard.class));
            finish();
            return;
        }

        init();

    }

    /**
     * Called by a tapped row. The previously selected row's background is reset to the default
     * color, and the new row is only remembered here.
     */
    @Override
    public void onItemSelected(String devName, String devMac, View v) {
        mCurrentMac          = devMac;
        mCurrentOrigDevName  = devName;

        if (selectedItem != null) {
            selectedItem.setBackgroundColor(getResources().getColor(
                    R.color.wizard_dev_item_backgrnd));
        }

        selectedItem = v;
        btnNext.setEnabled(true);
    }

    /**
     * Opens the system Bluetooth settings so the user can pair a new device. The list is rebuilt
     * on return because onResume calls init.
     */
    public void addDevice(View v) {
        Intent intentBluetooth = new Intent();
        intentBluetooth.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivity(intentBluetooth);
    }

    /**
     * Rebuilds the list, so row names are read again from the connectivity prefs.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        init();

    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // These locals shadow the class fields. The stop intent targets .srv.BrimedexService,
            // not the field's .BrimedexService.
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

    /**
     * Shows pairing instructions from an HTML string resource; OK just closes the dialog.
     */
    public void pairingInfo(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Pairing your Smartphone with Brimedex 560/550");
        builder.setMessage(Html.fromHtml(getResources().getString(R.string.connection_pairing)));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }
    
    /**
     * Resets the last selected row's background to the default color.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (selectedItem != null) {
            selectedItem.setBackgroundColor(getResources().getColor(
                    R.color.wizard_dev_item_backgrnd));
        }

    }
}
