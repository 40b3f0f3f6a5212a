/*
 * Shows a loyalty-points home screen for one business: the point total, a redeemable reward and a
 * reward in progress, feedback and referral bonuses, contact and social shortcuts, and a map of
 * the business's stores. All state lives in the host activity's extras Bundle, which onCreateView
 * takes as business. loadPoints renders from that bundle and starts LoadRewardsTask and
 * MapLoadTask, whose results fill the reward cards and the map. Each shortcut button starts a
 * small AsyncTask that reads the stores from MembershipDatabase off the main thread and then acts
 * on the single store, or lets the user pick one. A PointsChangedEvent or a feedback result starts
 * RefreshPointsTask, which copies the stored membership back into the bundle and calls loadPoints
 * again.
 */
package com.telsarel.telsarel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.gson.GsonFactory;
import com.telsarel.telsarel.percentagechartview.PercentageChartView;
import com.telsarel.telsarel.providers.WorkaroundMapFragment;
import com.telsarel.telsarel.utilities.AuthTokenHelper;
import com.telsarel.telsarel.utilities.CheckInternetUtility;

import app.data.MembershipDatabase;
import app.data.StampCard;
import app.data.Store;
import events.PointsChangedEvent;
import app.mapper.UserPreferences;
import api.MembershipApi;
import app.api.model.Voucher;
import app.membership.ApiClient;
import app.model.MembershipTransaction;
import app.model.PointsRequest;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Implements OnMapReadyCallback so MapLoadTask can pass this fragment to getMapAsync. Implements
 * the host's RefreshListener so the activity can toggle the sync spinner through setRefreshing.
 */
public class MembershipPointsFragment extends Fragment implements
        OnMapReadyCallback, PointSystemMembershipActivity.RefreshListener {

    private View rootView;
    private LinearLayout homeLayout;
    private FrameLayout messagesFrame;
    private RelativeLayout mainLoadingView;
    private TextView pointsText;
    private TextView pointsSubtitle;
    private TextView balanceText;
    private TextView feedbackStatusText;
    private ConstraintLayout firstRewardLayout;
    private ConstraintLayout secondRewardLayout;
    private TextView firstRewardDescription;
    private TextView firstRewardPoints;
    private TextView secondRewardDescription;
    private TextView secondRewardPoints;
    private PercentageChartView rewardProgressView;
    private LinearLayout referralLayout;
    private ProgressBar syncingProgressBar;
    private View giftBackground;
    private ConstraintLayout socialActionsLayout;
    private ConstraintLayout extraPointsLayout;
    private LinearLayout feedbackLayout;
    /**
     * The host activity's extras, shared by reference rather than copied. updatePoints and
     * RefreshPointsTask write into it, and loadPoints, the click handlers and the tasks read every
     * business and membership value from it by string key.
     */
    Bundle business;
    private GoogleMap map;
    /**
     * Stores of the business as loaded by MapLoadTask. A marker's tag is its index in this list,
     * which the marker click handler uses to find the store again.
     */
    List<Store> storeList;
    private NestedScrollView scrollView;
    /**
     * Set by initCalendars. loadPoints offers feedback points only when nowCalendar is after
     * feedbackDueCalendar.
     */
    private Calendar nowCalendar, feedbackDueCalendar;
    /**
     * Kept as a field so the marker positions gathered in onMapReady are still there when
     * onMapLoaded later adds the user location and the framing corners and builds the camera
     * bounds.
     */
    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

    /**
     * Builds the multi-line contact text shown under the map. Each field that is non-null and not
     * the placeholder "-" is formatted through its own string resource. It is appended after a
     * newline if text already exists, in the order address, phone, email, website, opening times.
     * For example, a store with only a phone and a website yields two lines, phone then website; a
     * store with none yields an empty string.
     */
    private String buildContactDetails(Store store) {

        String contactDetails = "";

        //Address
        if (store.getAddress() != null && !store.getAddress().equals("-"))
            contactDetails = String.format(getResources().getString(R.string.address), store.getAddress());

        //Phone
        if (store.getPhone() != null && !store.getPhone().equals("-"))
            if (!contactDetails.equals(""))
                contactDetails += "\n" + String.format(getResources().getString(R.string.phone), store.getPhone());
            else
                contactDetails = String.format(getResources().getString(R.string.phone), store.getPhone());

        //Email
        if (store.getEmail() != null && !store.getEmail().equals("-"))
            if (!contactDetails.equals(""))
                contactDetails += "\n" + String.format(getResources().getString(R.string.email), store.getEmail());
            else
                contactDetails = String.format(getResources().getString(R.string.email), store.getEmail());

        //Website
        if (store.getWebsite() != null && !store.getWebsite().equals("-"))
            if (!contactDetails.equals(""))
                contactDetails += "\n" + String.format(getResources().getString(R.string.website), store.getWebsite());
            else
                contactDetails = String.format(getResources().getString(R.string.website), store.getWebsite());

        //Opening Times
        if (store.getOpeningTimes() != null && !store.getOpeningTimes().equals("-"))
            if (!contactDetails.equals(""))
                contactDetails += "\n" + String.format(getResources().getString(R.string.openingtimes), store.getOpeningTimes());
            else
                contactDetails = String.format(getResources().getString(R.string.openingtimes), store.getOpeningTimes());

        // Callers set this straight into the details TextView, so an empty result simply clears
        // it.
        return contactDetails;

    }

    /**
     * Replaces the messages frame with the network-issue view and makes it the only visible area,
     * hiding both the home content and the loading view. Tapping the message hides it, shows the
     * loading view again and retries. retryAction 0 calls loadPoints; any other value replays a
     * click on the first reward card, which restarts the redeem flow set up by LoadRewardsTask.
     */
    public void showNetworkError(final int retryAction) {

        // Clears any earlier message so repeated errors don't stack views in the frame.
        messagesFrame.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing the frame as root attaches the inflated layout to it, and inflate then returns
        // the frame itself, so the click listener covers the whole message area.
        View messageView = inflater.inflate(R.layout.message_network_issue, messagesFrame);
        messageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //Retry the action that failed
                if (retryAction == 0) {
                    // The loading view stays up until the reload's LoadRewardsTask finishes and
                    // reveals the home layout, or shows this error again.
                    messagesFrame.setVisibility(View.GONE);
                    mainLoadingView.setVisibility(View.VISIBLE);
                    loadPoints();

                } else {
                    messagesFrame.setVisibility(View.GONE);
                    mainLoadingView.setVisibility(View.VISIBLE);
                    // Relies on LoadRewardsTask having set a click listener on this card; without
                    // one, callOnClick does nothing and the loading view stays visible.
                    firstRewardLayout.callOnClick();

                }

            }
        });

        // Exactly one of the three areas is left visible: messages here, the loading view in
        // showRewards, the home layout when rewards have loaded.
        messagesFrame.setVisibility(View.VISIBLE);
        homeLayout.setVisibility(View.GONE);
        mainLoadingView.setVisibility(View.GONE);

    }

    /**
     * Both calendars are built here and read by loadPoints, so onCreateView calls this before its
     * first loadPoints. The due time is the last feedback time plus the feedback frequency, added
     * as milliseconds because setTimeInMillis takes the sum. For example, a last date of 1,000,000
     * and a frequency of 86,400,000 put the due time at 87,400,000. If both keys are missing,
     * getLong gives 0 and the due time is the epoch, which now is always after.
     */
    public void initCalendars() {
        nowCalendar = Calendar.getInstance(Locale.ENGLISH);

        feedbackDueCalendar = Calendar.getInstance(Locale.ENGLISH);
        feedbackDueCalendar.setTimeInMillis(business.getLong("feedback_last_date") + business.getLong("business_feedback_frequency"));
    }

    /**
     * Puts the screen into its loading state: home content and messages hidden, loading view
     * shown. LoadRewardsTask's onPostExecute reverses this once the reward cursors arrive, or
     * showNetworkError replaces it on failure.
     */
    public void showRewards() {

        homeLayout.setVisibility(View.GONE);
        messagesFrame.setVisibility(View.GONE);
        mainLoadingView.setVisibility(View.VISIBLE);

        // The cards start visible; LoadRewardsTask hides either one when its query returns no
        // rows.
        firstRewardLayout.setVisibility(View.VISIBLE);
        secondRewardLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Renders the whole home screen from the business bundle. It can run many times: from
     * onCreateView, after each RefreshPointsTask, and after feedback or reward results. Every call
     * starts a fresh LoadRewardsTask and MapLoadTask and sets the click listeners again, replacing
     * earlier ones. It never starts RefreshPointsTask itself, so the refresh-then-render cycle
     * ends here.
     */
    public void loadPoints() {
        // Both ids go in as strings; LoadRewardsTask passes them straight to the two reward
        // queries.
        new LoadRewardsTask(this).execute(business.getString("end_user_id"), String.valueOf(business.getLong("business_id")));
        new MapLoadTask(this).execute(business.getLong("business_id"));

        // The shown total also counts points not yet uploaded: a stored balance of 120 with 15
        // unsynced local points shows 135.
        pointsText.setText(String.valueOf(business.getLong("points_balance") + business.getLong("local_points_not_synced")));

        feedbackStatusText.setText(business.getString("business_when_points_are_collected"));

        // The sync spinner stays visible while any local points are waiting to be uploaded.
        if (business.getLong("local_points_not_synced") <= 0)
            syncingProgressBar.setVisibility(View.GONE);
        else
            syncingProgressBar.setVisibility(View.VISIBLE);


        if (business == null || rootView == null)
            return;

        //Feedback/Referral Points Layout
        if ((business.getInt("business_feedback_points", 0) > 0
                && business.getLong("points_received_after_last_feedback", 0) >= business.getLong("business_feedback_reactivation_points", 0)
                && nowCalendar.after(feedbackDueCalendar))
                || (business.getInt("business_points_to_collect_for_referral", 0) > 0 && business.getString("type", "").equals("Points_QR"))) {
            extraPointsLayout.setVisibility(View.VISIBLE);

            //Feedback Points
            if (business.getInt("business_feedback_points", 0) > 0 && business.getLong("points_received_after_last_feedback", 0) >= business.getLong("business_feedback_reactivation_points", 0) && nowCalendar.after(feedbackDueCalendar)) {
                feedbackLayout.setVisibility(View.VISIBLE);
                TextView feedbackPointsValue = rootView.findViewById(R.id.feedback_points_textView);
                feedbackPointsValue.setText("+" + business.getInt("business_feedback_points"));
                feedbackLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Resolves which store the feedback is for. The feedback activity it opens
                        // returns to onActivityResult with request code 100.
                        new FeedbackLocationTask(MembershipPointsFragment.this).execute(business.getLong("business_id", 0));
                    }
                });
            } else
                feedbackLayout.setVisibility(View.GONE);

            //Referral Points
            if (business.getInt("business_points_to_collect_for_referral", 0) > 0 && business.getString("type", "").equals("Points_QR")) {
                referralLayout.setVisibility(View.VISIBLE);
                TextView referralPointsValue = rootView.findViewById(R.id.referral_points_textView);
                referralPointsValue.setText("+" + business.getInt("business_points_to_collect_for_referral"));
                referralLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The refer screen gets everything it needs through extras, including
                        // branding colours, instead of reading this fragment's bundle.
                        // SecondaryTextColor falls back to black when absent.
                        Intent referIntent = new Intent(getActivity(), PointSystemReferActivity.class);
                        referIntent.putExtra("business_membership_reward_referral_description", business.getString("business_membership_reward_referral_description"));
                        referIntent.putExtra("business_id", business.getLong("business_id"));
                        referIntent.putExtra("end_user_id", business.getString("end_user_id"));
                        referIntent.putExtra("business_business_name", business.getString("business_business_name"));
                        referIntent.putExtra("business_points_to_collect_for_referral", business.getInt("business_points_to_collect_for_referral"));
                        referIntent.putExtra("_id", business.getLong("_id"));
                        referIntent.putExtra("MainTextColor", business.getInt("MainTextColor"));
                        referIntent.putExtra("SecondaryTextColor", business.getInt("SecondaryTextColor", Color.BLACK));
                        referIntent.putExtra("business_background_color", business.getString("business_background_color"));
                        referIntent.putExtra("business_business_logo_url", business.getString("business_business_logo_url"));
                        startActivity(referIntent);
                    }
                });
            } else
                referralLayout.setVisibility(View.GONE);
        } else {
            extraPointsLayout.setVisibility(View.GONE);
        }

        //Booking
        if (!business.getString("business_booking_url", "").equals("-") && !business.getString("business_booking_url", "").equals("")) {
            ImageView booking = rootView.findViewById(R.id.booking_button_imageView);
            TextView bookingText = rootView.findViewById(R.id.book_sub_textView);
            bookingText.setTextColor(getActivity().getResources().getColor(R.color.telsarel_orange));
            booking.setImageResource(R.drawable.ic_book);
            // Add on Click Listener for booking
            booking.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(business.getString("business_booking_url")));
                    startActivity(webIntent);
                }
            });
        } else {
            // The greyed branch still sets a do-nothing listener. It replaces any booking listener
            // left by an earlier loadPoints call if the URL has since been cleared.
            ImageView booking = (ImageView) rootView.findViewById(R.id.booking_button_imageView);
            TextView bookingText2 = rootView.findViewById(R.id.book_sub_textView);
            bookingText2.setTextColor(getActivity().getResources().getColor(R.color.silver));
            booking.setImageResource(R.drawable.ic_book_off);
            booking.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                }
            });
        }

        //Phone
        ImageView phone = rootView.findViewById(R.id.phone_button_imageView);
        // Add on Click Listener for phone
        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // PhoneCallTask reads the stores off the main thread, then dials the single store
                // or asks the user to pick one.
                new PhoneCallTask(MembershipPointsFragment.this).execute(business.getLong("business_id", 0));

            }
        });

        //Directions
        ImageView directions = rootView.findViewById(R.id.directions_button_imageView);
        //Perform action on click
        directions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // DirectionsTask reads the stores off the main thread, then starts navigation to
                // the single store or asks the user to pick one.
                new DirectionsTask(MembershipPointsFragment.this).execute(business.getLong("business_id", 0));

            }
        });

        //Social Actions Layout
        if (business.getInt("business_activate_instagram", 0) != 0 || business.getInt("business_activate_facebook", 0) != 0) {
            socialActionsLayout.setVisibility(View.VISIBLE);

            if (business.getInt("business_activate_facebook", 0) != 0) {
                //Facebook
                ImageView facebook = rootView.findViewById(R.id.facebook_button_imageView);
                TextView facebookText = rootView.findViewById(R.id.facebook_sub_textView);

                // Change the drawables to the highlighted colors
                facebookText.setTextColor(getActivity().getResources().getColor(R.color.lila));
                facebook.setImageResource(R.drawable.ic_facebook);

                // Add on Click Listener for facebook
                facebook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // FacebookTask shares the chosen store's page, asking for a location first
                        // when there are several.
                        new FacebookTask(MembershipPointsFragment.this).execute(business.getLong("business_id", 0));

                    }
                });
            } else {
                ImageView facebookIcon = rootView.findViewById(R.id.facebook_button_imageView);
                facebookIcon.setVisibility(View.GONE);
                TextView facebookText1 = rootView.findViewById(R.id.facebook_sub_textView);
                facebookText1.setVisibility(View.GONE);
            }

            if (business.getInt("business_activate_instagram", 0) != 0) {
                //Instagram
                ImageView instagram = (ImageView) rootView.findViewById(R.id.instagram_button_imageView);

                TextView instagramText = (TextView) rootView.findViewById(R.id.instagram_sub_textView);
                instagramText.setTextColor(getActivity().getResources().getColor(R.color.lila));
                instagram.setImageResource(R.drawable.ic_instagram);
                instagram.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // InstagramTask opens the chosen store's profile, asking for a location
                        // first when there are several.
                        new InstagramTask(MembershipPointsFragment.this).execute(business.getLong("business_id", 0));
                    }
                });
            } else {
                ImageView instagram = (ImageView) rootView.findViewById(R.id.instagram_button_imageView);

                TextView instagramText2 = (TextView) rootView.findViewById(R.id.instagram_sub_textView);

                instagramText2.setVisibility(View.GONE);
                instagram.setVisibility(View.GONE);
            }
        } else {
            socialActionsLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void setRefreshing(Boolean isRefreshing) {
        // Called by the host activity through RefreshListener to show or hide the same spinner
        // loadPoints uses for unsynced points.
        if (isRefreshing)
            syncingProgressBar.setVisibility(View.VISIBLE);
        else
            syncingProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {

        // Request code 100 is the feedback activity started by FeedbackLocationTask; 1055 is the
        // reward screen started by RedeemRewardTask.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                // updatePoints adds the feedback points to the balance in the bundle;
                // RefreshPointsTask later replaces those values with the ones from the database.
                updatePoints(business.getInt("business_feedback_points"));
                // Renders the optimistic total right away, before the database read started by
                // updatePoints finishes and renders again.
                loadPoints();
                final Dialog dialog = new Dialog(getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                // The success popup reuses the scan_successful layout, showing the feedback bonus
                // both as +N and inside the formatted message.
                dialog.setContentView(R.layout.scan_successful);
                TextView title = (TextView) dialog.findViewById(R.id.title);
                title.setText(getResources().getString(R.string.transaction_completed_title));

                TextView points = (TextView) dialog.findViewById(R.id.message);
                points.setText("+" + String.valueOf(business.getInt("business_feedback_points")));

                TextView sub = dialog.findViewById(R.id.message2);
                sub.setText(String.format(getResources().getString(R.string.feedback_done_message), business.getInt("business_feedback_points")));

                Button button = (Button) dialog.findViewById(R.id.button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                    }
                });
                dialog.show();
                // The window is sized after show so the popup spans the screen width; the
                // transparent background leaves only the layout's own drawing visible.
                Window window = dialog.getWindow();
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            }
        } else if (requestCode == 1055 && resultCode == Activity.RESULT_OK) {
            // A completed reward screen reloads the reward cards and the total from the database.
            loadPoints();
        }
        // Posted for every result, whatever the request code. This fragment is itself a
        // subscriber, so onEventMainThread starts another RefreshPointsTask; any other registered
        // subscriber is also told the points may have changed.
        de.greenrobot.event.EventBus.getDefault().post(new PointsChangedEvent());
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The returned database is not kept. The call is made on the singleton before any task
        // here runs the static MembershipDatabase queries.
        MembershipDatabase.getInstance().getDatabase();
        // Registers with priority 10 for PointsChangedEvent. onDestroy unregisters, so the bus
        // holds the fragment only from creation to destruction.
        de.greenrobot.event.EventBus.getDefault().register(this, 10);
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_point_system_home, container, false);

        // The cast ties this fragment to PointSystemMembershipActivity as its host. Taking its
        // extras field shares one Bundle, so values written here are seen by the activity and the
        // reverse.
        this.business = ((PointSystemMembershipActivity) getActivity()).extras;
        scrollView = rootView.findViewById(R.id.nestedScrollView);
        homeLayout = (LinearLayout) rootView.findViewById(R.id.home_linearLayout);
        messagesFrame = (FrameLayout) rootView.findViewById(R.id.messages_frameLayout);
        pointsText = (TextView) rootView.findViewById(R.id.points_textView);
        pointsSubtitle = rootView.findViewById(R.id.points_subtitle);
        feedbackStatusText = rootView.findViewById(R.id.point_description);
        firstRewardLayout = (ConstraintLayout) rootView.findViewById(R.id.first_reward_constraintLayout);
        secondRewardLayout = (ConstraintLayout) rootView.findViewById(R.id.second_reward_constraintLayout);
        firstRewardDescription = (TextView) rootView.findViewById(R.id.first_reward_description_textView);
        firstRewardPoints = (TextView) rootView.findViewById(R.id.first_reward_points_textView);
        secondRewardDescription = (TextView) rootView.findViewById(R.id.second_reward_description_textView);
        secondRewardPoints = (TextView) rootView.findViewById(R.id.second_reward_point_textView);
        rewardProgressView = rootView.findViewById(R.id.second_reward_percentageView);
        referralLayout = rootView.findViewById(R.id.referral_linearLayout);
        socialActionsLayout = rootView.findViewById(R.id.social_actions_constraint);
        extraPointsLayout = rootView.findViewById(R.id.get_extra_points_constraint);
        feedbackLayout = rootView.findViewById(R.id.feedback_linearLayout);
        mainLoadingView = (RelativeLayout) rootView.findViewById(R.id.main_loading_view);
        syncingProgressBar = rootView.findViewById(R.id.syncing_progressBar);
        giftBackground = rootView.findViewById(R.id.gift_background);

        balanceText = rootView.findViewById(R.id.balance_textView);


        TextView placeDescription = rootView.findViewById(R.id.place_description);
        // The description is set once here; loadPoints doesn't touch it on later renders.
        placeDescription.setText(business.getString("business_business_description"));


        balanceText.setText(getActivity().getResources().getString(R.string.your_points));


        // Order matters here. The views must be bound before showRewards and loadPoints touch
        // them, and initCalendars must run before loadPoints compares the calendars.
        showRewards();

        initCalendars();

        if (getActivity() != null)
            //Fetch the latest points
            loadPoints();


        return rootView;
    }


    /**
     * EventBus delivers this on the main thread, chosen by the onEventMainThread name. It reloads
     * the membership from the database, and RefreshPointsTask then calls loadPoints. The guard
     * skips the refresh once the fragment has no activity.
     */
    public void onEventMainThread(PointsChangedEvent event) {
        if (getActivity() != null)
            new RefreshPointsTask(MembershipPointsFragment.this).execute(business.getString("end_user_id"), String.valueOf(business.getLong("business_id")));

    }

    /**
     * Called after MapLoadTask has filled storeList and asked for the map. A marker is added for
     * every store, tagged with its list index, titled with the business name and labelled with the
     * store name; the first marker opens its info window. Camera framing waits for onMapLoaded,
     * because newLatLngBounds with padding needs the map to have been laid out.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                TextView details = rootView.findViewById(R.id.contact_details_textView);
                // The tag is the index set while plotting below, so the tapped marker maps back to
                // its store.
                Store markerStore = storeList.get((Integer) marker.getTag());

                details.setText(buildContactDetails(markerStore));

                //Change scroll position
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });
                // Returning false keeps the map's default marker behaviour: the info window opens
                // and the camera centres on the marker.
                return false;
            }
        });

        //Plot all the points
        int count = 0;
        for (Store store : storeList) {
            Marker addedMarker = map.addMarker(new MarkerOptions().position(new LatLng(store.getLatitude(), store.getLongitude())).title(this.business.getString("business_business_name")).snippet(store.getName()));
            addedMarker.setTag(count);
            if (count == 0) {
                addedMarker.showInfoWindow();
            }
            // Each marker's position widens the shared bounds, so the camera later frames every
            // store.
            boundsBuilder.include(addedMarker.getPosition());

            count++;
        }

        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // The user's stored location is added only when both coordinates are non-zero; 0
                // is treated as no location.
                if (UserPreferences.getInstance().getLatitude() != 0 && UserPreferences.getInstance().getLongitude() != 0)
                    boundsBuilder.include(new LatLng(UserPreferences.getInstance().getLatitude(), UserPreferences.getInstance().getLongitude()));

                LatLngBounds bounds = boundsBuilder.build();

                LatLng center = bounds.getCenter();
                // Corners 709 m north-east and south-west of the centre are added, so the framed
                // area is at least about 1,418 m across each way. A single store alone would give
                // bounds of one point, and the camera would zoom in as far as it can.
                LatLng northEast = offsetLatLng(center, 709.0, 709.0);
                LatLng southWest = offsetLatLng(center, -709.0, -709.0);

                boundsBuilder.include(southWest);
                boundsBuilder.include(northEast);


                // Converts 50 dp into pixels for the current screen; at a density of 3 that is 150
                // px of padding on each edge.
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()); // offset from edges of the map in pixels

                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), padding);
                map.moveCamera(cu);
                //Try to show my location
                try {
                    map.setMyLocationEnabled(true);
                } catch (SecurityException ignored) {

                }
            }
        });
    }

    /**
     * Adds the argument to the balance; the since-feedback count is replaced by it.
     */
    public void updatePoints(Integer pointsToAdd) {
        // Example: a balance of 100 with 20 added gives 120, and the since-feedback count becomes
        // 20.
        business.putLong("points_balance", business.getLong("points_balance") + pointsToAdd);
        business.putLong("points_received_after_last_feedback", pointsToAdd);
        // The database read then overwrites these bundle values with the stored ones and calls
        // loadPoints again.
        new RefreshPointsTask(this).execute(business.getString("end_user_id"), String.valueOf(business.getLong("business_id")));
    }

    /**
     * Inner class, so it can call the fragment's startActivityForResult and read business
     * directly. Parameters by position are the access token, the end-user id, the business id as a
     * Long, and column 1 of the redeemable reward row as a Long. It returns null on any failure,
     * so onPostExecute shows the network error.
     */
    private class RedeemRewardTask extends AsyncTask<Object, Void, Voucher> {

        private final WeakReference<MembershipPointsFragment> activityRef;

        public RedeemRewardTask(MembershipPointsFragment context) {

            this.activityRef = new WeakReference<>(context);
        }

        @Override
        protected Voucher doInBackground(Object... params) {

            //Check if any local points not synced for this user
            Cursor localPoints = MembershipDatabase.getDirtyTransactionsForBusiness((String) params[1], String.valueOf((Long) params[2]));


            if (localPoints.getCount() > 0) {

                //Sync them out
                ApiClient apiService =
                        new ApiClient.ApiClientBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(),
                                new HttpRequestInitializer() {
                                    @Override
                                    public void initialize(HttpRequest httpRequest) {
                                        // The token is sent unchanged as the whole Authorization
                                        // header value.
                                        httpRequest.getHeaders().setAuthorization((String) params[0]);
                                    }
                                })
                                .setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl)
                                .build();

                boolean error = false;

                // Each dirty row becomes one PointsRequest built from fixed cursor columns: 2
                // business id, 1 transaction UUID, 6 points, 16 device id, 17 counter, 18 HMAC.
                // The loop keeps going after a failure so every row is tried, but one failure
                // marks the whole sync as failed.
                while (localPoints.moveToNext()) {
                    try {
                        PointsRequest pointsRequest = new PointsRequest();
                        pointsRequest.setBusinessID(localPoints.getLong(2));
                        pointsRequest.setMemTransactionUUID(localPoints.getString(1));
                        pointsRequest.setPoints(localPoints.getLong(6));
                        pointsRequest.setOtqrDeviceID(localPoints.getLong(16));
                        pointsRequest.setCounter(localPoints.getString(17));
                        pointsRequest.setHmac(localPoints.getString(18));

                        MembershipTransaction responseTransaction = apiService.insertPointsQr(pointsRequest).execute();

                        if (responseTransaction != null)
                            //Update the local database with the response
                            MembershipDatabase.updateMembership(responseTransaction, String.valueOf(localPoints.getLong(2)), localPoints.getString(3));
                        else
                            error = true;

                    } catch (Exception e) {
                        // Any exception, not just a network error, counts as a failed upload.
                        error = true;
                    }
                }

                // The cursor is closed only after every row has been read.
                if (!localPoints.isClosed())
                    localPoints.close();

                // A failed upload blocks the redeem; the user sees the network error and can retry
                // from there.
                if (error)
                    return null;
                else {
                    //Create service
                    MembershipApi apiService1 =
                            new MembershipApi.MembershipApiBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(),
                                    new HttpRequestInitializer() {
                                        @Override
                                        public void initialize(HttpRequest httpRequest) {
                                            httpRequest.getHeaders().setAuthorization((String) params[0]);
                                        }
                                    })
                                    .setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl)
                                    .build();

                    //Get a plain voucher
                    try {
                        // The dirty and the clean branch end in the same voucher request, and an
                        // IOException becomes null.
                        return apiService1.createPointSystemRewardReceived((Long) params[2], (Long) params[3]).execute();
                    } catch (IOException e) {
                        return null;
                    }
                }
            } else {

                //Create service
                MembershipApi apiService1 =
                        new MembershipApi.MembershipApiBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(),
                                new HttpRequestInitializer() {
                                    @Override
                                    public void initialize(HttpRequest httpRequest) {
                                        httpRequest.getHeaders().setAuthorization((String) params[0]);
                                    }
                                })
                                .setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl)
                                .build();

                //Get a plain voucher
                try {
                    return apiService1.createPointSystemRewardReceived((Long) params[2], (Long) params[3]).execute();
                } catch (IOException e) {
                    return null;
                }
            }
        }

        @Override
        protected void onPostExecute(final Voucher voucher) {


            // The weak reference lets a finished task notice that the fragment is gone and drop
            // the result instead of touching dead views.
            MembershipPointsFragment activity = activityRef.get();
            if (activity == null || activity.isDetached() || activity.getContext() == null) {
                return;
            }

            // On success the reward screen gets the voucher code and the reward description. It
            // returns with request code 1055, which onActivityResult answers by reloading.
            if (voucher != null) {
                Intent intent = new Intent(activity.getContext(), MembershipPointSystemReward.class);
                intent.putExtra("business_id", business.getLong("business_id"));
                intent.putExtra("reward_description", voucher.getMembershipRewardPoints().getDescription());
                intent.putExtra("business_business_name", activity.business.getString("business_business_name"));
                intent.putExtra("voucherCode", voucher.getVoucherCode());
                intent.putExtra("business_main_text_color", activity.business.getString("business_main_text_color"));
                intent.putExtra("SecondaryTextColor", activity.business.getInt("SecondaryTextColor", Color.BLACK));
                intent.putExtra("business_background_color", activity.business.getString("business_background_color"));

                startActivityForResult(intent, 1055);
            } else {
                // Retry action 0 reloads the points, which also redraws the reward card and its
                // redeem listener.
                activity.showNetworkError(0);
            }
        }
    }


    /**
     * Static, with a weak reference, so a slow query can't keep a destroyed fragment alive. It
     * loads the business's stores off the main thread, keeps them in storeList and requests the
     * map.
     */
    private static class MapLoadTask extends AsyncTask<Long, Void, List<Store>> {

        private final WeakReference<MembershipPointsFragment> activityRef;

        public MapLoadTask(MembershipPointsFragment context) {

            this.activityRef = new WeakReference<>(context);

        }

        @Override
        protected List<Store> doInBackground(Long... businessId) {

            return MembershipDatabase.getStores(businessId[0]);
        }

        @Override
        protected void onPostExecute(List<Store> stores) {

            MembershipPointsFragment activity = activityRef.get();

            if (activity == null || activity.isDetached() || activity.getContext() == null)
                return;

            // A null or empty result leaves the map unrequested and the contact text unchanged.
            if (stores != null && stores.size() > 0) {
                // storeList is set before getMapAsync because onMapReady plots from it.
                activity.storeList = stores;

                //Show map and markers

                WorkaroundMapFragment mapFragment = (WorkaroundMapFragment) activity.getChildFragmentManager()
                        .findFragmentById(R.id.business_map_fragment);
                mapFragment.getMapAsync(activity);
                // Touching the map stops the NestedScrollView from intercepting the gesture, so
                // drags pan the map instead of scrolling the page.
                mapFragment.setTouchListener(new WorkaroundMapFragment.TouchListener() {
                    @Override
                    public void onTouch() {
                        activity.scrollView.requestDisallowInterceptTouchEvent(true);
                    }
                });

                //Display contact details
                TextView details = activity.rootView.findViewById(R.id.contact_details_textView);
                //Build the String with contact details
                Store details_store = stores.get(0);
                // Until a marker is tapped, the first store's details are shown; marker taps
                // replace them.
                details.setText(activity.buildContactDetails(details_store));

            }
        }
    }

    /**
     * Opens Google Maps directions to a store. Coordinates of exactly 0 count as missing and give
     * an invalid-location toast.
     */
    private static class DirectionsTask extends AsyncTask<Long, Void, List<Store>> {

        private final WeakReference<MembershipPointsFragment> activityRef;

        public DirectionsTask(MembershipPointsFragment context) {
            this.activityRef = new WeakReference<>(context);

        }

        @Override
        protected List<Store> doInBackground(Long... businessId) {

            return MembershipDatabase.getStores(businessId[0]);
        }

        @Override
        protected void onPostExecute(List<Store> stores) {

            MembershipPointsFragment activity = activityRef.get();

            if (activity == null || activity.isDetached() || activity.getContext() == null)
                return;

            // Exactly one store goes straight to directions. Any other count, including zero, goes
            // to the picker, which then has no items.
            if (stores.size() == 1) {
                //Get the address of the location
                if (stores.get(0).getLongitude() != 0 && stores.get(0).getLatitude() != 0) {

                    // The daddr query parameter sets the destination. The intent is pinned to the
                    // Google Maps package and checked with resolveActivity, so a missing app gives
                    // a toast instead of ActivityNotFoundException.
                    String uri = "http://maps.google.com/maps?daddr=" + stores.get(0).getLatitude() + ","
                            + stores.get(0).getLongitude();

                    //Create the intent to maps
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                    intent.setPackage("com.google.android.apps.maps");

                    if (intent.resolveActivity(activity.getActivity().getPackageManager()) != null) {

                        activity.startActivity(intent);

                    } else {

                        Toast.makeText(activity.getActivity(), activity.getResources().getString(R.string.technical_issue), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(activity.getActivity(), activity.getResources().getString(R.string.invalid_location), Toast.LENGTH_SHORT).show();
                }

            } else {
                //First convert to charsequence since thats what will be shown
                CharSequence items[] = new CharSequence[stores.size()];

                //Collect the location names
                for (int i = 0; i < stores.size(); i++) {
                    // Dialog rows are built in list order, so the tapped position indexes stores
                    // directly.
                    items[i] = stores.get(i).getName();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity.getActivity());
                builder.setTitle(activity.getResources().getString(R.string.pick_location));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                        // The same coordinate check and Maps intent as the single-store case,
                        // applied to the tapped store.
                        if (stores.get(which).getLongitude() != 0 && stores.get(which).getLatitude() != 0) {

                            String uri = "http://maps.google.com/maps?daddr=" + stores.get(which).getLatitude() + ","
                                    + stores.get(which).getLongitude();

                            //Create the intent to maps
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                            intent.setPackage("com.google.android.apps.maps");

                            if (intent.resolveActivity(activity.getActivity().getPackageManager()) != null) {
                                activity.startActivity(intent);
                            } else {
                                Toast.makeText(activity.getActivity(), activity.getResources().getString(R.string.technical_issue), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(activity.getActivity(), activity.getResources().getString(R.string.invalid_location), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                builder.show();
            }
        }
    }

    /**
     * Phone shortcut. ACTION_DIAL only opens the dialer with the number filled in, so no call
     * permission is needed.
     */
    private static class PhoneCallTask extends AsyncTask<Long, Void, List<Store>> {

        private final WeakReference<MembershipPointsFragment> activityRef;

        public PhoneCallTask(MembershipPointsFragment context) {
            this.activityRef = new WeakReference<>(context);

        }

        @Override
        protected List<Store> doInBackground(Long... businessId) {

            return MembershipDatabase.getStores(businessId[0]);
        }

        @Override
        protected void onPostExecute(List<Store> stores) {

            MembershipPointsFragment activity = activityRef.get();

            if (activity == null || activity.isDetached() || activity.getContext() == null)
                return;

            if (stores.size() == 1) {

                // A phone value that is null, empty or "-" gets an invalid-phone toast instead of
                // opening the dialer.
                if (stores.get(0).getPhone() != null && !stores.get(0).getPhone().equals("-") && !stores.get(0).getPhone().equals("")) {
                    String phoneUri = "tel:" + stores.get(0).getPhone();

                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(phoneUri));
                    activity.startActivity(intent);
                } else {
                    Toast.makeText(activity.getActivity(), activity.getResources().getString(R.string.invalid_phone), Toast.LENGTH_SHORT).show();
                }
            } else {
                // With several stores, or none, the user picks a store by name first.
                CharSequence items[] = new CharSequence[stores.size()];

                //Collect the location names
                for (int i = 0; i < stores.size(); i++) {
                    items[i] = stores.get(i).getName();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity.getActivity());
                builder.setTitle(activity.getResources().getString(R.string.pick_location));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                        if (stores.get(which).getPhone() != null && !stores.get(which).getPhone().equals("-") && !stores.get(which).getPhone().equals("")) {
                            String phoneUri = "tel:" + stores.get(which).getPhone();

                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse(phoneUri));
                            activity.startActivity(intent);
                        } else {
                            Toast.makeText(activity.getActivity(), activity.getResources().getString(R.string.invalid_phone), Toast.LENGTH_SHORT).show();
                        }

                    }
                });

                builder.show();
            }
        }
    }

    /**
     * Opens the platform share dialog for the store's Facebook page, with the same page id also
     * set as the place id.
     */
    private static class FacebookTask extends AsyncTask<Long, Void, List<Store>> {

        private final WeakReference<MembershipPointsFragment> activityRef;

        public FacebookTask(MembershipPointsFragment context) {
            this.activityRef = new WeakReference<>(context);

        }

        @Override
        protected List<Store> doInBackground(Long... businessId) {

            return MembershipDatabase.getStores(businessId[0]);
        }

        @Override
        protected void onPostExecute(List<Store> stores) {

            MembershipPointsFragment activity = activityRef.get();

            if (activity == null || activity.isDetached() || activity.getContext() == null)
                return;

            if (stores.size() == 1) {


                // The content URL is the facebook.com address followed by the store's page id.
                ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse("https://www.facebook.com/" + stores.get(0).getFacebookPageId()))
                        .setPlaceId(stores.get(0).getFacebookPageId())
                        .build();

                ShareDialog.show(activity, shareLinkContent);
            } else {
                //Let the user pick the location
                //First convert to charsequence since thats what will be shown
                CharSequence items[] = new CharSequence[stores.size()];

                //Collect the location names
                for (int i = 0; i < stores.size(); i++) {
                    items[i] = stores.get(i).getName();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity.getActivity());
                builder.setTitle(activity.getResources().getString(R.string.pick_location));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                        ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                                .setContentUrl(Uri.parse("https://www.facebook.com/" + stores.get(which).getFacebookPageId()))
                                .setPlaceId(stores.get(which).getFacebookPageId())
                                .build();

                        ShareDialog.show(activity, shareLinkContent);
                    }
                });

                builder.show();
            }

        }
    }

    /**
     * Opens the store's Instagram profile in the Instagram app. When the app isn't installed,
     * getLaunchIntentForPackage returns null and the store listing opens instead: first through
     * the market: scheme, then through the web address if no store app handles that.
     */
    private static class InstagramTask extends AsyncTask<Long, Void, List<Store>> {

        private final WeakReference<MembershipPointsFragment> activityRef;

        public InstagramTask(MembershipPointsFragment context) {
            this.activityRef = new WeakReference<>(context);

        }

        @Override
        protected List<Store> doInBackground(Long... businessId) {

            return MembershipDatabase.getStores(businessId[0]);
        }

        @Override
        protected void onPostExecute(List<Store> stores) {
            MembershipPointsFragment activity = activityRef.get();

            if (activity == null || activity.isDetached() || activity.getContext() == null)
                return;

            if (stores.size() == 1) {

                if (activity.getActivity() != null) {

                    PackageManager pm = activity.getActivity().getPackageManager();
                    try {
                        Intent intent = pm.getLaunchIntentForPackage("com.instagram.android");
                        if (intent == null) {
                            //No Instagram Android App found, open the store listing
                            try {
                                activity.getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=com.instagram.android")));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                activity.getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=com.instagram.android")));
                            }

                        } else {
                            //Android App found
                            Uri uri = Uri.parse("http://instagram.com/_u/" + stores.get(0).getInstagramUsername());
                            // The profile URL built from the store's username is pinned to the
                            // Instagram package, so no other app takes it.
                            Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);
                            instagramIntent.setPackage("com.instagram.android");
                            activity.getActivity().startActivity(instagramIntent);
                        }
                    } catch (ActivityNotFoundException e) {
                        // Reached if the installed app can't take the profile intent; it falls
                        // back to the store listing in the same two steps.
                        try {
                            activity.getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.instagram.android")));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            activity.getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.instagram.android")));
                        }
                    }

                }

            } else {

                //First convert to charsequence since thats what will be shown
                CharSequence items[] = new CharSequence[stores.size()];

                //Collect the location names
                for (int i = 0; i < stores.size(); i++) {
                    items[i] = stores.get(i).getName();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity.getActivity());
                builder.setTitle(activity.getResources().getString(R.string.pick_location));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                        // The activity is checked again at tap time, since the dialog can outlive
                        // the fragment's attachment.
                        if (activity.getActivity() != null) {

                            PackageManager pm = activity.getActivity().getPackageManager();
                            try {
                                Intent intent = pm.getLaunchIntentForPackage("com.instagram.android");
                                if (intent == null) {
                                    //No Instagram Android App found, open the store listing
                                    try {
                                        activity.getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=com.instagram.android")));
                                    } catch (android.content.ActivityNotFoundException anfe) {
                                        activity.getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/store/apps/details?id=com.instagram.android")));
                                    }

                                } else {
                                    //Android App found
                                    Uri uri = Uri.parse("http://instagram.com/_u/" + stores.get(which).getInstagramUsername());
                                    Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);
                                    instagramIntent.setPackage("com.instagram.android");
                                    activity.getActivity().startActivity(instagramIntent);
                                }
                            } catch (ActivityNotFoundException e) {
                                try {
                                    activity.getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=com.instagram.android")));
                                } catch (android.content.ActivityNotFoundException anfe) {
                                    activity.getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=com.instagram.android")));
                                }
                            }

                        }
                    }
                });

                builder.show();

            }
        }
    }

    /**
     * Chooses the store to give feedback for and opens the feedback screen with request code 100.
     * onActivityResult then adds the bonus and shows the success popup.
     */
    private static class FeedbackLocationTask extends AsyncTask<Long, Void, List<Store>> {

        private final WeakReference<MembershipPointsFragment> activityRef;

        public FeedbackLocationTask(MembershipPointsFragment context) {
            this.activityRef = new WeakReference<>(context);

        }

        @Override
        protected List<Store> doInBackground(Long... businessId) {

            return MembershipDatabase.getStores(businessId[0]);

        }

        @Override
        protected void onPostExecute(final List<Store> stores) {
            // This task, unlike the other store tasks, checks for a null list before using it.
            if (stores == null)
                return;

            final MembershipPointsFragment fragment = activityRef.get();

            if (fragment == null || fragment.isDetached() || fragment.getContext() == null)
                return;

            if (stores.size() == 1) {

                //Move to feedback activity
                Intent intent = new Intent(fragment.getContext(), PointSystemFeedbackActivity.class);
                // The store id and business key identify the feedback target. feedbackPoints and
                // the colours come from the bundle, with SecondaryTextColor defaulting to black.
                intent.putExtra("storeID", stores.get(0).getStoreId());
                intent.putExtra("businessKey", stores.get(0).getBusinessKey());
                intent.putExtra("MainTextColor", fragment.business.getInt("MainTextColor"));
                intent.putExtra("SecondaryTextColor", fragment.business.getInt("SecondaryTextColor", Color.BLACK));
                intent.putExtra("feedbackPoints", fragment.business.getInt("business_feedback_points"));
                intent.putExtra("business_background_color", fragment.business.getString("business_background_color"));
                fragment.startActivityForResult(intent, 100);

            } else {

                //First convert to charsequence since thats what will be shown
                CharSequence items[] = new CharSequence[stores.size()];

                //Collect the location names
                for (int i = 0; i < stores.size(); i++) {
                    items[i] = stores.get(i).getName();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                builder.setTitle(fragment.getResources().getString(R.string.pick_location));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        //Move to feedback activity
                        Intent intent = new Intent(fragment.getContext(), PointSystemFeedbackActivity.class);
                        intent.putExtra("storeID", stores.get(which).getStoreId());
                        intent.putExtra("businessKey", stores.get(which).getBusinessKey());
                        intent.putExtra("feedbackPoints", fragment.business.getInt("business_feedback_points"));
                        intent.putExtra("MainTextColor", fragment.business.getInt("MainTextColor"));
                        intent.putExtra("SecondaryTextColor", fragment.business.getInt("SecondaryTextColor", Color.BLACK));
                        intent.putExtra("business_background_color", fragment.business.getString("business_background_color"));
                        fragment.startActivityForResult(intent, 100);

                    }
                });

                builder.show();
            }
        }
    }

    /**
     * Reads the stored membership and copies it into the shared bundle, then re-renders through
     * loadPoints.
     */
    private static class RefreshPointsTask extends AsyncTask<String, Void, StampCard> {

        private final WeakReference<MembershipPointsFragment> activityRef;

        public RefreshPointsTask(MembershipPointsFragment context) {
            this.activityRef = new WeakReference<>(context);

        }

        @Override
        protected StampCard doInBackground(String... businessId) {

            // Element 0 is the end-user id and element 1 the business id string, as both callers
            // pass them. Long.valueOf throws on a non-numeric id.
            return MembershipDatabase.getMembership(businessId[0], Long.valueOf(businessId[1]));

        }

        @Override
        protected void onPostExecute(StampCard membership) {

            MembershipPointsFragment fragment = activityRef.get();

            // The fragment may be gone or detached by the time the read ends; the result is then
            // dropped.
            if (fragment == null || fragment.isDetached() || fragment.getContext() == null)
                return;

            // A null membership leaves the bundle and the screen as they were.
            if (membership != null) {

                // These are the keys loadPoints reads, so one refresh updates the total, the
                // feedback and referral offers and the status text together.
                fragment.business.putString("business_when_points_are_collected", membership.getBusinessWhenPointsAreCollected());
                fragment.business.putInt("business_points_per_currency", membership.getBusinessPointsPerCurrency());
                fragment.business.putLong("points_balance", membership.getPointsBalance());
                fragment.business.putLong("local_points_not_synced", membership.getLocalPointsNotSynced());
                fragment.business.putLong("points_received_after_last_feedback", membership.getPointsReceivedAfterLastFeedback());
                fragment.business.putLong("feedback_last_date", membership.getFeedbackLastDate());
                fragment.business.putInt("business_points_to_collect_for_referral", membership.getBusinessPointsToCollectForReferral());
                fragment.business.putInt("business_feedback_points", membership.getBusinessFeedbackPoints());
                fragment.business.putLong("points_balance", membership.getPointsBalance());

                // The same total as loadPoints shows: stored balance plus unsynced local points.
                fragment.pointsText.setText(String.valueOf(fragment.business.getLong("points_balance") + fragment.business.getLong("local_points_not_synced")));

                fragment.loadPoints();
            }
        }
    }

    /**
     * Inner class that returns two cursors, the redeemable reward first and the next reward in
     * progress second. onPostExecute fills the two reward cards and then reveals the home layout.
     * Parameters are the end-user id and the business id, both strings.
     */
    private class LoadRewardsTask extends AsyncTask<String, Void, List<Cursor>> {

        private final WeakReference<MembershipPointsFragment> activityRef;

        public LoadRewardsTask(MembershipPointsFragment context) {
            this.activityRef = new WeakReference<>(context);

        }

        @Override
        protected List<Cursor> doInBackground(String... businessId) {

            List<Cursor> rewardCursor = new ArrayList<>();

            //Redeemable
            rewardCursor.add(MembershipDatabase.getRedeemableReward(businessId[0], businessId[1]));

            //Progress
            rewardCursor.add(MembershipDatabase.getNextReward(businessId[0], businessId[1]));
            return rewardCursor;
        }

        @Override
        protected void onPostExecute(final List<Cursor> cursors) {
            MembershipPointsFragment fragment = activityRef.get();
            if (fragment == null || fragment.isDetached() || fragment.getContext() == null)
                return;

            // If the list doesn't hold two cursors, or either query returned null, the network
            // error replaces the screen, and retry action 0 reloads.
            if (cursors.size() == 2) {
                if (cursors.get(0) != null && cursors.get(1) != null) {
                    //Populate the redeemable reward layout
                    if (cursors.get(0).getCount() >= 1) {
                        // Only the first row is used; moveToNext puts the cursor on it. Column 3
                        // is shown as the description.
                        cursors.get(0).moveToNext();
                        firstRewardLayout.setVisibility(View.VISIBLE);
                        //Set the description
                        firstRewardDescription.setText(cursors.get(0).getString(3));

                        // Column 8 is formatted into the completed-reward text.
                        firstRewardPoints.setText(String.format(fragment.getResources().getString(R.string.completed_point_system_reward), cursors.get(0).getInt(8)));

                        //Add on click action
                        fragment.firstRewardLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Redeeming needs both a connection and a fresh token; either
                                // failure shows the same no-internet popup.
                                if (CheckInternetUtility.isConnected(getActivity().getApplication())) {

                                    AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                                        @Override
                                        public void onToken(String accessToken) {
                                            //Redeem the reward points
                                            new RedeemRewardTask(MembershipPointsFragment.this).execute(accessToken, business.getString("end_user_id"), cursors.get(0).getLong(2), cursors.get(0).getLong(1));

                                            // The loading view stays up until RedeemRewardTask
                                            // opens the reward screen or shows the network error.
                                            fragment.homeLayout.setVisibility(View.GONE);

                                            fragment.mainLoadingView.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onError() {

                                            final Dialog dialog = new Dialog(getContext());
                                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                                            dialog.setContentView(R.layout.alert_popup);
                                            TextView title = (TextView) dialog.findViewById(R.id.title);
                                            title.setText(getActivity().getResources().getString(R.string.no_internet_connect_and_retry));
                                            TextView message = (TextView) dialog.findViewById(R.id.message);
                                            message.setText(getActivity().getResources().getString(R.string.no_internet_rewards_on_main_rewards_tab));
                                            Button button = (Button) dialog.findViewById(R.id.button);
                                            button.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    dialog.cancel();
                                                }
                                            });

                                            dialog.show();
                                            Window window = dialog.getWindow();
                                            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        }
                                    });

                                } else {

                                    final Dialog dialog = new Dialog(getContext());
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                                    dialog.setContentView(R.layout.alert_popup);
                                    TextView title = (TextView) dialog.findViewById(R.id.title);
                                    title.setText(getActivity().getResources().getString(R.string.no_internet_connect_and_retry));
                                    TextView message = (TextView) dialog.findViewById(R.id.message);
                                    message.setText(getActivity().getResources().getString(R.string.no_internet_rewards_on_main_rewards_tab));
                                    Button button = (Button) dialog.findViewById(R.id.button);
                                    button.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.cancel();
                                        }
                                    });

                                    dialog.show();
                                    Window window = dialog.getWindow();
                                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                }

                            }
                        });
                    } else {
                        fragment.firstRewardLayout.setVisibility(View.GONE);
                    }

                    //Populate the progress reward layout
                    if (cursors.get(1).getCount() >= 1) {
                        // Only the first row is used. The progress text and the ring use the same
                        // numbers: columns 10 plus 13, over column 8. For example, 30 and 10 with
                        // 80 needed show "40 / 80 points" and 50 percent.
                        cursors.get(1).moveToNext();
                        secondRewardLayout.setVisibility(View.VISIBLE);
                        //Set the description
                        secondRewardDescription.setText(cursors.get(1).getString(3));
                        //Add the numbers value (only those for ProgressPoints)
                        secondRewardPoints.setText((cursors.get(1).getInt(10) + cursors.get(1).getInt(13)) + " / " + cursors.get(1).getInt(8) + " " + fragment.getResources().getString(R.string.points));
                        //Calculate the percentage
                        Float percentageFloat = Float.valueOf(cursors.get(1).getInt(10) + cursors.get(1).getInt(13)) / Float.valueOf(cursors.get(1).getInt(8)) * 100;
                        rewardProgressView.setProgress(percentageFloat, true);
                        //Add on click action
                        fragment.secondRewardLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                final Dialog dialog = new Dialog(getContext());
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                                dialog.setContentView(R.layout.alert_popup);
                                TextView title = (TextView) dialog.findViewById(R.id.title);
                                title.setText(fragment.getResources().getString(R.string.not_completed_reward_clicked_title));

                                TextView description = (TextView) dialog.findViewById(R.id.message);
                                description.setText(fragment.getResources().getString(R.string.not_completed_reward_clicked_message));

                                Button button = (Button) dialog.findViewById(R.id.button);
                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.cancel();
                                    }
                                });

                                dialog.show();
                                Window window = dialog.getWindow();
                                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                            }
                        });
                    } else {
                        secondRewardLayout.setVisibility(View.GONE);
                    }

                    //Show the layout
                    homeLayout.setVisibility(View.VISIBLE);
                    messagesFrame.setVisibility(View.GONE);
                    mainLoadingView.setVisibility(View.GONE);
                } else {
                    fragment.showNetworkError(0);
                }
            } else {
                fragment.showNetworkError(0);
            }
        }
    }

    /**
     * Converts an eastward distance into degrees of longitude at a given latitude. Meridians
     * converge, so the distance is divided by the radius times cos(latitude). At the equator 709 m
     * is about 0.00638 degrees; at latitude 60, where cos is 0.5, it doubles to about 0.01276.
     */
    private static double metersToLongitudeDegrees(double distance, double latitude) {
        double EARTH_RADIUS_IN_METERS = 6366198;

        return Math.toDegrees(distance /
                (EARTH_RADIUS_IN_METERS * Math.cos(Math.toRadians(latitude))));
    }

    /**
     * Converts a northward distance into degrees of latitude, the same at every latitude. For
     * example, 709 m is 709 / 6,366,198 radians, about 0.00638 degrees.
     */
    private static double metersToLatitudeDegrees(double distance) {
        double EARTH_RADIUS_IN_METERS = 6366198;

        return Math.toDegrees(distance / EARTH_RADIUS_IN_METERS);
    }

    /**
     * Moves a point by metres north and east, with negative values going south and west. The
     * longitude step uses the starting latitude. onMapLoaded uses this to place the framing
     * corners around the bounds centre.
     */
    private static LatLng offsetLatLng(LatLng latLng, double metersNorth, double metersEast) {
        double longitudeOffset = metersToLongitudeDegrees(metersEast, latLng.latitude);
        double latitudeOffset = metersToLatitudeDegrees(metersNorth);

        // The offsets are simply added; LatLng itself clamps latitude and wraps longitude into
        // range.
        return new LatLng(latLng.latitude + latitudeOffset, latLng.longitude + longitudeOffset);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate, so the bus stops delivering events to a destroyed
        // fragment.
        de.greenrobot.event.EventBus.getDefault().unregister(this);
    }
}
