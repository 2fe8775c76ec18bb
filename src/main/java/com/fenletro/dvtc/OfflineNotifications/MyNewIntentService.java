/*
 * Posts a "Mining Alert" notification that opens SplashActivity when tapped. All the work happens
 * in onStartCommand: it creates a low-importance channel, builds the notification, enters the
 * foreground state with it, then leaves that state again. Because onStartCommand is overridden
 * without calling super, the IntentService worker never dispatches intents, so onHandleIntent
 * stays empty. onDestroy cancels every notification the app has posted.
 */
package com.fenletro.dvtc.OfflineNotifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.fenletro.dvtc.R;
import com.fenletro.dvtc.Registration.SplashActivity;

public class MyNewIntentService extends IntentService {

    /**
     * Notification id passed to startForeground; the alert is posted under this id.
     */
    private static final int START_FOREGROUND_ID = 110;
    /**
     * Only assigned in onDestroy; onStartCommand uses its own local manager.
     */
    NotificationManager notificationManager;

    public MyNewIntentService() {
        super("MyNewIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Marked O-only because the channel-based Notification.Builder constructor used below needs
     * API 26.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String CHANNEL_ONE_ID = "com.android.dvtc";
        String CHANNEL_ONE_NAME = "DVTC Channel";

        SharedPreferences sharedPreferences = getSharedPreferences("CustomAlarm", Context.MODE_PRIVATE);
        int hours = sharedPreferences.getInt("hours", 0);
        int minutes = sharedPreferences.getInt("minutes", 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an id that already exists does not duplicate it, so running
            // this on every start is harmless.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(
                    Notification.VISIBILITY_PUBLIC);

            NotificationManager manager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
        }
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round);


        // The channel id must match the channel created above, or the notification is not shown on
        // Android O and later.
        Notification notification = new Notification.Builder(getApplicationContext(), CHANNEL_ONE_ID)
                .setContentTitle("Mining Alert")
                .setContentText("Mining is stopped. Tap to restart mining again!")
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setLargeIcon(bm)
                .setOngoing(false)
                .setAutoCancel(true).build();

        Intent splashIntent = new Intent(getApplicationContext(), SplashActivity.class);
        // CLEAR_TASK with CLEAR_TOP makes the tap start SplashActivity in a fresh task instead of
        // resuming an old screen.
        splashIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // CANCEL_CURRENT replaces any earlier pending intent with request code 0; IMMUTABLE is
        // required for apps targeting Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, splashIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        // Set on the built object through the public field, since the builder chain above does not
        // set it.
        notification.contentIntent = pendingIntent;
        // Meets the startForegroundService contract that MyAlarm relies on for Android O and
        // later.
        startForeground(START_FOREGROUND_ID, notification);
        // Leave the foreground state but keep the notification posted
        stopForeground(STOP_FOREGROUND_DETACH);
        stopForeground(STOP_FOREGROUND_REMOVE);
        // If the system kills the process, the service is not recreated until something starts it
        // again.
        return START_NOT_STICKY;
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // Removes every notification this app has posted, not only the one with
        // START_FOREGROUND_ID.
        notificationManager.cancelAll();
    }
}
