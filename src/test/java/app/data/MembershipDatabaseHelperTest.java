/*
 * Opens the helper on the Robolectric application context and checks the schema it creates. The
 * test expects version 17, all six named tables, and two membership columns that can be selected
 * by name.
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
     * Reads the table names from sqlite_master in sorted order. A failing assertion then prints
     * the whole list next to the missing name.
     */
    private static List<String> tables(SQLiteDatabase db) {
        List<String> names = new ArrayList<>();
        try (Cursor c = db.rawQuery("select name from sqlite_master where type = 'table' order by name", null)) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }

    @Test
    public void createsVersion17Schema() {
        MembershipDatabaseHelper helper = new MembershipDatabaseHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        assertEquals(17, db.getVersion());
        List<String> names = tables(db);
        for (String t : new String[]{"membership", "store", "stamp", "membership_transaction",
                "membership_reward", "membership_reward_received"}) {
            assertTrue(t + " in " + names, names.contains(t));
        }
        // Selecting both columns by name makes the query itself fail if either column is absent.
        // The count of 2 only confirms the shape of the cursor.
        try (Cursor c = db.rawQuery("select business_stamp_frequency, local_points_not_synced from membership", null)) {
            assertEquals(2, c.getColumnCount());
        }
        helper.close();
    }
}
