package com.telsarel.telsarel;

import static com.telsarel.telsarel.JoinTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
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
    private LoyaltyBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = JoinTestSupport.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** F3: the businesses' stores as markers; a tap shows the business, "add" joins it. */
    @Test
    public void marksBusinessesOnTheMapAndJoinsOneFromItsMarker() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddByMapActivity.class)
                .putExtra("latitude", Double.valueOf(37.98)).putExtra("longitude", Double.valueOf(23.72));
        AddByMapActivity screen = Robolectric.buildActivity(AddByMapActivity.class, intent).setup().get();
        // one marker per store of the listed businesses (the blocked one is left out)
        await(() -> screen.getMap() != null && screen.getMap().getMarkers().size() == 5);

        screen.getMap().clickMarker(marker(screen, "Green Grocer"));
        assertEquals("Green Grocer", screen.businessNameView.getText().toString());
        assertEquals(screen.getString(R.string.add), screen.addMembershipButton.getText().toString());

        screen.addMembershipButton.performClick();
        await(() -> MembershipDatabase.getMembership(JoinTestSupport.uid(), 102L) != null
                && screen.getString(R.string.business_added_title).equals(latestDialogTitle()));

        // the marker (drawn again at the new zoom) now answers "already a member"
        screen.getMap().clickMarker(marker(screen, "Green Grocer"));
        assertEquals(screen.getString(R.string.already_member_title), screen.addMembershipButton.getText().toString());
        screen.addMembershipButton.performClick();
        assertEquals(screen.getString(R.string.already_member_title), latestDialogTitle());
    }

    private static Marker marker(AddByMapActivity screen, String title) {
        for (Marker marker : screen.getMap().getMarkers()) {
            if (title.equals(marker.getTitle())) return marker;
        }
        throw new AssertionError("no marker " + title);
    }

    private static String latestDialogTitle() {
        TextView title = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(R.id.title);
        return title == null ? null : title.getText().toString();
    }
}
