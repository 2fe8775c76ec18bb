/*
 * Checks the mining alarm end to end under Robolectric. The first test shows that an
 * hours-and-minutes setting saved on the settings screen changes the delay of the alarm scheduled
 * when mining starts. The second shows that firing that alarm starts the notification service
 * once, the service posts a Mining Alert, and tapping the alert leads two screens on to the
 * dashboard. Both tests first sign in a user whose mining ended a minute ago, so mining can be
 * started. The helpers shared with MainActivityTest write the records, read the scheduled alarm
 * and check its timing.
 */
package com.fenletro.dvtc;

import static com.fenletro.dvtc.MainActivityTest.alarm;
import static com.fenletro.dvtc.MainActivityTest.assertAlarmIn;
import static com.fenletro.dvtc.MainActivityTest.mining;
import static com.fenletro.dvtc.MainActivityTest.now;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.SystemClock;

import com.fenletro.dvtc.MainClasses.MainActivity;
import com.fenletro.dvtc.MainClasses.SettingsActivity;
import com.fenletro.dvtc.OfflineNotifications.MyNewIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowIntentService;

public class AlarmTest extends AppTestSupport {

    @Test
    public void settingsSetWhenTheNextMiningAlarmRings() throws Exception {
        String uid = signedInUser("ann@example.com", "ABCDEFGH", "0");
        // Mining that ended 60 seconds ago leaves mc2 enabled, so the click on it further down
        // schedules a new alarm.
        mining(uid, now() - 60, "1", "0.01", 0);
        MainActivity main = start(MainActivity.class);
        click(main, R.id.top_bar_action);
        Activity settings = follow(main);
        assertTrue(settings instanceof SettingsActivity);

        type(settings, R.id.etHours, "1");
        type(settings, R.id.etMinutes, "30");
        click(settings, R.id.btnSave);
        click(settings, R.id.back);
        // Back finishes only the settings screen; main is still the same activity instance and can
        // be clicked afterwards.
        assertTrue(settings.isFinishing());

        // A saved 1 hour 30 minutes gives 90 × 60,000 = 5,400,000 ms. Reading the clock just
        // before the click bounds the trigger time from below.
        long before = SystemClock.elapsedRealtime();
        click(main, R.id.mc2);
        assertAlarmIn(90 * 60_000, before, alarm(main));
    }

    /**
     * The host's part: on a device, stopForeground after STOP_FOREGROUND_DETACH leaves the detached
     * notification posted, where Robolectric's shadow cancels it.
     */
    @Implements(IntentService.class)
    public static class DeviceService extends ShadowIntentService {
        /**
         * Set by the first stopForeground call that carries the detach flag. That call itself
         * still reaches the shadow, and every later call is dropped, so the posted notification is
         * still there for get(0) below.
         */
        private boolean detached;

        @Implementation
        @Override
        protected void stopForeground(int flags) {
            if (!detached) super.stopForeground(flags);
            detached |= (flags & Service.STOP_FOREGROUND_DETACH) != 0;
        }
    }

    @Test
    @Config(shadows = DeviceService.class)
    public void theAlarmPostsAMiningAlertThatOpensTheApp() throws Exception {
        String uid = signedInUser("ann@example.com", "ABCDEFGH", "0");
        mining(uid, now() - 60, "1", "0.01", 0);
        MainActivity main = start(MainActivity.class);
        click(main, R.id.mc2);

        // The host's part: a device has a notification sound for MyAlarm to play
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo());
        // Sends the alarm's PendingIntent as though the alarm had rung, then idles so the work
        // this queues runs on the main looper.
        alarm(main).operation.send();
        idle();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MyNewIntentService.class.getName(), service.getComponent().getClassName());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()); // started once
        // Robolectric records the service start but does not run it, so the service is built from
        // that intent and handed one start command by hand.
        Robolectric.buildService(MyNewIntentService.class, service).create().startCommand(0, 1);

        Notification alert = shadowOf(main.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Mining Alert", alert.extras.getString(Notification.EXTRA_TITLE));
        alert.contentIntent.send();
        // The alert's target activity is built without its intent. Two follow steps from it must
        // then end on the dashboard.
        Activity splash = Robolectric.buildActivity(Class.forName(shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName()).asSubclass(Activity.class)).setup().get();
        assertTrue(follow(follow(splash)) instanceof MainActivity);
    }
}
