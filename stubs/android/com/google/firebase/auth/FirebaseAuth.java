/*
 * Stand-in for Firebase Authentication's FirebaseAuth (com.google.firebase:firebase-auth, which is
 * not served here; a sign-in service). Plain: no real accounts, no network. Accounts live in
 * memory for the running application (a new Application, such as each Robolectric test's, starts
 * with none).
 * - signInAnonymously() signs in a new anonymous user with a random uid.
 * - signInWithCredential(credential) signs in the account that holds the credential's e-mail,
 *   making the account on first use.
 * - signOut() clears the current user.
 * - A user's ID token (FirebaseUser.getIdToken) is the user's uid itself: the backend stand-in
 *   takes the Authorization header's value as the caller's uid.
 * - getInstance(app) of another FirebaseApp is a second instance with its own current user over
 *   the same accounts.
 * Every returned Task is already complete.
 */
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private final Application application;
    private final Map<String, FirebaseUser> accountsByEmail;
    private final Map<String, FirebaseAuth> instancesByApp = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth(Application application, Map<String, FirebaseUser> accountsByEmail) {
        this.application = application;
        this.accountsByEmail = accountsByEmail;
    }

    /**
     * No FirebaseApp is needed here, unlike Firebase, where getInstance() goes through the default
     * FirebaseApp and throws if it was never initialized.
     */
    public static synchronized FirebaseAuth getInstance() {
        Application current = ActivityThread.currentApplication();
        if (instance == null || instance.application != current) {
            instance = new FirebaseAuth(current, new HashMap<String, FirebaseUser>());
        }
        return instance;
    }

    public static synchronized FirebaseAuth getInstance(FirebaseApp app) {
        FirebaseAuth main = getInstance();
        if (app.getName().equals(FirebaseApp.DEFAULT_APP_NAME)) {
            return main;
        }
        FirebaseAuth other = main.instancesByApp.get(app.getName());
        if (other == null) {
            other = new FirebaseAuth(main.application, main.accountsByEmail);
            main.instancesByApp.put(app.getName(), other);
        }
        return other;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Always makes a new uid and replaces the current user, even an anonymous one; Firebase hands
     * back the anonymous user already signed in instead.
     */
    public Task<AuthResult> signInAnonymously() {
        currentUser = new FirebaseUser(this, UUID.randomUUID().toString().replace("-", ""), null, null, true);
        return Tasks.forResult(new AuthResult(currentUser));
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential == null || credential.getEmail() == null) {
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "The credential names no account."));
        }
        FirebaseUser user = accountsByEmail.get(credential.getEmail());
        if (user == null) {
            user = new FirebaseUser(this, UUID.randomUUID().toString().replace("-", ""), credential.getEmail(), credential.getDisplayName(), false);
            accountsByEmail.put(credential.getEmail(), user);
        }
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    public void signOut() {
        currentUser = null;
    }

    /** Fails for an e-mail that no account holds; otherwise succeeds (no mail is sent). */
    public Task<Void> sendPasswordResetEmail(String email) {
        if (!accountsByEmail.containsKey(email)) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "No account holds this e-mail."));
        }
        return Tasks.forResult(null);
    }

    /**
     * The settings are ignored here; Firebase builds them into the reset link it mails.
     */
    public Task<Void> sendPasswordResetEmail(String email, ActionCodeSettings settings) {
        return sendPasswordResetEmail(email);
    }

    /** Succeeds when the settings ask for in-app handling (no mail is sent). */
    public Task<Void> sendSignInLinkToEmail(String email, ActionCodeSettings settings) {
        if (settings == null || !settings.canHandleCodeInApp()) {
            return Tasks.forException(new FirebaseAuthException("ERROR_ARGUMENT_ERROR", "handleCodeInApp must be true."));
        }
        return Tasks.forResult(null);
    }

    FirebaseUser accountFor(String email) {
        return accountsByEmail.get(email);
    }

    void addAccount(String email, FirebaseUser user) {
        accountsByEmail.put(email, user);
    }
}
