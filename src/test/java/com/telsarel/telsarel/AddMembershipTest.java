/*
 * Opens AddMembership with the extras a search result sends for a business the user has not
 * joined, then joins through the local backend. It checks a successful join, key validation, the
 * personal-data redirect to Home, and a blocked business. open() waits until the screen shows
 * either its details or its message layout, so each test starts from a loaded screen.
 */
package com.telsarel.telsarel;

import static com.telsarel.telsarel.JoinTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.MembershipDatabase;
import backend.LoyaltyBackend;

@RunWith(RobolectricTestRunner.class)
public class AddMembershipTest {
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

    /** The extras SearchNewMemberhip sends for a business that the user has not joined. */
    private AddMembership open(long businessId, String name, int privateMemberId) throws Exception {
        // The logo URL points at an image on the local backend, built by replacing the API path in
        // rootUrl. A private_member_id of 1 makes the screen require a key, as the gym case shows.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddMembership.class)
                .putExtra("AskToAddMembership", true).putExtra("business_id", businessId)
                .putExtra("business_business_name", name).putExtra("business_business_description", "")
                .putExtra("businessLogo", backend.rootUrl().replace("/_ah/api/", "/img/6D4C41.png"))
                .putExtra("business_background_color", "#6D4C41").putExtra("private_member_id", privateMemberId)
                .putExtra("isMember", false);
        AddMembership screen = Robolectric.buildActivity(AddMembership.class, intent).setup().get();
        // Either outcome counts as loaded here; each test then asserts which one it expects.
        await(() -> screen.scrollView.getVisibility() == View.VISIBLE || screen.messageLayout.getVisibility() == View.VISIBLE);
        return screen;
    }

    /** The details with the stores' map, then joining saves the card and its stores locally. */
    @Test
    public void joinsABusinessAndSavesItsCardAndStores() throws Exception {
        AddMembership screen = open(101L, "Corner Coffee", 0);
        assertEquals(View.VISIBLE, screen.scrollView.getVisibility());

        // add_relativeLayout is the join button. A successful join shows the success layout with
        // the business name.
        screen.findViewById(R.id.add_relativeLayout).performClick();
        await(() -> screen.successLayout.getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.membership_added, "Corner Coffee"),
                ((TextView) screen.findViewById(R.id.success_textView)).getText().toString());
        assertNotNull(MembershipDatabase.getMembership(JoinTestSupport.uid(), 101L));
        // Joining also saves the two stores of business 101 that the backend returns.
        assertEquals(2, MembershipDatabase.getStores(101L).size());
    }

    /** A key is needed and checked; personal data sends the user to Home; blocked fails. */
    @Test
    public void keyPersonalDataAndBlockedAnswers() throws Exception {
        AddMembership gym = open(104L, "Members Gym", 1);
        TextInputLayout keyLayout = gym.findViewById(R.id.membershipKey_textInputLayout);
        // With no key entered, the error is set synchronously and no request is sent.
        gym.findViewById(R.id.add_relativeLayout).performClick();
        assertEquals(gym.getString(R.string.key_required), keyLayout.getError().toString());

        ((EditText) gym.findViewById(R.id.membershipKey)).setText("WRONG");
        gym.findViewById(R.id.add_relativeLayout).performClick();
        // The wrong key is rejected by the server, so the test waits for the invalid_key error.
        await(() -> keyLayout.getError() != null && keyLayout.getError().toString().equals(gym.getString(R.string.invalid_key)));

        ((EditText) gym.findViewById(R.id.membershipKey)).setText("GYM-2024");
        gym.findViewById(R.id.add_relativeLayout).performClick();
        await(() -> shadowOf(gym).peekNextStartedActivity() != null);
        Intent home = shadowOf(gym).getNextStartedActivity();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        // With the right key, Home opens with loginAndRequestData true and business 104, and no
        // card is saved locally yet.
        assertEquals(true, home.getBooleanExtra("loginAndRequestData", false));
        assertEquals(104L, home.getLongExtra("businessID", 0));
        assertNull(MembershipDatabase.getMembership(JoinTestSupport.uid(), 104L));

        // The backend refuses business 105. The screen shows its message layout and nothing is
        // saved.
        AddMembership blocked = open(105L, "Closed Bakery", 0);
        blocked.findViewById(R.id.add_relativeLayout).performClick();
        await(() -> blocked.messageLayout.getVisibility() == View.VISIBLE);
        assertNull(MembershipDatabase.getMembership(JoinTestSupport.uid(), 105L));
    }
}
