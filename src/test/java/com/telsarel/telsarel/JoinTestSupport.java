package com.telsarel.telsarel;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.firebase.auth.FirebaseAuth;
import com.squareup.picasso.PicassoProvider;
import com.telsarel.telsarel.utilities.BackendSettings;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.gson.GsonFactory;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import api.MembershipApi;
import app.api.model.MembershipDetails;
import backend.LoyaltyBackend;

/** Backend stand-in, an anonymous user, and waiting for the screens' AsyncTasks. */
final class JoinTestSupport {
    private JoinTestSupport() {
    }

    static LoyaltyBackend startBackend() throws IOException {
        LoyaltyBackend backend = LoyaltyBackend.start();
        BackendSettings.rootUrl = backend.rootUrl();
        FirebaseAuth.getInstance().signInAnonymously();
        // what Android does with the provider that the manifest declares for Picasso
        Robolectric.setupContentProvider(PicassoProvider.class);
        return backend;
    }

    static String uid() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** Joins the business on the backend, as another device of the same user would have. */
    static MembershipDetails joinOnServer(long businessId) throws IOException {
        MembershipApi api = new MembershipApi.MembershipApiBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(),
                request -> request.getHeaders().setAuthorization(uid())).setRootUrl(BackendSettings.rootUrl).build();
        return api.addOrReactivateMembership(businessId, 4).execute().getMembership();
    }

    /** Runs the main looper until the condition holds (background tasks post back to it). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}
