/*
 * Shows one business's referral offer and lets the user share a generated short link to it.
 * onCreate binds the views, keeps the intent extras bundle as shared state, styles the toolbar and
 * then calls showReferral. showReferral either reveals the referral panel or falls back to
 * showNoInternetMessage; each of these sets one of the three layouts (loading, referral, message)
 * visible and hides the other two. Tapping the share button builds a Branch object carrying the
 * business and user ids and requests a short URL asynchronously. When the link arrives, it opens a
 * text share chooser.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telsarel.telsarel.utilities.CheckInternetUtility;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

public class StampSystemReferActivity extends AppCompatActivity {
    /**
     * Read by every method below, so it must be assigned in onCreate before setupToolbar or
     * showReferral runs.
     */
    Bundle extras;
    Toolbar toolbar;
    TextView toolbarTitleTextView;
    LinearLayout loadingLayout, referralLayout, messageLayout;
    TextView referralTextView, referralTitleTextView, referralButtonTextView, linkTextView;


    public void showReferral() {

        // Connectivity is checked only here, once when the screen opens; the click handler below
        // does not check it again.
        if (CheckInternetUtility.isInternetAvailable(this)) {

            // Set Visibility

            loadingLayout.setVisibility(View.GONE);
            referralLayout.setVisibility(View.VISIBLE);
            messageLayout.setVisibility(View.GONE);

            referralTitleTextView.setText(getResources().getString(R.string.referral_title));
            // The format arguments are passed as the reward description string, then the stamp
            // count as an int, so the resource's placeholders must take them in that order.
            referralTextView.setText(String.format(getResources().getString(R.string.referral_description), extras.getString("business_membership_reward_referral_description"), extras.getInt("business_stamps_to_collect_for_referral")));

            referralButtonTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog stays up until the link callback dismisses it, whether link
                    // creation succeeds or fails.
                    final ProgressDialog progressDialog = new ProgressDialog(StampSystemReferActivity.this);
                    progressDialog.show();

                    ContentMetadata metadata = new ContentMetadata();
                    metadata.addCustomMetadata("referralLink", "true");
                    // business_id is read as a long and turned into a string because custom
                    // metadata values are strings; the link's canonical identifier comes from the
                    // separate "_id" extra.
                    metadata.addCustomMetadata("businessID", String.valueOf(extras.getLong("business_id")));
                    metadata.addCustomMetadata("userID", extras.getString("end_user_id"));

                    BranchUniversalObject branchUniversalObject = new BranchUniversalObject().setCanonicalIdentifier(String.valueOf(extras.getLong("_id")))
                            .setTitle(String.format(getResources().getString(R.string.referral_facebook_title), extras.getString("business_membership_reward_referral_description"), extras.getString("business_business_name")))
                            .setContentDescription(String.format(getResources().getString(R.string.referral_facebook_description), extras.getString("business_membership_reward_referral_description")))
                            .setContentImageUrl(extras.getString("business_business_logo_url"))
                            .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                            .setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                            .setContentMetadata(metadata);

                    // The channel and feature values are attached to the link as tags.
                    LinkProperties linkProperties = new LinkProperties().setChannel("facebook").setFeature("sharing");


                    // The listener runs later, when Branch returns the URL, so the share intent
                    // can only be built inside it.
                    branchUniversalObject.generateShortUrl(StampSystemReferActivity.this, linkProperties, new io.branch.referral.Branch.BranchLinkCreateListener() {
                        @Override
                        public void onLinkCreate(String url, io.branch.referral.BranchError error) {
                            // On error no share sheet appears.
                            progressDialog.dismiss();
                            if (error == null) {

                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.check_this_out));
                                shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(getResources().getString(R.string.referral_message_description), extras.getString("business_business_name"), url, extras.getString("business_membership_reward_referral_description")));
                                shareIntent.setType("text/plain");
                                // createChooser shows the app picker on every share instead of
                                // reusing a default app.
                                startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share_link)));
                            }
                        }

                    });
                }
            });


        } else {
            showNoInternetMessage();
        }

    }

    public void showNoInternetMessage() {

        referralLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        messageLayout.setVisibility(View.VISIBLE);

        // The issue icon is revealed together with the no-internet text.
        findViewById(R.id.issue_imageView).setVisibility(View.VISIBLE);
        TextView messageTextView = findViewById(R.id.message_textView);
        messageTextView.setText(getResources().getString(R.string.not_internet_for_referral));

    }

    public void setupToolbar() {
        // This must come before the getSupportActionBar calls below, which would otherwise have no
        // action bar to configure.
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        // The extra must hold a colour string that Color.parseColor accepts, such as "#RRGGBB".
        toolbar.setBackgroundColor(Color.parseColor(extras.getString("business_background_color")));

        // When MainTextColor is absent, the title falls back to black.
        toolbarTitleTextView.setTextColor(extras.getInt("MainTextColor", Color.BLACK));

        // The navigation icon exists only because home-as-up was enabled above, so this tint must
        // run after that call. SRC_ATOP recolours the icon but keeps its shape.
        toolbar.getNavigationIcon().setColorFilter(extras.getInt("MainTextColor", Color.BLACK), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must be requested before setContentView, or Android rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_stamp_system_refer);

        extras = getIntent().getExtras();

        loadingLayout = findViewById(R.id.loading_linearLayout);
        referralLayout = findViewById(R.id.referral_linearLayout);
        messageLayout = findViewById(R.id.message_linearLayout);
        referralTextView = findViewById(R.id.referral_textView);
        referralTitleTextView = findViewById(R.id.referral_title_textView);
        referralButtonTextView = findViewById(R.id.referral_button_textView);
        linkTextView = findViewById(R.id.rtncs);

        toolbar = findViewById(R.id.toolbar);
        toolbarTitleTextView = findViewById(R.id.toolbar_title);

        // Without LinkMovementMethod, links in this text would show but could not be tapped.
        linkTextView.setMovementMethod(LinkMovementMethod.getInstance());

        setupToolbar();
        showReferral();

    }

    @Override
    public boolean onSupportNavigateUp() {
        // Makes the toolbar's up arrow behave like the back button.
        onBackPressed();
        return true;
    }
}
