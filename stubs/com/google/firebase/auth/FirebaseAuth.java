/*
 * Stand-in for Firebase Authentication, which no registry here serves and whose server can't be
 * reached: accounts are kept in memory, one FirebaseAuth for the default FirebaseApp, with only the
 * members that the app calls. Its Tasks are play-services-tasks' own, so their listeners run on
 * the main thread as with the real client.
 */
package com.google.firebase.auth;

import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    /** The default FirebaseApp that instance belongs to: a new app gets a new, empty one. */
    private static FirebaseApp instanceApp;
    private static FirebaseAuth instance;

    /** Each account's password, by email. */
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, FirebaseUser> users = new HashMap<>();
    @Nullable private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (app != instanceApp) {
            instanceApp = app;
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** The user signed in or just created, or null. */
    @Nullable
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!password.equals(passwords.get(email))) {
            return Tasks.forException(new Exception("There is no user with this email and password."));
        }
        return signIn(users.get(email));
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (passwords.containsKey(email)) {
            return Tasks.forException(new Exception("The email address is already in use by another account."));
        }
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""));
        passwords.put(email, password);
        users.put(email, user);
        return signIn(user);
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        if (!passwords.containsKey(email)) {
            return Tasks.forException(new Exception("There is no user with this email."));
        }
        return Tasks.forResult(null);
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult(new AuthResult() {});
    }
}
