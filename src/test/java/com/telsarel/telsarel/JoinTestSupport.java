package com.telsarel.telsarel;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.firebase.auth.FirebaseAuth;
import com.telsarel.telsarel.utilities.BackendSettings;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import backend.LoyaltyBackend;

/** Backend stand-in, an anonymous user, and waiting for the screens' AsyncTasks. */
final class JoinTestSupport {
    private JoinTestSupport() {
    }

    static LoyaltyBackend startBackend() throws IOException {
        LoyaltyBackend backend = LoyaltyBackend.start();
        BackendSettings.rootUrl = backend.rootUrl();
        FirebaseAuth.getInstance().signInAnonymously();
        return backend;
    }

    static String uid() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** Runs the main looper until the condition holds (background tasks post back to it). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}
