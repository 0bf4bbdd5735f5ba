/*
 * Opens the main activity when a matching Bluetooth device connects at the ACL level, passing the
 * device's address and display name as extras.
 */
package com.brimedex.medisplay.utils;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brimedex.medisplay.srv.BrimedexService;
import com.brimedex.medisplay.ui.BrimedexActicvity;

public class ConnectionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	BluetoothDevice mDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    	Bundle mBundle;
        
        if (!intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)){
        	return;
        }
      
        // Ignores devices with no name or without the expected text in their name, and any
        // connection while the service reports its receiver off.
        if (mDevice.getName() == null || !mDevice.getName().contains("Brimedex")||!BrimedexService.getReceiverStatus()){
        	return;
        }
        
        // A true STARTED_ON_BOOT flag in the service preferences suppresses the launch.
        boolean starting_on_boot = context.getSharedPreferences("Service Preferences", Context.MODE_PRIVATE).getBoolean("STARTED_ON_BOOT", false);
        
        if(starting_on_boot){
        
        	return;
        }
        
        Intent myIntent = new Intent(context, BrimedexActicvity.class);
        
        mBundle = new Bundle();
        
        myIntent.putExtra("master", true);
        myIntent.putExtra("selected device", mDevice.getAddress());
        // Uses a custom name saved under the MAC in the same file BTDeviceItem writes, falling
        // back to the device's own name.
        myIntent.putExtra("selected device name", context.getSharedPreferences("connectivity prefs", Context.MODE_PRIVATE).getString(mDevice.getAddress(), mDevice.getName()));
        // The bundle is empty, so this adds no extras.
        myIntent.putExtras(mBundle);
        // Needed because a receiver's context is not an activity.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(myIntent);       
        
        
    }

}
