/*
 * Checks that starting the application under Robolectric leaves its singletons ready: the
 * membership database opens at version 17, preferences read back what was written, and analytics
 * and Crashlytics instances exist.
 */
package com.telsarel.telsarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.MembershipDatabase;
import app.mapper.UserPreferences;

@RunWith(RobolectricTestRunner.class)
public class TelsarelTest {

    @Test
    public void applicationStartOpensDatabaseAndPreferences() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Telsarel);
        // The version comes from the opened SQLite database, so this check also makes the database
        // open.
        assertEquals(17, MembershipDatabase.getInstance().getDatabase().getVersion());
        MembershipDatabase.getInstance().close();
        UserPreferences.getInstance().setShowIntro(false);
        assertEquals(false, UserPreferences.getInstance().getShowIntro());
        assertNotNull(Telsarel.analytics);
        assertNotNull(FirebaseCrashlytics.getInstance());
    }
}
