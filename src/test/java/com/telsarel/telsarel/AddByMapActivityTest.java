/*
 * Drives AddByMapActivity against a local LoyaltyBackend that JoinTestSupport starts before each
 * test; the backend is stopped after each test. Each test opens the screen with latitude and
 * longitude extras and uses await to poll until the map holds its markers. It then taps a marker
 * found by title and checks the add button, the key field, dialogs, started activities and the
 * local database. The backend's data fixes the numbers used: five markers, business 102 joinable,
 * business 104 needing a key.
 */
package com.telsarel.telsarel;

import static com.telsarel.telsarel.JoinTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.data.MembershipDatabase;
import backend.LoyaltyBackend;

@RunWith(RobolectricTestRunner.class)
public class AddByMapActivityTest {
    /**
     * A fresh backend per test. Stopping it inside a test makes the screen's requests fail.
     */
    private LoyaltyBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = JoinTestSupport.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The businesses' stores as markers; a tap shows the business, "add" joins it. */
    @Test
    public void marksBusinessesOnTheMapAndJoinsOneFromItsMarker() throws Exception {
        // Passing Double objects makes Java choose the Serializable overload of putExtra, so the
        // extras are stored as boxed Double values.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddByMapActivity.class)
                .putExtra("latitude", Double.valueOf(37.98)).putExtra("longitude", Double.valueOf(23.72));
        AddByMapActivity screen = Robolectric.buildActivity(AddByMapActivity.class, intent).setup().get();
        // one marker per store of the listed businesses (the blocked one is left out)
        await(() -> screen.getMap() != null && screen.getMap().getMarkers().size() == 5);

        // Clicking the marker fills the business panel, whose button reads "add" because the user
        // is not yet a member.
        screen.getMap().clickMarker(marker(screen, "Green Grocer"));
        assertEquals("Green Grocer", screen.businessNameView.getText().toString());
        assertEquals(screen.getString(R.string.add), screen.addMembershipButton.getText().toString());

        // The test waits for both the saved card of business 102 and the success dialog, since the
        // join finishes asynchronously.
        screen.addMembershipButton.performClick();
        await(() -> MembershipDatabase.getMembership(JoinTestSupport.uid(), 102L) != null
                && screen.getString(R.string.business_added_title).equals(latestDialogTitle()));

        // the marker (drawn again at the new zoom) now answers "already a member"
        screen.getMap().clickMarker(marker(screen, "Green Grocer"));
        assertEquals(screen.getString(R.string.already_member_title), screen.addMembershipButton.getText().toString());
        // As a member, pressing the button shows the "already member" dialog again rather than
        // joining a second time.
        screen.addMembershipButton.performClick();
        assertEquals(screen.getString(R.string.already_member_title), latestDialogTitle());
    }

    /** A business with a key asks for it and rejects a wrong one; then personal data goes to Home. */
    @Test
    public void aKeyedBusinessAsksForItsKeyAndRejectsAWrongOne() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddByMapActivity.class)
                .putExtra("latitude", Double.valueOf(37.98)).putExtra("longitude", Double.valueOf(23.72));
        AddByMapActivity screen = Robolectric.buildActivity(AddByMapActivity.class, intent).setup().get();
        await(() -> screen.getMap() != null && screen.getMap().getMarkers().size() == 5);
        screen.getMap().clickMarker(marker(screen, "Members Gym"));
        assertEquals(View.VISIBLE, screen.membershipKeyContainer.getVisibility());

        // With the key field empty, the error appears at once without waiting for the server.
        screen.addMembershipButton.performClick();
        assertEquals(screen.getString(R.string.key_required), screen.membershipKeyLayout.getError().toString());
        screen.membershipKeyInput.setText("WRONG");
        screen.addMembershipButton.performClick();
        // A wrong key is rejected only after the server answers, so the test waits. The progress
        // dialog must be closed afterwards.
        await(() -> screen.membershipKeyLayout.getError() != null
                && screen.getString(R.string.invalid_key).equals(screen.membershipKeyLayout.getError().toString()));
        assertEquals(false, screen.addProgressDialog.isShowing());

        // the right key: the business wants personal data first, which Home asks for
        screen.membershipKeyInput.setText("GYM-2024");
        screen.addMembershipButton.performClick();
        // The correct key sends the user to Home, carrying business 104, instead of joining here.
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        assertEquals(104L, home.getLongExtra("businessID", 0));
        assertEquals(false, screen.addProgressDialog.isShowing());
    }

    /**
     * Searches the current markers each time, because a marker is drawn again after a zoom change.
     * A missing title fails with an AssertionError that names it.
     */
    private static Marker marker(AddByMapActivity screen, String title) {
        for (Marker marker : screen.getMap().getMarkers()) {
            if (title.equals(marker.getTitle())) return marker;
        }
        throw new AssertionError("no marker " + title);
    }

    /**
     * Returns the text of R.id.title in the latest dialog, or null when there is no dialog or no
     * such view.
     */
    private static String latestDialogTitle() {
        TextView title = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(R.id.title);
        return title == null ? null : title.getText().toString();
    }

    /** The business list request fails: the error state replaces the map and its spinner. */
    @Test
    public void aFailedBusinessListShowsTheErrorState() throws Exception {
        // With the backend stopped before the screen opens, the business list request fails. The
        // test passes once messageLayout2 becomes visible.
        backend.stop();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddByMapActivity.class)
                .putExtra("latitude", Double.valueOf(37.98)).putExtra("longitude", Double.valueOf(23.72));
        AddByMapActivity screen = Robolectric.buildActivity(AddByMapActivity.class, intent).setup().get();
        await(() -> screen.messageLayout2.getVisibility() == View.VISIBLE);
    }
}
