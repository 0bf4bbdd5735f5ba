/*
 * Builds one selectable row for a Bluetooth device list, plus a settings dialog that sets
 * auto-connect and a custom name for that device. The constructor inflates the row, wires the
 * touch and settings handlers, builds the dialog and then preloads its checkbox from the
 * "connectivity prefs" file. That file holds the auto-connect MAC, name and flag, and also custom
 * names keyed by MAC. Touching the row reports its name and MAC to the OnItemSelected listener,
 * while the dialog's Save and Cancel buttons write preferences and dismiss it.
 */
package com.brimedex.medisplay.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brimedex.medisplay.R;

public class BTDeviceItem extends RelativeLayout {

    /**
     * The inflated row is not added as a child of this view, so getLayout() is the only way to
     * reach it.
     */
    private RelativeLayout mItemLayout;
    private TextView mDeviceName;
    private TextView mDeviceMac;
    private Button mBtnSettings;
    private CheckBox mCheckBox;
    private OnItemSelected mOnItemSelectedListener;
    /**
     * Created once in the constructor and reused by every press of the settings button.
     */
    private Dialog mDialog;

    /**
     * These views are found inside the dialog by createDialog(); setDialogListeners() and the Save
     * handler read them, so createDialog() must run first.
     */
    private Button btnSave;
    private Button btnCancel;
    private TextView txtDeviceMac;
    private TextView txtDeviceName;
    private EditText editTxtNewDeviceName;

    private Context mContext;
    private SharedPreferences mPrefs;

    /**
     * Copies of what the Save handler last wrote as the auto-connect MAC and name; only Save sets
     * them.
     */
    private String mAutoConnectionMac;
    private String mAutoConnectDeviceName;
    private boolean mIsAutoConnect;


    /**
     * ConnectionReceiver reads the same file name to look up a custom name by MAC.
     */
    private static final String CONNECTIVITY_PREFS = "connectivity prefs";
    private static final String AUTOCONNECT_MAC = "auto_mac";
    private static final String AUTOCONNECT_NAME = "auto_name";
    private static final String AUTOCONNECT_FLAG = "autoconnection";



    private OnClickListener onSettingsButtonClick;
    private OnClickListener onBtnSaveClick;
    private OnClickListener onBtnCancelClick;
    private DialogInterface.OnDismissListener onDialogClosed;


    public BTDeviceItem(Context context, String name, String mac, OnItemSelected listener, DialogInterface.OnDismissListener dismissListener) throws NullPointerException {

        super(context);

        mContext = context;
        mPrefs = mContext.getSharedPreferences(CONNECTIVITY_PREFS, Context.MODE_PRIVATE);

        onDialogClosed = dismissListener;

        // Inflated with no parent, so the row is reachable only through getLayout().
        RelativeLayout itemLayout = (RelativeLayout) View.inflate(context, R.layout.bt_dev_item, null);

        mItemLayout = itemLayout;
        mDeviceName = (TextView) itemLayout.findViewById(R.id.txtDevName);
        mDeviceMac = (TextView) itemLayout.findViewById(R.id.txtDevMac);
        mBtnSettings = (Button) itemLayout.findViewById(R.id.btnSettings);

        mOnItemSelectedListener = listener;

        // Touches are handled on the inflated row, not on this view.
        itemLayout.setOnTouchListener(onItemClick);
        mDeviceMac.setText(mac);
        mDeviceName.setText(name);

        // The settings listener field stays null until createListener() fills it, so this call
        // must come before setOnClickListener.
        createListener();
        mBtnSettings.setOnClickListener(onSettingsButtonClick);

        // This runs after the name and MAC are set because the dialog copies both labels when it
        // is created. It also finds mCheckBox, which the next step needs.
        mDialog = createDialog();

        // The box starts checked only when this MAC exactly equals the stored auto-connect MAC and
        // the stored flag is true; a matching MAC with the flag false still leaves it unchecked.
        if (mac.equals(mPrefs.getString(AUTOCONNECT_MAC, ""))) {
            mCheckBox.setChecked(mPrefs.getBoolean(AUTOCONNECT_FLAG, false));
        } else {
            mCheckBox.setChecked(false);
        }

        // Needs btnSave and btnCancel, which createDialog() found.
        setDialogListeners();

    }

    private Dialog createDialog() {

        LinearLayout ll = (LinearLayout) View.inflate(mContext, R.layout.wizard_autoconnect_dialog, null);

        // The form sits in a ScrollView so it can scroll when it is taller than the dialog.
        ScrollView sv = new ScrollView(mContext);
        sv.addView(ll);

        mDialog = new Dialog(mContext);
        mDialog.setContentView(sv);

        mDialog.setTitle(mContext.getString(R.string.wizard_autoconnect_dialog_title));

        // Back presses and outside touches cannot close the dialog; only Save and Cancel dismiss
        // it, and each dismissal reaches the listener given to the constructor.
        mDialog.setCancelable(false);
        mDialog.setOnDismissListener(onDialogClosed);

        btnSave = (Button) mDialog.findViewById(R.id.wizard_autoconnect_dialog_btnSave);
        btnCancel = (Button) mDialog.findViewById(R.id.wizard_autoconnect_dialog_btnCancel);

        txtDeviceMac = (TextView) mDialog.findViewById(R.id.wizard_autoconnect_dialog_mac);
        txtDeviceName = (TextView) mDialog.findViewById(R.id.wizard_autoconnect_dialog_name);
        editTxtNewDeviceName = (EditText) mDialog.findViewById(R.id.wizard_autoconnect_dialog_edit_name);
        mCheckBox = (CheckBox) mDialog.findViewById(R.id.wizard_autoconnect_dialog_check);

        // Labels are copied once, so a later setNewName() changes the row but not these dialog
        // labels.
        txtDeviceName.setText(mDeviceName.getText().toString());
        txtDeviceMac.setText(mDeviceMac.getText().toString());

        return mDialog;
    }

    private void createListener() {

        onSettingsButtonClick = new OnClickListener() {
            @Override
            public void onClick(View v) {

                if(mDialog != null){
                    mDialog.show();
                }
            }

        };



    }

    private void setDialogListeners() {

        onBtnSaveClick = new OnClickListener() {
            @Override
            public void onClick(View v) {

                // A checked box makes this device the auto-connect one; an unchecked box turns
                // auto-connect off only when this device is the stored one.
                mIsAutoConnect = mCheckBox.isChecked();

                String devMac = txtDeviceMac.getText().toString();

                // Example: the stored MAC is A with the flag true. Saving device B unchecked
                // writes nothing, and saving A unchecked writes false. Saving B checked writes
                // true and, below, replaces the stored MAC and name with B's. This MAC comparison
                // ignores case.
                if (mIsAutoConnect || devMac.equalsIgnoreCase(mPrefs.getString(AUTOCONNECT_MAC, ""))) {
                    mPrefs.edit().putBoolean(AUTOCONNECT_FLAG, mIsAutoConnect).commit();
                }

                String devName;
                // A non-empty new name is stored under the MAC key and also becomes the
                // auto-connect name; an empty field falls back to the dialog's name label. The
                // row's own name view is not changed here.
                if (editTxtNewDeviceName.getText().toString().length() != 0) {
                    devName = editTxtNewDeviceName.getText().toString();
                    saveExternalBTDevName(devMac, devName);
                }

                else{
                    devName = txtDeviceName.getText().toString();
                }

                if(mIsAutoConnect){
                    mAutoConnectionMac  = devMac;
                    mAutoConnectDeviceName = devName;
                    // commit() writes synchronously, and each put uses its own editor.
                    mPrefs.edit().putString(AUTOCONNECT_MAC, mAutoConnectionMac).commit();
                    mPrefs.edit().putString(AUTOCONNECT_NAME, mAutoConnectDeviceName).commit();
                }

                // Triggers the dismiss listener passed to the constructor.
                mDialog.dismiss();

            }
        };

        onBtnCancelClick = new OnClickListener() {

            @Override
            public void onClick(View v) {

                if(mDialog != null){
                    mDialog.dismiss();
                }
            }
        };

        btnSave.setOnClickListener(onBtnSaveClick);
        btnCancel.setOnClickListener(onBtnCancelClick);

    }

    // The custom device name is stored under the device's MAC address
    private void saveExternalBTDevName(String key, String name) {

        mPrefs.edit().putString(key, name).commit();

    }

    public void setNewName(String newName) {
        mDeviceName.setText(newName);
    }

    /**
     * Only ACTION_DOWN counts: it reports the row and paints the touched view with the selected
     * color, which is not reset here. Returning true there consumes the start of the gesture;
     * every other action returns false.
     */
    private OnTouchListener onItemClick = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean isClick = false;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mOnItemSelectedListener.onItemSelected(getDevName(), getDevMac(), v);
                v.setBackgroundColor(getResources().getColor(R.color.wizard_backgrnd_selected));
                isClick = true;
            }

            return isClick;
        }
    };

    public String getDevMac() {
        return mDeviceMac.getText().toString();
    }

    public String getDevName() {
        return mDeviceName.getText().toString();
    }

    public RelativeLayout getLayout() {
        return mItemLayout;
    }

}
