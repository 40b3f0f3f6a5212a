/*
 * Checks that AuthTokenHelper.requestToken hands the callback the signed-in user's uid as the
 * token once the main looper has run. It also checks that after sign-out the same request reports
 * onError and posts a SessionTimeoutEvent on the default EventBus. The callback appends every
 * answer in order, so the second request's answer sits at index 1. SessionListener is registered
 * on the bus for the whole test to collect the timeout messages.
 */
package com.telsarel.telsarel.utilities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import events.SessionTimeoutEvent;

@RunWith(RobolectricTestRunner.class)
public class AuthTokenHelperTest {

    /** Listens as Home does. */
    public static class SessionListener {
        /**
         * Each SessionTimeoutEvent's message, in the order the bus delivers them.
         */
        final List<String> timeouts = new ArrayList<>();

        /**
         * The greenrobot bus calls public onEvent methods chosen by their parameter type, so this
         * receives only SessionTimeoutEvent posts.
         */
        public void onEvent(SessionTimeoutEvent event) {
            timeouts.add(event.getMessage());
        }
    }

    /**
     * Shared by both callback methods: a token for each success and the literal "error" for each
     * failure, in the order the answers arrive.
     */
    private final List<String> answers = new ArrayList<>();
    private final AuthTokenHelper.TokenCallback callback = new AuthTokenHelper.TokenCallback() {
        @Override
        public void onToken(String token) {
            answers.add(token);
        }

        @Override
        public void onError() {
            answers.add("error");
        }
    };

    @Test
    public void theIdTokenComesFromTheSignedInUserAndALostSessionPostsTheTimeout() {
        SessionListener home = new SessionListener();
        EventBus.getDefault().register(home);
        try {
            FirebaseAuth.getInstance().signInAnonymously();
            AuthTokenHelper.requestToken(callback);
            // The token reaches the callback only after queued main-looper tasks run, so the
            // looper must be idled before asserting.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of(FirebaseAuth.getInstance().getCurrentUser().getUid()), answers);

            FirebaseAuth.getInstance().signOut();
            // No idle follows, so the two assertions below expect the error and the timeout event
            // to arrive during requestToken itself.
            AuthTokenHelper.requestToken(callback);
            assertEquals("error", answers.get(1));
            assertEquals(List.of("User is logged out"), home.timeouts);
        } finally {
            // Unregistering in finally keeps this listener off the process-wide default bus even
            // when an assertion fails.
            EventBus.getDefault().unregister(home);
        }
    }
}
