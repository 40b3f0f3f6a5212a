/*
 * Checks that events posted on the default EventBus by the sync and by AuthTokenHelper reach the
 * screens subscribed to them. A pulled card appears in Home's wallet and stops the refresh
 * spinner, and an uploaded stamp that reaches a reward shows the new-reward dialog on the open
 * card. A failed token request finishes Home, starts Home again and records a forced logout time.
 * Each test runs on SyncTestSupport's backend and WorkManager, with a fresh default bus and a
 * fully set-up Home.
 */
package events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.gson.GsonFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.telsarel.telsarel.Home;
import com.telsarel.telsarel.R;
import com.telsarel.telsarel.StampSystemMembershipActivity;
import com.telsarel.telsarel.utilities.AuthTokenHelper;
import com.telsarel.telsarel.utilities.BackendSettings;
import com.telsarel.telsarel.utilities.SyncTestSupport;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.data.MembershipDatabase;
import app.data.StampTransaction;
import app.mapper.UserPreferences;
import app.model.OtqrStampRequest;

/** What the sync and the token helper post on the one bus reaches the screens that subscribe. */
@RunWith(RobolectricTestRunner.class)
public class EventBusTest extends SyncTestSupport {
    private Home home;

    @Before
    public void startHome() throws Exception {
        // a fresh process's bus: screens of earlier tests never unregister from the default one
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        // With the static instance null, the next getDefault creates a new bus, so only this
        // test's Home and screens are subscribed.
        bus.set(null, null);
        UserPreferences.getInstance().setShowIntro(false);
        // setup() takes Home through create, start and resume, so it is subscribed before any sync
        // posts.
        home = Robolectric.buildActivity(Home.class).setup().get();
    }

    private RecyclerView wallet() {
        return home.findViewById(R.id.memberships_listView);
    }

    @Test
    public void theWalletShowsTheCardsThatTheSyncAnnounces() throws Exception {
        // The wallet is empty before any sync, so the count awaited below comes from the announced
        // card.
        assertEquals(0, wallet().getAdapter().getItemCount());
        join(101);
        sync("PullMemberships");
        await("the synced card in the wallet", () -> wallet().getAdapter().getItemCount() == 1);
        // The spinner stops only after the sync's announcement has been handled, so it is awaited
        // separately from the card.
        await("spinner released", () -> !((SwipeRefreshLayout) home.findViewById(R.id.refreshingLayout)).isRefreshing());
    }

    @Test
    public void aRewardFromAnUploadedStampIsShownOnTheOpenCard() throws Exception {
        join(101);
        sync("PullMemberships");
        // Waits for a bound view holder rather than an item count, because the next line clicks
        // its item view.
        await("the synced card in the wallet", () -> wallet().findViewHolderForAdapterPosition(0) != null);
        wallet().findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent card = shadowOf(home).getNextStartedActivity();
        assertEquals(StampSystemMembershipActivity.class.getName(), card.getComponent().getClassName());
        // Robolectric only records the started intent, so the card screen is built from it here to
        // be open and subscribed when the reward arrives.
        Robolectric.buildActivity(StampSystemMembershipActivity.class, card).setup();

        // three stamps already on the card; the fourth, sent offline, reaches the bonus reward
        new app.membership.ApiClient.ApiClientBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(),
                request -> request.getHeaders().setAuthorization(uid)).setRootUrl(BackendSettings.rootUrl).build()
                .insertStampsQr(new OtqrStampRequest().setBusinessID(101L).setMemTransactionUUID("s-3").setStamps(3)).execute();
        // The offline fourth stamp, saved locally so that the MembershipTransaction branch uploads
        // it.
        StampTransaction stamp = new StampTransaction();
        stamp.setId("s-4");
        stamp.setBusinessId(101L);
        stamp.setEndUserId(uid);
        stamp.setType("Stamps_QR");
        stamp.setStatus(1);
        stamp.setStampsCount(1);
        stamp.setQrNumber(9L);
        stamp.setQrId("4");
        MembershipDatabase.saveTransaction(stamp);
        // No dialog exists yet, so the one awaited later can only come from this sync.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        sync("MembershipTransaction");
        await("new reward dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's text must equal the new_reward_message string resource.
        assertEquals(home.getString(R.string.new_reward_message), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void aLostSessionSignsHomeOut() {
        // Drains the intents that Home started during setup, so the assertion at the end sees only
        // the restart of Home.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // the activities that Home started on its way up
        }
        // With no signed-in user, the token request below must fail.
        FirebaseAuth.getInstance().signOut();
        boolean[] failed = {false};
        AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
            @Override
            public void onToken(String token) {
            }

            @Override
            public void onError() {
                failed[0] = true;
            }
        });
        // Delivery of the callback and of the timeout event to Home happens when the main looper
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(failed[0]);
        // Home reacts to the lost session by finishing itself and starting a new Home.
        assertTrue(home.isFinishing());
        assertEquals(Home.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // A forced logout time of 0 would mean Home did not record the sign-out.
        assertFalse(UserPreferences.getInstance().getForcedLogoutTime() == 0);
    }
}
