/*
 * Hosts the claim fragment for one stamp reward, filling the whole content area. The fragment
 * calls onRewardClaimed after a successful claim, and the activity then sets its result.
 */
package com.telsarel.telsarel;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Screen for claiming one received stamp reward. It hosts ClaimRewardFragmentForActivity, which
 * reads the reward from this activity's extras (business_id, end_user_id, server_id,
 * business_name, reward_description, reward_expiry_date). After a claim the result is RESULT_OK,
 * so the opening card screen reloads its rewards.
 */
public class MembershipQRReward extends AppCompatActivity implements ClaimRewardFragmentForActivity.OnRewardClaimedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself, so adding one again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new ClaimRewardFragmentForActivity())
                    .commit();
        }
    }

    @Override
    public void onRewardClaimed() {
        // Only records the result; closing the screen is left to the user or the fragment.
        setResult(RESULT_OK);
    }
}
