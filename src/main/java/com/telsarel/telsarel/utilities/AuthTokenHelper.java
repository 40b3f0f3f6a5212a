package com.telsarel.telsarel.utilities;

import events.SessionTimeoutEvent;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

/**
 * Gets the signed-in Firebase user's ID token, either through a TokenCallback or by blocking the
 * caller for up to ten seconds. Neither path forces a refresh. Both record failures in Crashlytics
 * with the user's ID and treat a missing user as an error. Only requestToken posts a
 * SessionTimeoutEvent, either when there is no user or when the failure is an invalid-user error.
 */
public class AuthTokenHelper {
    public interface TokenCallback {
        void onToken(String token);
        void onError();
    }

    public static void requestToken(TokenCallback callback) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            // Passing false returns the cached token unless it has expired, so most calls need no
            // network refresh.
            Task<GetTokenResult> task = user.getIdToken(false);
            // Without an executor the listener runs on the main thread, so the callback fires
            // there, after requestToken has returned.
            task.addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                @Override
                public void onComplete(@NonNull Task<GetTokenResult> task) {
                    if (task.isSuccessful()) {
                        String token = task.getResult().getToken();
                        callback.onToken(token);
                    } else {
                        // Report the failure to Firebase Crashlytics
                        FirebaseCrashlytics.getInstance().setUserId(user.getUid());
                        FirebaseCrashlytics.getInstance().recordException(task.getException());

                        // An invalid user posts a SessionTimeoutEvent so listeners can react to the
                        // lost session. The callback is told of every failure.
                        if (task.getException() instanceof FirebaseAuthInvalidUserException) {
                            EventBus.getDefault().post(new SessionTimeoutEvent(task.getException().getMessage()));
                        }
                        callback.onError();
                    }
                }
            });
        } else {
            FirebaseCrashlytics.getInstance().recordException(new NullPointerException("Current Firebase User is null"));
            EventBus.getDefault().post(new SessionTimeoutEvent("User is logged out"));
            // Each path through requestToken ends in exactly one call to onToken or onError.
            callback.onError();
        }
    }

    /**
     * Returns the token, or null when there is no user, the task fails, the wait is interrupted,
     * or ten seconds pass with no token. The completion listener needs the main thread, so a call
     * made on the main thread blocks it and always ends in the timeout.
     */
    public static String fetchTokenBlocking() {
        final StringBuilder tokenBuilder = new StringBuilder();
        final CountDownLatch latch = new CountDownLatch(1);

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            Task<GetTokenResult> task = user.getIdToken(false);
            task.addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                @Override
                public void onComplete(@NonNull Task<GetTokenResult> task) {
                    if (task.isSuccessful()) {
                        String token = task.getResult().getToken();
                        tokenBuilder.append(token);
                        latch.countDown();
                    } else {
                        FirebaseCrashlytics.getInstance().setUserId(user.getUid());
                        FirebaseCrashlytics.getInstance().recordException(task.getException());
                        // Counting down on failure too lets the waiting thread go on at once
                        // instead of waiting out the full ten seconds.
                        latch.countDown();
                    }
                }
            });

            try {
                // The boolean result is ignored; a timeout shows up below as an empty builder.
                latch.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException exception) {
                FirebaseCrashlytics.getInstance().recordException(exception);
                return null;
            }

            String result = tokenBuilder.toString();
            if (!result.isEmpty()) {
                return tokenBuilder.toString();
            } else {
                // Report the missing token to Firebase Crashlytics
                FirebaseCrashlytics.getInstance().setUserId(user.getUid());
                // The latch count in the message separates the two cases: 1 means the ten seconds
                // ran out, and 0 means the task finished but failed.
                FirebaseCrashlytics.getInstance().recordException(new Exception("We could not get token in 10 sec countdown " + String.valueOf(latch.getCount())));
                return null;
            }
        } else {
            // Unlike requestToken, this posts no SessionTimeoutEvent and falls through to return
            // null.
            FirebaseCrashlytics.getInstance().recordException(new NullPointerException("Current Firebase User is null"));
        }

        return null;
    }
}
