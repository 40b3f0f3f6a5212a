/*
 * Lets a member share a referral link for a business in exchange for points. onCreate binds the
 * views, themes the toolbar from intent extras and calls showReferralContent. That method checks
 * connectivity once: with a connection it fills in the referral text and sets up the share button,
 * and without one it shows the no-internet panel. Tapping the button builds a Branch content
 * object that carries the business id and user id, asks Branch for a short link, and opens the
 * system share chooser with a message that contains the link.
 */
package com.telsarel.telsarel;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telsarel.telsarel.utilities.CheckInternetUtility;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

public class PointSystemReferActivity extends AppCompatActivity {

    /**
     * Three exclusive panels, loading, referral and message; each state method shows exactly one
     * of them.
     */
    LinearLayout loadingLayout;
    LinearLayout messageLayout;
    LinearLayout referralLayout;
    TextView referralButton;
    TextView referralTitleView;
    TextView referralTextView;
    TextView termsTextView;
    /**
     * Read with no null check, so the starting intent must carry the business and user extras used
     * for the text, the theme and the link.
     */
    Bundle extras;
    Toolbar toolbar;
    TextView toolbarTitle;

    public void showReferralContent() {

        // Connectivity is checked only when the content is first shown, not again when the button
        // is tapped.
        if(CheckInternetUtility.isInternetAvailable(this)) {

            loadingLayout.setVisibility(View.GONE);
            referralLayout.setVisibility(View.VISIBLE);
            messageLayout.setVisibility(View.GONE);

            referralTitleView.setText(getResources().getString(R.string.referral_title));
            // The description format gets the reward description string first and the points
            // needed as an integer second.
            referralTextView.setText(String.format(getResources().getString(R.string.referral_description_points), extras.getString("business_membership_reward_referral_description"), extras.getInt("business_points_to_collect_for_referral")));

            referralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Shown before link creation starts; it is dismissed when link creation
                    // succeeds or fails.
                    final ProgressDialog progressDialog = new ProgressDialog(PointSystemReferActivity.this);
                    progressDialog.show();

                    ContentMetadata metadata = new ContentMetadata();
                    // These custom key-value pairs travel inside the link, marking it as a
                    // referral and naming the business and the sharing user.
                    metadata.addCustomMetadata("referralLink", "true") ;
                    metadata.addCustomMetadata("businessID", String.valueOf(extras.getLong("business_id"))) ;
                    metadata.addCustomMetadata("userID", extras.getString("end_user_id")) ;

                    // The canonical identifier is the long extra "_id" turned into text, and a
                    // missing key gives "0".
                    BranchUniversalObject buo = new BranchUniversalObject()
                            .setCanonicalIdentifier(String.valueOf( extras.getLong("_id") ))
                            .setTitle(String.format(getResources().getString(R.string.referral_facebook_title), extras.getString("business_membership_reward_referral_description"), extras.getString("business_business_name")))
                            .setContentDescription(String.format(getResources().getString(R.string.referral_facebook_description), extras.getString("business_membership_reward_referral_description")))
                            .setContentImageUrl(extras.getString("business_business_logo_url"))
                            .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                            .setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                            .setContentMetadata(metadata);

                    // Tags the link with the facebook channel and the sharing feature, whatever
                    // app the user then picks.
                    LinkProperties lp = new LinkProperties()
                            .setChannel("facebook")
                            .setFeature("sharing");

                    // Link creation is asynchronous; the callback receives either a url or a
                    // BranchError, and each branch dismisses the progress dialog.
                    buo.generateShortUrl(PointSystemReferActivity.this, lp, new Branch.BranchLinkCreateListener() {
                        @Override
                        public void onLinkCreate(String url, BranchError error) {
                            // On error the dialog is dismissed and a message is shown instead of the share sheet.
                            if (error == null) {

                                // A plain-text ACTION_SEND intent shown through a chooser, so the
                                // user picks the app that receives the message.
                                Intent sharingIntent = new Intent();
                                sharingIntent.setAction(Intent.ACTION_SEND);

                                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.check_this_out));
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, String.format(getResources().getString(R.string.referral_message_description), extras.getString("business_business_name"), url, extras.getString("business_membership_reward_referral_description")));
                                sharingIntent.setType("text/plain");

                                progressDialog.dismiss();
                                startActivity(Intent.createChooser(sharingIntent, getResources().getText(R.string.share_link)));

                            } else {
                                progressDialog.dismiss();
                                // Shows Branch's own error message for a long toast; the user can
                                // tap the button again to retry.
                                Toast.makeText(PointSystemReferActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });

        } else {
            showNoInternet();
        }
    }

    public void showNoInternet() {
        referralLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        messageLayout.setVisibility(View.VISIBLE);
        // The issue image is made visible here, along with the no-referral-over-offline message.
        findViewById(R.id.issue_imageView).setVisibility(View.VISIBLE);
        TextView messageTextView = (TextView)findViewById(R.id.message_textView);
        messageTextView.setText(getResources().getString(R.string.not_internet_for_referral));
    }

    public void applyTheme() {

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Color.parseColor throws on a missing or unparseable string, so business_background_color
        // must be a valid color.
        toolbar.setBackgroundColor(Color.parseColor(extras.getString("business_background_color")));
        // A missing MainTextColor falls back to black for both the title and the back icon tint.
        toolbarTitle.setTextColor(extras.getInt("MainTextColor", Color.BLACK));
        toolbar.getNavigationIcon().setColorFilter(extras.getInt("MainTextColor", Color.BLACK), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_point_system_refer);

        extras = getIntent().getExtras();

        loadingLayout = (LinearLayout)findViewById(R.id.loading_linearLayout);
        referralLayout = (LinearLayout)findViewById(R.id.referral_linearLayout);
        messageLayout = (LinearLayout)findViewById(R.id.message_linearLayout);
        referralTextView = (TextView)findViewById(R.id.referral_textView);
        referralTitleView = (TextView)findViewById(R.id.referral_title_textView);
        referralButton = (TextView)findViewById(R.id.referral_button_textView);
        termsTextView = findViewById(R.id.rtncs);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbarTitle = (TextView)findViewById(R.id.toolbar_title);

        // LinkMovementMethod makes any links in the terms text respond to taps.
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());

        applyTheme();
        // Runs after applyTheme so the toolbar is set up even when the no-internet panel is shown.
        showReferralContent();
    }

    @Override
    public boolean onSupportNavigateUp(){
        onBackPressed();
        return true;
    }
}
