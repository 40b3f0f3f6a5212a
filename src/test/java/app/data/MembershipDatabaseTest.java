/*
 * Exercises the static MembershipDatabase API against the local database: cards, their location
 * order, offline transactions and the server answers that settle them, the rewards wallet, and
 * clearing. Cards come from card() for one fixed user, already marked synced, and stores come from
 * store(). Each test then reads rows back through cursors, often by fixed column position, so
 * reordering a query's columns breaks these indexes. Each test works with its own business ids.
 */
package app.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.model.Membership;
import app.model.MembershipTransaction;
import app.model.TransactionResponse;

/** The local database as the app's start (Telsarel) opens it. */
@RunWith(RobolectricTestRunner.class)
public class MembershipDatabaseTest {

    /**
     * The end user on every card and transaction. Lookups for any other user id find nothing.
     */
    private static final String USER = "user-1";

    /**
     * Builds a card with synced status 1 and update date 1. It enters getUnsyncedMemberships only
     * after a later local change, such as a new notification limit.
     */
    private static StampCard card(long businessId, String name, String type) {
        StampCard card = new StampCard();
        card.setType(type);
        card.setBusinessId(businessId);
        card.setEndUserId(USER);
        card.setBusinessName(name);
        card.setUpdateDate(1L);
        card.setLocalSyncedStatus(1);
        return card;
    }

    /**
     * Saves a store under an explicit store id. The business key links it to the card with that
     * business id, and the nearby ordering is computed from these coordinates.
     */
    private static void store(long storeId, long businessId, double lat, double lng) {
        Store store = new Store();
        store.setBusinessKey(businessId);
        store.setName("store " + storeId);
        store.setUpdateDate(1L);
        store.setLatitude(lat);
        store.setLongitude(lng);
        MembershipDatabase.saveStore(store, storeId);
    }

    /**
     * Column 24 is where the nearby and search queries return the business name. The helper closes
     * the cursor itself, so every caller passes in a fresh one.
     */
    private static List<String> names(Cursor c) {
        List<String> names = new ArrayList<>();
        while (c.moveToNext()) {
            names.add(c.getString(24));
        }
        c.close();
        return names;
    }

    @Test
    public void savesAndReadsBackCards() {
        StampCard saved = card(7, "Cafe", "Stamps_QR");
        saved.setRewardsBalance(2);
        // saveMembership returns the row id. A later save for the same business and user returns
        // that same id.
        long id = MembershipDatabase.saveMembership(saved);
        // The logo is keyed by the business id as a string, not by the card's row id.
        MembershipDatabase.setLogoImage("7", new byte[]{1, 2});
        // a second save of the same business replaces the card, keeping the downloaded image
        StampCard again = card(7, "Cafe Bar", "Stamps_QR");
        assertEquals(id, MembershipDatabase.saveMembership(again));

        StampCard read = MembershipDatabase.getMembership(USER, 7L);
        assertEquals("Cafe Bar", read.getBusinessName());
        assertEquals(Integer.valueOf(2), read.getRewardsBalance());
        assertArrayEquals(new byte[]{1, 2}, read.getLocalBusinessLogoBlob());
        assertEquals(Long.valueOf(id), read.getId());
        // empty numeric columns read as 0, as the wallet's cursor reads them (the card screens unbox them)
        assertEquals(Long.valueOf(0), read.getCardExpiryDate());
        assertEquals(Integer.valueOf(0), read.getBonusRewardPosition());
        // Lookups match both user and business, so the same business under another user gives
        // null.
        assertNull(MembershipDatabase.getMembership("someone-else", 7L));

        // a changed notification limit waits for the sync, which then marks the card synced
        assertEquals(Integer.valueOf(1), MembershipDatabase.setNotificationsLimit(id, 3));
        Cursor unsynced = MembershipDatabase.getUnsyncedMemberships(USER);
        assertTrue(unsynced.moveToFirst());
        // In the unsynced cursor, column 17 is the business id and column 2 is the new
        // notification limit.
        assertEquals(7, unsynced.getLong(17));
        assertEquals(3, unsynced.getInt(2));
        unsynced.close();
        // Status 1 for business 7 and this user marks the card synced, which leaves the unsynced
        // list empty.
        MembershipDatabase.updateMembershipStatus(7L, USER, 1);
        assertEquals(0, MembershipDatabase.getUnsyncedMemberships(USER).getCount());
        assertEquals(Integer.valueOf(0), MembershipDatabase.setNotificationsLimit(999L, 3));
    }

    @Test
    public void listsActiveCardsNearestFirstAndSearches() {
        MembershipDatabase.saveMembership(card(1, "Far Bakery", "Stamps_QR"));
        MembershipDatabase.saveMembership(card(2, "Near Bar", "Points_QR"));
        MembershipDatabase.saveMembership(card(3, "No Store Cafe", "Stamps_Physical"));
        StampCard deleted = card(4, "Deleted Bar", "Stamps_QR");
        deleted.setMembershipStatusId(0);
        MembershipDatabase.saveMembership(deleted);
        // From (45.1, 2.0), business 2's second store is 0.1 degrees away and business 1's store
        // is 2.9 away, so Near Bar comes before Far Bakery. The card with no store sorts last, and
        // the card with status 0 is never listed. From (48.0, 2.1), Far Bakery at 0.1 beats Near
        // Bar at 0.4. A business therefore ranks by its nearest store.
        store(10, 1, 48.0, 2.0);
        store(11, 2, 48.0, 2.5);
        store(12, 2, 45.0, 2.0);

        List<String> nearby = names(MembershipDatabase.getMembershipsNearby(USER, 45.1, 2.0));
        assertEquals(List.of("Near Bar", "Far Bakery", "No Store Cafe"), nearby);
        assertEquals(List.of("Far Bakery", "Near Bar", "No Store Cafe"),
                names(MembershipDatabase.getMembershipsNearby(USER, 48.0, 2.1)));
        // "bar" matches both "Near Bar" and "Deleted Bar" regardless of case, but only the active
        // card is returned.
        assertEquals(List.of("Near Bar"), names(MembershipDatabase.searchMemberships(USER, 45.1, 2.0, "bar")));
        // Both stores of business 2 come back, so several stores per business are kept.
        assertEquals(2, MembershipDatabase.getStores(2L).size());
    }

    @Test
    public void offlineTransactionsStayDirtyUntilTheServerAnswers() {
        // The card must exist before the transaction is saved. With no matching card,
        // saveTransaction returns null.
        MembershipDatabase.saveMembership(card(5, "Shop", "Stamps_QR"));
        StampTransaction stamp = new StampTransaction();
        stamp.setId("uuid-1");
        stamp.setBusinessId(5L);
        stamp.setEndUserId(USER);
        stamp.setStampsCount(2);
        stamp.setType("Stamps_QR");
        stamp.setQrNumber(77L);
        stamp.setQrId("12");
        stamp.setQrReference("hmac");
        // Synced 0 marks the transaction as offline. saveTransaction adds its 2 stamps to the
        // card's local unsynced count (0 + 2 = 2) and returns the updated card.
        stamp.setSynced(0);
        StampCard card = MembershipDatabase.saveTransaction(stamp);
        assertEquals(Integer.valueOf(2), card.getLocalStampsNotSynced());

        // The business id is passed as a string. Columns are read by position: 1 id, 2 business, 3
        // user, 5 stamp count, 10 type, 16 QR number, 17 QR id, 18 QR reference.
        Cursor dirty = MembershipDatabase.getDirtyTransactionsForBusiness(USER, "5");
        assertTrue(dirty.moveToFirst());
        assertEquals("uuid-1", dirty.getString(1));
        assertEquals(5, dirty.getLong(2));
        assertEquals(USER, dirty.getString(3));
        assertEquals(2, dirty.getInt(5));
        assertEquals("Stamps_QR", dirty.getString(10));
        assertEquals(77, dirty.getLong(16));
        assertEquals("12", dirty.getString(17));
        assertEquals("hmac", dirty.getString(18));
        dirty.close();
        assertEquals(0, MembershipDatabase.getDirtyTransactionsForBusiness(USER, "6").getCount());

        // The answer is matched to the dirty row by transactionUUID. Once recorded, the
        // transaction leaves the dirty list, the card's unsynced stamps drop to 0, and
        // stampsReceived takes the server's 4.
        Membership server = new Membership();
        server.set("stampsReceived", 4);
        MembershipTransaction answer = new MembershipTransaction();
        answer.set("transactionUUID", "uuid-1");
        answer.set("status", 2);
        answer.set("membership", server);
        assertTrue(MembershipDatabase.updateMembership(answer, "5", USER));
        assertEquals(0, MembershipDatabase.getDirtyTransactions(USER).getCount());
        StampCard updated = MembershipDatabase.getMembership(USER, 5L);
        assertEquals(Integer.valueOf(0), updated.getLocalStampsNotSynced());
        assertEquals(Integer.valueOf(4), updated.getStampsReceived());

        // an answer without its transaction can't be recorded
        assertFalse(MembershipDatabase.updateMembershipWithRewards(new TransactionResponse(), "5", USER));
        // and one for a card that isn't there is not saved
        assertNull(MembershipDatabase.saveTransaction(new StampTransaction()));
    }

    @Test
    public void rewardsWalletJoinsVouchersAndReachablePointsRewards() {
        StampCard points = card(8, "Points Shop", "Points_QR");
        // Together with the 30 offline points saved below, the card counts as 110 points.
        points.setPointsBalance(80L);
        points.setBusinessBackgroundColor("#112233");
        MembershipDatabase.saveMembership(points);
        // points collected offline count towards the rewards before the server confirms them
        StampTransaction offline = new StampTransaction();
        offline.setId("uuid-2");
        offline.setBusinessId(8L);
        offline.setEndUserId(USER);
        offline.setPointsCount(30L);
        offline.setType("Points_QR");
        MembershipDatabase.saveTransaction(offline);
        // The rewards need 50, 110 and 200 points. At 110 the first two are reachable and the
        // third is not.
        for (long[] reward : new long[][]{{100, 50}, {101, 110}, {102, 200}}) {
            MembershipReward r = new MembershipReward();
            r.setServerId(reward[0]);
            r.setBusinessId(8L);
            r.setDescription("reward " + reward[1]);
            r.setType("Points");
            r.setPointsRequiredToUnlock(reward[1]);
            MembershipDatabase.saveReward(r);
        }
        // A received voucher enters the wallet whatever the points balance is.
        MembershipRewardReceived voucher = new MembershipRewardReceived();
        voucher.setServerId(500L);
        voucher.setBusinessId(8L);
        voucher.setEndUserId(USER);
        voucher.setRewardDescription("free coffee");
        voucher.setVoucherCode("ABC");
        voucher.setType("Stamps_QR");
        assertTrue(MembershipDatabase.saveRewardReceived(voucher) > 0);

        // Columns are read by name. Every row carries the background colour of business 8's card.
        // The voucher comes first, then the reachable points rewards in ascending order of
        // required points, and the 200-point reward is left out.
        Cursor wallet = MembershipDatabase.getAvailableRewards(USER);
        List<String> rows = new ArrayList<>();
        while (wallet.moveToNext()) {
            rows.add(wallet.getString(wallet.getColumnIndexOrThrow("type")) + ":"
                    + wallet.getString(wallet.getColumnIndexOrThrow("reward_description")) + ":"
                    + wallet.getString(wallet.getColumnIndexOrThrow("business_background_color")));
        }
        wallet.close();
        assertEquals(List.of("Stamps_QR:free coffee:#112233", "Points:reward 50:#112233", "Points:reward 110:#112233"), rows);

        // The redeemable reward is server id 101, the highest reachable one. Its columns 10 and 13
        // must add up to 110.
        Cursor redeemable = MembershipDatabase.getRedeemableReward(USER, "8");
        assertTrue(redeemable.moveToFirst());
        assertEquals(101, redeemable.getLong(1));
        assertEquals(110, redeemable.getInt(10) + redeemable.getInt(13));
        Cursor next = MembershipDatabase.getNextReward(USER, "8");
        assertTrue(next.moveToFirst());
        // The next reward is the first one still out of reach, at 200 points (column 8).
        assertEquals(200, next.getInt(8));
        // Unlike the wallet, this query lists all three rewards of the business, reachable or not.
        assertEquals(3, MembershipDatabase.getRewardsForBusiness(USER, "8").getCount());

        // a used voucher leaves the wallet
        assertEquals(1, MembershipDatabase.markRewardUsed("500"));
        assertEquals(0, MembershipDatabase.getRewardsReceived(USER, 8L).getCount());
        assertEquals(2, MembershipDatabase.getAvailableRewards(USER).getCount());
    }

    @Test
    public void clearAllEmptiesEveryTable() {
        MembershipDatabase.saveMembership(card(9, "Gone", "Stamps_QR"));
        store(20, 9, 1, 1);
        // After clearAll, neither the card nor the store of business 9 can be found.
        MembershipDatabase.clearAll();
        assertNull(MembershipDatabase.getMembership(USER, 9L));
        assertEquals(0, MembershipDatabase.getStores(9L).size());
    }
}
