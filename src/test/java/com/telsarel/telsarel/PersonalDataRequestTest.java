/*
 * Drives the personal-data screen for business 104 in Robolectric, against a LoyaltyBackend
 * started before each test and stopped after it. The screen adds its input fields after it opens,
 * so the test waits for them before it types. An empty birth date and a wrongly formatted one must
 * both leave an error and keep the screen open. An ISO date must finish the screen with RESULT_OK
 * and reach the backend's stored personalData.
 */
package com.telsarel.telsarel;

import static com.telsarel.telsarel.JoinTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.LoyaltyBackend;

@RunWith(RobolectricTestRunner.class)
public class PersonalDataRequestTest {
    private LoyaltyBackend backend;

    @Before
    public void setUp() throws Exception {
        // The backend is kept in a field so tearDown can stop it and the test can read what the
        // screen sent through data().
        backend = JoinTestSupport.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The business's fields are asked for, checked, and sent to the backend for that business. */
    @Test
    public void asksForTheBusinessFieldsChecksThemAndSendsThem() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonalDataRequest.class).putExtra("businessID", 104L);
        PersonalDataRequest screen = Robolectric.buildActivity(PersonalDataRequest.class, intent).setup().get();
        LinearLayout fields = screen.findViewById(R.id.fields_linearLayout);
        // The fields are added after setup returns, so await polls until both exist; reading child
        // 0 earlier could fail.
        await(() -> fields.getChildCount() == 2);

        EditText birthDate = (EditText) fields.getChildAt(0);
        assertEquals("Date of birth", birthDate.getHint().toString());
        screen.findViewById(R.id.submit_button).performClick();
        assertNotNull(birthDate.getError());
        // A date that is not in ISO form is refused just like an empty field, so the error stays
        // and the activity does not finish.
        birthDate.setText("1 May 1990");
        screen.findViewById(R.id.submit_button).performClick();
        assertNotNull(birthDate.getError());
        assertFalse(screen.isFinishing());

        birthDate.setText("1990-05-01");
        screen.findViewById(R.id.submit_button).performClick();
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The first personalData entry carries the answer under the field's key and the business
        // ID under _business.
        JsonObject sent = backend.data().getAsJsonArray("personalData").get(0).getAsJsonObject();
        assertEquals("1990-05-01", sent.get("401").getAsString());
        assertEquals(104L, sent.get("_business").getAsLong());
    }
}
