/*
 * Gives every Robolectric test the same starting state and a small set of user-like steps. Before
 * each test, the Firebase instances are cleared and the init provider is run, so each test gets a
 * new default app. Most helpers end by idling the main looper, because activity callbacks,
 * database listeners and dialogs are queued there. As a result, a click, a write or a read has had
 * its effect by the time the helper returns. Activities are built through setup, so each is
 * resumed and visible before a test touches it.
 */
package com.fenletro.dvtc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenletro.dvtc.ModelClasses.SignUpModel;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** What the tests share: a fresh FirebaseApp (so empty stand-ins) and the host's part. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    @Before
    public void startFirebase() {
        // Drops the apps left by the previous test; without this, the provider below would meet an
        // already initialised default app.
        FirebaseApp.clearInstancesForTest();
        // A device starts the provider that the manifest declares; Robolectric does not
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
    }

    static void idle() {
        // Runs the tasks queued on the paused main looper that are due by the current clock time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until condition holds: installation ids come from a background thread. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Allows up to 500 rounds of a 10 ms sleep, about five seconds, then fails with "timed
        // out". Idling each round lets the main-thread callbacks of background work arrive.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static <T extends Activity> T start(Class<T> activity) {
        // setup carries the activity through create, start and resume; the idle after it lets
        // listeners registered there deliver their first values.
        T started = Robolectric.buildActivity(activity).setup().get();
        idle();
        return started;
    }

    /** Starts the activity that from asked for last, as the host would. */
    static Activity follow(Activity from) throws ClassNotFoundException {
        // getNextStartedActivity consumes the recorded intent, so a second follow on the same
        // activity needs a second start or fails.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        // The recorded intent is handed to the new activity, so its extras arrive as they would on
        // a device.
        Activity started = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        idle();
        return started;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** A tap, which a disabled view doesn't take. */
    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A disabled view is not clicked, so a test can tap a control that should refuse and then
        // check that nothing happened.
        if (view.isEnabled()) view.performClick();
        idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The latest dialog's "title: message", or null. */
    static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Expects an appcompat alert dialog, reading its title from the appcompat title id and its
        // message from the framework message id.
        return dialog == null ? null : ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText()
                + ": " + ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    /** Signs up an account through the sign-in stand-in and writes its record: its uid. */
    static String signedInUser(String email, String referralCode, String referralPoints) {
        // The account created here becomes the current user, whose uid keys the record. The
        // password secret1 is the one the login test types.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The record carries no password, and its installation id is never this device's, so the
        // sign-up link stays visible for this user.
        FirebaseDatabase.getInstance().getReference("users").child(uid).setValue(new SignUpModel("Ann", "0123", email,
                null, uid, "", "another-device", referralCode, referralPoints));
        idle();
        return uid;
    }

    static DataSnapshot read(String path) {
        // The AtomicReference carries the snapshot out of the listener; if no value arrives or the
        // read is cancelled, read returns null.
        AtomicReference<DataSnapshot> read = new AtomicReference<>();
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                read.set(snapshot);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return read.get();
    }
}
