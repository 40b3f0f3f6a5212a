/*
 * Covers the stamp-card screens: the QR stamp card, the physical stamp card and the card opened
 * from a push. Each is opened with the wallet's extras for a membership created at a freshly
 * started backend. setUp points BackendSettings.rootUrl at that backend and signs in anonymously
 * with Firebase so that requests carry a uid, and join creates a membership through MembershipApi
 * and saves it locally. Helpers put rewards, stamp shapes and stores into MembershipDatabase, feed
 * scanner answers back and fake a five-finger stamp press. The local await polls the main looper
 * for about five seconds.
 */
package com.telsarel.telsarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.gson.GsonFactory;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.huawei.hms.ml.scan.HmsScan;
import com.telsarel.telsarel.utilities.BackendSettings;
import com.telsarel.telsarel.utilities.TaskUIService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import api.MembershipApi;
import app.data.MembershipDatabase;
import app.data.MembershipRewardReceived;
import app.data.Stamp;
import app.data.StampCard;
import app.data.Store;
import app.mapper.EntityMapper;
import backend.LoyaltyBackend;
import models.Message2;

/**
 * The stamp-card screens against the backend stand-in: a card is joined at the backend and kept
 * in the local database as the join screen does, then opened with the extras the memberships
 * wallet puts (one extra per membership column).
 */
@RunWith(RobolectricTestRunner.class)
public class StampCardsTest {
    /**
     * COFFEE backs the QR card and most tests; BOOKS backs the physical card.
     */
    private static final long COFFEE = 101, BOOKS = 103;

    private LoyaltyBackend backend;
    private String uid;

    @Before
    public void setUp() throws Exception {
        backend = LoyaltyBackend.start();
        // Setting rootUrl here lets code that builds its clients from BackendSettings reach this
        // backend; it has to happen before any screen opens.
        BackendSettings.rootUrl = backend.rootUrl();
        FirebaseAuth.getInstance().signInAnonymously();
        // The uid is read straight after sign-in. It authorizes MembershipApi calls and keys local
        // lookups.
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Joins the business at the backend and saves the returned card locally. */
    private StampCard join(long businessId) throws Exception {
        // The client sets the uid as the Authorization header on each request and targets this
        // test's backend.
        MembershipApi api = new MembershipApi.MembershipApiBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(),
                r -> r.getHeaders().setAuthorization(uid)).setRootUrl(backend.rootUrl()).build();
        // The membership returned by addOrReactivateMembership is mapped to a StampCard and saved
        // locally, as the join screen does.
        StampCard card = EntityMapper.toStampCardFromDetails(api.addOrReactivateMembership(businessId, 10).execute().getMembership(), 0);
        MembershipDatabase.saveMembership(card);
        return card;
    }

    /** The card screen's intent, with the membership row as extras, as the wallet builds it. */
    private Intent card(Class<? extends Activity> screen, long businessId) {
        return JoinTestSupport.cardIntent(screen, businessId);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Runs up to 500 rounds of a 10 ms sleep followed by pending main-looper work, stopping
        // early once the condition holds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The final check fails the test if the condition never held, which takes about five
        // seconds of polling.
        assertTrue(done.getAsBoolean());
    }

    private static int shown(ImageView v) {
        // Returns the resource ID the view's drawable was created from, so tests can compare
        // drawables by resource.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    private StampSystemMembershipActivity openQrCard() throws Exception {
        StampSystemMembershipActivity a = Robolectric.buildActivity(StampSystemMembershipActivity.class,
                card(StampSystemMembershipActivity.class, COFFEE)).setup().get();
        // Returns only once the home layout exists and is shown, so a card that never shows it
        // fails here.
        await(() -> a.findViewById(R.id.home_linearLayout) != null && a.findViewById(R.id.home_linearLayout).isShown());
        return a;
    }

    /** Taps the scan button and returns the scanner's answer to the card screen. */
    private static void scan(Activity a, Intent answer) {
        a.findViewById(R.id.qr_code_scanner).performClick();
        // The started intent must target QRCodeScanner; the answer is then delivered as its
        // RESULT_OK result.
        Intent scanner = shadowOf(a).getNextStartedActivity();
        assertEquals(QRCodeScanner.class.getName(), scanner.getComponent().getClassName());
        shadowOf(a).receiveResult(scanner, Activity.RESULT_OK, answer);
    }

    private int stampsReceived(long businessId) {
        // Reads the stamps received from the current user's local membership row.
        return MembershipDatabase.getMembership(uid, businessId).getStampsReceived();
    }

    /** A reward the member received, as the sync stores it. */
    private void saveReward(long businessId, String businessName) {
        MembershipRewardReceived reward = new MembershipRewardReceived();
        // Server ID 9001 is the value the claim test later expects in the server_id extra.
        reward.setServerId(9001L);
        reward.setBusinessId(businessId);
        reward.setEndUserId(uid);
        reward.setRewardDescription("Free coffee");
        // The expiry is one day ahead, so the reward is still valid when it is shown.
        reward.setRewardExpiryDate(System.currentTimeMillis() + 86_400_000L);
        reward.setBusinessName(businessName);
        reward.setStatus(1);
        MembershipDatabase.saveRewardReceived(reward);
    }

    /** A physical stamp's reference shape, as the sync stores it for a store. */
    private static void saveStamp(long businessId, long storeId) {
        Stamp stamp = new Stamp();
        stamp.setBusinessId(businessId);
        stamp.setStoreId(storeId);
        stamp.setUpdateDate(1L);
        // Relative to the first point, the first four points form a 40-unit square with the fifth
        // 55 below the top edge at its middle, which is the same layout pressStamp presses.
        stamp.setFirstX(0d); stamp.setFirstY(0d); stamp.setSecondX(40d); stamp.setSecondY(0d);
        stamp.setThirdX(40d); stamp.setThirdY(40d); stamp.setFourthX(0d); stamp.setFourthY(40d);
        stamp.setFifthX(20d); stamp.setFifthY(55d);
        stamp.setScaleLength(1d); stamp.setPointTolerance(4d); stamp.setTotalTolerance(12d);
        // The stamp is saved under 500 plus the store ID, which is 804 for store 304.
        MembershipDatabase.saveStamp(stamp, 500 + storeId);
    }

    /**
     * Joins BOOKS, stores its stamp shape, then lets the caller change the intent before the
     * Membership2 activity is built.
     */
    private Membership2 openPhysicalCard(Consumer<Intent> change) throws Exception {
        join(BOOKS);
        saveStamp(BOOKS, 304L);
        Intent intent = card(Membership2.class, BOOKS);
        change.accept(intent);
        return Robolectric.buildActivity(Membership2.class, intent).setup().get();
    }

    /** Five fingers pressed on the view and lifted, as a merchant's stamp does. */
    private static void pressStamp(View v) {
        // Builds the gesture the way real touch arrives: one ACTION_DOWN, then ACTION_POINTER_DOWN
        // for pointers 2 to 5, then a MOVE with all five and an UP.
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[5];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[5];
        float[][] xy = {{100, 100}, {140, 100}, {140, 140}, {100, 140}, {120, 155}};
        for (int i = 0; i < 5; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i][0];
            coords[i].y = xy[i][1];
        }
        // obtain uses only the first pointerCount entries of props and coords, so this down event
        // carries pointer 0 alone.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        for (int n = 2; n <= 5; n++) {
            // The new pointer's index is shifted into the action; for n = 3 that is POINTER_DOWN
            // with index 2, and the event carries the first three pointers.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + n, MotionEvent.ACTION_POINTER_DOWN | ((n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                    n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 5, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void physicalStampCardShowsAndAStampTouchReportsTheKeyRefusal() throws Exception {
        Membership2 m = openPhysicalCard(i -> { });
        assertEquals("Book Nook", ((TextView) m.findViewById(R.id.header)).getText().toString());
        // the Echoss key server refuses the app key, so the stamp area shows the issue
        await(() -> shown(m.findViewById(R.id.membershipStampPlaceImageView)) == R.drawable.ic_stamp_issue);
        // The touch is refused with the didnt_got_that toast.
        pressStamp(m.findViewById(R.id.telsarel_stampView));
        assertEquals(m.getString(R.string.didnt_got_that), ShadowToast.getTextOfLatestToast());
        // No dirty transaction may exist for BOOKS; try-with-resources closes the cursor after
        // counting.
        try (Cursor dirty = MembershipDatabase.getDirtyTransactionsForBusiness(uid, String.valueOf(BOOKS))) {
            assertEquals(0, dirty.getCount());
        }
    }

    @Test
    public void stampFrequencyLocksTheStampArea() throws Exception {
        // The last stamp is now and the frequency is one day, so the stamp area shows the limit
        // drawable.
        Membership2 m = openPhysicalCard(i -> i.putExtra("business_stamp_frequency", 86_400_000L)
                .putExtra("stamp_last_date", System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_stamp_limit, shown(m.findViewById(R.id.membershipStampPlaceImageView)));
    }

    @Test
    public void cardExpiryAndBonusPositionDecideTheSlots() throws Exception {
        // no expiry date (0): the stamp shows as collected; the bonus slot holds a gift
        Membership2 m = openPhysicalCard(i -> i.putExtra("card_expiry_date", 0L).putExtra("stamps_received", 1)
                .putExtra("bonus_reward_position", 2).putExtra("bonus_membership_reward_stamps_description", "A bookmark"));
        // With one stamp received and the bonus at position 2, slot 1 is filled, slot 2 holds the
        // gift and slot 3 stays an empty outline.
        assertEquals(R.drawable.circle_telsarel, shown(m.findViewById(R.id.f1_stamp_ImageButton)));
        assertEquals(R.drawable.circle_telsarel_outline, shown(m.findViewById(R.id.f3_stamp_ImageButton)));
        ImageView bonus = m.findViewById(R.id.f2_stamp_ImageButton);
        assertEquals(R.drawable.circle_telsarel_outline_with_gift, shown(bonus));
        bonus.performClick();
        // The gift dialog's text is first_gift_message filled with position 2 and the bonus
        // description.
        assertEquals(m.getString(R.string.first_gift_message, 2, "A bookmark"),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.telsarel_message)).getText().toString());

        // an expired card says so and shows no validity date
        Membership2 expired = Robolectric.buildActivity(Membership2.class, card(Membership2.class, BOOKS)
                .putExtra("card_expiry_date", System.currentTimeMillis() - 1000)).setup().get();
        // An expiry one second in the past hides the validity date as INVISIBLE and leaves a
        // dialog with an ok button showing.
        assertEquals(View.INVISIBLE, expired.findViewById(R.id.validity_date_textView).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.ok) != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void qrStampCardShowsAndScannedQrAddsStampsAndRedraws() throws Exception {
        join(COFFEE);
        StampSystemMembershipActivity a = openQrCard();
        TextView secondSlot = a.findViewById(R.id.f2_stamp_TextView);
        // The second slot is hidden before any stamp is added.
        assertEquals(View.GONE, secondSlot.getVisibility());

        // This QR names business 101, the card's own, so it is accepted.
        scan(a, new Intent().putExtra("SCAN_RESULT", new HmsScan("http://www.stampapp.example/qr?1&101&C0DE&77&2&SIG", 0)));

        // the two stamps wait for the sync, drawn as pending slots 1 and 2
        await(() -> secondSlot.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.circle_telsarel_loading, shown(a.findViewById(R.id.f2_stamp_ImageButton)));
        // Exactly one dirty transaction is queued for COFFEE, and it holds the scanned stamps
        // until they are uploaded.
        try (Cursor dirty = MembershipDatabase.getDirtyTransactionsForBusiness(uid, String.valueOf(COFFEE))) {
            assertEquals(1, dirty.getCount());
        }

        // the sync uploads them and the open card redraws them as collected
        Intent sync;
        // Drains the started services until the one carrying the MembershipTransaction flag, which
        // is the sync.
        while (!(sync = shadowOf(a).getNextStartedService()).getBooleanExtra("MembershipTransaction", false)) { }
        // Robolectric does not run started services by itself, so create and startCommand do what
        // the system would.
        Robolectric.buildService(TaskUIService.class, sync).create().startCommand(0, 1);
        // After the upload the second slot is drawn as collected instead of loading.
        await(() -> shown(a.findViewById(R.id.f2_stamp_ImageButton)) == R.drawable.circle_telsarel);
    }

    @Test
    public void qrOfAnotherBusinessAddsNothing() throws Exception {
        join(COFFEE);
        StampSystemMembershipActivity a = openQrCard();
        // Business 999 is not the card's, so the toast appears and no unsynced stamps are
        // recorded.
        scan(a, new Intent().putExtra("SCAN_RESULT", new HmsScan("http://www.stampapp.example/qr?1&999&C0DE&77&2&SIG", 0)));
        assertEquals(a.getString(R.string.qr_other_business), ShadowToast.getTextOfLatestToast());
        assertEquals(0, MembershipDatabase.getMembership(uid, COFFEE).getLocalStampsNotSynced().intValue());
    }

    @Test
    public void promotionQrAddsItsStamps() throws Exception {
        join(COFFEE);
        StampSystemMembershipActivity a = openQrCard();
        // A promotion QR adds its stamps directly to stampsReceived, so slot 2 is drawn as
        // collected rather than pending.
        scan(a, new Intent().putExtra("SCAN_RESULT", new HmsScan("http://www.stampapp.example/qr?2&PROMO-COFFEE", 0)));
        await(() -> stampsReceived(COFFEE) == 2);
        TextView secondSlot = a.findViewById(R.id.f2_stamp_TextView);
        await(() -> secondSlot.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.circle_telsarel, shown(a.findViewById(R.id.f2_stamp_ImageButton)));
    }

    @Test
    public void typedVoucherCodeAddsItsStamps() throws Exception {
        join(COFFEE);
        StampSystemMembershipActivity a = openQrCard();
        // the scanner hands a typed code back as a link
        scan(a, new Intent().putExtra("qrURL", "https://i.rewards.example/?c=COFFEE2"));
        // The typed code's two stamps reach stampsReceived.
        await(() -> stampsReceived(COFFEE) == 2);
    }

    @Test
    public void rewardsListOpensTheClaimScreenWhichStopsAtTheStampKeyCheck() throws Exception {
        join(COFFEE);
        // The reward and a stamp shape for store 301 are stored before the card opens, so the
        // rewards tab and the claim screen can find them.
        saveReward(COFFEE, "Corner Coffee");
        saveStamp(COFFEE, 301L);

        StampSystemMembershipActivity a = openQrCard();
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(1).select();
        ListView list = a.findViewById(R.id.rewards_listView);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Tapping the first reward starts MembershipQRReward with the saved reward's server ID and
        // the user's uid.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent claim = shadowOf(a).getNextStartedActivity();
        assertEquals(MembershipQRReward.class.getName(), claim.getComponent().getClassName());
        assertEquals(9001L, claim.getLongExtra("server_id", 0));
        assertEquals(uid, claim.getStringExtra("end_user_id"));

        MembershipQRReward r = Robolectric.buildActivity(MembershipQRReward.class, claim).setup().get();
        TextView message = r.findViewById(R.id.message_textView);
        // The message is shown once the claim screen has finished its check.
        await(() -> message.isShown());
        assertEquals("Free coffee", ((TextView) r.findViewById(R.id.gift_description_textView)).getText().toString());
        // the stamp SDK's key server refuses the app key: no stamp can be taken
        assertEquals(r.getString(R.string.tech_issue), message.getText().toString());
    }

    @Test
    public void deleteMembershipFromTheSettingsTab() throws Exception {
        join(COFFEE);
        StampSystemMembershipActivity a = openQrCard();
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.delete_membership).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title) != null);
        // Confirming shows a result dialog that names the business, and the local status becomes
        // 2.
        assertEquals(a.getString(R.string.membership_deleted, "Corner Coffee"),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        assertEquals(2, MembershipDatabase.getMembership(uid, COFFEE).getMembershipStatusId().intValue());
    }

    @Test
    public void feedbackFromTheCardAddsItsStamps() throws Exception {
        join(COFFEE);
        Store store = new Store();
        store.setBusinessKey(COFFEE);
        store.setName("Corner Coffee Centre");
        store.setUpdateDate(1L);
        store.setLatitude(37.98);
        store.setLongitude(23.72);
        // A store for COFFEE is saved under 301 before the card opens; the feedback form is then
        // started for a result.
        MembershipDatabase.saveStore(store, 301L);
        StampSystemMembershipActivity a = openQrCard();
        a.findViewById(R.id.feedback_linearLayout).performClick();
        await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent form = shadowOf(a).getNextStartedActivityForResult().intent;

        StampSystemFeedbackActivity f = Robolectric.buildActivity(StampSystemFeedbackActivity.class, form).setup().get();
        await(() -> f.findViewById(R.id.scrollView).isShown());
        // The form's first question comes from the business's own data.
        assertEquals("How was the coffee?", ((TextView) f.findViewById(R.id.first_question)).getText().toString());
        // Three ratings of 4 are enough for submit to finish the form with RESULT_OK.
        for (int id : new int[]{R.id.first_answer, R.id.second_answer, R.id.third_answer}) {
            ((RatingBar) f.findViewById(id)).setRating(4);
        }
        f.findViewById(R.id.feedback_button).performClick();
        await(f::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
        // Submitting records one feedback stamp in the local row.
        assertEquals(1, MembershipDatabase.getMembership(uid, COFFEE).getFeedbackStampsReceived().intValue());

        // Returning RESULT_OK to the card, with no data, still makes it show a dialog with +1.
        shadowOf(a).receiveResult(form, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("+1", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void referralFromTheCardSharesALink() throws Exception {
        join(COFFEE);
        StampSystemMembershipActivity a = openQrCard();
        a.findViewById(R.id.referral_linearLayout).performClick();
        Intent offer = shadowOf(a).getNextStartedActivity();
        StampSystemReferActivity r = Robolectric.buildActivity(StampSystemReferActivity.class, offer).setup().get();
        // The description is referral_description filled with the reward description from the
        // offer intent and 2.
        assertEquals(r.getString(R.string.referral_description, offer.getStringExtra("business_membership_reward_referral_description"), 2),
                ((TextView) r.findViewById(R.id.referral_textView)).getText().toString());
        r.findViewById(R.id.referral_button_textView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the link is made and offered to the share sheet; the progress dialog is gone
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(r).getNextStartedActivity().getAction());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void giftButtonOpensTheClaimWhichStopsAtTheStampKeyCheck() throws Exception {
        // rewards_balance 1 makes the card offer a gift; the reward only has to exist by the time
        // the button is tapped.
        Membership2 m = openPhysicalCard(i -> i.putExtra("rewards_balance", 1));
        saveReward(BOOKS, "Book Nook");
        // The top-left button opens the claim inside this screen rather than starting another
        // activity.
        m.findViewById(R.id.topLeftCardImageViewButton).performClick();
        await(() -> m.findViewById(R.id.message_textView) != null && m.findViewById(R.id.message_textView).isShown());
        assertEquals("Free coffee", ((TextView) m.findViewById(R.id.gift_description_textView)).getText().toString());
        // the stamp SDK's key server refuses the app key, so the merchant can't stamp the claim
        assertEquals(m.getString(R.string.tech_issue), ((TextView) m.findViewById(R.id.message_textView)).getText().toString());
    }

    @Test
    public void extrasPanelShowsBusinessInfoAndDeletesTheMembership() throws Exception {
        join(COFFEE);
        // The type extra is overridden with Stamps_Physical, replacing whatever cardIntent put for
        // COFFEE.
        Membership2 m = Robolectric.buildActivity(Membership2.class, card(Membership2.class, COFFEE)
                .putExtra("type", "Stamps_Physical")).setup().get();
        // Each click is followed by idling, so the panel and then its info page are applied before
        // the next step.
        m.findViewById(R.id.extras).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        m.findViewById(R.id.info_button_imageView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Info", ((TextView) m.findViewById(R.id.extrasHeader)).getText().toString());
        m.findViewById(R.id.delete_membership).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // Deleting from the panel shows the success layout and sets the local status to 2.
        await(() -> m.findViewById(R.id.success_linearLayout).isShown());
        assertEquals(2, MembershipDatabase.getMembership(uid, COFFEE).getMembershipStatusId().intValue());
    }

    @Test
    public void closedExtrasPanelLeavesTheStampAreaUncovered() throws Exception {
        join(COFFEE);
        Membership2 m = Robolectric.buildActivity(Membership2.class, card(Membership2.class, COFFEE)
                .putExtra("type", "Stamps_Physical")).setup().get();
        // The panel is opened and then closed, each time running one second of looper time so the
        // timed UI work queued by the click completes.
        m.findViewById(R.id.extras).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        m.findViewById(R.id.extras).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the panel's tiles stay inside the shrunk actions card, above the stamp area
        Rect extras = new Rect(), stamps = new Rect();
        m.findViewById(R.id.extrasFragment).getGlobalVisibleRect(extras);
        assertTrue(m.findViewById(R.id.telsarel_stampView).getGlobalVisibleRect(stamps));
        // The panel's visible bottom must not go below the stamp view's visible top.
        assertTrue(extras.bottom <= stamps.top);
    }

    @Test
    public void pushOpenedCardShowsTheMessageAndSavesTheNotificationLimit() throws Exception {
        join(COFFEE);
        // The Message extra carries the push text, which the card shows in its legend.
        Membership m = Robolectric.buildActivity(Membership.class, card(Membership.class, COFFEE)
                .putExtra("Message", "Two for one today")).setup().get();
        await(() -> m.findViewById(R.id.scrollView).isShown());
        assertEquals("Two for one today", ((TextView) m.findViewById(R.id.message_legend_textView)).getText().toString());
        SeekBar limit = m.findViewById(R.id.notification_seekBar);
        limit.setProgress(2);
        // setProgress does not call onStopTrackingTouch, so the listener is called by hand, as
        // lifting a finger would do, to trigger the save.
        shadowOf(limit).getOnSeekBarChangeListener().onStopTrackingTouch(limit);
        await(() -> m.getString(R.string.changes_made).equals(ShadowToast.getTextOfLatestToast()));
        // The saved limit is confirmed by the changes_made toast and by the local row holding 2.
        assertEquals(2, MembershipDatabase.getMembership(uid, COFFEE).getNotificationsLimit().intValue());
    }

    @Test
    public void messagesTabListsTheBusinessMessages() throws Exception {
        join(COFFEE);
        StampSystemMembershipActivity a = openQrCard();
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(2).select();
        ListView list = a.findViewById(R.id.message_listView);
        // Footers are subtracted so that only the two COFFEE messages count; either message may
        // come first, so the check uses contains.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() == 2);
        assertTrue(Arrays.asList("Double stamps Monday", "New harbour shop").contains(((Message2) list.getAdapter().getItem(0)).getTitle()));
    }

    @Test
    public void notificationLimitFromTheExtrasPanelIsSavedAndShownAgain() throws Exception {
        join(COFFEE);
        Membership2 m = Robolectric.buildActivity(Membership2.class, card(Membership2.class, COFFEE)
                .putExtra("type", "Stamps_Physical")).setup().get();
        m.findViewById(R.id.extras).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The notifications page of the extras panel holds the same SeekBar, and stopping a drag
        // saves the limit of 3.
        m.findViewById(R.id.notifications_button_imageView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SeekBar limit = m.findViewById(R.id.notification_seekBar);
        limit.setProgress(3);
        shadowOf(limit).getOnSeekBarChangeListener().onStopTrackingTouch(limit);
        await(() -> m.getString(R.string.changes_made).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, MembershipDatabase.getMembership(uid, COFFEE).getNotificationsLimit().intValue());

        // back to the panel, then the page again: it shows the new limit
        m.findViewById(R.id.topLeftCardImageViewButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        m.findViewById(R.id.notifications_button_imageView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The reopened page reads the stored limit back and shows 3.
        assertEquals(3, ((SeekBar) m.findViewById(R.id.notification_seekBar)).getProgress());
    }
}
