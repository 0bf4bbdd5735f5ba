/*
 * Posts the service's ongoing notification using text and an icon id read from private
 * preferences, with built-in defaults. A tap reopens the toLoad activity. Posting under
 * R.id.service_id makes each call replace the earlier notification instead of adding another.
 */
package com.brimedex.medisplay.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.brimedex.medisplay.R;

public class Notificator {

	
	public static void notificate(Context pContext, Class<?> toLoad){
        SharedPreferences notificationPrefs=pContext.getSharedPreferences("NOTIFICATION_PREFS",Context.MODE_PRIVATE);
        String text = notificationPrefs.getString("NOTIFICATION_TEXT", "Brimedex's service is running, but not connected");
        int iconID = notificationPrefs.getInt("NOTIFICATION_ICON_ID", R.drawable.service_icon_off);
        if (iconID == 0) {
            return; // the service's notification is hidden while not connected
        }
        NotificationManager nm = (NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);
        
        Intent intent=new Intent(pContext, toLoad);
        // NEW_TASK lets a non-Activity context start the activity, and CLEAR_TOP with SINGLE_TOP
        // brings back an existing instance instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        PendingIntent contentIntent=PendingIntent.getActivity(pContext, 0, intent,0);
     
        Notification notification = new Notification(iconID,text,System.currentTimeMillis());
        notification.setLatestEventInfo(pContext,pContext.getString(R.string.brimedex_service_notification), text, contentIntent);
        // An ongoing notification can't be swiped away by the user.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        nm.notify(R.id.service_id, notification);
	}
	
}
