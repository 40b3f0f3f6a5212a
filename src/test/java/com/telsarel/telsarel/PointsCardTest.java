/*
 * Exercises the points-based membership card from end to end. Before each test a fresh backend is
 * started and a membership for business 102 is created there; it is copied into MembershipDatabase
 * along with that business's rewards and stores. PointSystemMembershipActivity is then opened with
 * the wallet's extras. Helpers set balances on both sides, feed scanner answers into the card and
 * read the local row. That lets each test check what the screen shows, what the backend recorded
 * and what is still waiting for sync. Most checks go through await because the card loads its data
 * off the main thread.
 */
package com.telsarel.telsarel;

import static com.telsarel.telsarel.JoinTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.gson.GsonFactory;
import com.google.gson.JsonObject;
import com.huawei.hms.ml.scan.HmsScan;
import com.telsarel.telsarel.percentagechartview.PercentageChartView;
import com.telsarel.telsarel.utilities.BackendSettings;
import com.telsarel.telsarel.utilities.TaskUIService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import app.data.MembershipDatabase;
import app.data.StampCard;
import app.loyalty.RewardItem;
import app.loyalty.StoreEntity;
import app.mapper.EntityMapper;
import backend.LoyaltyBackend;

/**
 * The points card (Points_QR) against the backend stand-in: the grocer (102, rewards of 100 and
 * 250 points, 20 feedback points, 50 referral points) is joined at the backend, kept locally as
 * the sync keeps it, and opened with the extras the memberships wallet puts.
 */
@RunWith(RobolectricTestRunner.class)
public class PointsCardTest {
    /**
     * The business every test uses: it keys the membership, the local rows and the lookups in the
     * backend's memberships.
     */
    private static final long GROCER = 102;

    private LoyaltyBackend backend;
    /**
     * The signed-in user's ID. It authorizes the business API calls and keys local membership
     * lookups.
     */
    private String uid;

    @Before
    public void setUp() throws Exception {
        backend = JoinTestSupport.startBackend();
        uid = JoinTestSupport.uid();
        // The membership is created at the backend first and then stored locally through the
        // mapper, so both sides start with the same card.
        MembershipDatabase.saveMembership(EntityMapper.toStampCardFromDetails(JoinTestSupport.joinOnServer(GROCER), 0));
        // This client sends the uid as the Authorization header and uses BackendSettings.rootUrl,
        // so it reaches the same backend; the rewards and stores it returns are saved locally as
        // the sync would save them.
        app.businessapi.ApiClient business = new app.businessapi.ApiClient.ApiClientBuilder(AndroidHttp.newCompatibleTransport(),
                new GsonFactory(), r -> r.getHeaders().setAuthorization(uid)).setRootUrl(BackendSettings.rootUrl).build();
        for (RewardItem reward : business.membershipRewardPointsByBusiness(GROCER).execute().getItems()) {
            MembershipDatabase.saveReward(EntityMapper.toRewardFromItem(reward));
        }
        for (StoreEntity store : business.stores(GROCER).execute().getItems()) {
            MembershipDatabase.saveStore(EntityMapper.toStoreFromEntity(store), store.getId());
        }
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Gives the member points at the backend and on the local card, as a finished sync leaves them. */
    private void points(long balance) {
        // Writing the balance at the backend and in the local row keeps the two in agreement,
        // which is the state the card expects after a sync.
        serverCard().addProperty("pointsBalance", balance);
        // A raw SQL update sets only points_balance on the business's row and leaves every other
        // column as the join left it.
        MembershipDatabase.getInstance().getDatabase().execSQL("UPDATE membership SET points_balance = ? WHERE business_id = ?",
                new Object[]{balance, GROCER});
        MembershipDatabase.getInstance().close();
    }

    private JsonObject serverCard() {
        // Looks for the backend membership of business 102; if none exists the test fails with an
        // AssertionError instead of getting null.
        for (com.google.gson.JsonElement m : backend.data().getAsJsonArray("memberships")) {
            if (m.getAsJsonObject().get("_business").getAsLong() == GROCER) return m.getAsJsonObject();
        }
        throw new AssertionError("no membership");
    }

    /** Opens the card as the memberships wallet does, with the membership row as extras. */
    private PointSystemMembershipActivity open() {
        Intent intent = JoinTestSupport.cardIntent(PointSystemMembershipActivity.class, GROCER);
        // setup runs the activity through create, start and resume, so its views exist when the
        // test reads them.
        ActivityController<PointSystemMembershipActivity> controller = Robolectric.buildActivity(PointSystemMembershipActivity.class, intent).setup();
        return controller.get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        View v = a.findViewById(id);
        // isShown is false when the view or any ancestor is not visible, so both a failed lookup
        // and a hidden page count as not shown.
        return v != null && v.isShown();
    }

    /** Hands the scanner's answer back to the card, as QRCodeScanner finishes. */
    private static void scan(PointSystemMembershipActivity card, Intent data) {
        // The scan button must start QRCodeScanner for a result; the test then delivers data as
        // the scanner's RESULT_OK answer, without any camera.
        card.findViewById(R.id.qr_code_scanner).performClick();
        Intent scanner = shadowOf(card).getNextStartedActivityForResult().intent;
        assertEquals(QRCodeScanner.class.getName(), scanner.getComponent().getClassName());
        shadowOf(card).receiveResult(scanner, Activity.RESULT_OK, data);
    }

    private static Intent qr(String text) {
        // The card reads the scan from the SCAN_RESULT extra as an HmsScan that is marked as a QR
        // code.
        return new Intent().putExtra("SCAN_RESULT", new HmsScan(text, HmsScan.QRCODE_SCAN_TYPE));
    }

    private StampCard local() {
        // Reads the row again on every call, so assertions see whatever the card has written since
        // it opened.
        return MembershipDatabase.getMembership(uid, GROCER);
    }

    @Test
    public void showsBalanceAndProgressTowardTheNextReward() throws Exception {
        // With 40 points no reward is reached. The first-reward block is gone and the second block
        // tracks the 100-point reward, so 40 of 100 gives progress 40.
        points(40);
        PointSystemMembershipActivity card = open();
        await(() -> shown(card, R.id.home_linearLayout));
        assertEquals("40", text(card, R.id.points_textView));
        assertEquals(View.GONE, card.findViewById(R.id.first_reward_constraintLayout).getVisibility());
        assertEquals("Fruit basket", text(card, R.id.second_reward_description_textView));
        assertEquals("40 / 100 points", text(card, R.id.second_reward_point_textView));
        assertEquals(40, ((PercentageChartView) card.findViewById(R.id.second_reward_percentageView)).getProgress());

        // Tapping a reward that has not been reached opens a dialog with the not-completed title
        // instead of redeeming it.
        card.findViewById(R.id.second_reward_constraintLayout).performClick();
        assertEquals(card.getString(R.string.not_completed_reward_clicked_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void redeemsTheReachedRewardForAVoucher() throws Exception {
        // 120 points reach the 100-point reward, so it moves into the first block and the
        // 250-point reward becomes the next target.
        points(120);
        PointSystemMembershipActivity card = open();
        await(() -> shown(card, R.id.first_reward_constraintLayout));
        assertEquals("Fruit basket", text(card, R.id.first_reward_description_textView));
        assertEquals("10 EUR voucher", text(card, R.id.second_reward_description_textView));

        // Redeeming starts the voucher screen for a result and takes the reward's cost at the
        // backend: 120 - 100 leaves 20.
        card.findViewById(R.id.first_reward_constraintLayout).performClick();
        await(() -> shadowOf(card).peekNextStartedActivityForResult() != null);
        Intent voucher = shadowOf(card).getNextStartedActivityForResult().intent;
        assertEquals(MembershipPointSystemReward.class.getName(), voucher.getComponent().getClassName());
        assertEquals(20, serverCard().get("pointsBalance").getAsLong());

        MembershipPointSystemReward reward = Robolectric.buildActivity(MembershipPointSystemReward.class, voucher).setup().get();
        // The voucher screen shows the code it was given and sets RESULT_OK as soon as it is
        // created, before anything is tapped.
        assertTrue(text(reward, R.id.voucher_code_textView).startsWith("V"));
        assertEquals("Fruit basket", text(reward, R.id.reward_description_textView));
        assertEquals(Activity.RESULT_OK, shadowOf(reward).getResultCode());

        // OK brings the backend's balance in before the card reloads
        reward.findViewById(R.id.ok).performClick();
        await(reward::isFinishing);
        assertEquals(20, local().getPointsBalance().longValue());
        // Handing the voucher result back to the card makes it reload and show the new balance of
        // 20.
        shadowOf(card).receiveResult(voucher, Activity.RESULT_OK, null);
        await(() -> "20".equals(text(card, R.id.points_textView)));
    }

    @Test
    public void rewardsTabSendsUnsyncedPointsBeforeRedeeming() throws Exception {
        // With 90 points on the card, this QR adds 20 points that stay local as unsynced until an
        // upload.
        points(90);
        PointSystemMembershipActivity card = open();
        scan(card, qr("http://www.loyalty-app.example/qr?1&102&QR7&3&20&REF7"));
        await(() -> local().getLocalPointsNotSynced() == 20);

        ((ViewPager) card.findViewById(R.id.viewpager)).setCurrentItem(1);
        ListView rewards = card.findViewById(R.id.rewards_listView);
        // 90 + 20 held: the 100-point reward is reached, the 250-point one is not
        await(() -> rewards.isShown() && rewards.getChildCount() == 3
                && rewards.getChildAt(0).findViewById(R.id.completed_reward_constraintLayout).isShown()
                && rewards.getChildAt(1).findViewById(R.id.not_completed_reward_constraintLayout).isShown());

        // Redeeming from the list first uploads the 20 held points and then redeems at the
        // backend: 90 + 20 - 100 = 10.
        rewards.performItemClick(rewards.getChildAt(0), 0, 0);
        await(() -> shadowOf(card).peekNextStartedActivityForResult() != null);
        assertEquals(MembershipPointSystemReward.class.getName(),
                shadowOf(card).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(10, serverCard().get("pointsBalance").getAsLong());
        // the card took the backend's balance after the upload; nothing is left to sync
        assertEquals(0, local().getLocalPointsNotSynced().longValue());
        // The local balance shows 110, the uploaded total from before the redemption, while the
        // backend already shows 10.
        assertEquals(110, local().getPointsBalance().longValue());
    }

    @Test
    public void scanningAPointsQrStoresThePointsAndStartsTheSync() throws Exception {
        // A new card starts at 0, so the 15 points from this QR are the whole balance shown, and
        // they are still counted as unsynced.
        PointSystemMembershipActivity card = open();
        await(() -> shown(card, R.id.home_linearLayout));
        scan(card, qr("http://www.loyalty-app.example/qr?i=102-QR9-4-15-REF9"));
        await(() -> "15".equals(text(card, R.id.points_textView)));
        assertEquals(15, local().getLocalPointsNotSynced().longValue());
        // Storing the points starts TaskUIService with the MembershipTransaction flag, which is
        // the sync that uploads them.
        Intent sync = shadowOf(card).getNextStartedService();
        assertEquals(TaskUIService.class.getName(), sync.getComponent().getClassName());
        assertTrue(sync.getBooleanExtra("MembershipTransaction", false));
    }

    @Test
    public void aPointsQrOfAnotherBusinessIsRefused() throws Exception {
        PointSystemMembershipActivity card = open();
        // This QR names business 101 rather than the card's 102, so the card refuses it with a
        // toast and stores nothing.
        scan(card, qr("http://www.loyalty-app.example/qr?1&101&QR1&1&10&REF1"));
        assertEquals(card.getString(R.string.qr_other_business), ShadowToast.getTextOfLatestToast());
        assertEquals(0, local().getLocalPointsNotSynced().longValue());

        // a QR that is not the app's leaves the card shown
        scan(card, qr("https://shop.example/page?id=1"));
        assertEquals(card.getString(R.string.non_telsarel_qr), ShadowToast.getTextOfLatestToast());
        // The pager is still displayed, so a foreign QR neither closes nor replaces the card.
        assertTrue(shown(card, R.id.viewpager));
    }

    @Test
    public void scanningAPromotionAddsItsPoints() throws Exception {
        PointSystemMembershipActivity card = open();
        await(() -> shown(card, R.id.home_linearLayout));
        // A promotion QR raises the local balance directly, here from 0 to 30.
        scan(card, qr("http://www.loyalty-app.example/qr?p=PROMO-GROCER"));
        await(() -> "30".equals(text(card, R.id.points_textView)));
        assertEquals(30, local().getPointsBalance().longValue());

        // the promotion's one use is taken: a second scan is refused
        scan(card, qr("http://www.loyalty-app.example/qr?p=PROMO-GROCER"));
        // The refusal arrives as a dialog with the promotion_used message, and the balance stays
        // at 30.
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(card.getString(R.string.promotion_used),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.telsarel_message)).getText().toString());
        assertEquals(30, local().getPointsBalance().longValue());
    }

    @Test
    public void aTypedVoucherCodeAddsItsPoints() throws Exception {
        PointSystemMembershipActivity card = open();
        await(() -> shown(card, R.id.home_linearLayout));
        // QRCodeScanner hands a typed code back as a link with c=<code>
        scan(card, new Intent().putExtra("qrURL", "https://stampcard.example/?c=WELCOME5"));
        // Once the card has handled the link, the code's 5 points are in the local balance.
        await(() -> "5".equals(text(card, R.id.points_textView)));
        assertEquals(5, local().getPointsBalance().longValue());
    }

    @Test
    public void feedbackEarnsTheFeedbackPoints() throws Exception {
        // At 40 points the feedback entry is offered and shows the business's 20 feedback points
        // as +20.
        points(40);
        PointSystemMembershipActivity card = open();
        await(() -> shown(card, R.id.feedback_linearLayout));
        assertEquals("+20", text(card, R.id.feedback_points_textView));
        card.findViewById(R.id.feedback_linearLayout).performClick();
        await(() -> shadowOf(card).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(card).getNextStartedActivityForResult().intent;
        // The card hands the feedback reward to the form in the feedbackPoints extra.
        assertEquals(20, request.getIntExtra("feedbackPoints", 0));

        PointSystemFeedbackActivity feedback = Robolectric.buildActivity(PointSystemFeedbackActivity.class, request).setup().get();
        await(() -> shown(feedback, R.id.scrollView));
        // Only these three rating bars are set, and submitting with them is enough for the form to
        // finish.
        for (int id : new int[]{R.id.first_answer, R.id.second_answer, R.id.fourth_answer}) {
            ((RatingBar) feedback.findViewById(id)).setRating(5);
        }
        feedback.findViewById(R.id.feedback_button).performClick();
        await(feedback::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(feedback).getResultCode());
        // The form credits the points locally before the card gets its result: 40 + 20 = 60.
        assertEquals(60, local().getPointsBalance().longValue());

        // Passing the form's result intent back makes the card show 60 at once and open a dialog
        // with +20.
        shadowOf(card).receiveResult(request, Activity.RESULT_OK, shadowOf(feedback).getResultIntent());
        assertEquals("60", text(card, R.id.points_textView));
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("+20", ((TextView) done.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void feedbackIsOfferedOnlyWhenItIsDue() throws Exception {
        // due a day (in ms) after the last feedback, which was just now
        MembershipDatabase.getInstance().getDatabase().execSQL("UPDATE membership SET feedback_last_date = ?, "
                + "business_feedback_frequency = 86400000 WHERE business_id = ?", new Object[]{System.currentTimeMillis(), GROCER});
        MembershipDatabase.getInstance().close();
        // The last feedback is now and the frequency is one day, so the feedback entry is hidden
        // while the referral entry still shows its 50 points.
        PointSystemMembershipActivity card = open();
        await(() -> shown(card, R.id.referral_linearLayout));
        assertEquals(View.GONE, card.findViewById(R.id.feedback_linearLayout).getVisibility());
        assertEquals("+50", text(card, R.id.referral_points_textView));
    }

    @Test
    public void referringAFriendSharesALink() throws Exception {
        PointSystemMembershipActivity card = open();
        await(() -> shown(card, R.id.referral_linearLayout));
        card.findViewById(R.id.referral_linearLayout).performClick();
        // The referral entry starts PointSystemReferActivity directly, not for a result.
        Intent request = shadowOf(card).getNextStartedActivity();
        assertEquals(PointSystemReferActivity.class.getName(), request.getComponent().getClassName());

        PointSystemReferActivity refer = Robolectric.buildActivity(PointSystemReferActivity.class, request).setup().get();
        // The description is the referral_description_points resource filled with the reward text
        // and 50.
        assertEquals(refer.getString(R.string.referral_description_points, "50 bonus points", 50), text(refer, R.id.referral_textView));
        refer.findViewById(R.id.referral_button_textView).performClick();
        await(() -> shadowOf(refer).peekNextStartedActivity() != null);
        // Sharing goes through a chooser that wraps the share intent; the shared text begins with
        // the join phrase and the app's link scheme.
        Intent chooser = shadowOf(refer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Join Green Grocer with this link telsarel-link://"));
    }

    @Test
    public void messagesTabListsTheBusinessMessages() throws Exception {
        PointSystemMembershipActivity card = open();
        ((ViewPager) card.findViewById(R.id.viewpager)).setCurrentItem(2);
        ListView messages = card.findViewById(R.id.message_listView);
        // More than two entries means the business's messages have loaded, and the first entry is
        // read as a Message2.
        await(() -> messages != null && messages.isShown() && messages.getAdapter().getCount() > 2);
        assertEquals("Summer fruit", ((models.Message2) messages.getAdapter().getItem(0)).getTitle());

        // with no messages, the empty text replaces the loading bar
        synchronized (backend) {
            // Gson's asList is a view backed by the array, so removeIf deletes every message for
            // business 102 from the backend's data before a second card is opened.
            backend.data().getAsJsonArray("messages").asList().removeIf(m -> m.getAsJsonObject().get("businessID").getAsLong() == GROCER);
        }
        PointSystemMembershipActivity empty = open();
        ((ViewPager) empty.findViewById(R.id.viewpager)).setCurrentItem(2);
        await(() -> shown(empty, R.id.no_messages_textView));
    }

    @Test
    public void deletingTheMembershipEndsItAtTheBackend() throws Exception {
        PointSystemMembershipActivity card = open();
        ((ViewPager) card.findViewById(R.id.viewpager)).setCurrentItem(3);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        card.findViewById(R.id.delete_membership).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        // Confirming with btn_yes ends the membership, and the wait then looks for the result
        // dialog's title.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title) != null);
        // The local row and the backend's card must both show status 2 afterwards.
        assertEquals(2, local().getMembershipStatusId().longValue());
        assertEquals(2, serverCard().get("status").getAsLong());
        assertEquals(card.getString(R.string.membership_deleted_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
    }
}
