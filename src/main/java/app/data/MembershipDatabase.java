/*
 * Wraps one SQLiteOpenHelper in a process-wide instance and offers static reads and writes for
 * cards, stores, stamps, rewards, vouchers and transactions, all on the helper's writable
 * database. Cursor-returning queries hand the open cursor to the caller to close, while the
 * single-row and list readers close their own. A transaction made on the device is inserted, and
 * the card's not-synced stamp and point totals are recomputed from the rows still marked dirty.
 * When the server answers, the row is cleared, the server's balances are copied onto the card and
 * the totals are recomputed again. initialize must run before any other call.
 */
package app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import app.model.Membership;
import app.model.MembershipTransaction;
import app.model.TransactionResponse;

/**
 * The app's local database (telsarel.db, built by MembershipDatabaseHelper). Telsarel initializes
 * it once; screens pair getDatabase() or open() with close(), which are counted, so the database
 * closes when the last user lets go and reopens on the next call.
 * <p>
 * Cursors over the membership table keep its column order (callers read them by index), and
 * membership_transaction cursors keep that table's order. A membership or voucher whose status is
 * set and is not 1 (active, available) is left out of the lists: a deleted card, a used or
 * expired voucher.
 */
public class MembershipDatabase {

    // voucher statuses (membership_reward_received_status_id); 1 is available
    private static final int REWARD_USED = 2;
    private static final int REWARD_EXPIRED = 3;

    /**
     * The placeholders take the end user first, then the business, so every args list below is
     * built in that order whatever the method's own parameter order.
     */
    private static final String MEMBERSHIP = "membership";
    private static final String OF_MEMBER = "end_user_id = ? AND business_id = ?";
    /**
     * Uses the alias m, so it fits only queries that name the membership table m; a null status
     * counts as active.
     */
    private static final String ACTIVE_CARD = "IFNULL(m.membership_status_id, 1) = 1";
    private static final String ACTIVE_VOUCHER = "IFNULL(membership_reward_received_status_id, 1) = 1";

    /**
     * Set by initialize and read by getInstance, both under the class lock.
     */
    private static MembershipDatabase instance;

    private final MembershipDatabaseHelper helper;
    /**
     * Counts open and getDatabase calls not yet matched by close; the static helpers below do not
     * count.
     */
    private int users;

    private MembershipDatabase(MembershipDatabaseHelper helper) {
        this.helper = helper;
    }

    /**
     * Each call replaces the instance with a fresh one whose count starts at 0.
     */
    public static synchronized void initialize(MembershipDatabaseHelper helper) {
        instance = new MembershipDatabase(helper);
    }

    /**
     * Throws IllegalStateException until initialize has run, so every static helper below fails
     * the same way.
     */
    public static synchronized MembershipDatabase getInstance() {
        if (instance == null) {
            throw new IllegalStateException("MembershipDatabase.initialize was not called");
        }
        return instance;
    }

    /**
     * getWritableDatabase returns the helper's open database, or reopens it after a close, so all
     * callers share the same database object.
     */
    public synchronized SQLiteDatabase open() {
        users++;
        return helper.getWritableDatabase();
    }

    /**
     * Counted like open, so it also needs a matching close.
     */
    public SQLiteDatabase getDatabase() {
        return open();
    }

    public synchronized void close() {
        // A close with no counted user does nothing. Otherwise the helper closes only when the
        // count reaches 0: open, open, close leaves the database open, and a second close shuts
        // it.
        if (users > 0 && --users == 0) {
            helper.close();
        }
    }

    /**
     * Goes straight to the helper without touching the count, so a static call made after the last
     * close reopens the database.
     */
    private static SQLiteDatabase db() {
        return getInstance().helper.getWritableDatabase();
    }

    /**
     * Each value becomes its String form for binding, and null stays null. For example, ("u1",
     * 42L) gives {"u1", "42"}.
     */
    private static String[] args(Object... values) {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i] == null ? null : String.valueOf(values[i]);
        }
        return result;
    }

    /** Runs the query and fills the cursor's first window before handing it on. */
    private static Cursor query(String sql, Object... values) {
        // The caller owns the returned cursor and must close it. Because getCount runs the query
        // here, SQL errors are thrown by this call rather than on the first read.
        Cursor cursor = db().rawQuery(sql, args(values));
        cursor.getCount();
        return cursor;
    }

    /** Updates the row matching where, or inserts one when none matches; -1 on failure. */
    private static long upsert(String table, ContentValues values, String where, String... whereArgs) {
        try {
            SQLiteDatabase db = db();
            // When the update changes rows, a second query on the same where fetches the id. If
            // several rows match, all are updated and the first one's id is returned.
            if (db.update(table, values, where, whereArgs) > 0) {
                try (Cursor c = db.query(table, new String[]{"_id"}, where, whereArgs, null, null, null)) {
                    return c.moveToFirst() ? c.getLong(0) : -1;
                }
            }
            // Reached only when nothing matched. The values must carry the where column, as
            // saveStore and saveStamp add it, or the next save of the same key inserts a second
            // row.
            return db.insertOrThrow(table, null, values);
        } catch (RuntimeException e) {
            // update and insertOrThrow throw SQLException, a RuntimeException, for example on a
            // constraint violation; both cases end as -1.
            return -1;
        }
    }

    // ----- memberships -----

    /** Saves a card, replacing the member's card at the same business; the row id, or -1. */
    public static long saveMembership(StampCard card) {
        // card.values is written as it is. The where args come from the card's getEndUserId and
        // getBusinessId, in OF_MEMBER order.
        return upsert(MEMBERSHIP, card.values, OF_MEMBER,
                card.getEndUserId(), String.valueOf(card.getBusinessId()));
    }

    /** The member's card at a business, or null. */
    public static StampCard getMembership(String endUserId, Long businessId) {
        try (Cursor c = db().query(MEMBERSHIP, null, OF_MEMBER, args(endUserId, businessId), null, null, null)) {
            // Only the first matching row is used, and the try closes the cursor before the card
            // is returned.
            if (!c.moveToFirst()) {
                return null;
            }
            ContentValues values = new ContentValues();
            // Copies every column of the row, so the StampCard sees the table's column names.
            DatabaseUtils.cursorRowToContentValues(c, values);
            return new StampCard(values);
        }
    }

    /**
     * The member's active cards, those of the business with the store nearest to the given point
     * first; businesses without stores come last, by name.
     */
    public static Cursor getMembershipsNearby(String endUserId, Double latitude, Double longitude) {
        // Passes an empty filter and no extra arguments; null coordinates are measured from 0,0.
        return cards(endUserId, latitude, longitude, "", new Object[0]);
    }

    /** getMembershipsNearby, limited to the businesses whose name or description holds text. */
    public static Cursor searchMemberships(String endUserId, double latitude, double longitude, String text) {
        // The text is placed between % wildcards unescaped, so a % or _ in it also acts as a
        // wildcard; SQLite's LIKE ignores case for ASCII letters.
        String like = "%" + text + "%";
        return cards(endUserId, latitude, longitude,
                " AND (m.business_business_name LIKE ? OR m.business_business_description LIKE ?)",
                new Object[]{like, like});
    }

    private static Cursor cards(String endUserId, Double latitude, Double longitude, String filter, Object[] filterArgs) {
        // A missing coordinate counts as 0, so cards are still listed, ordered by distance from
        // that point.
        double lat = latitude == null ? 0 : latitude;
        double lng = longitude == null ? 0 : longitude;
        // squared distance on a plane, longitude shrunk by the latitude's cosine: enough to order
        double scale = Math.cos(Math.toRadians(lat));
        // The values follow the placeholders in order: latitude twice for the squared latitude
        // gap, then longitude and scale twice for the shrunk longitude gap, then the user, then
        // the filter's values. At latitude 60 the scale is 0.5, so a store 1 degree east scores
        // 0.25, one 1 degree north scores 1, and the east store ranks first.
        List<Object> values = new ArrayList<>();
        values.add(lat);
        values.add(lat);
        values.add(lng);
        values.add(scale);
        values.add(lng);
        values.add(scale);
        values.add(endUserId);
        for (Object o : filterArgs) {
            values.add(o);
        }
        // MIN picks each business's nearest located store. The LEFT JOIN keeps businesses with no
        // located store, with d NULL; "d IS NULL" sorts 0 before 1, so those businesses fall
        // behind all ranked ones.
        return query("SELECT m.* FROM membership m LEFT JOIN (SELECT business_id, "
                + "MIN((latitude - ?) * (latitude - ?) + ((longitude - ?) * ?) * ((longitude - ?) * ?)) AS d "
                + "FROM store WHERE latitude IS NOT NULL AND longitude IS NOT NULL GROUP BY business_id) s "
                + "ON s.business_id = m.business_id WHERE m.end_user_id = ? AND " + ACTIVE_CARD + filter
                + " ORDER BY s.d IS NULL, s.d, m.business_business_name", values.toArray());
    }

    /** The member's cards whose settings (notification limit) the server has not received. */
    public static Cursor getUnsyncedMemberships(String endUserId) {
        // setNotificationsLimit writes local_synced_status 0; updateMembershipStatus is how it is
        // set to another value.
        return query("SELECT * FROM membership WHERE end_user_id = ? AND local_synced_status = 0", endUserId);
    }

    /**
     * Returns the number of rows changed, which is 0 when the member has no card at that business.
     */
    public static int updateMembershipStatus(Long businessId, String endUserId, int syncedStatus) {
        ContentValues values = new ContentValues();
        values.put("local_synced_status", syncedStatus);
        return db().update(MEMBERSHIP, values, OF_MEMBER, args(endUserId, businessId));
    }

    /** Sets a card's notification limit, to be sent to the server; the number of rows changed. */
    public static Integer setNotificationsLimit(Long membershipId, Integer limit) {
        ContentValues values = new ContentValues();
        values.put("notifications_limit", limit);
        values.put("local_synced_status", 0);
        return db().update(MEMBERSHIP, values, "_id = ?", args(membershipId));
    }

    public static int setBackgroundImage(String businessId, byte[] image) {
        return setImage("local_business_background_blob", businessId, image);
    }

    public static int setLogoImage(String businessId, byte[] image) {
        return setImage("local_business_logo_blob", businessId, image);
    }

    public static int setGroupButtonImage(String businessId, byte[] image) {
        return setImage("local_group_button_img_blob", businessId, image);
    }

    /**
     * Matches on the business only, so every card of that business stored here gets the image;
     * returns the number of rows changed.
     */
    private static int setImage(String column, String businessId, byte[] image) {
        ContentValues values = new ContentValues();
        values.put(column, image);
        return db().update(MEMBERSHIP, values, "business_id = ?", args(businessId));
    }

    /** Copies the server's view of a membership onto the local card; false if that failed. */
    public static boolean updateMembershipFields(Membership membership, String businessId, String endUserId) {
        try {
            ContentValues values = serverFields(membership);
            // When there are no server fields to copy (a null membership, or all fields null), it
            // returns true without writing. Otherwise it returns true only when a card matched.
            return values.size() == 0 || db().update(MEMBERSHIP, values, OF_MEMBER, args(endUserId, businessId)) > 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Only non-null fields are added, so a field the server leaves empty never erases the local
     * value.
     */
    private static ContentValues serverFields(Membership m) {
        ContentValues v = new ContentValues();
        if (m == null) {
            return v;
        }
        putIfSet(v, "notifications_limit", m.getNotificationsLimit());
        putIfSet(v, "membership_status_id", m.getStatus());
        putIfSet(v, "update_date", m.getUpdateDate());
        putIfSet(v, "bonus_reward_position", m.getBonusRewardPosition());
        putIfSet(v, "card_expiry_date", m.getCardExpiryDate());
        putIfSet(v, "feedback_last_date", m.getFeedbackLastDate());
        putIfSet(v, "feedback_stamps_received", m.getFeedbackStampsReceived());
        putIfSet(v, "number_of_stamps_on_card", m.getNumberOfStampsOnCard());
        putIfSet(v, "rewards_balance", m.getRewardsBalance());
        putIfSet(v, "stamp_last_date", m.getStampLastDate());
        putIfSet(v, "stamps_received", m.getStampsReceived());
        putIfSet(v, "points_balance", m.getPointsBalance());
        putIfSet(v, "points_received_after_last_feedback", m.getPointsReceivedAfterLastFeedback());
        putIfSet(v, "total_points_received", m.getTotalPointsReceived());
        putIfSet(v, "total_stamps_received", m.getTotalStampsReceived());
        return v;
    }

    private static void putIfSet(ContentValues values, String column, Number value) {
        if (value != null) {
            // Every number is stored as its long value, so a fraction is dropped; for example, 2.7
            // becomes 2.
            values.put(column, value.longValue());
        }
    }

    /**
     * Records the server's answer to an uploaded transaction: the transaction is no longer dirty,
     * the card takes the server's balances, and its not-yet-synced counts are those of the
     * transactions still dirty. False if the local update failed.
     */
    public static boolean updateMembership(MembershipTransaction transaction, String businessId, String endUserId) {
        SQLiteDatabase db = db();
        // The writes below are all-or-nothing: any exception skips setTransactionSuccessful, so
        // everything rolls back and the method returns false.
        db.beginTransaction();
        try {
            ContentValues sent = new ContentValues();
            sent.put("dirty", 0);
            // The status is written only when the server sent one; otherwise the old status stays.
            if (transaction.getStatus() != null) {
                sent.put("membership_transaction_status_id", transaction.getStatus());
            }
            // Clearing dirty must come before unsyncedCounts, so the answered transaction leaves
            // the not-synced totals now that the server balance includes it. For example, dirty
            // rows of 2 and 3 stamps with the 2-stamp row answered leave 3 not synced. A uuid with
            // no matching row changes nothing and still succeeds.
            db.update("membership_transaction", sent, "transaction_uuid = ?", args(transaction.getTransactionUUID()));
            ContentValues card = serverFields(transaction.getMembership());
            card.putAll(unsyncedCounts(db, endUserId, businessId));
            db.update(MEMBERSHIP, card, OF_MEMBER, args(endUserId, businessId));
            db.setTransactionSuccessful();
            return true;
        } catch (RuntimeException e) {
            return false;
        } finally {
            // Ends the database transaction on every path, committing only if
            // setTransactionSuccessful ran, after the return value is already fixed.
            db.endTransaction();
        }
    }

    /** updateMembership for a stamp transaction's answer, which also carries the new rewards balance. */
    public static boolean updateMembershipWithRewards(TransactionResponse response, String businessId, String endUserId) {
        // An answer without a transaction returns false and writes nothing.
        return response.getMembershipTransaction() != null
                && updateMembership(response.getMembershipTransaction(), businessId, endUserId);
    }

    private static ContentValues unsyncedCounts(SQLiteDatabase db, String endUserId, String businessId) {
        ContentValues values = new ContentValues();
        // SUM over no rows gives NULL, which IFNULL turns into 0, and the aggregate always yields
        // one row for moveToFirst. Stamps are read as int and points as long.
        try (Cursor c = db.rawQuery("SELECT IFNULL(SUM(stamps_collected), 0), IFNULL(SUM(points_collected), 0) "
                + "FROM membership_transaction WHERE dirty = 1 AND " + OF_MEMBER, args(endUserId, businessId))) {
            c.moveToFirst();
            values.put("local_stamps_not_synced", c.getInt(0));
            values.put("local_points_not_synced", c.getLong(1));
        }
        return values;
    }

    public static int decrementRewardsBalance(String businessId, String endUserId) {
        // Done in one SQL statement, so the row is read and written together. A null balance
        // counts as 0 and the result never drops below 0: 1 becomes 0 and 0 stays 0.
        return rewardsUpdate("MAX(IFNULL(rewards_balance, 0) - 1, 0)", businessId, endUserId);
    }

    public static int resetRewardsBalance(String businessId, String endUserId) {
        return rewardsUpdate("0", businessId, endUserId);
    }

    private static int rewardsUpdate(String expression, String businessId, String endUserId) {
        // expression is pasted into the SQL text, so only the fixed expressions above go there;
        // the member ids are bound as strings. Returns the number of rows changed.
        SQLiteStatement statement = db().compileStatement(
                "UPDATE membership SET rewards_balance = " + expression + " WHERE " + OF_MEMBER);
        statement.bindAllArgsAsStrings(args(endUserId, businessId));
        return statement.executeUpdateDelete();
    }

    // ----- stores and stamps -----

    /** Saves a store under its server id; the row id, or -1. */
    public static long saveStore(Store store, Long storeId) {
        // Writes the id into the caller's values, so the row carries store_id and later saves of
        // the same store update it instead of inserting.
        store.values.put("store_id", storeId);
        return upsert("store", store.values, "store_id = ?", String.valueOf(storeId));
    }

    public static List<Store> getStores(Long businessId) {
        List<Store> stores = new ArrayList<>();
        // The stores come back in ascending _id order.
        for (ContentValues values : rows("store", businessId)) {
            stores.add(new Store(values));
        }
        return stores;
    }

    /** Saves a stamp's calibration under its server id; the row id, or -1. */
    public static long saveStamp(Stamp stamp, Long stampId) {
        // As in saveStore, the id goes into the caller's values so the next save matches it.
        stamp.values.put("stamp_id", stampId);
        return upsert("stamp", stamp.values, "stamp_id = ?", String.valueOf(stampId));
    }

    public static List<Stamp> getStamps(Long businessId) {
        List<Stamp> stamps = new ArrayList<>();
        for (ContentValues values : rows("stamp", businessId)) {
            stamps.add(new Stamp(values));
        }
        return stamps;
    }

    private static List<ContentValues> rows(String table, Long businessId) {
        List<ContentValues> rows = new ArrayList<>();
        // Returns every column of every row of the business in _id order; the try closes the
        // cursor.
        try (Cursor c = db().query(table, null, "business_id = ?", args(businessId), null, null, "_id")) {
            while (c.moveToNext()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, values);
                rows.add(values);
            }
        }
        return rows;
    }

    // ----- rewards -----

    /** Saves a reward a business offers, under its server id; the row id, or -1. */
    public static long saveReward(MembershipReward reward) {
        // The key is read from the reward's own values, so setServerId must be called before
        // saving.
        return upsert("membership_reward", reward.values, "server_id = ?", reward.values.getAsString("server_id"));
    }

    /** Saves a voucher the member holds, under its server id; the row id, or -1. */
    public static long saveRewardReceived(MembershipRewardReceived reward) {
        // The key is read from the voucher's own values, so its server id must be set before
        // saving.
        return upsert("membership_reward_received", reward.values, "server_id = ?", reward.values.getAsString("server_id"));
    }

    /** The member's usable vouchers at a business, in the table's column order. */
    public static Cursor getRewardsReceived(String endUserId, Long businessId) {
        // Ascending order puts vouchers with no expiry date first, since SQLite sorts NULL lowest.
        return query("SELECT * FROM membership_reward_received WHERE " + OF_MEMBER + " AND " + ACTIVE_VOUCHER
                + " ORDER BY reward_expiry_date", endUserId, businessId);
    }

    /**
     * The rewards wallet: the member's usable vouchers, soonest to expire first, then the points
     * rewards the member has enough points for on an active card, fewest points first.
     */
    public static Cursor getAvailableRewards(String endUserId) {
        // Both branches return the same twelve columns in the same order, as UNION ALL needs, and
        // the user is bound once per branch. Vouchers carry a NULL points_required_to_unlock, so
        // "IS NOT NULL" sorts them ahead of points rewards. The voucher branch LEFT JOINs the
        // card, so a voucher with no card still appears, with NULL status and colour. The points
        // branch needs an active card and enough points: 80 held plus 30 unsynced lists a
        // 100-point reward but not a 150-point one.
        return query("SELECT * FROM (SELECT r.type, r.business_id, r.end_user_id, r.server_id, r.reward_description, "
                + "r.reward_expiry_date, r.business_name, r.voucher_code, m.membership_status_id, "
                + "m.business_background_color, NULL AS points_required_to_unlock, r._id "
                + "FROM membership_reward_received r LEFT JOIN membership m "
                + "ON m.business_id = r.business_id AND m.end_user_id = r.end_user_id "
                + "WHERE r.end_user_id = ? AND " + ACTIVE_VOUCHER
                + " UNION ALL SELECT p.type, p.business_id, m.end_user_id, p.server_id, p.reward_description, "
                + "NULL, m.business_business_name, NULL, m.membership_status_id, m.business_background_color, "
                + "p.points_required_to_unlock, p._id FROM membership_reward p JOIN membership m ON m.business_id = p.business_id "
                + "WHERE m.end_user_id = ? AND p.type = 'Points' AND " + ACTIVE_CARD
                + " AND " + HELD + " >= p.points_required_to_unlock)"
                + " ORDER BY points_required_to_unlock IS NOT NULL, points_required_to_unlock, reward_expiry_date",
                endUserId, endUserId);
    }

    /**
     * A business's points rewards joined with the member's card: columns 0-8 are the
     * membership_reward row, then 9 the card's _id, 10 points_balance, 11 total_points_received,
     * 12 points_received_after_last_feedback and 13 local_points_not_synced. Fewest points first.
     */
    public static Cursor getRewardsForBusiness(String endUserId, String businessId) {
        // No filter is applied, so every points reward of the business is listed, reachable or
        // not.
        return pointsRewards(endUserId, businessId, "", "ASC");
    }

    /** The biggest points reward the member has enough points for (getRewardsForBusiness columns). */
    public static Cursor getRedeemableReward(String endUserId, String businessId) {
        // DESC LIMIT 1 keeps the most expensive reachable reward; the cursor is empty when none is
        // reachable.
        return pointsRewards(endUserId, businessId, " AND " + HELD + " >= r.points_required_to_unlock", "DESC LIMIT 1");
    }

    /** The smallest points reward the member does not have enough points for yet. */
    public static Cursor getNextReward(String endUserId, String businessId) {
        // ASC LIMIT 1 keeps the cheapest reward still out of reach; the cursor is empty once every
        // reward is reachable.
        return pointsRewards(endUserId, businessId, " AND " + HELD + " < r.points_required_to_unlock", "ASC LIMIT 1");
    }

    /**
     * Points the member can spend: the server balance plus points earned here and not yet synced,
     * with nulls as 0. For example, 50 and 20 give 70.
     */
    private static final String HELD = "(IFNULL(m.points_balance, 0) + IFNULL(m.local_points_not_synced, 0))";

    private static Cursor pointsRewards(String endUserId, String businessId, String filter, String order) {
        // order is appended after "ORDER BY r.points_required_to_unlock", so it may carry a LIMIT.
        // filter must start with " AND", and HELD relies on the alias m used here.
        return query("SELECT r._id, r.server_id, r.business_id, r.reward_description, r.creation_date, "
                + "r.membership_reward_status_id, r.update_date, r.type, r.points_required_to_unlock, m._id, "
                + "m.points_balance, m.total_points_received, m.points_received_after_last_feedback, "
                + "m.local_points_not_synced FROM membership_reward r JOIN membership m ON m.business_id = r.business_id "
                + "WHERE m.end_user_id = ? AND r.business_id = ? AND r.type = 'Points'" + filter
                + " ORDER BY r.points_required_to_unlock " + order, endUserId, businessId);
    }

    /** Marks a voucher used, so it leaves the wallet. */
    public static int markRewardUsed(String rewardServerId) {
        ContentValues values = new ContentValues();
        // Matches by server id, so every row with that id is marked; returns the number of rows
        // changed.
        values.put("membership_reward_received_status_id", REWARD_USED);
        return db().update("membership_reward_received", values, "server_id = ?", args(rewardServerId));
    }

    /**
     * Marks the member's vouchers at a business that expired since the last notice, and moves the
     * card's notice date to now; the number of vouchers that expired.
     */
    public static Integer markExpiredRewards(String endUserId, String businessId, String lastNoticeDate) {
        // now is in milliseconds, so expiry dates must be too. Only vouchers expiring after
        // lastNoticeDate and no later than now are marked: with a notice date of 1000 and now at
        // 5000, a voucher expiring at 3000 is marked, but not one at 900 or 6000.
        long now = System.currentTimeMillis();
        ContentValues expired = new ContentValues();
        expired.put("membership_reward_received_status_id", REWARD_EXPIRED);
        int count = db().update("membership_reward_received", expired, OF_MEMBER + " AND " + ACTIVE_VOUCHER
                + " AND reward_expiry_date > ? AND reward_expiry_date <= ?", args(endUserId, businessId, lastNoticeDate, now));
        ContentValues notice = new ContentValues();
        notice.put("local_reward_expired_notification_date", now);
        // The notice date moves to now even when no voucher expired; the two updates run
        // separately, not in one transaction.
        db().update(MEMBERSHIP, notice, OF_MEMBER, args(endUserId, businessId));
        return count;
    }

    // ----- transactions -----

    /**
     * Stores a transaction made on this device, to be sent by the sync, and counts its stamps or
     * points as not yet synced on the card; the updated card, or null if it could not be saved.
     */
    public static StampCard saveTransaction(StampTransaction transaction) {
        // Both ids are read back from the transaction's own values, so it must carry them.
        String endUserId = transaction.values.getAsString("end_user_id");
        String businessId = transaction.values.getAsString("business_id");
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // The insert and the recount share one database transaction, so a failure keeps
            // neither and returns null. The new row counts toward the totals only if its values
            // set dirty to 1: 3 unsynced stamps plus a 2-stamp transaction give 5.
            db.insertOrThrow("membership_transaction", null, transaction.values);
            db.update(MEMBERSHIP, unsyncedCounts(db, endUserId, businessId), OF_MEMBER, args(endUserId, businessId));
            db.setTransactionSuccessful();
        } catch (RuntimeException e) {
            return null;
        } finally {
            db.endTransaction();
        }
        // Read through a fresh query after the transaction ends; businessId must be numeric for
        // Long.valueOf.
        return getMembership(endUserId, Long.valueOf(businessId));
    }

    /** The member's transactions not yet sent, oldest first, in the table's column order. */
    public static Cursor getDirtyTransactions(String endUserId) {
        // Ascending _id puts the earliest saved transactions first.
        return query("SELECT * FROM membership_transaction WHERE dirty = 1 AND end_user_id = ? ORDER BY _id", endUserId);
    }

    public static Cursor getDirtyTransactionsForBusiness(String endUserId, String businessId) {
        return query("SELECT * FROM membership_transaction WHERE dirty = 1 AND " + OF_MEMBER + " ORDER BY _id",
                endUserId, businessId);
    }

    /** Empties every table (sign-out). */
    public static void clearAll() {
        SQLiteDatabase db = db();
        for (String table : new String[]{MEMBERSHIP, "store", "stamp", "membership_transaction",
                "membership_reward", "membership_reward_received"}) {
            // A null where clause deletes every row, while the tables and the open count stay as
            // they are.
            db.delete(table, null, null);
        }
    }
}
