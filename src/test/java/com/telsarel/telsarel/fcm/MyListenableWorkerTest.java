/*
 * Runs the app's worker through runWorker, picking each job with a boolean flag in its input Data,
 * and then checks the local database and the backend. The tests cover the pulls, the uploads with
 * token registration, and the retry of a logo whose download failed. SyncTestSupport supplies the
 * backend, uid and the join, sync, await, queued and count helpers.
 */
package com.telsarel.telsarel.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import androidx.work.Data;
import androidx.work.WorkInfo;

import com.google.gson.JsonObject;
import com.telsarel.telsarel.utilities.SyncTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

import app.data.MembershipDatabase;
import app.data.StampCard;
import app.data.StampTransaction;
import app.mapper.UserPreferences;
import backend.LoyaltyBackend;

@RunWith(RobolectricTestRunner.class)
public class MyListenableWorkerTest extends SyncTestSupport {

    /**
     * One key set to true is all a plain job needs as input.
     */
    private static Data flag(String name) {
        return new Data.Builder().putBoolean(name, true).build();
    }

    @Test
    public void theWorkerPullsCardsStoresStampsVouchersAndRewards() throws Exception {
        join(101, 102, 103);
        // Vouchers are issued first so the reward pulls find one Points_QR and one Referral_QR
        // reward to store.
        issueVouchers();
        // The six pulls run one at a time in this order, each must end SUCCEEDED, and the checks
        // below need all of them.
        for (String name : new String[]{"PullMemberships", "PullMembershipStores", "PullMembershipStamps",
                "PullMembershipRewards", "PullMembershipReferralRewards", "PullBusinessRewards"}) {
            assertEquals(name, WorkInfo.State.SUCCEEDED, runWorker(flag(name)));
        }
        StampCard card = MembershipDatabase.getMembership(uid, 101L);
        assertNotNull(card.getLocalBusinessBackgroundBlob());
        assertNotNull(card.getLocalBusinessLogoBlob());
        assertEquals(1, MembershipDatabase.getStores(103L).size());
        assertEquals(1, MembershipDatabase.getStamps(103L).size());
        assertEquals(1, count("SELECT COUNT(*) FROM membership_reward_received WHERE type = 'Points_QR'"));
        assertEquals(1, count("SELECT COUNT(*) FROM membership_reward_received WHERE type = 'Referral_QR'"));
        assertEquals(2, count("SELECT COUNT(*) FROM membership_reward WHERE business_id = 102"));
    }

    @Test
    public void theWorkerUploadsTransactionsNotificationLimitsAndThePushToken() throws Exception {
        join(101, 102);
        runWorker(flag("PullMemberships"));
        StampTransaction points = transaction("w-points", 102L, "Points_QR");
        points.setPointsCount(100L);
        MembershipDatabase.saveTransaction(points);
        // The limit is set on the local row of card 101, found by its row id.
        MembershipDatabase.setNotificationsLimit(MembershipDatabase.getMembership(uid, 101L).getId(), 2);

        // After the upload no transaction is left dirty, the backend's 100-point balance has come
        // back onto card 102, and a rewards pull has been queued.
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker(flag("MembershipTransaction")));
        assertEquals(0, count("SELECT COUNT(*) FROM membership_transaction WHERE dirty = 1"));
        assertEquals(100L, (long) MembershipDatabase.getMembership(uid, 102L).getPointsBalance());
        assertFalse(queued("PullMembershipRewards").isEmpty());

        // Uploading changes must clear every unsynced membership row and send the limit of 2 to
        // the backend.
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker(flag("SendMembershipChanges")));
        assertEquals(0, count("SELECT COUNT(*) FROM membership WHERE local_synced_status = 0"));
        assertEquals(2, backendMembership(101).get("notificationsLimit").getAsInt());

        // Token registration is the one job here that also needs a string beside its flag.
        Data token = new Data.Builder().putBoolean("RegisterGCMToken", true).putString("Token", "push-2").build();
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker(token));
        assertEquals("push-2", UserPreferences.getInstance().getFirebaseMessagingId());
    }

    @Test
    public void aFailedImageIsRetriedForItsOwnBusiness() throws Exception {
        // the logo lives on an image server that is down during the pull
        LoyaltyBackend images = LoyaltyBackend.start();
        String logo = images.rootUrl().replace("/_ah/api/", "/img/6D4C41.png");
        // The regex keeps the digits between the last colon and the next slash, e.g. a host part
        // ending in :8123 gives 8123.
        int port = Integer.parseInt(logo.replaceAll(".*:(\\d+)/.*", "$1"));
        images.stop();
        // The edit is made while holding the backend's lock, so it does not overlap other code
        // that locks the same object.
        synchronized (backend) {
            JsonObject business = backend.data().getAsJsonArray("businesses").get(0).getAsJsonObject();
            business.addProperty("businessLogoURL", logo);
        }
        join(101);
        sync("PullMemberships");
        // The retry's work name ends in the business id, so each business gets its own retry
        // entry.
        String retry = "updatePictureMembershipLogoException:101";
        await("logo retry queued", () -> !queued(retry).isEmpty());
        Data input = inputOf(queued(retry).get(0));
        assertEquals(101L, input.getLong("business_id", 0));
        assertEquals(uid, input.getString("User"));

        // Restarting on the same port lets the queued retry reach the logo, and the test then
        // waits until the image is stored.
        images = LoyaltyBackend.start(port, Paths.get("stubs/backend/seed.json"));
        try {
            await("logo stored", () -> MembershipDatabase.getMembership(uid, 101L).getLocalBusinessLogoBlob() != null);
        } finally {
            images.stop();
        }
    }
}
