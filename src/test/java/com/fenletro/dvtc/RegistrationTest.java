/*
 * Covers the sign-in side of the app under Robolectric: the splash-to-login route, login and
 * forgot-password checks, the sign-up link that depends on this installation, and sign-up with its
 * one-account-per-device rule. It also covers field validation on each form and applying or
 * skipping a referral code. Tests type into fields and tap through the shared helpers, then check
 * input-layout errors, the latest dialog, the next started activity or records read back from the
 * database. Where the app waits on the installation id from a background thread, waitUntil polls
 * rather than idling once.
 */
package com.fenletro.dvtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.fenletro.dvtc.MainClasses.MainActivity;
import com.fenletro.dvtc.ModelClasses.SignUpModel;
import com.fenletro.dvtc.Registration.ForgotActivity;
import com.fenletro.dvtc.Registration.LoginActivity;
import com.fenletro.dvtc.Registration.ReferralCodeActivity;
import com.fenletro.dvtc.Registration.SignUp;
import com.fenletro.dvtc.Registration.SplashActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.installations.FirebaseInstallations;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RegistrationTest extends AppTestSupport {

    @Test
    public void startOpensLoginThatSkipsToTheDashboardWhenSignedIn() throws Exception {
        // With nobody signed in, login stays put and starts no other screen.
        Activity login = follow(start(SplashActivity.class));
        assertTrue(login instanceof LoginActivity);
        assertNull(shadowOf(login).getNextStartedActivity());

        signedInUser("ann@example.com", "ABCDEFGH", "0");
        // Once a user exists, splash leads to login, and login goes straight on to the dashboard.
        assertTrue(follow(follow(start(SplashActivity.class))) instanceof MainActivity);
    }

    @Test
    public void loginChecksTheFieldsThenSignsIn() throws Exception {
        signedInUser("ann@example.com", "ABCDEFGH", "0");
        LoginActivity login = start(LoginActivity.class);
        // Consumes the dashboard start, so later checks see only what the taps cause.
        shadowOf(login).getNextStartedActivity(); // signed in already: it asked for the dashboard
        TextInputLayout email = login.findViewById(R.id.etEmailInputLayout);
        TextInputLayout password = login.findViewById(R.id.etPasswordInputLayout);

        click(login, R.id.btnLogin);
        assertEquals("Email can't be empty", email.getError());
        // The error changes as soon as text is typed, before any tap.
        type(login, R.id.etEmailAddress, "ann@example");
        assertEquals("Email is not correct", email.getError());
        type(login, R.id.etEmailAddress, "ann@example.com");
        // Five characters are too short; the six-character wrong1 passes the length check and
        // fails only at sign-in.
        type(login, R.id.etPassword, "abc12");
        click(login, R.id.btnLogin);
        assertEquals("Password length is too short", password.getError());
        assertNull(dialog());

        type(login, R.id.etPassword, "wrong1");
        click(login, R.id.btnLogin);
        // A wrong password shows a Login Failed dialog and opens nothing.
        assertTrue(dialog().startsWith("Login Failed: "));
        assertNull(shadowOf(login).getNextStartedActivity());

        type(login, R.id.etPassword, "secret1");
        click(login, R.id.btnLogin);
        // A correct sign-in opens the dashboard and finishes the login screen.
        assertTrue(follow(login) instanceof MainActivity);
        assertTrue(login.isFinishing());
    }

    @Test
    public void signUpLinkIsHiddenOnlyForAnInstallationThatRegistered() throws Exception {
        signedInUser("bob@example.com", "ABCDEFGH", "0"); // registered on another device
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        shadowOf(login).getNextStartedActivity();
        View link = login.findViewById(R.id.tvRedirectSignUp);
        // This installation's id is fetched so that a record matching this device can be written
        // below.
        Task<String> installation = FirebaseInstallations.getInstance().getId();
        waitUntil(installation::isComplete);
        idle();
        // No record carries this device's id yet, so the link shows.
        assertEquals(View.VISIBLE, link.getVisibility());

        DatabaseReference record = FirebaseDatabase.getInstance().getReference("users/u1");
        SignUpModel registered = new SignUpModel("Ann", "0123", "ann@example.com", null, "u1", "",
                installation.getResult(), "BCDEFGHI", "0");
        record.setValue(registered);
        // A record with this device's id hides the link and deleting it shows it again, so the
        // screen keeps listening while it lives.
        waitUntil(() -> link.getVisibility() == View.GONE);
        record.setValue(null);
        idle();
        assertEquals(View.VISIBLE, link.getVisibility());

        click(login, R.id.tvRedirectSignUp);
        assertTrue(follow(login) instanceof SignUp);
        controller.pause().stop().destroy();
        record.setValue(registered); // a screen that is gone watches no more
        idle();
        assertEquals(View.VISIBLE, link.getVisibility());
    }

    @Test
    public void forgotPasswordMailsOnlyARegisteredEmail() {
        signedInUser("ann@example.com", "ABCDEFGH", "0");
        ForgotActivity forgot = start(ForgotActivity.class);

        // An empty address is caught on the form, before any dialog.
        click(forgot, R.id.btn_forgot);
        assertEquals("Email can't be empty", ((TextInputLayout) forgot.findViewById(R.id.etEmailInputLayout)).getError());
        assertNull(dialog());
        type(forgot, R.id.etEmailAddress, "bob@example.com");
        click(forgot, R.id.btn_forgot);
        // An address with no account gets a Failed dialog; the registered one gets Email Sent.
        assertTrue(dialog().startsWith("Failed: "));
        type(forgot, R.id.etEmailAddress, "ann@example.com");
        click(forgot, R.id.btn_forgot);
        assertTrue(dialog().startsWith("Email Sent: "));
    }

    private static void fillSignUp(SignUp signUp, String email) {
        // These values pass every check that signUpChecksEachFieldInTurn exercises.
        type(signUp, R.id.etName, "Ann");
        type(signUp, R.id.etMobile, "0123456");
        type(signUp, R.id.etSEmailAddress, email);
        type(signUp, R.id.etSPassword, "secret1");
        type(signUp, R.id.etSConfPassword, "secret1");
    }

    @Test
    public void signUpWritesOneUserForEachDevice() throws Exception {
        SignUp signUp = start(SignUp.class);
        fillSignUp(signUp, "ann@example.com");
        click(signUp, R.id.btnSSigned);
        // The next screen opens only after the installation id arrives from a background thread,
        // so the test polls for it.
        waitUntil(() -> shadowOf(signUp).peekNextStartedActivity() != null);
        assertTrue(follow(signUp) instanceof ReferralCodeActivity);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        SignUpModel user = read("users/" + uid).getValue(SignUpModel.class);
        assertEquals("ann@example.com", user.getEmail());
        assertEquals(uid, user.getUser_id());
        assertNull(user.getPassword());
        // The generated referral code has eight characters, and points start at "0".
        assertEquals(8, user.getReferralCode().length());
        assertEquals("0", user.getReferralPoints());

        SignUp again = start(SignUp.class);
        fillSignUp(again, "bob@example.com");
        click(again, R.id.btnSSigned);
        // The refusal also waits on the installation id, so the dialog is polled for rather than
        // read after one idle.
        waitUntil(() -> dialog() != null);
        assertEquals("Account Info: You can only create one account on one device", dialog());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void signUpChecksEachFieldInTurn() {
        // Checks show one field at a time: a tap reports the first failing field, and typing
        // rechecks the field being edited without a tap.
        SignUp signUp = start(SignUp.class);
        click(signUp, R.id.btnSSigned);
        assertEquals("Name can't be empty", error(signUp, R.id.etNameInputLayout));
        // Two characters are too short for a name; three pass.
        type(signUp, R.id.etName, "Al");
        assertEquals("Name length is too short", error(signUp, R.id.etNameInputLayout));
        type(signUp, R.id.etName, "Ann");
        click(signUp, R.id.btnSSigned);
        assertEquals("Mobile number can't be empty", error(signUp, R.id.etMobileInputLayout));
        // Two digits are too short for a mobile number; seven pass.
        type(signUp, R.id.etMobile, "01");
        assertEquals("Mobile no length is too short", error(signUp, R.id.etMobileInputLayout));
        type(signUp, R.id.etMobile, "0123456");
        type(signUp, R.id.etSEmailAddress, "ann@");
        assertEquals("Email is not correct", error(signUp, R.id.etEmailInputLayout));
        type(signUp, R.id.etSEmailAddress, "ann@example.com");
        type(signUp, R.id.etSPassword, "abc");
        assertEquals("Password length is too short", error(signUp, R.id.etPasswordInputLayout));
        type(signUp, R.id.etSPassword, "secret1");
        click(signUp, R.id.btnSSigned);
        assertEquals("Confirm Password can't be empty", error(signUp, R.id.etConfirmPasswordInputLayout));
        type(signUp, R.id.etSConfPassword, "secret2");
        click(signUp, R.id.btnSSigned);
        assertEquals("Password and Confirm Password do not match", error(signUp, R.id.etConfirmPasswordInputLayout));
        // No account is created while any field fails.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    private static CharSequence error(Activity activity, int id) {
        return ((TextInputLayout) activity.findViewById(id)).getError();
    }

    @Test
    public void referralCodeAddsAPointToItsOwnerAndTheNewUser() throws Exception {
        // The owner starts with 2 points. The new user signs in last, so that user is the one
        // applying the code.
        String owner = signedInUser("owner@example.com", "OWNER123", "2");
        String newUser = signedInUser("ann@example.com", "ABCDEFGH", "0");
        ReferralCodeActivity referral = start(ReferralCodeActivity.class);
        type(referral, R.id.referralCode, "OWNER123");
        ViewGroup window = (ViewGroup) referral.getWindow().getDecorView();
        // The loop below runs tasks one at a time until the extra view the tap added is gone
        // again.
        int views = window.getChildCount();
        referral.findViewById(R.id.btnSubmit).performClick();
        while (window.getChildCount() > views) shadowOf(Looper.getMainLooper()).runOneTask(); // the code is found
        click(referral, R.id.btnSubmit); // tapped again before the new user's point is in

        // 2 + 1 = 3 for the owner and 0 + 1 = 1 for the new user, despite the second tap.
        assertEquals("3", read("users/" + owner + "/referralPoints").getValue());
        assertEquals("1", read("users/" + newUser + "/referralPoints").getValue());
        assertTrue(dialog().startsWith("Congratulations: "));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(follow(referral) instanceof MainActivity);
    }

    @Test
    public void referralCodeIsCheckedThenLookedUpOrSkipped() throws Exception {
        String owner = signedInUser("owner@example.com", "OWNER123", "2");
        ReferralCodeActivity referral = start(ReferralCodeActivity.class);
        // An empty code and the seven-character OWNER12 are both refused before any lookup; the
        // codes in use here have eight characters.
        click(referral, R.id.btnSubmit);
        assertEquals("Referral can't be empty", error(referral, R.id.etRCInputLayout));
        type(referral, R.id.referralCode, "OWNER12");
        assertEquals("Referral is not correct", error(referral, R.id.etRCInputLayout));

        type(referral, R.id.referralCode, "NOBODY12");
        // An unknown code shows a toast, and the owner's points stay at 2.
        click(referral, R.id.btnSubmit);
        assertEquals("Referral Code is not correct", ShadowToast.getTextOfLatestToast());
        assertEquals("2", read("users/" + owner + "/referralPoints").getValue());
        type(referral, R.id.referralCode, "OWNER123"); // the signed-in user's own code
        click(referral, R.id.btnSubmit);
        // Applying one's own code adds nothing, so the owner still has 2.
        assertEquals("2", read("users/" + owner + "/referralPoints").getValue());

        // Skip goes straight to the dashboard.
        click(referral, R.id.skip);
        assertTrue(follow(referral) instanceof MainActivity);
    }
}
