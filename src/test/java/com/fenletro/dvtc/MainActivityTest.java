/*
 * Drives the dashboard under Robolectric against records written straight into the database. It
 * covers the balance and countdown display, booster expiry and purchase, the twelve-hour
 * start-mining credit and its alarm, sharing the referral code, and rewarded-ad credit. Each test
 * signs in a user and writes a mining record whose end time sits before or after now, so that
 * mining is finished or still running. It then starts MainActivity and checks the screen, the
 * latest dialog or the records read back. AlarmTest reuses the static helpers.
 */
package com.fenletro.dvtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.fenletro.dvtc.MainClasses.MainActivity;
import com.fenletro.dvtc.ModelClasses.MiningModel;
import com.fenletro.dvtc.OfflineNotifications.MyAlarm;
import com.google.firebase.Timestamp;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Proxy;

public class MainActivityTest extends AppTestSupport {

    /** Writes uid's mining record: 12 hours up to end, then the booster's end. */
    static void mining(String uid, long end, String totalCurrency, String currencySpeed, long boosterEnd) {
        // The start is end − 43200, so every record spans exactly 12 hours. The sixth argument is
        // always "0.0", and the times are stored as strings of seconds.
        FirebaseDatabase.getInstance().getReference("mining").child(uid).setValue(new MiningModel(uid,
                String.valueOf(end - 43200), String.valueOf(end), totalCurrency, currencySpeed, "0.0", String.valueOf(boosterEnd)));
        idle();
    }

    static long now() {
        // Whole seconds, the unit of the mining record's timestamps.
        return Timestamp.now().getSeconds();
    }

    /** The alarm rings delay ms after it was set, some time after before. */
    static void assertAlarmIn(long delay, long before, ShadowAlarmManager.ScheduledAlarm alarm) {
        // triggerAtTime is compared with elapsedRealtime, so the alarm must be on the
        // elapsed-realtime clock. The window runs from before + delay to now + delay.
        assertTrue(alarm.triggerAtTime >= before + delay && alarm.triggerAtTime <= SystemClock.elapsedRealtime() + delay);
    }

    static ShadowAlarmManager.ScheduledAlarm alarm(MainActivity main) {
        // peek leaves the alarm scheduled, so repeated calls return the same one.
        return shadowOf(main.getSystemService(android.app.AlarmManager.class)).peekNextScheduledAlarm();
    }

    @Test
    public void dashboardShowsTheBalanceAndCountsDownWhileMining() {
        String uid = signedInUser("ann@example.com", "ABCDEFGH", "2");
        mining(uid, now() + 3600, "2.4", "0.02", now() + 86400); // 11 of 12 hours at 0.02 gone by
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        idle();

        // The balance shows 2.4 less the hour still to come: 2.4 − 0.02 × 1 = 2.38.
        assertEquals("2.38", text(main, R.id.dvc_value));
        assertEquals("+ 0.02", text(main, R.id.dvc_speed_value));
        assertEquals("2", text(main, R.id.current_referral_points));
        assertEquals("Euro Amount: 0.12 Euros", text(main, R.id.dvceInEuro));
        // A few seconds may pass between writing the record and reading the label, so the first
        // tick may show 01h : 00m : 00 or 00h : 59m : 5x.
        assertTrue(text(main, R.id.time_remaining).matches("0(1h : 00m : 00|0h : 59m : 5\\d)sec"));
        // While mining runs, the start-mining control stays disabled.
        assertFalse(main.findViewById(R.id.mc2).isEnabled());

        // Destroying the activity must detach its listener on the user record; the write of "3"
        // below then leaves the label at "2".
        controller.pause().stop().destroy();
        FirebaseDatabase.getInstance().getReference("users").child(uid).child("referralPoints").setValue("3");
        idle(); // a screen that is gone watches no more
        assertEquals("2", text(main, R.id.current_referral_points));
    }

    @Test
    public void anExpiredBoosterFallsBackToTheBaseSpeed() {
        String uid = signedInUser("ann@example.com", "ABCDEFGH", "0");
        // The booster ended one second ago, so opening the screen rewrites the record: speed drops
        // from 0.02 to 0.01 and the booster end becomes "0.0".
        mining(uid, now() - 60, "1", "0.02", now() - 1);
        start(MainActivity.class);

        MiningModel model = read("mining/" + uid).getValue(MiningModel.class);
        assertEquals("0.01", model.getCurrencySpeed());
        assertEquals("0.0", model.getBoosterEndTimeStamp());
    }

    @Test
    public void startMiningCreditsTwelveHoursAndSetsTheAlarm() {
        String uid = signedInUser("ann@example.com", "ABCDEFGH", "0");
        // The booster runs until tomorrow, so mining goes at 0.02.
        mining(uid, now() - 60, "1", "0.02", now() + 86400);
        MainActivity main = start(MainActivity.class);
        assertEquals("Start Mining", text(main, R.id.time_remaining));
        assertTrue(main.findViewById(R.id.mc2).isEnabled());

        long before = SystemClock.elapsedRealtime();
        click(main, R.id.mc2);
        // The whole session is credited up front: 1 + 0.02 × 12 hours = 1.24.
        MiningModel model = read("mining/" + uid).getValue(MiningModel.class);
        assertEquals("1.24", model.getTotalCurrency());
        assertEquals(43200, Long.parseLong(model.getEndTimeStamp()) - Long.parseLong(model.getStartTimeStamp()));
        assertNotEquals("Start Mining", text(main, R.id.time_remaining));
        // 43,200,000 ms is 12 hours; nothing is saved in settings here, and 0 hours with 0 minutes
        // means 12 hours.
        assertAlarmIn(43_200_000, before, alarm(main));
        assertEquals(MyAlarm.class.getName(), shadowOf(alarm(main).operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void boostTradesAPointForDoubleSpeedForThirtyDays() {
        String uid = signedInUser("ann@example.com", "ABCDEFGH", "1");
        // One referral point, no booster (end 0) and finished mining make this user eligible.
        mining(uid, now() - 60, "1", "0.01", 0);
        MainActivity main = start(MainActivity.class);

        click(main, R.id.boost);
        assertTrue(dialog().startsWith("Congrats!: "));
        // The point is spent, 1 becoming "0", and it is stored as a string like every user field.
        assertEquals("0", read("users/" + uid + "/referralPoints").getValue());
        MiningModel model = read("mining/" + uid).getValue(MiningModel.class);
        assertEquals("0.02", model.getCurrencySpeed());
        // 30 × 24 × 3600 = 2,592,000 seconds between booster start and end.
        assertEquals(30 * 24 * 3600, Long.parseLong(model.getBoosterEndTimeStamp()) - Long.parseLong(model.getBoosterStartTimeStamp()));
    }

    @Test
    public void boostIsRefusedWithoutPointsWhileMiningAndWhenBoosted() {
        String uid = signedInUser("ann@example.com", "ABCDEFGH", "1");
        click(start(MainActivity.class), R.id.boost); // never mined
        assertEquals("Alert: You can't avail this opportunity right now!", dialog());

        FirebaseDatabase.getInstance().getReference("users").child(uid).child("referralPoints").setValue("0");
        mining(uid, now() - 60, "1", "0.01", 0);
        // Mining is finished but there are no points left, so the refusal is about points.
        click(start(MainActivity.class), R.id.boost);
        assertTrue(dialog().startsWith("Alert: Sorry, Not enough points"));

        FirebaseDatabase.getInstance().getReference("users").child(uid).child("referralPoints").setValue("1");
        // A point is back, but mining is still running for a minute, which blocks the boost.
        mining(uid, now() + 60, "1", "0.01", 0);
        click(start(MainActivity.class), R.id.boost);
        assertEquals("Alert: Try to boost speed when mining is not active!", dialog());

        // An active booster refuses the boost, and the check further down shows the point was not
        // spent.
        mining(uid, now() - 60, "1", "0.02", now() + 86400);
        click(start(MainActivity.class), R.id.boost);
        assertEquals("Alert: You can't avail this opportunity right now!", dialog());
        assertEquals("1", read("users/" + uid + "/referralPoints").getValue());
    }

    @Test
    public void shareSendsTheReferralCode() {
        signedInUser("ann@example.com", "ABCDEFGH", "0");
        MainActivity main = start(MainActivity.class);
        click(main, R.id.share);

        // The started activity is a chooser; the send intent itself travels in its EXTRA_INTENT.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("SignUp using this code ABCDEFGH"));
    }

    @Test
    public void aRewardedAdAddsAHundredthToTheBalance() {
        String uid = signedInUser("ann@example.com", "ABCDEFGH", "0");
        mining(uid, now() - 60, "1", "0.01", 0);
        MainActivity main = start(MainActivity.class);

        // stub gives proxies whose every method returns null, so the activity receives ads
        // carrying no data.
        main.onAdLoaded(stub(MaxAd.class)); // the rewarded ad, loaded before any interstitial
        main.onUserRewarded(stub(MaxAd.class), stub(MaxReward.class));
        idle();
        // One rewarded ad adds 0.01: 1 + 0.01 = 1.01.
        assertEquals("1.01", read("mining/" + uid + "/totalCurrency").getValue());
        assertEquals("Alert: Congrats, You earned 0.01 dvtc.", dialog());

        String newcomer = signedInUser("bob@example.com", "BCDEFGHI", "0"); // never mined
        MainActivity first = start(MainActivity.class);
        // A user with no mining record still gets the 0.01, written as a fresh totalCurrency.
        first.onUserRewarded(stub(MaxAd.class), stub(MaxReward.class));
        idle();
        assertEquals("0.01", read("mining/" + newcomer + "/totalCurrency").getValue());
        click(first, R.id.mc2);
        // Starting mining then adds 12 hours × 0.01 = 0.12 to the 0.01 from the ad, giving 0.13.
        assertEquals("0.13", read("mining/" + newcomer + "/totalCurrency").getValue());
    }

    private static <T> T stub(Class<T> type) {
        // Every call on the proxy returns null; only the interface type matters to the callbacks.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> null));
    }
}
