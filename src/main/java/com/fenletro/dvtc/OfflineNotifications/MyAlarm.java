/*
 * Runs on each alarm broadcast: it starts MyNewIntentService, then plays the device's default
 * notification sound. On Android O and later the service is started as a foreground service, and
 * below that through a wakeful start.
 */
package com.fenletro.dvtc.OfflineNotifications;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class MyAlarm extends BroadcastReceiver {
    Ringtone ringtone;
    @Override
    public void onReceive(Context context, Intent intent) {
        // The extra goes on the received intent, which only the pre-O branch forwards; on O and
        // later the service gets a fresh intent without it.
        intent.putExtra("action","Background");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A service started this way must call startForeground soon, which MyNewIntentService
            // does in onStartCommand.
            context.startForegroundService(new Intent(context, MyNewIntentService.class));
        } else {
            // Sends the received intent, now carrying the action extra, to MyNewIntentService,
            // holding a wake lock while it starts.
            WakefulBroadcastReceiver.startWakefulService(context, intent.setComponent(new ComponentName(context.getPackageName(), MyNewIntentService.class.getName())));
        }
        Log.d("MyAlarm", "Alarm just fired");
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        ringtone = RingtoneManager.getRingtone(context, uri);
        ringtone.play();
        // The result code only matters when the broadcast is sent as an ordered broadcast.
        setResultCode(Activity.RESULT_OK);
    }
}
