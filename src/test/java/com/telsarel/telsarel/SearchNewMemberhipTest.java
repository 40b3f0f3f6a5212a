/*
 * Tests the search for new memberships with the device held at a fixed GPS location and location
 * permission granted, so the screen lists businesses near it from a fresh backend. The first test
 * checks the order, filtering by text, filtering by category through filterMenu, and what a tap
 * opens depending on whether the user is already a member. The second test checks that a name no
 * listed business matches switches to a list of outside places, whose entries start an invite.
 * After text changes the main looper is advanced by a second before the adapter is waited on.
 */
package com.telsarel.telsarel;

import static android.os.Looper.getMainLooper;
import static com.telsarel.telsarel.JoinTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import backend.LoyaltyBackend;

@RunWith(RobolectricTestRunner.class)
public class SearchNewMemberhipTest {
    private LoyaltyBackend backend;
    private SearchNewMemberhip screen;

    @Before
    public void setUp() throws Exception {
        backend = JoinTestSupport.startBackend();
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The shadow LocationManager reports GPS as enabled and returns this fixed location, so
        // distances are measured from it.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.98);
        here.setLongitude(23.72);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Permission is granted before the activity is built. Robolectric shows no permission
        // dialog, so the result callback is then called by hand with request code 1.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen = Robolectric.buildActivity(SearchNewMemberhip.class).setup().get();
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private String name(int position) {
        // Reads the business name at a position in the activity's adapter, the list the screen has
        // filtered and sorted.
        return screen.membershipAdapter.getItem(position).getName();
    }

    /** Nearby businesses nearest first, then by name, then by category; a tap opens the join screen. */
    @Test
    public void findsBusinessesNearbyByNameAndCategoryAndOpensTheJoinScreen() throws Exception {
        // Joining 102 first makes that business an existing membership, which changes what tapping
        // it does later.
        JoinTestSupport.joinOnServer(102L);
        // the blocked business and the one in another town are not listed
        await(() -> screen.membershipAdapter.getCount() == 3);
        assertEquals("Corner Coffee", name(0));
        assertEquals("Members Gym", name(2));
        ListView list = screen.findViewById(R.id.memberships_listView);
        // getView builds the first row directly, so its distance text can be checked without a
        // layout pass; it must end in km.
        assertTrue(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.business_distance_textView)).getText().toString().endsWith("km"));

        ((EditText) screen.findViewById(R.id.search_filter_editText)).setText("grocer");
        // Advances the main looper by one second so any delayed search set off by the text change
        // gets to run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        await(() -> screen.membershipAdapter.getCount() == 1 && name(0).equals("Green Grocer"));
        // already a member: a popup instead of the join screen
        list.performItemClick(null, 0, 0);
        shadowOf(getMainLooper()).idle();
        assertEquals(screen.getString(R.string.already_member_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());

        // Going back brings the list back to all three businesses.
        screen.onBackPressed();
        await(() -> screen.membershipAdapter.getCount() == 3);
        // Choosing the fitness entry in the filter menu leaves only the gym.
        screen.filterMenu.getMenu().performIdentifierAction(R.id.fitness, 0);
        await(() -> screen.membershipAdapter.getCount() == 1 && name(0).equals("Members Gym"));

        list.performItemClick(null, 0, 0);
        shadowOf(getMainLooper()).idle();
        // The join screen must receive the business ID, the private member ID and the business
        // name as extras.
        Intent join = shadowOf(screen).getNextStartedActivity();
        assertEquals(AddMembership.class.getName(), join.getComponent().getClassName());
        assertEquals(104L, join.getLongExtra("business_id", 0));
        assertEquals(1, join.getIntExtra("private_member_id", 0));
        assertEquals("Members Gym", join.getStringExtra("business_business_name"));
    }

    /** J9: a name no business has falls back to places outside the app, which can be invited. */
    @Test
    public void unknownNameOffersPlacesToInvite() throws Exception {
        // Waits for the first nearby load, so the typed text filters a list that is already
        // filled.
        await(() -> screen.membershipAdapter.getCount() == 3);
        ((EditText) screen.findViewById(R.id.search_filter_editText)).setText("hilltop");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        ListView places = screen.findViewById(R.id.facebook_search_listView);
        // The outside-places list becomes visible with a single match.
        await(() -> places.getVisibility() == View.VISIBLE && places.getAdapter().getCount() == 1);

        places.performItemClick(null, 0, 0);
        Intent message = shadowOf(screen).getNextStartedActivity();
        assertEquals(InviteBusinessMessage.class.getName(), message.getComponent().getClassName());
        assertEquals("Hilltop Flowers", message.getStringExtra("businessName"));
        // Tapping a place starts InviteBusinessMessage with the place's name and records one
        // invite at the backend.
        await(() -> backend.data().getAsJsonArray("invites").size() == 1);
    }
}
