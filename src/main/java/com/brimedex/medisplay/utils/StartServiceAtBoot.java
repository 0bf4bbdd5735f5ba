/*
 * Broadcast receiver that checks the start_on_boot preference and the intent action, records boot
 * flags in two preference files, and starts BrimedexService with an extra.
 * createStartServiceFilter matches only the boot action.
 */
package com.brimedex.medisplay.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.brimedex.medisplay.srv.BrimedexService;

/**
 * Starts BrimedexService on boot or on the connect2Brimedex_with_mac action, unless start_on_boot
 * is false. It defaults to true.
 */
public class StartServiceAtBoot extends BroadcastReceiver {

    private static final String BOOT_COMPLETED_ACTION="android.intent.action.BOOT_COMPLETED";

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isStartOnBoot=context.getSharedPreferences("app_prefs",Context.MODE_PRIVATE).getBoolean("start_on_boot", true);
        if(isStartOnBoot&&(intent.getAction().equals(BOOT_COMPLETED_ACTION)||intent.getAction().equals("android.intent.action.connect2Brimedex_with_mac")) ){
        	// commit writes synchronously, so both flags are stored before startService is called.
        	context.getSharedPreferences("app_prefs",Context.MODE_PRIVATE).edit().putBoolean("ON_BOOT", true).commit();
            Intent startServiceIntent=new Intent(context,BrimedexService.class);
            SharedPreferences mPrefs=context.getSharedPreferences("Service Preferences", Context.MODE_PRIVATE);
            mPrefs.edit().putBoolean("ON_BOOT_START", true).commit();
            // Sets the extra alongside the preference flag written above.
            startServiceIntent.putExtra("OB_BOOT_START", true);
            context.startService(startServiceIntent);
        }
    }
    public static IntentFilter createStartServiceFilter(){
    	return new IntentFilter (BOOT_COMPLETED_ACTION);
    }
}
