/*
 * Checks MembershipDatabaseHelper under Robolectric in two cases. A fresh database must come out
 * at version 17 with the expected tables and two late membership columns. A hand-built version 4
 * database must be upgraded to version 17 with its stored card still readable. Both tests trigger
 * create or upgrade by calling getWritableDatabase, and both close the helper at the end. The
 * upgrade test only reaches the upgrade path if its file name is the one the helper opens;
 * otherwise the helper would simply create a new database.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MembershipDatabaseHelperTest {

    /**
     * Returns every table name from sqlite_master, sorted by name, so a failure message lists them
     * in a stable order. The list can also hold SQLite's own tables, such as sqlite_sequence,
     * which autoincrement keys create.
     */
    private static List<String> tables(SQLiteDatabase db) {
        List<String> names = new ArrayList<>();
        // Try-with-resources closes the cursor even if reading a row throws.
        try (Cursor c = db.rawQuery("select name from sqlite_master where type = 'table' order by name", null)) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }

    @Test
    public void createsVersion17Schema() {
        MembershipDatabaseHelper helper = new MembershipDatabaseHelper(RuntimeEnvironment.getApplication());
        // Opening for writing is what runs the helper's create step and stamps the schema version
        // on an empty database.
        SQLiteDatabase db = helper.getWritableDatabase();
        assertEquals(17, db.getVersion());
        List<String> names = tables(db);
        // Checks each table with contains rather than comparing whole lists, because sqlite_master
        // may hold extra internal tables.
        for (String t : new String[]{"membership", "store", "stamp", "membership_transaction",
                "membership_reward", "membership_reward_received"}) {
            assertTrue(t + " in " + names, names.contains(t));
        }
        // Naming the two columns is the real check: the query throws if either column is missing,
        // and the count confirms both came back.
        try (Cursor c = db.rawQuery("select business_stamp_frequency, local_points_not_synced from membership", null)) {
            assertEquals(2, c.getColumnCount());
        }
        helper.close();
    }

    @Test
    public void upgradesAVersion4DatabaseKeepingItsCards() {
        // Builds the old database by hand under the helper's file name, so the helper finds an
        // existing file instead of creating one.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("telsarel.db"), null);
        // the version 4 tables, with the columns that the later steps read and do not add
        old.execSQL("create table membership (_id integer primary key autoincrement, businessKey integer not null, userKey TEXT not null, name TEXT not null, description TEXT, stamp_description TEXT, stampcard_first_reward_position integer, stampcard_first_reward_description TEXT, stampcard_first_reward_key integer, stampcard_reward_description TEXT, stampcard_reward_key integer, stampcard_stamps integer, stampcard_valid_for integer, eur_to_stamp integer, image_csv_urls TEXT, picture blob, picture_logo blob, category integer, notifications_limit integer, rewards_balance integer, status integer, synced integer not null, facebook_stamps integer, instagram_stamps integer, feedback_frequency integer, feedback_max_stamps integer, feedback_stamps integer, stampcard_stamps_received integer, feedback_stamps_received integer, feedback_last_date integer, assigned_stampcard_first_reward_position integer, assigned_stampcard_first_reward_description TEXT, assigned_stampcard_first_reward_key integer, assigned_stampcard_reward_description TEXT, assigned_stampcard_reward_key integer, assigned_stampcard_stamps integer, assigned_stampcard_expires integer, update_date integer not null, echoss_brand_key TEXT)");
        old.execSQL("create table membership_store (_id integer primary key autoincrement, businessKey integer, storeID integer, name TEXT, address TEXT, open_times TEXT, phone TEXT, email TEXT, website TEXT, fb_page TEXT, instagram_page TEXT, latitude real, longitude real, status integer, update_date integer, echoss_merchant_key TEXT)");
        old.execSQL("create table membership_reward_received (_id integer primary key autoincrement, serverID integer, businessKey integer, userKey TEXT, reward_key integer, reward_expires integer, reward_description TEXT, createDate integer, status integer, updateDate integer)");
        old.execSQL("create table membership_transaction (_id integer primary key autoincrement, businessKey integer)");
        // Fills only the not-null columns, the name and the brand key, so the upgrade must cope
        // with nulls in every other column.
        old.execSQL("insert into membership (businessKey, userKey, name, synced, update_date, echoss_brand_key) values (101, 'user-1', 'Corner Coffee', 1, 5, 'TELSAREL0001')");
        // The stored version is what the helper compares with 17 when it opens, which sends it
        // down the upgrade path starting from 4.
        old.setVersion(4);
        // Closed before the helper opens the same file, so the two connections never overlap.
        old.close();

        MembershipDatabaseHelper helper = new MembershipDatabaseHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        assertEquals(17, db.getVersion());
        // Reads the card through later column names: the row stored with businessKey 101 must be
        // found as business_id, its name as business_business_name, and type must read Stamps_QR
        // although version 4 had no type column.
        try (Cursor c = db.rawQuery("select business_business_name, type from membership where business_id = 101", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Corner Coffee", c.getString(0));
            assertEquals("Stamps_QR", c.getString(1));
        }
        // membership_transaction began with only _id and businessKey, so both of these columns
        // must have been added during the upgrade.
        try (Cursor c = db.rawQuery("select transaction_uuid, otqr_hmac from membership_transaction", null)) {
            assertEquals(2, c.getColumnCount());
        }
        helper.close();
    }
}
