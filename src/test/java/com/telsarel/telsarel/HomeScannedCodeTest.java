/*
 * Drives Home as if the scanner had returned a code, then checks which card screen opens, what is
 * stored locally or on the backend, and which error shows for foreign or cut-off links. It also
 * checks the scan button's permission flow and a pending referral handled when Home starts. Each
 * test starts a new backend and an anonymous user through JoinTestSupport, and stops the backend
 * afterwards. Most tests build Home through scan and then wait with awaitCard for the screen Home
 * opens. The class runs in native graphics mode so that the camera test can draw a real QR bitmap.
 */
package com.telsarel.telsarel;

import static com.telsarel.telsarel.JoinTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.gson.GsonFactory;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.huawei.hms.hmsscankit.RemoteView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import api.MembershipApi;
import app.data.MembershipDatabase;
import app.mapper.UserPreferences;
import backend.LoyaltyBackend;

/** What Home makes of a code that the scanner returns (Home.handleScannedLink), and referrals. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScannedCodeTest {
    private LoyaltyBackend backend;
    private Home home;

    @Before
    public void setUp() throws Exception {
        // This also signs in anonymously, so uid() names the user that every scan acts for.
        backend = JoinTestSupport.startBackend();
        // With the intro off, Home stays open instead of finishing to show the intro.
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
        // Calls Home's result handler directly, with the request code and extra the scanner uses;
        // each call builds a fresh Home.
        home.onActivityResult(100, Activity.RESULT_OK, new Intent().putExtra("qrURL", url));
    }

    private Intent awaitCard() throws InterruptedException {
        // peek leaves the intent queued. The wait holds until the head of the queue is something
        // other than the scanner, and getNextStartedActivity then takes that intent off.
        await(() -> shadowOf(home).peekNextStartedActivity() != null
                && !QRCodeScanner.class.getName().equals(shadowOf(home).peekNextStartedActivity().getComponent().getClassName()));
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void typedBusinessCodeAddsPointsAndOpensThePointsCard() throws Exception {
        scan("https://stampcard.example/?c=WELCOME5");
        Intent card = awaitCard();
        assertEquals(PointSystemMembershipActivity.class.getName(), card.getComponent().getClassName());
        // Business 102 opens the points card, and the joined membership must also be in the local
        // database.
        assertEquals(102L, card.getLongExtra("business_id", 0));
        assertNotNull(MembershipDatabase.getMembership(JoinTestSupport.uid(), 102L));
    }

    /** J13: Home's scan button opens the scanner once the camera is allowed. */
    @Test
    public void scanButtonOpensTheScannerWithTheCameraAllowed() {
        startHome();
        home.findViewById(R.id.fab).performClick();
        // The first click, made without camera permission, only asks for it under request code
        // 418.
        assertEquals(418, shadowOf(home).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The second click, now with permission granted, starts the scanner for a result under the
        // same request code 100 that scan uses.
        home.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult scanner = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(QRCodeScanner.class.getName(), scanner.intent.getComponent().getClassName());
        assertEquals(100, scanner.requestCode);
    }

    /** The camera sees a promotion QR; the scanner hands it to Home, which activates the card. */
    @Test
    public void promotionQrSeenByTheCameraActivatesTheStampCard() throws Exception {
        startHome();
        QRCodeScanner scanner = Robolectric.buildActivity(QRCodeScanner.class).setup().get();
        // The scanner's camera view is the first child of the rim frame.
        RemoteView camera = (RemoteView) ((FrameLayout) scanner.findViewById(R.id.rim)).getChildAt(0);
        // The link is encoded as a 240×240 QR matrix and copied pixel by pixel, black for set
        // modules, into a bitmap that the camera view can be fed.
        BitMatrix code = new QRCodeWriter().encode("https://stampcard.example/?p=PROMO-COFFEE", BarcodeFormat.QR_CODE, 240, 240);
        Bitmap frame = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                frame.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        camera.deliverFrame(frame);
        // A decoded frame makes the scanner finish with its result set.
        assertTrue(scanner.isFinishing());
        // Home receives the scanner's own result intent, as the system would pass it back.
        home.onActivityResult(100, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        Intent card = awaitCard();
        assertEquals(StampSystemMembershipActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(101L, card.getLongExtra("business_id", 0));
    }

    @Test
    public void stampQrSavesAnOfflineTransactionAndOpensTheCard() throws Exception {
        // A stamp QR with six &-separated fields: the card opens, and one dirty, not yet synced
        // transaction is saved for the user.
        scan("https://stampcard.example/qr?1&101&7&55&2&abc");
        Intent card = awaitCard();
        assertEquals(StampSystemMembershipActivity.class.getName(), card.getComponent().getClassName());
        // try-with-resources closes the cursor even when the count assertion fails.
        try (Cursor dirty = MembershipDatabase.getDirtyTransactions(JoinTestSupport.uid())) {
            assertEquals(1, dirty.getCount());
        }
    }

    @Test
    public void aLinkOfAnotherSiteIsRejected() {
        // The query of a working code, but on another host: Home shows the dialog with the
        // non_telsarel_qr text and leaves no QR marked as being processed.
        scan("https://example.org/?c=WELCOME5");
        android.widget.TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.telsarel_message);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.non_telsarel_qr), message.getText().toString());
        assertEquals("", UserPreferences.getInstance().getProcessingQr());

        // a cut-off stamp QR, and a link with a key without value and a short i, get the wrong-QR message
        for (String cut : new String[]{"https://stampcard.example/qr?1&101&7", "https://stampcard.example/?x&i=101-7"}) {
            // The first link keeps only three of the six stamp fields; the second has a key with
            // no value.
            scan(cut);
            // The scanned link is the assertion message, so a failure names the link that slipped
            // through.
            assertEquals(cut, RuntimeEnvironment.getApplication().getString(R.string.wrong_qr), ShadowToast.getTextOfLatestToast());
            assertEquals("", UserPreferences.getInstance().getProcessingQr());
        }
    }

    /** A referral link kept by the Branch callback is checked at start: the user joins, the referrer is rewarded. */
    @Test
    public void referralJoinsTheBusinessAndRewardsTheReferrer() throws Exception {
        // A second user, authorized as "referrer-1", joins business 101 first, so that there is a
        // member to reward.
        MembershipApi referrer = new MembershipApi.MembershipApiBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(),
                request -> request.getHeaders().setAuthorization("referrer-1")).setRootUrl(backend.rootUrl()).build();
        referrer.addOrReactivateMembership(101L, 4).execute();
        UserPreferences.getInstance().setReferralBusinessId("101");
        UserPreferences.getInstance().setReferralUserKey("referrer-1");
        // The business id, the referrer key and state 1 are what Home reads at start to run the
        // referral.
        UserPreferences.getInstance().setReferralState(1);

        startHome();
        ViewPager tabs = home.findViewById(R.id.container);
        // The referral is done when Home sets the state back to 0 and shows tab 0.
        await(() -> UserPreferences.getInstance().getReferralState() == 0 && tabs.getCurrentItem() == 0);
        boolean joined = false;
        for (JsonElement m : backend.data().getAsJsonArray("memberships")) {
            // The |= keeps joined true once any backend membership belongs to this user.
            joined |= JoinTestSupport.uid().equals(m.getAsJsonObject().get("endUserID").getAsString());
        }
        assertTrue(joined);
        // The first voucher on the backend must be claimed by the referrer.
        JsonObject reward = backend.data().getAsJsonArray("vouchers").get(0).getAsJsonObject();
        assertEquals("referrer-1", reward.get("claimerEndUserID").getAsString());
    }
}
