package com.telsarel.telsarel.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.work.Data;
import androidx.work.WorkInfo;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data.MembershipDatabase;
import app.data.StampCard;
import app.data.StampTransaction;
import app.mapper.UserPreferences;
import backend.LoyaltyBackend;

@RunWith(RobolectricTestRunner.class)
public class TaskUIServiceTest extends SyncTestSupport {

    @Test
    public void pullMembershipsSavesTheCardsWithTheirThreeImages() throws Exception {
        join(101, 102);
        sync("PullMemberships");
        // Waits for all three image blobs on the 101 card as well as the 102 row, so the
        // assertions see complete cards.
        await("cards with their images", () -> {
            StampCard card = MembershipDatabase.getMembership(uid, 101L);
            return card != null && card.getLocalBusinessBackgroundBlob() != null && card.getLocalBusinessLogoBlob() != null
                    && card.getLocalGroupButtonImgBlob() != null && MembershipDatabase.getMembership(uid, 102L) != null;
        });
        assertEquals("Corner Coffee", MembershipDatabase.getMembership(uid, 101L).getBusinessName());
        assertEquals("Points_QR", MembershipDatabase.getMembership(uid, 102L).getType());
    }

    @Test
    public void pullStoresAndStampCalibrations() throws Exception {
        join(103);
        // Two separate service starts; the single await below covers both of them.
        sync("PullMembershipStores");
        sync("PullMembershipStamps");
        await("store and stamp", () -> MembershipDatabase.getStores(103L).size() == 1 && MembershipDatabase.getStamps(103L).size() == 1);
        assertEquals("Book Nook", MembershipDatabase.getStores(103L).get(0).getName());
        // The second X of the stamp calibration must be exactly 40.0, which a delta of 0 demands.
        assertEquals(40.0, MembershipDatabase.getStamps(103L).get(0).getSecondX(), 0);
    }

    @Test
    public void pullVouchersReferralVouchersAndPointsRewards() throws Exception {
        join(101, 102);
        // One voucher at 102 and one referral voucher at 101, which accounts for the two
        // membership_reward_received rows awaited below.
        issueVouchers();
        sync("PullMembershipRewards");
        sync("PullMembershipReferralRewards");
        sync("PullBusinessRewards");
        await("vouchers and rewards", () -> count("SELECT COUNT(*) FROM membership_reward_received") == 2
                && count("SELECT COUNT(*) FROM membership_reward WHERE business_id = 102") == 2);
        assertEquals(1, count("SELECT COUNT(*) FROM membership_reward_received WHERE type = 'Points_QR' AND business_id = 102"));
        assertEquals(1, count("SELECT COUNT(*) FROM membership_reward_received WHERE type = 'Referral_QR' AND business_id = 101"));
    }

    @Test
    public void uploadOfflineTransactionsUpdatesTheCardsAndPullsTheRewards() throws Exception {
        join(101, 102, 103);
        sync("PullMemberships");
        // The cards must be local before transactions are saved against them; waiting for 103
        // alone suffices only because all three came from one pull.
        await("cards", () -> MembershipDatabase.getMembership(uid, 103L) != null);
        StampTransaction points = transaction("t-points", 102L, "Points_QR");
        points.setPointsCount(100L);
        points.setQrNumber(7L);
        points.setQrId("1");
        StampTransaction stamps = transaction("t-stamps", 101L, "Stamps_QR");
        stamps.setStampsCount(2);
        stamps.setQrNumber(7L);
        stamps.setQrId("2");
        StampTransaction physical = transaction("t-physical", 103L, "Stamps_Physical");
        physical.setStampsCount(1);
        physical.setStoreId(304L);
        physical.setValue1("s");
        physical.setValue4("1");
        for (StampTransaction t : new StampTransaction[]{points, stamps, physical}) {
            // A null from saveTransaction would mean the row was not stored, and the later counts
            // would be wrong.
            assertNotNull(MembershipDatabase.saveTransaction(t));
        }

        sync("MembershipTransaction");
        // A row with dirty = 1 has not been sent yet, so a count of zero means all three
        // transactions were uploaded.
        await("sent", () -> count("SELECT COUNT(*) FROM membership_transaction WHERE dirty = 1") == 0);
        // The card values after upload match what was sent: 100 points at 102, 2 stamps at 101 and
        // 1 stamp at 103.
        assertEquals(100L, (long) MembershipDatabase.getMembership(uid, 102L).getPointsBalance());
        assertEquals(2, (int) MembershipDatabase.getMembership(uid, 101L).getStampsReceived());
        assertEquals(1, (int) MembershipDatabase.getMembership(uid, 103L).getStampsReceived());
        // All three rows go from the status 1 they were saved with to status 2.
        assertEquals(3, count("SELECT COUNT(*) FROM membership_transaction WHERE membership_transaction_status_id = 2"));
        // The reward pulls are started as new services after the upload, so the test waits until
        // the first one is recorded.
        await("reward pulls started", () -> shadowOf(app).peekNextStartedService() != null);
        for (String flag : new String[]{"PullMembershipRewards", "PullMembershipReferralRewards", "PullBusinessRewards"}) {
            // getNextStartedService removes each intent as it reads it, so this also checks the
            // three pulls start in exactly this order.
            assertTrue(flag, shadowOf(app).getNextStartedService().getBooleanExtra(flag, false));
        }
    }

    @Test
    public void sendMembershipChangesSendsTheNotificationLimit() throws Exception {
        join(101);
        sync("PullMemberships");
        await("card", () -> MembershipDatabase.getMembership(uid, 101L) != null);
        // The limit is changed only locally; the await below waits until no membership row has
        // local_synced_status 0, and then the backend copy must hold 2.
        MembershipDatabase.setNotificationsLimit(MembershipDatabase.getMembership(uid, 101L).getId(), 2);

        sync("SendMembershipChanges");
        await("synced", () -> count("SELECT COUNT(*) FROM membership WHERE local_synced_status = 0") == 0);
        assertEquals(2, backendMembership(101).get("notificationsLimit").getAsInt());
    }

    @Test
    public void registerTokenSendsThePushToken() throws Exception {
        // The token travels as the "Token" extra next to the flag.
        sync(new Intent().putExtra("RegisterGCMToken", true).putExtra("Token", "push-1"));
        await("registered", () -> "push-1".equals(UserPreferences.getInstance().getFirebaseMessagingId()));
        // Takes the backend's first device, so this relies on the fresh backend having no other
        // device rows.
        JsonObject device = backend.data().getAsJsonArray("devices").get(0).getAsJsonObject();
        assertEquals("push-1", device.get("token").getAsString());
        assertEquals(uid, device.get("_user").getAsString());
    }

    @Test
    public void aFailedBranchIsQueuedWithItsExtrasAndTheWorkerRunsIt() throws Exception {
        // With the backend stopped, the pull fails and the service queues the branch as unique
        // work named after the flag.
        backend.stop();
        sync(new Intent().putExtra("PullMemberships", true).putExtra("RetryCount", 3));
        await("queued", () -> !queued("PullMemberships").isEmpty());
        Data input = inputOf(queued("PullMemberships").get(0));
        assertTrue(input.getBoolean("PullMemberships", false));
        // The queued input keeps both the flag and the RetryCount extra.
        assertEquals(3, input.getInt("RetryCount", 0));

        backend = LoyaltyBackend.start();
        // The new backend listens on its own URL, so rootUrl must be updated before the worker
        // sends its requests.
        BackendSettings.rootUrl = backend.rootUrl();
        // The membership is added before the worker runs, so its pull has a card to save.
        join(101);
        // The worker is never started by the test; WorkManager runs it on the work thread once its
        // constraint is met.
        await("run by the worker", () -> queued("PullMemberships").get(0).getState() == WorkInfo.State.SUCCEEDED);
        assertNotNull(MembershipDatabase.getMembership(uid, 101L));
    }
}
