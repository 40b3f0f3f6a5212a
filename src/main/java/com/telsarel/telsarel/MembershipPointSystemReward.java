/*
 * Shows the voucher for a redeemed points reward, styled with the business colours passed in the
 * intent extras. The result is set to RESULT_OK when the screen opens. OK gets an auth token and,
 * on a background task, pages through the memberships changed since the stored sync cursor, saving
 * each one locally and moving the cursor forward. When that task ends, whether or not the pull
 * succeeded, or when no token can be had, the activity finishes.
 */
package com.telsarel.telsarel;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.gson.GsonFactory;
import com.telsarel.telsarel.utilities.AuthTokenHelper;
import com.telsarel.telsarel.utilities.BackendSettings;

import java.io.IOException;
import java.lang.ref.WeakReference;

import api.MembershipApi;
import app.api.model.MembershipDetails;
import app.api.model.MembershipDetailsList;
import app.data.MembershipDatabase;
import app.mapper.EntityMapper;
import app.mapper.UserPreferences;

/**
 * The voucher a redeemed points reward gave: business name, reward and the voucher code to show
 * at the till. The backend took the points when the voucher was made: OK pulls the changed
 * memberships into the local database, as the sync does, before the result RESULT_OK makes the
 * opening card screen reload its points.
 */
public class MembershipPointSystemReward extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_membership_point_system_reward);
        Bundle extras = getIntent().getExtras();

        TextView name = findViewById(R.id.business_name_textView);
        TextView description = findViewById(R.id.reward_description_textView);
        TextView code = findViewById(R.id.voucher_code_textView);
        name.setText(extras.getString("business_business_name"));
        description.setText(extras.getString("reward_description"));
        code.setText(extras.getString("voucherCode"));

        // Colours are optional: without these extras the layout keeps its own background and text
        // colours.
        if (extras.getString("business_background_color") != null) {
            findViewById(R.id.reward_linearLayout).setBackgroundColor(Color.parseColor(extras.getString("business_background_color")));
        }
        if (extras.getString("business_main_text_color") != null) {
            int textColor = Color.parseColor(extras.getString("business_main_text_color"));
            name.setTextColor(textColor);
            description.setTextColor(textColor);
            code.setTextColor(textColor);
        }

        // Set before any click, so the opening screen reloads even when the user leaves with Back,
        // since the points were already taken.
        setResult(RESULT_OK);
        findViewById(R.id.ok).setOnClickListener(v -> {
            // Disabling the button keeps a second tap from starting a second pull while the first
            // one runs.
            v.setEnabled(false);
            AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                @Override
                public void onToken(String token) {
                    new PullMembershipsTask(MembershipPointSystemReward.this).execute(token);
                }

                @Override
                public void onError() {
                    finish();
                }
            });
        });
    }

    private static class PullMembershipsTask extends AsyncTask<String, Void, Void> {
        /**
         * A weak reference, so the background task never keeps a closed activity in memory.
         */
        private final WeakReference<MembershipPointSystemReward> activityRef;

        PullMembershipsTask(MembershipPointSystemReward activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(String... params) {
            // Every request of this client carries the token as its Authorization header.
            MembershipApi api = new MembershipApi.MembershipApiBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(),
                    httpRequest -> httpRequest.getHeaders().setAuthorization(params[0]))
                    .setRootUrl(BackendSettings.rootUrl)
                    .build();
            try {
                MembershipDetailsList memberships;
                do {
                    // The stored timestamp and id form the cursor: the backend returns memberships
                    // after it, and the loop below moves it forward one saved item at a time.
                    memberships = api.listMembershipRewardsCollection(UserPreferences.getInstance().getMembershipSyncedTimestamp(), UserPreferences.getInstance().getMembershipSyncedId()).execute();
                    if (memberships == null || memberships.getItems() == null) {
                        break;
                    }
                    for (MembershipDetails membership : memberships.getItems()) {
                        // When a save returns -1 the pull stops before moving the cursor, so that
                        // membership is fetched again by the next pull.
                        if (MembershipDatabase.saveMembership(EntityMapper.toStampCardFromDetails(membership, 1)) == -1) {
                            return null;
                        }
                        // The cursor takes the later of the membership's and its business's update
                        // dates: with 1000 and 1200 it becomes 1200, so a change to either one is
                        // not fetched again.
                        UserPreferences.getInstance().setMembershipSyncedTimestamp(Math.max(membership.getUpdateDate(), membership.getBusinessDTO().getUpdateDate()));
                        UserPreferences.getInstance().setMembershipSyncedId(membership.getId());
                    }
                } while (memberships.getItems().size() == 10);
            } catch (IOException e) {
                // The card keeps its local balance until the next sync.
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            MembershipPointSystemReward activity = activityRef.get();
            if (activity != null) {
                // Finishes only if the activity still exists; the RESULT_OK set earlier goes back
                // with it.
                activity.finish();
            }
        }
    }
}
