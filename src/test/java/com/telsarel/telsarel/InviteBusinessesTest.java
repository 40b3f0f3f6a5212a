/*
 * Runs the invite flow from InviteBusinesses to InviteBusinessMessage against a fresh local
 * backend. The test searches places by name near a position, picks one, checks the invite the
 * backend records, then opens the message screen and sends. Each test starts the backend and an
 * anonymous user through JoinTestSupport, and stops the backend after.
 */
package com.telsarel.telsarel;

import static com.telsarel.telsarel.JoinTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.LoyaltyBackend;

@RunWith(RobolectricTestRunner.class)
public class InviteBusinessesTest {
    private LoyaltyBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = JoinTestSupport.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Search places near the map position, invite one, then message it on Messenger. */
    @Test
    public void invitesAPlaceFoundByNameAndOpensItsMessengerThread() throws Exception {
        // ClusterMapActivity forwards SearchNewMemberhip's extras: the user's position as Doubles.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), InviteBusinesses.class)
                .putExtra("latitude", Double.valueOf(37.97)).putExtra("longitude", Double.valueOf(23.72));
        // The extras above are explicitly boxed Doubles, so Java picks putExtra(String,
        // Serializable) rather than the double overload.
        InviteBusinesses screen = Robolectric.buildActivity(InviteBusinesses.class, start).setup().get();
        ((EditText) screen.findViewById(R.id.business_name_editText)).setText("coffee");
        screen.findViewById(R.id.search_business_button).performClick();

        ListView list = screen.findViewById(R.id.businessListView);
        // Waits for the search results, which are posted back to the main looper.
        await(() -> list.getAdapter().getCount() > 0);
        // the place in another town lies outside the searched area
        assertEquals(1, list.getAdapter().getCount());

        // The row view may be null here; only position 0 matters.
        list.performItemClick(null, 0, 0);
        Intent message = shadowOf(screen).getNextStartedActivity();
        assertEquals(InviteBusinessMessage.class.getName(), message.getComponent().getClassName());
        assertEquals("9001", message.getStringExtra("businessID"));
        // The backend records one invite, under the current user.
        await(() -> backend.data().getAsJsonArray("invites").size() == 1);
        assertEquals(JoinTestSupport.uid(), backend.data().getAsJsonArray("invites").get(0).getAsJsonObject().get("endUserID").getAsString());

        InviteBusinessMessage messageScreen = Robolectric.buildActivity(InviteBusinessMessage.class, message).setup().get();
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "com.facebook.orca";
        // Registering a package with the Messenger package name makes the app see it as installed,
        // so sending opens a thread URI for business 9001.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(messenger);
        messageScreen.findViewById(R.id.send_message_button).performClick();
        assertEquals("fb-messenger://user-thread/9001", shadowOf(messageScreen).getNextStartedActivity().getDataString());
    }
}
