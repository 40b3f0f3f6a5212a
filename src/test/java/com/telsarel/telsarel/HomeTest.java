/*
 * Drives the Home activity under Robolectric through first start, its tabs, sign-in, sign-out,
 * forced update and a card's notification limit, against a backend object held by HomeRun whose
 * JSON data the tests edit directly. Most tests first fake an earlier run: an anonymous sign-in
 * with the intro marked as seen. They then create memberships through MembershipApi as that user
 * and launch Home from the launcher intent. Loads happen asynchronously, so each check waits with
 * HomeRun.await or HomeRun.settle before reading views. Backend data is edited inside synchronized
 * blocks on HomeRun.backend. Results are checked through the next started activity and its extras,
 * visible texts, and values written back to the backend.
 */
package com.telsarel.telsarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import java.util.Arrays;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.firebase.ui.auth.IdpResponse;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import api.MembershipApi;
import app.data.MembershipDatabase;
import app.mapper.UserPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The start and home jobs (S1-S10), run from the launcher against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Runs before every test, so both the API helper and the app's own requests have a backend to
     * reach; stopBackend after each test shuts it down again.
     */
    @Before
    public void startBackend() throws Exception {
        HomeRun.start();
    }

    @After
    public void stopBackend() {
        HomeRun.stop();
    }

    /** An earlier run: signed in anonymously, intro seen. */
    private static String earlierRun() {
        // Every test that calls this starts from a signed-in user rather than from the sign-in
        // Home performs on a first run.
        FirebaseAuth.getInstance().signInAnonymously();
        // With the intro flag off, Home opens straight to its tabs instead of finishing and
        // starting Intro, as the first-run test shows it does.
        UserPreferences.getInstance().setShowIntro(false);
        // The returned uid keys both the API calls and the local database lookups in the tests.
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    private static MembershipApi membershipApi(String uid) {
        // Each request's Authorization header is set to the uid itself, the same string that
        // membershipOnBackend later compares with endUserID.
        return new MembershipApi.MembershipApiBuilder(new NetHttpTransport(), new GsonFactory(),
                request -> request.getHeaders().setAuthorization(uid)).build();
    }

    private static Home home() {
        // Launching from the launcher intent reproduces a cold start of the app each time.
        return HomeRun.launch(HomeRun.launcherIntent());
    }

    private static void showTab(Home home, int tab) {
        ((ViewPager) home.findViewById(R.id.container)).setCurrentItem(tab, false);
        // setCurrentItem with smooth scrolling off switches at once; settling lets the new tab's
        // fragment attach and load before its views are looked up.
        HomeRun.settle();
    }

    @Test
    public void firstRunShowsIntroThenHomeWithMemberships() {
        Home first = home();
        Intent intro = HomeRun.nextStartedActivity();
        // On a first run Home finishes itself and hands over to Intro, already holding an
        // anonymous user.
        assertTrue(first.isFinishing());
        assertEquals(Intro.class.getName(), intro.getComponent().getClassName());
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());

        Activity introScreen = HomeRun.launch(intro);
        // Tapping the intro library's done button must clear the show-intro flag.
        introScreen.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        assertFalse(UserPreferences.getInstance().getShowIntro());

        Home home = HomeRun.launch(HomeRun.nextStartedActivity());
        // Home opened after the intro must land on page 1, the tab labelled tab_2_title.
        assertEquals(1, ((ViewPager) home.findViewById(R.id.container)).getCurrentItem());
        assertTrue(HomeRun.visibleTexts(home.getWindow().getDecorView()).contains(home.getString(R.string.tab_2_title)));
    }

    @Test
    public void walletShowsSyncedCardsAndOpensTheirScreen() throws Exception {
        String uid = earlierRun();
        membershipApi(uid).addOrReactivateMembership(101L, 4).execute();
        membershipApi(uid).addOrReactivateMembership(102L, 4).execute();
        membershipApi(uid).addOrReactivateMembership(103L, 4).execute();

        Home home = home();
        RecyclerView grid = home.findViewById(R.id.memberships_listView);
        // Waits for both the adapter count and the laid-out children, because clicking below needs
        // real child views, not only adapter items.
        HomeRun.await(() -> grid.getAdapter().getItemCount() == 3 && grid.getChildCount() == 3);
        // Sync has also copied the cards into the local database, not only into the grid.
        assertNotNull(MembershipDatabase.getMembership(uid, 102L));

        // each card type opens its own screen: QR stamps, QR points, physical stamps
        Object[][] cards = {{"grocer", "Green Grocer", PointSystemMembershipActivity.class, 102L},
                {"coffee", "Corner Coffee", StampSystemMembershipActivity.class, 101L}, {"book", "Book Nook", Membership2.class, 103L}};
        // Each row holds a filter text, the card name that must be shown, the screen the click
        // must start, and that card's business id.
        for (Object[] c : cards) {
            ((EditText) home.findViewById(R.id.memberships_search_filter_editText)).setText((String) c[0]);
            // Waits until the filter leaves exactly one card and it is the expected one, so child
            // 0 is the card to click.
            HomeRun.await(() -> grid.getAdapter().getItemCount() == 1 && grid.getChildCount() == 1
                    && HomeRun.visibleTexts(grid).contains(c[1]));
            grid.getChildAt(0).performClick();
            // Reading the next started activity consumes it, so each pass sees only the intent
            // from its own click.
            Intent card = shadowOf(home).getNextStartedActivity();
            assertEquals(((Class<?>) c[2]).getName(), card.getComponent().getClassName());
            // With 0 as the default, a missing business_id extra fails as a wrong value instead of
            // throwing.
            assertEquals(c[3], card.getLongExtra("business_id", 0));
        }
    }

    @Test
    public void rewardsTabShowsVouchersFromTheBackend() throws Exception {
        String uid = earlierRun();
        membershipApi(uid).addOrReactivateMembership(102L, 4).execute();
        synchronized (HomeRun.backend) {
            // 100 points is the balance the voucher created next spends, per the later points test
            // that sees the balance fall from 100 to 0.
            membershipOnBackend(uid, 102L).addProperty("pointsBalance", 100);
        }
        // the user turned 100 points into a "Fruit basket" voucher on another device
        membershipApi(uid).createPointSystemRewardReceived(102L, 211L).execute();

        Home home = home();
        showTab(home, 0);
        ListView rewards = home.findViewById(R.id.rewards_listView);
        // Waits for one row in total: the single voucher, shown with its business name and reward
        // name.
        HomeRun.await(() -> rewards.getCount() == 1);
        assertTrue(HomeRun.visibleTexts(rewards).containsAll(Arrays.asList("Green Grocer", "Fruit basket")));

        // a refresh that cannot reach the server says so, instead of showing no rewards
        HomeRun.backend.stop();
        // The rewards tab's fragment is found among the attached fragments; get() throws if it is
        // absent, which also fails the test.
        RewardsFragment tab = (RewardsFragment) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RewardsFragment).findFirst().get();
        // Calling loadRewards directly forces a refresh now that the backend is stopped.
        tab.loadRewards();
        HomeRun.await(() -> tab.messageFrame.getVisibility() == View.VISIBLE);
    }

    @Test
    public void pointsRewardTapGetsAVoucher() throws Exception {
        String uid = earlierRun();
        membershipApi(uid).addOrReactivateMembership(102L, 4).execute();
        synchronized (HomeRun.backend) {
            membershipOnBackend(uid, 102L).addProperty("pointsBalance", 100);
        }
        Home first = home();
        // The first launch must sync the 100-point balance into one available reward in the local
        // database before the screen is closed.
        HomeRun.await(() -> MembershipDatabase.getAvailableRewards(uid).getCount() == 1);
        first.finish();

        // A second launch then lists a reward that is already stored locally.
        Home home = home();
        showTab(home, 0);
        ListView rewards = home.findViewById(R.id.rewards_listView);
        // Waits on child views, not adapter count, because performItemClick needs the row's view.
        HomeRun.await(() -> rewards.getChildCount() == 1);
        assertTrue(HomeRun.visibleTexts(rewards).contains("Fruit basket"));
        rewards.performItemClick(rewards.getChildAt(0), 0, 0);
        Intent voucher = HomeRun.nextStartedActivity();
        assertEquals(MembershipPointSystemReward.class.getName(), voucher.getComponent().getClassName());
        // The voucher screen must receive a code from the backend.
        assertNotNull(voucher.getStringExtra("voucherCode"));
        // Redeeming spends the whole balance: 100 points before, 0 after.
        assertEquals(0, membershipOnBackend(uid, 102L).get("pointsBalance").getAsInt());
    }

    @Test
    public void messagesTabShowsMessagesOfTheUsersBusinesses() throws Exception {
        String uid = earlierRun();
        membershipApi(uid).addOrReactivateMembership(101L, 4).execute();
        // a business with no colour: its messages show the logo on no background
        synchronized (HomeRun.backend) {
            for (JsonElement business : HomeRun.backend.data().getAsJsonArray("businesses")) {
                // Drops backgroundColor from business 101 in the backend data before Home fetches
                // it.
                if (business.getAsJsonObject().get("id").getAsLong() == 101L) business.getAsJsonObject().remove("backgroundColor");
            }
        }

        Home home = home();
        showTab(home, 2);
        ListView messages = home.findViewById(R.id.message_listView);
        // Waits until the messages list has loaded at least one item.
        HomeRun.await(() -> messages.getCount() > 0);
        assertTrue(HomeRun.visibleTexts(messages).contains("Double stamps Monday"));

        EditText search = home.findViewById(R.id.messages_search_filter_editText);
        search.setText("harbour");
        // Sends the keyboard's search action, which is how this tab applies its filter text.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The filter must narrow the inbox to exactly the one message that matches.
        HomeRun.await(() -> messages.getCount() == 1 && HomeRun.visibleTexts(messages).contains("New harbour shop"));
    }

    @Test
    public void messagesTabShowsTheEmptyInbox() {
        // The user has no memberships, so the inbox must show the no_messages text instead of a
        // list.
        earlierRun();
        Home home = home();
        showTab(home, 2);
        HomeRun.await(() -> HomeRun.visibleTexts(home.getWindow().getDecorView()).contains(home.getString(R.string.no_messages)));
    }

    @Test
    public void forcedUpdateLeavesOnlyTheUpdateButton() {
        earlierRun();
        synchronized (HomeRun.backend) {
            // Raises the backend's force-update code, which must make Home demand an update.
            HomeRun.backend.data().getAsJsonObject("appVersion").addProperty("forceUpdateCode", 201);
        }
        Home home = home();
        // The update dialog appears only after the version check returns, hence the wait.
        HomeRun.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog update = ShadowDialog.getLatestDialog();
        // A forced update hides the later button, so the only way on is to update.
        assertEquals(View.GONE, update.findViewById(R.id.later).getVisibility());
        update.findViewById(R.id.update).performClick();
        // The update button opens the store's details URI for the app's own package.
        assertEquals("market://details?id=com.telsarel.telsarel", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void signInThenSignOut() {
        // Without earlierRun, Home does the anonymous sign-in itself.
        UserPreferences.getInstance().setShowIntro(false);
        Home home = home();
        showTab(home, 3);
        home.findViewById(R.id.login).performClick();
        // Answers the sign-in activity that the login button started with a successful provider
        // response, as the sign-in screen would on return.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new IdpResponse.Builder("google.com", "ana@example.com").setName("Ana").build().toIntent());
        HomeRun.settle();
        assertEquals("ana@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertTrue(HomeRun.visibleTexts(home.findViewById(R.id.logout).getRootView()).contains("ana@example.com"));
        // no business asked for data: the personal-data screen closes without a form
        Intent personalData = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(PersonalDataRequest.class.getName(), personalData.getComponent().getClassName());
        PersonalDataRequest nothingToAsk = HomeRun.launch(personalData);
        // With no business asking for data, the personal-data screen finishes at once and reports
        // RESULT_CANCELED.
        assertTrue(nothingToAsk.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(nothingToAsk).getResultCode());

        // Logging out must sign the user out, turn the intro back on and close Home.
        home.findViewById(R.id.logout).performClick();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(UserPreferences.getInstance().getShowIntro());
        assertTrue(home.isFinishing());
    }

    @Test
    public void lostSessionLogsOutAndOffersSignIn() {
        UserPreferences.getInstance().setShowIntro(false);
        Home home = home();
        // Keeps the anonymous uid so that the later sign-in can be shown to be a new one.
        String anonymous = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Drops the session behind the app's back.
        FirebaseAuth.getInstance().signOut();
        showTab(home, 2);
        EditText search = home.findViewById(R.id.messages_search_filter_editText);
        // A search on the messages tab sends a request that finds no signed-in user.
        search.setText("coffee");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // the sync service, still running from the start, may meet the lost session first
        HomeRun.await(home::isFinishing);

        // Home restarted after the logout signs in anonymously again, under a new uid, and shows a
        // dialog with a login button.
        HomeRun.launch(HomeRun.nextStartedActivity());
        assertFalse(anonymous.equals(FirebaseAuth.getInstance().getCurrentUser().getUid()));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.login));
    }

    @Test
    public void notificationLimitReachesTheBackend() throws Exception {
        String uid = earlierRun();
        membershipApi(uid).addOrReactivateMembership(103L, 4).execute();
        // Gives the card an expiry one day ahead, since 86,400,000 ms is 24 hours.
        synchronized (HomeRun.backend) {
            // a card that expires (Membership2 reads the expiry date as a long)
            membershipOnBackend(uid, 103L).addProperty("cardExpiryDate", System.currentTimeMillis() + 86_400_000L);
        }
        Home home = home();
        RecyclerView grid = home.findViewById(R.id.memberships_listView);
        // Waits for the single card so that child 0 exists to click.
        HomeRun.await(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        Activity card = HomeRun.launch(shadowOf(home).getNextStartedActivity());
        card.findViewById(R.id.extras).performClick();
        // Settles after each click so the next button exists before it is clicked.
        HomeRun.settle();
        card.findViewById(R.id.notifications_button_imageView).performClick();
        HomeRun.settle();

        SeekBar limit = card.findViewById(R.id.notification_seekBar);
        // The stored limit is 4 when the screen opens.
        assertEquals(4, limit.getProgress());
        limit.setProgress(7);
        // setProgress alone does not call onStopTrackingTouch, so the test calls the listener
        // itself, and that call is what sends the new limit to the backend.
        shadowOf(limit).getOnSeekBarChangeListener().onStopTrackingTouch(limit);
        // Waits until the backend's notificationsLimit for this card reads 7.
        HomeRun.await(() -> membershipOnBackend(uid, 103L).get("notificationsLimit").getAsInt() == 7);
    }

    /**
     * Scans the backend memberships for the one with this end-user id and business id and returns
     * null if none matches; callers use the result at once, so a missing membership fails the test
     * with a NullPointerException.
     */
    private static JsonObject membershipOnBackend(String uid, long businessId) {
        for (JsonElement m : HomeRun.backend.data().getAsJsonArray("memberships")) {
            JsonObject o = m.getAsJsonObject();
            if (uid.equals(o.get("endUserID").getAsString()) && o.get("_business").getAsLong() == businessId) return o;
        }
        return null;
    }
}
