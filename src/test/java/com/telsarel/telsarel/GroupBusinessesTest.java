/*
 * Checks GroupBusinesses, which lists the businesses of one group loaded from the local backend. A
 * held card opens the card screen and any other business opens the join screen. The paging tests
 * grow the backend's group to 27 businesses before the screen opens, so the list first shows a
 * page of 20. Scrolling to the end must fetch the next page, and a retry after an offline scroll
 * must fetch that same next page. awaitAllLoadedOnce then proves by distinct ids that no page was
 * added twice.
 */
package com.telsarel.telsarel;

import static com.telsarel.telsarel.JoinTestSupport.await;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import app.data.MembershipDatabase;
import app.mapper.EntityMapper;
import backend.LoyaltyBackend;

@RunWith(RobolectricTestRunner.class)
public class GroupBusinessesTest {
    /**
     * A fresh backend per test, started before it and stopped after it.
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

    /** A group's businesses; a card the user holds opens, another opens the join screen. */
    @Test
    public void listsTheGroupAndOpensTheCardOrTheJoinScreen() throws Exception {
        // Joining business 101 on the server and saving the mapped card locally (synced status 0)
        // makes it a held card, while 102 stays unjoined.
        MembershipDatabase.saveMembership(EntityMapper.toStampCardFromDetails(JoinTestSupport.joinOnServer(101L), 0));
        // the extras the card screen's group button sends
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupBusinesses.class)
                .putExtra("business_business_group_id", 1L).putExtra("end_user_id", JoinTestSupport.uid());
        GroupBusinesses screen = Robolectric.buildActivity(GroupBusinesses.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.group_businesses_listView);
        // Group 1 holds two businesses in the backend's data.
        await(() -> screen.businesses.size() == 2);

        // The list order is not assumed, so the position of business 101 is worked out from the
        // loaded items.
        int coffee = screen.businesses.get(0).getBusiness().getBusinessID() == 101L ? 0 : 1;
        list.performItemClick(null, coffee, 0);
        Intent card = shadowOf(screen).getNextStartedActivity();
        assertEquals(StampSystemMembershipActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(101L, card.getLongExtra("business_id", 0));

        // The other business opens AddMembership with its business id and the logo taken from its
        // list item.
        list.performItemClick(null, 1 - coffee, 0);
        Intent join = shadowOf(screen).getNextStartedActivity();
        assertEquals(AddMembership.class.getName(), join.getComponent().getClassName());
        assertEquals(102L, join.getLongExtra("business_id", 0));
        assertEquals(screen.businesses.get(1 - coffee).getBusiness().getBusinessLogo(), join.getStringExtra("businessLogo"));
    }

    /** A group of 27 businesses, its first page of 20 shown. */
    private GroupBusinesses pagedGroup() throws Exception {
        // The backend's JSON is changed before the screen is opened. The two businesses of group 1
        // plus 25 copies of the second one, with ids 2000 to 2024, make 27.
        JsonArray all = backend.data().getAsJsonArray("businesses");
        JsonObject model = all.get(1).getAsJsonObject();
        for (int i = 0; i < 25; i++) {
            JsonObject copy = model.deepCopy();
            copy.addProperty("id", 2000 + i);
            copy.addProperty("name", "Shop " + i);
            all.add(copy);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupBusinesses.class)
                .putExtra("business_business_group_id", 1L).putExtra("end_user_id", JoinTestSupport.uid());
        GroupBusinesses screen = Robolectric.buildActivity(GroupBusinesses.class, intent).setup().get();
        // The first page holds 20 businesses.
        await(() -> screen.businesses.size() == 20);
        return screen;
    }

    /**
     * Each poll advances the main looper by 20 ms so that posted scroll and load work runs. It
     * waits for 27 items with no load in progress, and 27 distinct ids then show that no page was
     * appended twice.
     */
    private static void awaitAllLoadedOnce(GroupBusinesses screen) throws Exception {
        await(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            return screen.businesses.size() == 27 && !screen.loading;
        });
        Set<Long> ids = new HashSet<>();
        for (GroupBusinesses.BusinessItem item : screen.businesses) ids.add(item.getBusiness().getBusinessID());
        assertEquals(27, ids.size());
    }

    /** Scrolling to the end asks for the next page, each page once. */
    @Test
    public void scrollingLoadsTheNextPageOnce() throws Exception {
        GroupBusinesses screen = pagedGroup();
        ((ListView) screen.findViewById(R.id.group_businesses_listView)).setSelection(19);
        awaitAllLoadedOnce(screen);
    }

    /** Scrolled offline: the footer row takes no tap, and the retry asks for the next page, not the shown one. */
    @Test
    public void retryAfterAnOfflineScrollLoadsTheNextPage() throws Exception {
        GroupBusinesses screen = pagedGroup();
        ListView list = screen.findViewById(R.id.group_businesses_listView);
        // The current network info is kept so that it can be restored after going offline.
        ShadowConnectivityManager network = shadowOf(screen.getSystemService(ConnectivityManager.class));
        NetworkInfo online = screen.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // With no active network, the scroll shows the message container, and the footer row, the
        // adapter's last item, is disabled.
        network.setActiveNetworkInfo(null);
        list.setSelection(19);
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.messageContainer.getVisibility());
        assertFalse(list.getAdapter().isEnabled(list.getAdapter().getCount() - 1));

        // Back online, tapping the message container retries. Exactly 27 distinct ids prove the
        // retry fetched page two rather than page one again.
        network.setActiveNetworkInfo(online);
        screen.messageContainer.performClick();
        awaitAllLoadedOnce(screen);
    }
}
