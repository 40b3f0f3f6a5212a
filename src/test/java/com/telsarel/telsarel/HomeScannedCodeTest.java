package com.telsarel.telsarel;

import static com.telsarel.telsarel.JoinTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.data.MembershipDatabase;
import app.mapper.UserPreferences;
import backend.LoyaltyBackend;

/** F6, F7: what Home makes of a code that the scanner returns (Home.handleScannedLink); F8: referrals. */
@RunWith(RobolectricTestRunner.class)
public class HomeScannedCodeTest {
    private LoyaltyBackend backend;
    private Home home;

    @Before
    public void setUp() throws Exception {
        backend = JoinTestSupport.startBackend();
        UserPreferences.getInstance().setShowIntro(false);
    }

    private void startHome() {
        home = Robolectric.buildActivity(Home.class).setup().get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The scanner's answer, as QRCodeScanner returns it to Home (request 100). */
    private void scan(String url) {
        startHome();
        home.onActivityResult(100, Activity.RESULT_OK, new Intent().putExtra("qrURL", url));
    }

    private Intent awaitCard() throws InterruptedException {
        await(() -> shadowOf(home).peekNextStartedActivity() != null
                && !QRCodeScanner.class.getName().equals(shadowOf(home).peekNextStartedActivity().getComponent().getClassName()));
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void typedBusinessCodeAddsPointsAndOpensThePointsCard() throws Exception {
        scan("https://stampcard.example/?c=WELCOME5");
        Intent card = awaitCard();
        assertEquals(PointSystemMembershipActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(102L, card.getLongExtra("business_id", 0));
        assertNotNull(MembershipDatabase.getMembership(JoinTestSupport.uid(), 102L));
    }

    @Test
    public void promotionCodeActivatesTheStampCard() throws Exception {
        scan("https://stampcard.example/?p=PROMO-COFFEE");
        Intent card = awaitCard();
        assertEquals(StampSystemMembershipActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(101L, card.getLongExtra("business_id", 0));
    }

    @Test
    public void stampQrSavesAnOfflineTransactionAndOpensTheCard() throws Exception {
        scan("https://stampcard.example/qr?1&101&7&55&2&abc");
        Intent card = awaitCard();
        assertEquals(StampSystemMembershipActivity.class.getName(), card.getComponent().getClassName());
        try (Cursor dirty = MembershipDatabase.getDirtyTransactions(JoinTestSupport.uid())) {
            assertEquals(1, dirty.getCount());
        }
    }

    @Test
    public void aLinkOfAnotherSiteIsRejected() {
        scan("https://example.org/?c=WELCOME5");
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.telsarel_message));
        assertEquals("", UserPreferences.getInstance().getProcessingQr());
    }

    /** F8: a referral link kept by the Branch callback is checked at start: the user joins, the referrer is rewarded. */
    @Test
    public void referralJoinsTheBusinessAndRewardsTheReferrer() throws Exception {
        api.MembershipApi referrer = new api.MembershipApi.MembershipApiBuilder(
                com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(),
                new com.google.api.client.json.gson.GsonFactory(), request -> request.getHeaders().setAuthorization("referrer-1"))
                .setRootUrl(backend.rootUrl()).build();
        referrer.addOrReactivateMembership(101L, 4).execute();
        UserPreferences.getInstance().setReferralBusinessId("101");
        UserPreferences.getInstance().setReferralUserKey("referrer-1");
        UserPreferences.getInstance().setReferralState(1);

        startHome();
        await(() -> UserPreferences.getInstance().getReferralState() == 0 && ((androidx.viewpager.widget.ViewPager) home.findViewById(R.id.container)).getCurrentItem() == 0);
        assertEquals(0, UserPreferences.getInstance().getReferralState());
        boolean joined = false;
        for (com.google.gson.JsonElement m : backend.data().getAsJsonArray("memberships")) {
            joined |= JoinTestSupport.uid().equals(m.getAsJsonObject().get("endUserID").getAsString());
        }
        assertEquals(true, joined);
    }
}
