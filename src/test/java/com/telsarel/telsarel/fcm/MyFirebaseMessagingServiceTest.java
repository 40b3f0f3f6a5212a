/*
 * Feeds data-only push messages straight to MyFirebaseMessagingService and checks the
 * notifications and service starts it causes, using Robolectric shadows. SyncTestSupport supplies
 * the app, backend, signed-in uid and the join, sync and await helpers. Each push first cancels
 * every notification, so lastNotification sees only what the latest push posted.
 */
package com.telsarel.telsarel.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;
import com.telsarel.telsarel.Home;
import com.telsarel.telsarel.Membership;
import com.telsarel.telsarel.utilities.SyncTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.data.MembershipDatabase;
import app.mapper.UserPreferences;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest extends SyncTestSupport {

    /**
     * JUnit makes a new instance for each test, so each test gets a freshly created service.
     */
    private final MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

    /**
     * Arguments alternate key and value, e.g. push("A", "1", "B", "2") gives {A=1, B=2}; a
     * repeated key keeps its last value, and an odd count throws at keysAndValues[i + 1].
     */
    private void push(String... keysAndValues) {
        app.getSystemService(NotificationManager.class).cancelAll();
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // The message carries data only, so the service decides what to do from the data keys
        // alone.
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").setData(data).build());
    }

    /** The one notification the last push posted. */
    private Notification lastNotification() {
        // Asserting exactly one makes a push that posted none, or more than one, fail here.
        List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    /** The intent the notification opens (the last of its task stack). */
    private static Intent opened(Notification notification) {
        // A task-stack PendingIntent saves its parent activities first, so the last intent is the
        // screen the tap opens.
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    @Test
    public void membershipMessagesNotifyOnTheMembershipChannel() throws Exception {
        join(101, 102);
        sync("PullMemberships");
        // The pull runs asynchronously, so the test waits until both cards are stored locally
        // before pushing.
        await("cards", () -> MembershipDatabase.getMembership(uid, 101L) != null && MembershipDatabase.getMembership(uid, 102L) != null);

        push("MembershipMessage", "true", "BusinessID", "101", "Message", "Double stamps today");
        Notification card = lastNotification();
        assertEquals("membership", card.getChannelId());
        // The title comes from the stored card of business 101.
        assertEquals("Corner Coffee", card.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Double stamps today", card.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = opened(card);
        assertEquals(Membership.class.getName(), opens.getComponent().getClassName());
        assertEquals(101L, opens.getLongExtra("business_id", 0));
        // The _id extra must be the local card row id, which differs from the business id.
        assertEquals((long) MembershipDatabase.getMembership(uid, 101L).getId(), opens.getLongExtra("_id", 0));
        // a message of another business leaves the first notification opening its own card
        push("MembershipMessage", "true", "BusinessID", "102", "Message", "Bread is in");
        assertEquals(102L, opened(lastNotification()).getLongExtra("business_id", 0));
        // Reading the first notification again checks that the newer notification's intent did not
        // replace its extras.
        assertEquals(101L, opened(card).getLongExtra("business_id", 0));

        push("MembershipMessageURL", "true", "BusinessID", "101", "MessageURL", "https://corner.example/menu", "Message", "New menu");
        Notification link = lastNotification();
        assertEquals("membership", link.getChannelId());
        assertEquals("New menu", link.extras.getString(Notification.EXTRA_TEXT));
        // A URL message opens the link as intent data rather than naming an app screen.
        assertEquals("https://corner.example/menu", opened(link).getDataString());

        // signed out, membership messages are dropped
        FirebaseAuth.getInstance().signOut();
        push("MembershipMessage", "true", "BusinessID", "101", "Message", "Double stamps today");
        push("MembershipMessageURL", "true", "BusinessID", "101", "MessageURL", "https://corner.example/menu", "Message", "New menu");
        // Each push cancels everything before it runs, so an empty list proves that neither
        // signed-out push posted anything.
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void appMessagesNotifyOnTheGenericChannel() {
        // App-wide messages need no joined card and work before any sync.
        push("TelsarelMessage", "true", "Message", "Welcome");
        Notification message = lastNotification();
        assertEquals("generic", message.getChannelId());
        assertEquals("Telsarel", message.extras.getString(Notification.EXTRA_TITLE));
        Intent opens = opened(message);
        assertEquals(Home.class.getName(), opens.getComponent().getClassName());
        // The boolean extra is what marks Home's launch as coming from an app message.
        assertTrue(opens.getBooleanExtra("TelsarelMessage", false));

        push("TelsarelMessageURL", "true", "MessageURL", "https://telsarel.example/news", "Message", "News");
        Notification link = lastNotification();
        assertEquals("generic", link.getChannelId());
        assertEquals("https://telsarel.example/news", opened(link).getDataString());
    }

    @Test
    public void giftAndReferralMessagesStartTheirSyncs() {
        push("ClaimedGift", "true", "VoucherCode", "V1");
        push("ReferralSuccess", "true");
        // The started services of both pushes are taken in the order they were started, one per
        // getNextStartedService call, and each must carry its flag as a true boolean extra.
        for (String flag : new String[]{"PullMembershipRewards", "PullMemberships", "PullBusinessRewards",
                "PullMembershipRewards", "PullMemberships", "PullMembershipReferralRewards", "PullBusinessRewards"}) {
            Intent started = shadowOf(app).getNextStartedService();
            // The flag is the assertion message, so a failure names the step it reached.
            assertEquals(flag, "com.telsarel.telsarel.utilities.TaskUIService", started.getComponent().getClassName());
            assertTrue(flag, started.getBooleanExtra(flag, false));
        }
    }

    @Test
    public void aNewPushTokenIsRegistered() throws Exception {
        // onNewToken runs on its own thread, and the test waits for that thread to end so the
        // checks below see the finished registration.
        Thread firebase = new Thread(() -> service.onNewToken("push-3"));
        firebase.start();
        await("registered", () -> !firebase.isAlive());
        assertEquals("push-3", UserPreferences.getInstance().getFirebaseMessagingId());
        // The backend's first device record must belong to the signed-in user.
        assertEquals(uid, backend.data().getAsJsonArray("devices").get(0).getAsJsonObject().get("_user").getAsString());
    }
}
