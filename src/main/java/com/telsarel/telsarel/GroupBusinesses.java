/*
 * Shows the businesses of one group as a paged list and opens either a membership screen or an
 * add-membership screen when one is tapped. Each load asks AuthTokenHelper for an auth token, then
 * runs BusinessesTask in the background with the token, the end user id, the group id and the page
 * counter. onPostExecute merges that page into the shared businesses list that backs the adapter.
 * The loading, endOfList and page fields form the paging state: onCreate and an OK result from a
 * child screen reset it to page 0, and the scroll listener advances it. A failed fetch, or an
 * empty first page, replaces the list with a tap-to-retry message.
 */
package com.telsarel.telsarel;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.adapters.GroupBusinessAdapter;
import app.data.MembershipDatabase;
import app.data.StampCard;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.gson.GsonFactory;
import com.telsarel.telsarel.utilities.AuthTokenHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.loyalty.Business;
import app.businessapi.ApiClient;

public class GroupBusinesses extends AppCompatActivity {

    ListView businessList;
    /**
     * Backing list shared with the adapter; BusinessesTask clears it when page is 0 and appends
     * every non-empty page it receives.
     */
    List<BusinessItem> businesses = new ArrayList<>();
    RelativeLayout loadingLayout;
    Bundle extras;
    /**
     * True while a page request is pending; the scroll listener starts nothing while it is set,
     * and it is cleared when a page is merged or the error view is shown.
     */
    boolean loading = false;
    /**
     * Set when a membership or add-membership screen returns RESULT_OK, so that leaving this
     * screen reports RESULT_OK instead of RESULT_CANCELED.
     */
    boolean hasChanged = false;
    /**
     * Zero-based page index sent with each request; it is boxed, so onPostExecute compares it with
     * equals(0).
     */
    Integer page = 0;
    /**
     * Set when a page comes back short or empty, which stops the scroll listener from asking for
     * more.
     */
    boolean endOfList;
    /**
     * Small spinner shown as a non-selectable list footer while a later page loads.
     */
    ProgressBar footerProgress;
    /**
     * Group id from the launching intent, or -1 when the extra is absent; -1 sends every load
     * straight to the error view.
     */
    Long groupId;
    GroupBusinessAdapter adapter;
    FrameLayout messageContainer;

    /**
     * True only when the connectivity service reports an active network that is connected; a null
     * active network counts as offline.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

    /**
     * Hides the list and the spinner and inflates the network-issue layout into messageContainer,
     * removing earlier children first so repeated calls show a single copy. It also clears
     * loading, so a later scroll or retry can start a new request.
     */
    public void showNetworkError() {
        messageContainer.setVisibility(View.VISIBLE);
        messageContainer.removeAllViews();
        LayoutInflater layoutInflater
                = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View addView = layoutInflater.inflate(
                R.layout.message_network_issue,
                messageContainer);
        // Tapping the message retries with the current page value: it hides the message, shows the
        // full-screen spinner and repeats the token-then-task sequence. When offline, or when no
        // group id was passed, it comes back to this method.
        addView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                messageContainer.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                if (isNetworkConnected()) {
                    if (groupId == -1L) {
                        showNetworkError();
                    } else {
                        // Fetch auth token
                        AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                            @Override
                            public void onToken(String token) {
                                new GroupBusinesses.BusinessesTask(GroupBusinesses.this).execute(token, extras.getString("end_user_id"), groupId, page);
                            }

                            @Override
                            public void onError() {
                                showNetworkError();
                            }
                        });
                    }
                } else {
                    showNetworkError();
                }
            }
        });
        businessList.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        loading = false;
    }

    /**
     * Finishes with RESULT_CANCELED unless a child screen reported a change, in which case it
     * finishes with RESULT_OK and an empty intent.
     */
    public void click_go_back(View target) {
        if (!hasChanged) {
            setResult(AppCompatActivity.RESULT_CANCELED, null);
            finish();
        } else {
            Intent intent = new Intent();
            setResult(AppCompatActivity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 112 is the request code used for the membership screens and 244 for the add-membership
        // screen; only an OK result from either marks hasChanged and reloads from page 0.
        if ((requestCode == 244 || requestCode == 112) && resultCode == RESULT_OK) {
            hasChanged = true;
            endOfList = false;
            page = 0;
            // loading is raised before the token request so the scroll listener cannot start a
            // second request while the reload is pending.
            loading = true;
            if (isNetworkConnected()) {
                if (groupId == -1L) {
                    showNetworkError();
                } else {
                    // Fetch auth token
                    AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                        @Override
                        public void onToken(String token) {
                            new GroupBusinesses.BusinessesTask(GroupBusinesses.this).execute(token, extras.getString("end_user_id"), groupId, page);
                        }

                        @Override
                        public void onError() {
                            showNetworkError();
                        }
                    });
                }
            } else {
                showNetworkError();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_group_businesses);
        // Calls getDatabase on the shared MembershipDatabase instance before any BusinessItem
        // looks up a membership; onDestroy closes the same instance.
        MembershipDatabase.getInstance().getDatabase();
        extras = getIntent().getExtras();
        groupId = extras.getLong("business_business_group_id", -1);
        businessList = (ListView) findViewById(R.id.group_businesses_listView);
        loadingLayout = (RelativeLayout) findViewById(R.id.group_businesses_loading_container_layout);
        messageContainer = (FrameLayout) findViewById(R.id.group_businesses_frameLayout);
        // Starts with only the full-screen spinner visible; onPostExecute reveals the list once a
        // non-empty page arrives.
        businessList.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        messageContainer.setVisibility(View.GONE);
        footerProgress = new ProgressBar(this,null, android.R.attr.progressBarStyleSmall);
        // The adapter holds this same businesses list, so onPostExecute only needs to change the
        // list and call notifyDataSetChanged.
        adapter = new GroupBusinessAdapter(this, R.id.group_businesses_listView, businesses);
        businessList.setAdapter(adapter);

        businessList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View item, int position, long rowID) {
                // Position indexes the backing list directly; the footer progress view is added
                // as not selectable, so it is never a clicked item.
                final BusinessItem businessItem = businesses.get(position);
                // Members go to a membership screen chosen by card type and started with request
                // code 112; anyone else goes to AddMembership with request code 244.
                if (businessItem.getBusiness().getMember()) {
                    Intent intent;
                    // Card types map as follows: Stamps_QR and any unrecognised type open
                    // StampSystemMembershipActivity, Stamps_Physical opens Membership2, and
                    // Points_QR opens PointSystemMembershipActivity.
                    if (businessItem.getDetails().getType().equals("Stamps_QR")) {
                        intent = new Intent(GroupBusinesses.this, StampSystemMembershipActivity.class);
                    } else if (businessItem.getDetails().getType().equals("Stamps_Physical")) {
                        intent = new Intent(GroupBusinesses.this, Membership2.class);
                    } else if (businessItem.getDetails().getType().equals("Points_QR")) {
                        intent = new Intent(GroupBusinesses.this, PointSystemMembershipActivity.class);
                    } else {
                        intent = new Intent(GroupBusinesses.this, StampSystemMembershipActivity.class);
                    }
                    // Copies each field of the locally stored card into extras under its
                    // column-style key; business_business_group_id is also the key this screen
                    // reads its own group id from.
                    intent.putExtra("Position", position);
                    intent.putExtra("_id", businessItem.getDetails().getId());
                    intent.putExtra("type", businessItem.getDetails().getType());
                    intent.putExtra("notifications_limit", businessItem.getDetails().getNotificationsLimit());
                    intent.putExtra("private_member_id", businessItem.getDetails().getPrivateMemberId());
                    intent.putExtra("membership_status_id", businessItem.getDetails().getMembershipStatusId());
                    intent.putExtra("update_date", businessItem.getDetails().getUpdateDate());
                    intent.putExtra("bonus_reward_position", businessItem.getDetails().getBonusRewardPosition());
                    intent.putExtra("card_expiry_date", businessItem.getDetails().getCardExpiryDate());
                    intent.putExtra("feedback_last_date", businessItem.getDetails().getFeedbackLastDate());
                    intent.putExtra("feedback_stamps_received", businessItem.getDetails().getFeedbackStampsReceived());
                    intent.putExtra("number_of_stamps_on_card", businessItem.getDetails().getNumberOfStampsOnCard());
                    intent.putExtra("rewards_balance", businessItem.getDetails().getRewardsBalance());
                    intent.putExtra("stamp_last_date", businessItem.getDetails().getStampLastDate());
                    intent.putExtra("stamps_received", businessItem.getDetails().getStampsReceived());
                    intent.putExtra("points_balance", businessItem.getDetails().getPointsBalance());
                    intent.putExtra("points_received_after_last_feedback", businessItem.getDetails().getPointsReceivedAfterLastFeedback());
                    intent.putExtra("total_points_received", businessItem.getDetails().getTotalPointsReceived());
                    intent.putExtra("business_id", businessItem.getDetails().getBusinessId());
                    intent.putExtra("end_user_id", businessItem.getDetails().getEndUserId());
                    intent.putExtra("bonus_membership_reward_stamps_id", businessItem.getDetails().getBonusMembershipRewardStampsId());
                    intent.putExtra("bonus_membership_reward_stamps_description", businessItem.getDetails().getBonusMembershipRewardStampsDescription());
                    intent.putExtra("membership_reward_stamps_id", businessItem.getDetails().getMembershipRewardStampsId());
                    intent.putExtra("membership_reward_stamps_description", businessItem.getDetails().getMembershipRewardStampsDescription());
                    intent.putExtra("total_stamps_received", businessItem.getDetails().getTotalStampsReceived());
                    intent.putExtra("business_business_name", businessItem.getDetails().getBusinessName());
                    intent.putExtra("business_booking_url", businessItem.getDetails().getBusinessBookingUrl());
                    intent.putExtra("business_business_logo_url", businessItem.getDetails().getBusinessLogoUrl());
                    intent.putExtra("business_business_background_url", businessItem.getDetails().getBusinessBackgroundUrl());
                    intent.putExtra("business_business_description", businessItem.getDetails().getBusinessDescription());
                    intent.putExtra("business_main_text_color", businessItem.getDetails().getBusinessMainTextColor());
                    intent.putExtra("business_background_color", businessItem.getDetails().getBusinessBackgroundColor());
                    intent.putExtra("business_secondary_color", businessItem.getDetails().getBusinessSecondaryColor());
                    intent.putExtra("business_activate_facebook", businessItem.getDetails().getBusinessActivateFacebook());
                    intent.putExtra("business_activate_instagram", businessItem.getDetails().getBusinessActivateInstagram());
                    intent.putExtra("business_feedback_frequency", businessItem.getDetails().getBusinessFeedbackFrequency());
                    intent.putExtra("business_feedback_points", businessItem.getDetails().getBusinessFeedbackPoints());
                    intent.putExtra("business_feedback_reactivation_points", businessItem.getDetails().getBusinessFeedbackReactivationPoints());
                    intent.putExtra("business_points_per_currency", businessItem.getDetails().getBusinessPointsPerCurrency());
                    intent.putExtra("business_points_to_collect_for_referral", businessItem.getDetails().getBusinessPointsToCollectForReferral());
                    intent.putExtra("business_when_points_are_collected", businessItem.getDetails().getBusinessWhenPointsAreCollected());
                    intent.putExtra("business_avg_currency_collected_per_stamp", businessItem.getDetails().getBusinessAvgCurrencyCollectedPerStamp());
                    intent.putExtra("business_bonus_reward_position", businessItem.getDetails().getBusinessBonusRewardPosition());
                    intent.putExtra("business_card_valid_for", businessItem.getDetails().getBusinessCardValidFor());
                    intent.putExtra("business_feedback_max_stamps", businessItem.getDetails().getBusinessFeedbackMaxStamps());
                    intent.putExtra("business_feedback_stamps", businessItem.getDetails().getBusinessFeedbackStamps());
                    intent.putExtra("business_stamp_description", businessItem.getDetails().getBusinessStampDescription());
                    intent.putExtra("business_stamp_frequency", businessItem.getDetails().getBusinessStampFrequency());
                    intent.putExtra("business_number_of_stamps_on_card", businessItem.getDetails().getBusinessNumberOfStampsOnCard());
                    intent.putExtra("business_stamps_to_collect_for_referral", businessItem.getDetails().getBusinessStampsToCollectForReferral());
                    intent.putExtra("business_echoss_brand_key", businessItem.getDetails().getBusinessEchossBrandKey());
                    intent.putExtra("business_business_category_id", businessItem.getDetails().getBusinessCategoryId());
                    intent.putExtra("business_business_group_id", businessItem.getDetails().getBusinessGroupId());
                    intent.putExtra("business_membership_reward_referral_description", businessItem.getDetails().getBusinessMembershipRewardReferralDescription());
                    intent.putExtra("business_bonus_membership_reward_stamps_id", businessItem.getDetails().getBusinessBonusMembershipRewardStampsId());
                    intent.putExtra("business_bonus_membership_reward_stamps_description", businessItem.getDetails().getBusinessBonusMembershipRewardStampsDescription());
                    intent.putExtra("business_membership_reward_stamps_id", businessItem.getDetails().getBusinessMembershipRewardStampsId());
                    intent.putExtra("business_membership_reward_stamps_description", businessItem.getDetails().getBusinessMembershipRewardStampsDescription());
                    intent.putExtra("group_button_img_url", businessItem.getDetails().getGroupButtonImgUrl());
                    intent.putExtra("local_synced_status", businessItem.getDetails().getLocalSyncedStatus());
                    intent.putExtra("local_points_not_synced", businessItem.getDetails().getLocalPointsNotSynced());
                    intent.putExtra("local_stamps_not_synced", businessItem.getDetails().getLocalStampsNotSynced());
                    intent.putExtra("local_reward_expired_notification_date", businessItem.getDetails().getLocalRewardExpiredNotificationDate());
                    // Each image blob goes in as a byte array only when it is non-null and at most
                    // 300000 bytes; larger or missing blobs add no extra at all.
                    if (businessItem.getDetails().getLocalBusinessBackgroundBlob() != null) {
                        byte[] businessBackground = businessItem.getDetails().getLocalBusinessBackgroundBlob();
                        if(businessBackground.length <= 300000) intent.putExtra("local_business_background_blob", businessBackground);
                    }
                    if (businessItem.getDetails().getLocalBusinessLogoBlob() != null) {
                        byte[] businessLogo = businessItem.getDetails().getLocalBusinessLogoBlob();
                        if(businessLogo.length <= 300000) intent.putExtra("local_business_logo_blob", businessLogo);
                    }
                    if (businessItem.getDetails().getLocalGroupButtonImgBlob() != null) {
                        byte[] groupButtonImage = businessItem.getDetails().getLocalGroupButtonImgBlob();
                        if(groupButtonImage.length <= 300000) intent.putExtra("local_group_button_img_blob", groupButtonImage);
                    }
                    startActivityForResult(intent, 112);
                } else {
                    // Non-members get only fields from the server Business record, plus
                    // AskToAddMembership set to true.
                    Intent intent = new Intent(GroupBusinesses.this, AddMembership.class);
                    intent.putExtra("AskToAddMembership", true);
                    intent.putExtra("business_id", businessItem.getBusiness().getBusinessID());
                    intent.putExtra("business_business_name", businessItem.getBusiness().getName());
                    intent.putExtra("business_business_description", businessItem.getBusiness().getDescription());
                    intent.putExtra("business_business_category_id", businessItem.getBusiness().getCategory());
                    intent.putExtra("business_background_color", businessItem.getBusiness().getBackgroundColor());
                    intent.putExtra("businessLogo", businessItem.getBusiness().getBusinessLogo());
                    intent.putExtra("private_member_id", businessItem.getBusiness().getPrivateMembership());
                    startActivityForResult(intent, 244);
                }
            }
        });


        // Initial load of page 0; loading is raised first, so the scroll listener attached below
        // does not fire a second request for the same page.
        endOfList = false;
        page = 0;
        loading = true;
        if (isNetworkConnected()) {
            // A missing group id goes straight to the error view without requesting a token.
            if (groupId == -1L) {
                showNetworkError();
            } else {
                // Fetch auth token
                AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                    @Override
                    public void onToken(String token) {
                        new GroupBusinesses.BusinessesTask(GroupBusinesses.this).execute(token, extras.getString("end_user_id"), groupId, page);
                    }

                    @Override
                    public void onError() {
                        showNetworkError();
                    }
                });
            }
        } else {
            showNetworkError();
        }

        businessList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when at most five rows remain below the visible window. For example,
                // totalItemCount 20, visibleItemCount 8 and firstVisibleItem 7 give 12 <= 12, so
                // the next page loads; firstVisibleItem 6 gives 12 <= 11, so nothing happens.
                if (!loading && !endOfList && (totalItemCount - visibleItemCount) <= (firstVisibleItem + 5)) {
                    // The footer is added before the request and removed in onPostExecute when a
                    // page arrives; passing false makes it unselectable, which keeps click
                    // positions aligned with the backing list.
                    businessList.addFooterView(footerProgress, null, false);
                    loading = true;
                    // page is advanced here and is not rolled back when the request fails, so a
                    // retry from the error view asks for this same page.
                    page++;
                    if (isNetworkConnected()) {
                        if (groupId == -1L) {
                            showNetworkError();
                        } else {
                            // Fetch auth token
                            AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                                @Override
                                public void onToken(String token) {
                                    // Sends the next page; the counter was advanced above.
                                    new GroupBusinesses.BusinessesTask(GroupBusinesses.this).execute(token, extras.getString("end_user_id"), groupId, page);
                                }

                                @Override
                                public void onError() {
                                    showNetworkError();
                                }
                            });
                        }
                    } else {
                        showNetworkError();
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the shared database instance whose getDatabase was called in onCreate.
        MembershipDatabase.getInstance().close();
    }

    @Override
    public void onBackPressed() {
        // Back press uses the same result logic as the on-screen back control.
        click_go_back(null);
    }

    /**
     * Pairs a server Business with the user's locally stored card for it; the card lookup runs in
     * the constructor, which BusinessesTask calls on its background thread.
     */
    public static class BusinessItem {
        private Business business;
        private StampCard details;

        public BusinessItem(Business business, String endUserId) {
            this.business = business;

            this.details = MembershipDatabase.getMembership(endUserId, business.getBusinessID());
        }

        public Business getBusiness() {
            return business;
        }

        public StampCard getDetails() {
            return details;
        }

    }

    /**
     * Fetches one page of a group's businesses off the main thread. The parameters are positional:
     * 0 is the auth token, 1 the end user id, 2 the group id as a Long and 3 the page as an
     * Integer, and the casts below depend on that order. It holds the activity weakly, so a result
     * that arrives after the activity is gone is dropped.
     */
    private static class BusinessesTask extends AsyncTask<Object, Void, List<BusinessItem>> {

        private final WeakReference<GroupBusinesses> activityRef;

        public BusinessesTask(GroupBusinesses groupBusinesses) {
            activityRef = new WeakReference<>(groupBusinesses);
        }

        @Override
        protected List<BusinessItem> doInBackground(final Object... params) {
            // Build api client
            ApiClient apiClient = new ApiClient.ApiClientBuilder(
                    AndroidHttp.newCompatibleTransport(),
                    new GsonFactory(),
                    new HttpRequestInitializer() {
                        // Every request the client builds carries the token, unchanged, as its
                        // Authorization header.
                        @Override
                        public void initialize(HttpRequest httpRequest) {
                            // Pass auth token
                            httpRequest.getHeaders().setAuthorization((String) params[0]);
                        }
                    })
                    .setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl)
                    .build();

            // Fetch and build list
            List<BusinessItem> list = new ArrayList<>();
            try {
                // Each returned business becomes a BusinessItem, which also reads the local card
                // for the user id in params[1].
                for (Business business : apiClient.businessWithDistanceByGroup((Long) params[2], (Integer) params[3]).execute().getItems()) {
                    BusinessItem item = new BusinessItem(business, (String) params[1]);
                    list.add(item);
                }
                return list;
            } catch (Exception e) {
                Bundle bundle = new Bundle();
                bundle.putString("API", "BusinessApi");
                bundle.putString("Function", "getBusinessesFromGroup");
                Telsarel.analytics.logEvent("Endpoint_Timeout", bundle);
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<BusinessItem> list) {
            // Nothing happens if the activity has already been garbage-collected.
            GroupBusinesses businesses = activityRef.get();
            if (businesses != null) {
                // A page-0 result replaces the whole list, which covers both the first load and
                // the reload after a child screen returns OK.
                if (businesses.page.equals(0)) {
                    businesses.businesses.clear();
                }
                // An empty page after loaded pages ends the list; an empty or failed first page
                // shows the error screen.
                if (list != null && list.isEmpty() && !businesses.businesses.isEmpty()) {
                    businesses.businessList.removeFooterView(businesses.footerProgress);
                    businesses.endOfList = true;
                    businesses.loading = false;
                } else if (list != null && !list.isEmpty()) {
                    businesses.businessList.removeFooterView(businesses.footerProgress);
                    // A page with fewer than 20 items ends paging: 20 items leave endOfList false
                    // so scrolling can fetch the next page, while 12 items set it to true.
                    if (list.size() < 20) {
                        businesses.endOfList = true;
                    }
                    businesses.businesses.addAll(list);
                    businesses.adapter.notifyDataSetChanged();
                    businesses.businessList.setVisibility(View.VISIBLE);
                    businesses.loadingLayout.setVisibility(View.GONE);
                    businesses.messageContainer.setVisibility(View.GONE);
                    businesses.loading = false;
                } else {
                    // Reached for a failed fetch, or for an empty page while the list is also
                    // empty.
                    businesses.showNetworkError();
                }
            }
        }
    }
}
