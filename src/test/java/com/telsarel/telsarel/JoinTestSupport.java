/*
 * Shared setup for screen tests that build activities directly rather than through the launcher.
 * It starts the backend, signs in anonymously, joins a business on the server, builds a card
 * screen's intent from the local membership row, and waits on the main looper. startBackend must
 * run first, because joinOnServer uses the root URL it sets and uid needs the signed-in user.
 */
package com.telsarel.telsarel;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import com.google.firebase.auth.FirebaseAuth;
import com.telsarel.telsarel.utilities.BackendSettings;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.gson.GsonFactory;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import api.MembershipApi;
import app.api.model.MembershipDetails;
import app.data.MembershipDatabase;
import backend.LoyaltyBackend;

/** Backend stand-in, an anonymous user, and waiting for the screens' AsyncTasks. */
final class JoinTestSupport {
    private JoinTestSupport() {
    }

    static LoyaltyBackend startBackend() throws IOException {
        LoyaltyBackend backend = LoyaltyBackend.start();
        // Unlike HomeRun.start, this resets neither the preferences nor WorkManager.
        BackendSettings.rootUrl = backend.rootUrl();
        // a new process has a new event bus, without the subscribers of earlier runs
        org.robolectric.util.ReflectionHelpers.setStaticField(de.greenrobot.event.EventBus.class, "defaultInstance", null);
        // uid() and joinOnServer rely on this user.
        FirebaseAuth.getInstance().signInAnonymously();
        return backend;
    }

    static String uid() {
        // This throws NullPointerException when no one is signed in.
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** Joins the business on the backend, as another device of the same user would have. */
    static MembershipDetails joinOnServer(long businessId) throws IOException {
        MembershipApi api = new MembershipApi.MembershipApiBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(),
                request -> request.getHeaders().setAuthorization(uid())).setRootUrl(BackendSettings.rootUrl).build();
        // The backend's response wraps the membership, and only the membership is returned.
        return api.addOrReactivateMembership(businessId, 4).execute().getMembership();
    }

    /** Membership columns the wallet puts as long; the other integer columns go as int. */
    private static final Set<String> LONGS = new HashSet<>(Arrays.asList(("_id private_member_id update_date card_expiry_date "
            + "feedback_last_date stamp_last_date points_balance points_received_after_last_feedback total_points_received business_id "
            + "bonus_membership_reward_stamps_id membership_reward_stamps_id total_stamps_received business_feedback_frequency "
            + "business_feedback_reactivation_points business_card_valid_for business_stamp_frequency business_business_group_id "
            + "business_bonus_membership_reward_stamps_id business_membership_reward_stamps_id local_points_not_synced "
            + "local_reward_expired_notification_date").split(" ")));

    /** The card screen's intent, with the membership row as extras, as the wallet builds it. */
    static Intent cardIntent(Class<? extends Activity> screen, long businessId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        // Reads the one row for the current user and business; every column becomes an extra under
        // its column name.
        try (Cursor c = MembershipDatabase.getInstance().getDatabase().query("membership", null,
                "end_user_id = ? AND business_id = ?", new String[]{uid(), String.valueOf(businessId)}, null, null, null)) {
            // Fails when the user has not joined that business locally.
            assertTrue(c.moveToFirst());
            for (int i = 0; i < c.getColumnCount(); i++) {
                String k = c.getColumnName(i);
                int type = c.getType(i);
                // Strings and blobs go by their stored type. Any other column is a long if it is
                // named in LONGS, otherwise an int; so business_id is put as a long, and
                // getLongExtra("business_id", 0) finds it.
                if (type == Cursor.FIELD_TYPE_STRING) intent.putExtra(k, c.getString(i));
                else if (type == Cursor.FIELD_TYPE_BLOB) intent.putExtra(k, c.getBlob(i));
                else if (LONGS.contains(k)) intent.putExtra(k, c.getLong(i));
                else intent.putExtra(k, c.getInt(i));
            }
        } finally {
            // The database is closed even when the assertion fails; the cursor is closed first,
            // because try-with-resources ends before finally runs.
            MembershipDatabase.getInstance().close();
        }
        return intent;
    }

    /** Runs the main looper until the condition holds (background tasks post back to it). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition before each round, for at most 1000 rounds of idle plus a 20 ms
        // sleep, about 20 s. Unlike HomeRun.await, started services are not run.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle, then the assertion fails if the condition still does not hold.
        shadowOf(getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}
