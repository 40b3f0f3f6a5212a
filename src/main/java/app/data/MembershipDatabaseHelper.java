/*
 * Creates and migrates the app's local SQLite database of memberships, stores, stamp definitions,
 * transactions and rewards. Android's SQLiteOpenHelper calls onCreate for a brand-new database and
 * onUpgrade when the stored schema version is below the 17 passed by the constructor, so both
 * paths must end with the same tables. onUpgrade runs its version blocks in ascending order, each
 * adding or reshaping tables. The final block rebuilds all six tables that onCreate makes into
 * snake_case columns with text type codes, copying the old rows across. Later blocks read columns
 * and tables that earlier blocks add, so the blocks cannot be reordered.
 */
package app.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

/**
 * Holds no fields of its own; all state lives in the database file that the superclass opens, and
 * the framework runs onCreate and onUpgrade inside a transaction, so a failing statement rolls
 * back the whole step.
 */
public class MembershipDatabaseHelper extends SQLiteOpenHelper {
    @Override
    public void onCreate(SQLiteDatabase db) {
        // One row per membership, with the business's settings stored alongside it in business_*
        // columns and client-only state in local_* columns (sync flags, counts not yet synced,
        // cached image blobs). local_synced_status is not null and has no default, so every insert
        // must supply it; business_stamp_frequency defaults to -1, matching the default the
        // upgrade path gives stamp_frequency.
        db.execSQL("create table membership (_id integer primary key autoincrement, type TEXT not null, notifications_limit integer, private_member_id integer, membership_status_id integer, update_date integer not null, bonus_reward_position integer, card_expiry_date integer, feedback_last_date integer, feedback_stamps_received integer, number_of_stamps_on_card integer, rewards_balance integer, stamp_last_date integer, stamps_received integer, points_balance integer, points_received_after_last_feedback integer, total_points_received integer, business_id integer not null, end_user_id TEXT not null, bonus_membership_reward_stamps_id integer, bonus_membership_reward_stamps_description TEXT, membership_reward_stamps_id integer, membership_reward_stamps_description TEXT, total_stamps_received integer, business_business_name TEXT not null, business_booking_url TEXT, business_business_logo_url TEXT, business_business_background_url TEXT, business_business_description TEXT, business_main_text_color TEXT, business_background_color TEXT, business_secondary_color TEXT, business_activate_facebook integer, business_activate_instagram integer, business_feedback_frequency integer, business_feedback_points integer, business_feedback_reactivation_points integer, business_points_per_currency integer, business_points_to_collect_for_referral integer, business_when_points_are_collected TEXT, business_avg_currency_collected_per_stamp integer, business_bonus_reward_position integer, business_card_valid_for integer, business_feedback_max_stamps integer, business_feedback_stamps integer, business_stamp_description TEXT, business_stamp_frequency integer DEFAULT -1, business_number_of_stamps_on_card integer, business_stamps_to_collect_for_referral integer, business_echoss_brand_key TEXT, business_business_category_id integer, business_business_group_id integer, business_membership_reward_referral_description TEXT, business_bonus_membership_reward_stamps_id integer, business_bonus_membership_reward_stamps_description TEXT, business_membership_reward_stamps_id integer, business_membership_reward_stamps_description TEXT, group_button_img_url integer, local_synced_status integer not null, local_points_not_synced integer DEFAULT 0, local_stamps_not_synced integer DEFAULT 0, local_business_logo_blob blob, local_business_background_blob blob, local_group_button_img_blob blob, local_reward_expired_notification_date integer DEFAULT 0); ");
        // Stores are keyed by the server's business_id and store_id rather than by _id; both, plus
        // name and update_date, are required on insert.
        db.execSQL("create table store (_id integer primary key autoincrement, business_id integer not null, store_id integer not null, name TEXT not null, address TEXT, open_times TEXT, phone TEXT, email TEXT, website TEXT, facebook_post_url TEXT, instagram_tags TEXT, latitude real, longitude real, store_status_id integer, update_date integer not null, echoss_merchant_key TEXT); ");
        // Each stamp row ties a stamp_id to one business and store and carries five x/y point
        // pairs plus scale and threshold values as reals. IF NOT EXISTS makes this statement a
        // no-op when the table is already present.
        db.execSQL("create table IF NOT EXISTS stamp (_id integer primary key autoincrement, stamp_id integer not null, business_id integer not null, store_id integer not null, stamp_status_id integer, update_date integer not null, point_one_x real, point_one_y real, point_two_x real, point_two_y real, point_three_x real, point_three_y real, point_four_x real, point_four_y real, point_five_x real, point_five_y real, scale real, point_threshold real, total_threshold real); ");
        // dirty is not null with no default, so every insert must set it explicitly, as must
        // transaction_uuid, business_id and end_user_id.
        db.execSQL("create table IF NOT EXISTS membership_transaction (_id integer primary key autoincrement, transaction_uuid TEXT not null, business_id integer not null, end_user_id TEXT not null, membership_transaction_status_id integer, stamps_collected integer, points_collected integer, update_date integer, dirty integer not null, store_id integer, type TEXT, feedback TEXT, echoss_s TEXT, echoss_p TEXT, echoss_c TEXT, echoss_version TEXT, otqr_device_id integer, otqr_incremental TEXT, otqr_hmac TEXT); ");
        // type is stored as text; the version 17 upgrade writes 'Stamps', 'Referral' or 'Points'
        // here.
        db.execSQL("create table membership_reward (_id integer primary key autoincrement, server_id integer not null, business_id integer, reward_description TEXT, creation_date integer, membership_reward_status_id integer, update_date integer, type TEXT, points_required_to_unlock integer); ");
        // type is text here too; the version 17 upgrade fills it with 'Stamps_QR', 'Referral_QR'
        // or 'Points_QR'.
        db.execSQL("create table membership_reward_received (_id integer primary key autoincrement, server_id integer not null, business_id integer not null, end_user_id TEXT not null, membership_reward_id integer, reward_expiry_date integer, reward_description TEXT, creation_date integer, membership_reward_received_status_id integer, update_date integer, voucher_code TEXT, business_name TEXT, type TEXT); ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Databases older than version 4 lose the dropped tables' rows and get the current layout
        // straight from onCreate, skipping every stepwise block below.
        if(oldVersion < 4) {
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS membership");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS membership_store");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS business_dont_invite");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS membership_transaction");
            this.onCreate(sqLiteDatabase);
        } else {

            // Each block below runs when oldVersion is under its number, so a database at version
            // 9 runs the blocks for 10 through 17 in turn, and a version 16 database runs only the
            // last one.
            if(oldVersion < 5){
                // The camelCase names and capital-Y point columns created here are the ones the
                // version 17 copy into stamp reads.
                sqLiteDatabase.execSQL("create table IF NOT EXISTS membership_stamp (_id integer primary key autoincrement, businessKey integer not null, storeKey integer not null, stampID integer not null, status integer, update_date integer not null, point_one_x real, point_one_Y real, point_two_x real, point_two_Y real, point_three_x real, point_three_Y real, point_four_x real, point_four_Y real, point_five_x real, point_five_Y real, scale real, point_threshold real, total_threshold real);");
            }

            if(oldVersion < 6){
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS membership_transaction");
                // The transaction table comes back empty in this version's layout, which the
                // version 17 block copies from.
                sqLiteDatabase.execSQL("create table membership_transaction (_id integer primary key autoincrement, transactionUUID TEXT not null, businessKey integer not null, userKey TEXT not null, status integer, stamps integer, updateDate integer, dirty integer not null, storeKey integer, type TEXT, extras TEXT, s TEXT, p TEXT, c TEXT, version TEXT);");
                // Existing memberships get local_not_synced as 0, the value the version 17 copy
                // later writes into both local_points_not_synced and local_stamps_not_synced.
                sqLiteDatabase.execSQL("ALTER TABLE membership ADD Column local_not_synced integer not null DEFAULT 0");
                // IF NOT EXISTS leaves an existing membership table untouched, so this full
                // version 6 layout is only built where no membership table exists yet.
                sqLiteDatabase.execSQL("create table IF NOT EXISTS membership (_id integer primary key autoincrement, businessKey integer not null, userKey TEXT not null, name TEXT not null, description TEXT, description_fr TEXT, stamp_description TEXT, stamp_description_fr TEXT, stampcard_first_reward_position integer, stampcard_first_reward_description TEXT, stampcard_first_reward_description_fr TEXT, stampcard_first_reward_key integer, stampcard_reward_description TEXT not null, stampcard_reward_description_fr TEXT not null, stampcard_reward_key integer not null, stampcard_stamps integer not null, stampcard_valid_for integer not null, eur_to_stamp integer, image_csv_urls TEXT, picture blob, picture_logo blob, category integer, tags TEXT, notifications_limit integer, rewards_balance integer, status integer, synced integer not null, facebook_frequency integer, facebook_max_stamps integer, facebook_stamps integer, instagram_frequency integer, instagram_max_stamps integer, instagram_stamps integer, feedback_frequency integer, feedback_max_stamps integer, feedback_stamps integer, visit_frequency integer, visit_max_stamps integer, visit_stamps integer, stamps_active integer, other_stamps_max integer, stampcard_stamps_received integer, facebook_stamps_received integer, instagram_stamps_received integer, feedback_stamps_received integer, visit_stamps_received integer, facebook_last_date integer, instagram_last_date integer, instagram_claimed_date integer, feedback_last_date integer, visit_last_date integer, assigned_stampcard_first_reward_position integer, assigned_stampcard_first_reward_description TEXT, assigned_stampcard_first_reward_description_fr TEXT, assigned_stampcard_first_reward_key integer, assigned_stampcard_reward_description TEXT, assigned_stampcard_reward_description_fr TEXT, assigned_stampcard_reward_key integer, assigned_stampcard_stamps integer, assigned_stampcard_expires integer, update_date integer not null, echoss_brand_key TEXT, local_not_synced integer not null DEFAULT 0);");
            }

            if(oldVersion < 7) {
                // booking_url is what version 17 copies into business_booking_url.
                sqLiteDatabase.execSQL("ALTER TABLE membership ADD Column booking_url TEXT");
            }

            if(oldVersion < 8) {
                // group_key, group_button_img_url and group_button_img feed
                // business_business_group_id, group_button_img_url and local_group_button_img_blob
                // in the version 17 copy.
                sqLiteDatabase.execSQL("ALTER TABLE membership ADD Column group_key integer");
                sqLiteDatabase.execSQL("ALTER TABLE membership ADD Column group_button_img_url TEXT");
                sqLiteDatabase.execSQL("ALTER TABLE membership ADD Column group_button_img blob");
            }

            if(oldVersion < 9) {
                // SQLite only accepts a new NOT NULL column when it has a non-null default;
                // existing rows receive 0 here.
                sqLiteDatabase.execSQL("ALTER TABLE membership ADD Column reward_expired_notification_date integer not null DEFAULT 0");
            }

            if(oldVersion < 10) {
                // These two columns are read by the version 17 copy; existing rows get a
                // stamp_frequency of -1 from the default.
                sqLiteDatabase.execSQL("ALTER TABLE membership ADD Column stamp_last_date integer");
                sqLiteDatabase.execSQL("ALTER TABLE membership ADD Column stamp_frequency integer not null DEFAULT -1");
            }

            if(oldVersion < 11) {
                // IF EXISTS lets this block run whether or not a given device ever had these
                // tables.
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS engagement_transactions");
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS giftcard");
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS claim_transaction");
            }

            if(oldVersion < 12) {
                // voucherCode is renamed to voucher_code when version 17 rebuilds this table.
                sqLiteDatabase.execSQL("ALTER TABLE membership_reward_received ADD Column voucherCode TEXT");
            }

            if(oldVersion < 13) {
                sqLiteDatabase.execSQL("ALTER TABLE membership_reward_received ADD Column businessName TEXT");
                // Defaulting type to 0 means rewards received before this version count as type 0,
                // which the version 17 copy turns into 'Stamps_QR'.
                sqLiteDatabase.execSQL("ALTER TABLE membership_reward_received ADD Column type integer DEFAULT 0");
                sqLiteDatabase.execSQL("ALTER TABLE membership ADD Column referral_stampsinteger ");
                sqLiteDatabase.execSQL("ALTER TABLE membership ADD Column referral_reward_description TEXT");
            }

            if(oldVersion < 14) {
                // referral_stamps_new is the column the version 17 copy reads for both referral
                // settings, business_points_to_collect_for_referral and
                // business_stamps_to_collect_for_referral.
                sqLiteDatabase.execSQL("ALTER TABLE membership ADD Column referral_stamps_new integer ");
            }

            if(oldVersion < 15) {
                // Rows in this reward catalogue get type 3 unless one is given, and the version 17
                // copy maps 3 to 'Points', so default rows become points rewards.
                sqLiteDatabase.execSQL("create table membership_point_system_rewards (_id integer primary key " +
                        "autoincrement, serverID integer not null, businessKey integer, reward_description " +
                        "TEXT not null, reward_description_fr TEXT not null, createDate integer, " +
                        "status integer, category integer, updateDate integer, type integer default 3, points integer);");

                // These four columns become business_background_color, business_main_text_color,
                // business_secondary_color and business_business_logo_url in the version 17 copy.
                sqLiteDatabase.execSQL("ALTER TABLE membership ADD Column background_color TEXT ");
                sqLiteDatabase.execSQL("ALTER TABLE membership ADD Column main_text_color TEXT ");
                sqLiteDatabase.execSQL("ALTER TABLE membership ADD Column secondary_color TEXT ");
                sqLiteDatabase.execSQL("ALTER TABLE membership ADD Column business_logo TEXT ");

            }

            if(oldVersion < 16) {
                // The version 17 copy does not read this column; it writes null into
                // private_member_id instead.
                sqLiteDatabase.execSQL("ALTER TABLE membership ADD Column private_membership integer DEFAULT 0");
            }

            if(oldVersion < 17) {
                // SQLite's ALTER TABLE here only adds columns, so reshaping membership means
                // creating a new table, copying every row across with the new column names,
                // dropping the old table and renaming the new one.
                sqLiteDatabase.execSQL("create table membership_tmp (_id integer primary key autoincrement, type TEXT not null, notifications_limit integer, private_member_id integer, membership_status_id integer, update_date integer not null, bonus_reward_position integer, card_expiry_date integer, feedback_last_date integer, feedback_stamps_received integer, number_of_stamps_on_card integer, rewards_balance integer, stamp_last_date integer, stamps_received integer, points_balance integer, points_received_after_last_feedback integer, total_points_received integer, business_id integer not null, end_user_id TEXT not null, bonus_membership_reward_stamps_id integer, bonus_membership_reward_stamps_description TEXT, membership_reward_stamps_id integer, membership_reward_stamps_description TEXT, total_stamps_received integer, business_business_name TEXT not null, business_booking_url TEXT, business_business_logo_url TEXT, business_business_background_url TEXT, business_business_description TEXT, business_main_text_color TEXT, business_background_color TEXT, business_secondary_color TEXT, business_activate_facebook integer, business_activate_instagram integer, business_feedback_frequency integer, business_feedback_points integer, business_feedback_reactivation_points integer, business_points_per_currency integer, business_points_to_collect_for_referral integer, business_when_points_are_collected TEXT, business_avg_currency_collected_per_stamp integer, business_bonus_reward_position integer, business_card_valid_for integer, business_feedback_max_stamps integer, business_feedback_stamps integer, business_stamp_description TEXT, business_stamp_frequency integer DEFAULT -1, business_number_of_stamps_on_card integer, business_stamps_to_collect_for_referral integer, business_echoss_brand_key TEXT, business_business_category_id integer, business_business_group_id integer, business_membership_reward_referral_description TEXT, business_bonus_membership_reward_stamps_id integer, business_bonus_membership_reward_stamps_description TEXT, business_membership_reward_stamps_id integer, business_membership_reward_stamps_description TEXT, group_button_img_url TEXT, local_synced_status integer not null, local_points_not_synced integer DEFAULT 0, local_stamps_not_synced integer DEFAULT 0, local_business_logo_blob blob, local_business_background_blob blob, local_group_button_img_blob blob, local_reward_expired_notification_date integer DEFAULT 0);");

                // Only newer devices derive the background URL with instr(); older ones copy null
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    // Each old row keeps its _id. type is derived by a CASE on echoss_brand_key:
                    // two specific key values give 'Stamps_QR' and 'Points_QR', and any other
                    // value, null included, gives 'Stamps_Physical'. Several new counters are
                    // seeded from the one old stampcard_stamps_received column. The background URL
                    // is the text before the first comma of image_csv_urls: for 'a.png,b.png',
                    // instr returns 6 and substr(…, 0, 6) yields the five characters 'a.png'.
                    sqLiteDatabase.execSQL("INSERT INTO membership_tmp (_id, type, notifications_limit, private_member_id, membership_status_id, update_date, bonus_reward_position, card_expiry_date, feedback_last_date, feedback_stamps_received, number_of_stamps_on_card, rewards_balance, stamp_last_date, stamps_received, points_balance, points_received_after_last_feedback, total_points_received, business_id, end_user_id, bonus_membership_reward_stamps_id, bonus_membership_reward_stamps_description, membership_reward_stamps_id, membership_reward_stamps_description, total_stamps_received, business_business_name, business_booking_url, business_business_logo_url, business_business_background_url, business_business_description, business_main_text_color, business_background_color, business_secondary_color, business_activate_facebook, business_activate_instagram, business_feedback_frequency, business_feedback_points, business_feedback_reactivation_points, business_points_per_currency, business_points_to_collect_for_referral, business_when_points_are_collected, business_avg_currency_collected_per_stamp, business_bonus_reward_position, business_card_valid_for, business_feedback_max_stamps, business_feedback_stamps, business_stamp_description, business_stamp_frequency, business_number_of_stamps_on_card, business_stamps_to_collect_for_referral, business_echoss_brand_key, business_business_category_id, business_business_group_id, business_membership_reward_referral_description, business_bonus_membership_reward_stamps_id, business_bonus_membership_reward_stamps_description, business_membership_reward_stamps_id, business_membership_reward_stamps_description, group_button_img_url, local_synced_status, local_points_not_synced, local_stamps_not_synced, local_business_logo_blob, local_business_background_blob, local_group_button_img_blob, local_reward_expired_notification_date) SELECT _id, CASE WHEN echoss_brand_key = 'TELSAREL0001' THEN 'Stamps_QR' WHEN echoss_brand_key = 'TELSAREL0002' THEN 'Points_QR' ELSE " +
                            "'Stamps_Physical' END, notifications_limit, null, status, update_date, assigned_stampcard_first_reward_position, assigned_stampcard_expires, feedback_last_date, feedback_stamps_received, assigned_stampcard_stamps, rewards_balance, stamp_last_date, stampcard_stamps_received, stampcard_stamps_received, feedback_stamps_received, stampcard_stamps_received, businessKey, userKey, assigned_stampcard_first_reward_key, assigned_stampcard_first_reward_description, assigned_stampcard_reward_key, assigned_stampcard_reward_description, stampcard_stamps_received, name, booking_url, business_logo, substr(image_csv_urls, 0, instr(image_csv_urls, ',')), description, main_text_color, background_color, secondary_color, facebook_stamps, instagram_stamps, feedback_frequency, feedback_stamps, feedback_max_stamps, stampcard_stamps, referral_stamps_new, stamp_description, eur_to_stamp, stampcard_first_reward_position, stampcard_valid_for, feedback_max_stamps, feedback_stamps, stamp_description, stamp_frequency, stampcard_stamps, referral_stamps_new, echoss_brand_key, category, group_key, referral_reward_description, stampcard_first_reward_key, stampcard_first_reward_description, stampcard_reward_key, stampcard_reward_description, group_button_img_url, synced, local_not_synced, local_not_synced, picture_logo, picture, group_button_img, reward_expired_notification_date FROM membership;");
                } else {
                    // Same copy as the branch above, except business_business_background_url is
                    // written as null instead of being cut out of image_csv_urls.
                    sqLiteDatabase.execSQL("INSERT INTO membership_tmp (_id, type, notifications_limit, private_member_id, membership_status_id, update_date, bonus_reward_position, card_expiry_date, feedback_last_date, feedback_stamps_received, number_of_stamps_on_card, rewards_balance, stamp_last_date, stamps_received, points_balance, points_received_after_last_feedback, total_points_received, business_id, end_user_id, bonus_membership_reward_stamps_id, bonus_membership_reward_stamps_description, membership_reward_stamps_id, membership_reward_stamps_description, total_stamps_received, business_business_name, business_booking_url, business_business_logo_url, business_business_background_url, business_business_description, business_main_text_color, business_background_color, business_secondary_color, business_activate_facebook, business_activate_instagram, business_feedback_frequency, business_feedback_points, business_feedback_reactivation_points, business_points_per_currency, business_points_to_collect_for_referral, business_when_points_are_collected, business_avg_currency_collected_per_stamp, business_bonus_reward_position, business_card_valid_for, business_feedback_max_stamps, business_feedback_stamps, business_stamp_description, business_stamp_frequency, business_number_of_stamps_on_card, business_stamps_to_collect_for_referral, business_echoss_brand_key, business_business_category_id, business_business_group_id, business_membership_reward_referral_description, business_bonus_membership_reward_stamps_id, business_bonus_membership_reward_stamps_description, business_membership_reward_stamps_id, business_membership_reward_stamps_description, group_button_img_url, local_synced_status, local_points_not_synced, local_stamps_not_synced, local_business_logo_blob, local_business_background_blob, local_group_button_img_blob, local_reward_expired_notification_date) SELECT _id, CASE WHEN echoss_brand_key = 'TELSAREL0001' THEN 'Stamps_QR' WHEN echoss_brand_key = 'TELSAREL0002' THEN 'Points_QR' ELSE " +
                            "'Stamps_Physical' END, notifications_limit, null, status, update_date, assigned_stampcard_first_reward_position, assigned_stampcard_expires, feedback_last_date, feedback_stamps_received, assigned_stampcard_stamps, rewards_balance, stamp_last_date, stampcard_stamps_received, stampcard_stamps_received, feedback_stamps_received, stampcard_stamps_received, businessKey, userKey, assigned_stampcard_first_reward_key, assigned_stampcard_first_reward_description, assigned_stampcard_reward_key, assigned_stampcard_reward_description, stampcard_stamps_received, name, booking_url, business_logo, null, description, main_text_color, background_color, secondary_color, facebook_stamps, instagram_stamps, feedback_frequency, feedback_stamps, feedback_max_stamps, stampcard_stamps, referral_stamps_new, stamp_description, eur_to_stamp, stampcard_first_reward_position, stampcard_valid_for, feedback_max_stamps, feedback_stamps, stamp_description, stamp_frequency, stampcard_stamps, referral_stamps_new, echoss_brand_key, category, group_key, referral_reward_description, stampcard_first_reward_key, stampcard_first_reward_description, stampcard_reward_key, stampcard_reward_description, group_button_img_url, synced, local_not_synced, local_not_synced, picture_logo, picture, group_button_img, reward_expired_notification_date FROM membership;");

                }


                // The old table has to be dropped before the rename, because the new table cannot
                // take the name membership while it is still in use.
                sqLiteDatabase.execSQL("DROP TABLE membership;");
                sqLiteDatabase.execSQL("ALTER TABLE membership_tmp RENAME TO membership;");

                // store is a new name, so it is created directly and filled from membership_store
                // without a temporary table; fb_page and instagram_page land in facebook_post_url
                // and instagram_tags.
                sqLiteDatabase.execSQL("create table store (_id integer primary key autoincrement, business_id integer not null, store_id integer not null, name TEXT not null, address TEXT, open_times TEXT, phone TEXT, email TEXT, website TEXT, facebook_post_url TEXT, instagram_tags TEXT, latitude real, longitude real, store_status_id integer, update_date integer not null, echoss_merchant_key TEXT);");
                sqLiteDatabase.execSQL("INSERT INTO store (_id, business_id, store_id, name, address, open_times, phone, email, website, facebook_post_url, instagram_tags, latitude, longitude, store_status_id, update_date, echoss_merchant_key) SELECT _id, businessKey, storeID, name, address, open_times, phone, email, website, fb_page, instagram_page, latitude, longitude, status, update_date, echoss_merchant_key FROM membership_store;");
                // Dropping membership_store only after the copy keeps its rows available to the
                // INSERT … SELECT above.
                sqLiteDatabase.execSQL("DROP TABLE membership_store;");

                // Like store, stamp is a new name, so rows from the version 5 membership_stamp
                // table are copied straight in and the old table is dropped afterwards.
                sqLiteDatabase.execSQL("create table stamp (_id integer primary key autoincrement, stamp_id integer not null, business_id integer not null, store_id integer not null, stamp_status_id integer, update_date integer not null, point_one_x real, point_one_Y real, point_two_x real, point_two_Y real, point_three_x real, point_three_Y real, point_four_x real, point_four_Y real, point_five_x real, point_five_Y real, scale real, point_threshold real, total_threshold real);");
                // The lowercase-y names in the insert list match the capital-Y columns because
                // SQLite column names are case-insensitive.
                sqLiteDatabase.execSQL("INSERT INTO stamp(_id, stamp_id, business_id, store_id, stamp_status_id, update_date, point_one_x, point_one_y, point_two_x, point_two_y, point_three_x, point_three_y, point_four_x, point_four_y, point_five_x, point_five_y, scale, point_threshold, total_threshold) SELECT _id, stampID, businessKey, storeKey, status, update_date, point_one_x, point_one_Y, point_two_x, point_two_Y, point_three_x, point_three_Y, point_four_x, point_four_Y, point_five_x, point_five_Y, scale, point_threshold, total_threshold FROM membership_stamp;");
                sqLiteDatabase.execSQL("DROP TABLE membership_stamp;");

                // The received-rewards table keeps its name, so it goes through the
                // temporary-table rebuild: reward_key becomes membership_reward_id and
                // reward_expires becomes reward_expiry_date.
                sqLiteDatabase.execSQL("create table membership_reward_received_tmp (_id integer primary key autoincrement, server_id integer not null, business_id integer not null, end_user_id TEXT not null, membership_reward_id integer, reward_expiry_date integer, reward_description TEXT, creation_date integer, membership_reward_received_status_id integer, update_date integer, voucher_code TEXT, business_name TEXT, type TEXT);");
                // The integer type becomes text: 0 gives 'Stamps_QR', 2 'Referral_QR', 3
                // 'Points_QR', and anything else, including 1 or null, falls back to 'Stamps_QR'.
                sqLiteDatabase.execSQL("INSERT INTO membership_reward_received_tmp (_id, server_id, business_id, end_user_id, membership_reward_id, reward_expiry_date, reward_description, creation_date, membership_reward_received_status_id, update_date, voucher_code, business_name, type) SELECT _id, serverID, businessKey, userKey, reward_key, reward_expires, reward_description, createDate, status, updateDate, voucherCode, businessName, CASE WHEN type = 0 THEN 'Stamps_QR' WHEN type = 2 THEN 'Referral_QR' WHEN type = 3 THEN 'Points_QR' ELSE 'Stamps_QR' END FROM membership_reward_received;");
                sqLiteDatabase.execSQL("DROP TABLE membership_reward_received;");
                sqLiteDatabase.execSQL("ALTER TABLE membership_reward_received_tmp RENAME TO membership_reward_received;");

                // The version 15 catalogue table membership_point_system_rewards moves to the new
                // name membership_reward; its points column becomes points_required_to_unlock.
                sqLiteDatabase.execSQL("create table membership_reward (_id integer primary key autoincrement, server_id integer not null, business_id integer, reward_description TEXT, creation_date integer, membership_reward_status_id integer, update_date integer, type TEXT, points_required_to_unlock integer);");
                // The integer type maps as 0 to 'Stamps', 2 to 'Referral' and 3 to 'Points', with
                // any other value giving 'Stamps'; because that table defaulted type to 3, rows
                // without an explicit type become 'Points'.
                sqLiteDatabase.execSQL("INSERT INTO membership_reward (_id, server_id, business_id, reward_description, creation_date, membership_reward_status_id, update_date, type, points_required_to_unlock) SELECT _id, serverID, businessKey, reward_description, createDate, status, updateDate, CASE WHEN type = 0 THEN 'Stamps' WHEN type = 2 THEN 'Referral' WHEN type = 3 THEN 'Points' ELSE 'Stamps' END, points FROM membership_point_system_rewards;");
                sqLiteDatabase.execSQL("DROP TABLE membership_point_system_rewards;");

                // The source is the version 6 transaction layout, so the SELECT below reads
                // transactionUUID, businessKey, userKey and the other camelCase names.
                sqLiteDatabase.execSQL("create table membership_transaction_tmp (_id integer primary key autoincrement, transaction_uuid TEXT not null, business_id integer not null, end_user_id TEXT not null, membership_transaction_status_id integer, stamps_collected integer, points_collected integer, update_date integer, dirty integer not null, store_id integer, type TEXT, feedback TEXT, echoss_s TEXT, echoss_p TEXT, echoss_c TEXT, echoss_version TEXT, otqr_device_id integer, otqr_incremental TEXT, otqr_hmac TEXT);");
                // Each row keeps its _id, and the single legacy stamps value is written into both
                // stamps_collected and points_collected.
                sqLiteDatabase.execSQL("INSERT INTO membership_transaction_tmp (_id, transaction_uuid, business_id, end_user_id, membership_transaction_status_id, stamps_collected, points_collected, update_date, dirty, store_id, type, feedback, echoss_s, echoss_p, echoss_c, echoss_version, otqr_device_id, otqr_incremental, otqr_hmac) SELECT _id, transactionUUID, businessKey, userKey, status, stamps, stamps, updateDate, dirty, storeKey, type, extras, s, p, c, version, storeKey, p, c FROM membership_transaction;");
                sqLiteDatabase.execSQL("DROP TABLE membership_transaction;");
                // The rename comes after the drop for the same reason as for membership: the
                // target name must be free.
                sqLiteDatabase.execSQL("ALTER TABLE membership_transaction_tmp RENAME TO membership_transaction;");

                // Databases upgraded from version 4 or later never went through the early drop at
                // the top of onUpgrade, so business_dont_invite is removed here too.
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS business_dont_invite;");

            }
        }
    }

    /**
     * Passing 17 makes the framework call onUpgrade with that as newVersion; raising it requires a
     * new block above and matching changes to onCreate. The null factory selects the default
     * cursor type.
     */
    public MembershipDatabaseHelper(Context context) {
        super(context, "telsarel.db", null, 17);
    }
}
