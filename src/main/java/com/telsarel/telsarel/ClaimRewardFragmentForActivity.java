/*
 * Runs a reward-claim screen where the user presses a five-point stamp onto the display, and the
 * touch pattern is checked on the device against shapes stored for the business. onCreateView
 * wires the views and calls loadReward. After a token check, loadReward loads stored Stamp records
 * in the background and then starts the stamp view. The stamp view calls back into
 * onStampSubmitted, which normalizes, rotates and compares the touches against each record. A
 * match sends a claim request through CheckEligibilityTask, whose integer result picks the final
 * screen and notifies the host activity.
 */
package com.telsarel.telsarel;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.gson.GsonFactory;
import com.telsarel.telsarel.stampLib.ErrorCode;
import com.telsarel.telsarel.stampLib.TelsarelStampView;
import com.telsarel.telsarel.utilities.AuthTokenHelper;

import api.MembershipApi;
import app.api.model.ClientInfo;
import app.api.model.IntegerValue;
import app.data.MembershipDatabase;
import app.data.Stamp;
import app.mapper.Coordinates;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The host activity must implement OnRewardClaimedListener; onAttach checks this.
 */
public class ClaimRewardFragmentForActivity extends Fragment implements  TelsarelStampView.TelsarelStampListener,  listeners.NotificationListener {

    /**
     * Host callback. It is set in onAttach and cleared in onDetach, so the claim task checks it
     * for null before calling it.
     */
    private OnRewardClaimedListener listener;
    /**
     * Stamp records for the business, filled by LoadMembershipsTask and read by onStampSubmitted.
     * Each record supplies five reference points, two tolerances, a scale length and a store id.
     */
    List<Stamp> memberships;
    View rootView;
    /**
     * Comes from the hosting activity's intent extras, not from fragment arguments. It supplies
     * business_id, server_id, end_user_id and the header texts.
     */
    Bundle arguments;
    LinearLayout loadingLayout;
    RelativeLayout stampLayout;
    RelativeLayout headerLayout;
    LinearLayout messageLayout;
    TelsarelStampView stampView;
    TextView businessNameView;
    TextView giftDescriptionView;
    TextView validUntilView;
    ImageView stampingImageView;
    ImageView backButton;
    /**
     * Reused for each record: it is cleared and refilled with that record's five points before any
     * alignment or comparison reads it.
     */
    List<Coordinates> referencePoints = new ArrayList<>(5);
    /**
     * Set when a record matches, and reset to false once the claim request has been started.
     */
    boolean matched = false;
    /**
     * Store id of the last record tried. After a match it holds the matching record's id, which is
     * sent as the store key. It stays -1 until a submission happens.
     */
    Long stampId = (long) -1;
    /**
     * Screen density from onCreateView. matchesReference uses it to widen tolerances on screens
     * denser than 3.
     */
    float density = 1;
    /**
     * These limits and the scale are copied from the current record in onStampSubmitted before
     * normalizing and matching.
     */
    private Double maxPointDistance;
    private Double maxTotalDistance;
    private Double targetSize;
    /**
     * Running sums in computeNormalizedPoints. They must be zeroed before each call, which
     * onStampSubmitted does for every record.
     */
    private Double centroidX;
    private Double centroidY;

    public ClaimRewardFragmentForActivity() {
        maxPointDistance = 0.0d;
        maxTotalDistance = 0.0d;
        targetSize = 0.0d;
        centroidX = 0.0d;
        centroidY = 0.0d;
    }

    /**
     * Returns true only when an active network exists and reports connected; a null active network
     * counts as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any context that does not implement OnRewardClaimedListener makes attachment fail with a
        // RuntimeException.
        if (context instanceof OnRewardClaimedListener) {
            listener = (OnRewardClaimedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The hosting activity's intent must carry extras, because loadReward and both tasks read
        // from this bundle.
        arguments = getActivity().getIntent().getExtras();
        rootView = inflater.inflate(R.layout.fragment_claim_reward, container, false);
        stampView = (TelsarelStampView) rootView.findViewById(R.id.telsarel_stampView);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        stampView.setTelsarelStampListener(this);
        // The stamp view receives the display metrics and this fragment as its listener before it
        // can report any stamp.
        stampView.setDisplayMetrics(displayMetrics);
        density = displayMetrics.density;
        stampLayout = (RelativeLayout) rootView.findViewById(R.id.stamp_relativeLayout);
        messageLayout = (LinearLayout) rootView.findViewById(R.id.message_linearLayout);
        businessNameView = ((TextView) rootView.findViewById(R.id.business_name_textView));
        giftDescriptionView = ((TextView) rootView.findViewById(R.id.gift_description_textView));
        validUntilView = ((TextView) rootView.findViewById(R.id.valid_until_textView));
        stampingImageView = (ImageView) rootView.findViewById(R.id.stamping_imageView);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.loading_linearLayout);
        backButton = (ImageView) rootView.findViewById(R.id.back_imageButton);
        backButton.setOnClickListener(v -> getActivity().onBackPressed());
        headerLayout = (RelativeLayout) rootView.findViewById(R.id.header_relativeLayout);
        stampingImageView.setBackgroundResource(R.drawable.ic_telsarel_stamp_animation);
        // The stamping animation is started here; showClaimed later replaces this background with
        // a static image.
        AnimationDrawable frameAnimation =
                (AnimationDrawable) stampingImageView.getBackground();
        frameAnimation.start();
        // Called last because it switches layouts and reads the extras set up above.
        loadReward();
        return rootView;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Shows the loading layout first. A connection and a successful token request are both
     * required before stamp records for business_id are read in the background. Each failure leads
     * to a message whose retry button calls this method again.
     */
    public void loadReward() {
        showLoading();
        if (isNetworkAvailable()) {
            AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                @Override
                public void onToken(String token) {
                    // Only the business id is passed on; the task reads the records from the local
                    // database.
                    new LoadMembershipsTask(ClaimRewardFragmentForActivity.this)
                            .execute(arguments.getLong("business_id"));
                }

                @Override
                public void onError() {
                    showTechIssue();
                }
            });
        }
        else
            showNoInternet();
    }

    /**
     * Final state after result 1: the stamp area stays visible, but the animation is swapped for
     * the claimed image.
     */
    public void showClaimed() {
        loadingLayout.setVisibility(View.GONE);
        stampLayout.setVisibility(View.VISIBLE);
        messageLayout.setVisibility(View.GONE);
        stampingImageView.setBackgroundResource(R.drawable.claimed);
    }

    /**
     * Every show method sets all three main layouts, so exactly one of the loading layout, stamp
     * area or message is visible.
     */
    public void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        stampLayout.setVisibility(View.GONE);
        messageLayout.setVisibility(View.GONE);
    }

    /**
     * Message state with a retry button that reruns loadReward; the issue image is hidden.
     */
    public void showTechIssue() {
        loadingLayout.setVisibility(View.GONE);
        stampLayout.setVisibility(View.GONE);
        messageLayout.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.issue_imageView).setVisibility(View.GONE);
        ((TextView) rootView.findViewById(R.id.message_textView)).setText(getResources().getString(R.string.tech_issue));
        ((TextView) rootView.findViewById(R.id.message_button_textView)).setText(getResources().getString(R.string.retry));
        rootView.findViewById(R.id.message_button_textView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadReward();
            }
        });
    }

    public void showNoInternet() {
        loadingLayout.setVisibility(View.GONE);
        stampLayout.setVisibility(View.GONE);
        messageLayout.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.issue_imageView).setVisibility(View.GONE);
        ((TextView) rootView.findViewById(R.id.message_textView)).setText(getResources().getString(R.string.no_internet_rewards_on_main_rewards_tab));
        ((TextView) rootView.findViewById(R.id.message_button_textView)).setText(getResources().getString(R.string.retry));
        rootView.findViewById(R.id.message_button_textView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadReward();
            }
        });
    }

    /**
     * Message state with the issue image and the button hidden, so this screen offers no retry.
     */
    public void showNotEligible() {
        loadingLayout.setVisibility(View.GONE);
        stampLayout.setVisibility(View.GONE);
        messageLayout.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.issue_imageView).setVisibility(View.VISIBLE);
        ((TextView) rootView.findViewById(R.id.message_textView)).setText(getResources().getString(R.string.not_eligible));
        rootView.findViewById(R.id.message_button_textView).setVisibility(View.GONE);
    }

    /**
     * Called with a code and a message when the stamp view rejects a press. Both are logged to
     * analytics and a toast asks the user to try again; the layout does not change.
     */
    @Override
    public void onStampFailed(String t, String s) {

        Bundle bundle = new Bundle();
        bundle.putString("Code", t);
        bundle.putString("Message", s);
        Telsarel.analytics.logEvent("Echoss_Stamp_Error", bundle);
        Toast.makeText(getActivity(), getResources().getString(R.string.didnt_got_that), Toast.LENGTH_SHORT).show();
    }

    /**
     * Tries each stored record in turn. It copies the record's five reference points, tolerances,
     * scale length and store id into the fields, normalizes the five touches from ev, then tries
     * the five rotations that line each touch up with the first reference point. The first record
     * and rotation that pass matchesReference end both loops, leaving that record's store id in
     * stampId. With no match the stamp area returns with a retry toast; with a match a token is
     * requested and the claim is sent.
     */
    @Override
    public void onStampSubmitted(final String newTime, MotionEvent ev) {
        showLoading();
        for(int k = 0; k < memberships.size(); k++) {
            referencePoints.clear();
            referencePoints.add(new Coordinates(memberships.get(k).getFirstX(), memberships.get(k).getFirstY()));
            referencePoints.add(new Coordinates(memberships.get(k).getSecondX(), memberships.get(k).getSecondY()));
            referencePoints.add(new Coordinates(memberships.get(k).getThirdX(), memberships.get(k).getThirdY()));
            referencePoints.add(new Coordinates(memberships.get(k).getFourthX(), memberships.get(k).getFourthY()));
            referencePoints.add(new Coordinates(memberships.get(k).getFifthX(), memberships.get(k).getFifthY()));
            maxPointDistance = memberships.get(k).getPointTolerance();
            maxTotalDistance = memberships.get(k).getTotalTolerance();
            targetSize = memberships.get(k).getScaleLength();
            stampId = memberships.get(k).getStoreId();
            // computeNormalizedPoints adds into these fields, so they are zeroed for every record.
            centroidX = 0.0d;
            centroidY = 0.0d;
            // Normalized again for each record because the scale depends on that record's
            // targetSize.
            List<Coordinates> normalizedData = computeNormalizedPoints(ev);
            // try each touch point as the one matching the first reference point
            for (int i = 0; i < 5; i++) {
                List<Coordinates> alignedList = alignToReference(normalizedData, i);
                if(matchesReference(alignedList)) {
                    matched = true;
                    break;
                }
            }
            if(matched)
                break;

        }
        if(!matched) {
            showStampingFailed();
            Toast.makeText(getActivity(), getResources().getString(R.string.retry_stamping), Toast.LENGTH_SHORT).show();

        }
        else {
            try {
                AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                    @Override
                    public void onToken(String token) {
                        // This argument order defines the task's params: 0 is the token, 1
                        // business_id, 2 server_id, 3 end_user_id, and 4 to 7 are the parts of
                        // newTime split on '&'. The first three of those parts have two leading
                        // characters dropped and the fourth has eight dropped. 8 is the matched
                        // store id. newTime therefore needs at least four '&'-separated parts.
                        new CheckEligibilityTask(ClaimRewardFragmentForActivity.this).execute(
                                token, String.valueOf(arguments.getLong("business_id", 0)),
                                String.valueOf(arguments.getLong("server_id", 0)),
                                arguments.getString("end_user_id"),
                                newTime.split("&")[0].substring(2),
                                newTime.split("&")[1].substring(2),
                                newTime.split("&")[2].substring(2),
                                newTime.split("&")[3].substring(8),
                                String.valueOf(stampId));
                    }
                    @Override
                    public void onError() {
                        showTechIssue();
                    }
                });

            } catch (Exception e) {
                showStampingFailed();
                Toast.makeText(getActivity(), getResources().getString(R.string.retry_stamping), Toast.LENGTH_SHORT).show();

            }
            // Reset so that the next submission starts unmatched.
            matched = false;
        }
    }

    // Rotates the points so that the point at workingOn lies at the angle of the first reference point.
    public List<Coordinates> alignToReference(List<Coordinates> temp, int workingOn) {

        // Angles are computed as atan2(second coordinate, first coordinate) and moved into the
        // range 0 to 2π. Example: a reference point (0, 1) gives π/2 and a touch (1, 0) gives 0,
        // so delta is π/2 and rotating (1, 0) yields (0, 1). Only the first five entries of temp
        // are read, and new Coordinates are built, so the input list is left unchanged.
        Double referenceAngle = Math.atan2(referencePoints.get(0).getLongitude(), referencePoints.get(0).getLatitude());
        if(referenceAngle < 0)
            referenceAngle = referenceAngle + (Math.PI * 2);
        Double stampingAngle = Math.atan2(temp.get(workingOn).getLongitude(), temp.get(workingOn).getLatitude());
        if(stampingAngle < 0)
            stampingAngle = stampingAngle + (Math.PI * 2);
        Double deltaAngle = referenceAngle - stampingAngle;
        List<Coordinates> aligned = new ArrayList<>(5);
        for(int j = 0; j < 5; j++) {
            Coordinates newCoordinates = new Coordinates(temp.get(j).getLatitude(), temp.get(j).getLongitude());
            Double tempLat = newCoordinates.getLatitude() * Math.cos(deltaAngle) - newCoordinates.getLongitude() * Math.sin(deltaAngle);
            Double tempLong = newCoordinates.getLatitude() * Math.sin(deltaAngle) + newCoordinates.getLongitude() * Math.cos(deltaAngle);
            newCoordinates.setLatitude(tempLat);
            newCoordinates.setLongitude(tempLong);
            aligned.add(newCoordinates);
        }

        return aligned;
    }

    // Each reference point is paired with its nearest aligned point; the single and summed distances must stay within the limits.
    public boolean matchesReference(List<Coordinates> alignedList) {
        Double totalCurrDist = 0.0D;
        // The limits are checked after each reference point, so the method returns false as soon
        // as one nearest distance, or the running total so far, exceeds its limit. One aligned
        // point may be the nearest to several reference points.
        for (int i = 0; i < 5; i++) {

            Double minPointDist = Math.sqrt(Math.pow(Math.abs(referencePoints.get(i).getLatitude() - alignedList.get(0).getLatitude()), 2)
                    + Math.pow(Math.abs(referencePoints.get(i).getLongitude() - alignedList.get(0).getLongitude()), 2));


            for (int j = 1; j < 5; j++) {
                Double currDist = Math.sqrt(Math.pow(Math.abs(referencePoints.get(i).getLatitude() - alignedList.get(j).getLatitude()), 2)
                        + Math.pow(Math.abs(referencePoints.get(i).getLongitude() - alignedList.get(j).getLongitude()), 2));
                if(minPointDist > currDist) {
                    minPointDist = Math.sqrt(Math.pow(Math.abs(referencePoints.get(i).getLatitude() - alignedList.get(j).getLatitude()), 2)
                            + Math.pow(Math.abs(referencePoints.get(i).getLongitude() - alignedList.get(j).getLongitude()), 2));
                }
            }

            totalCurrDist = totalCurrDist + minPointDist;

            // Limits depend on scale and density. Below a scale length of 1000 both limits are
            // divided by 5. Otherwise, on densities above 3, they grow by density/3, so density
            // 3.5 with a point tolerance of 30 allows 35. Otherwise they are used as stored.
            if(targetSize < 1000) {
                if(minPointDist > maxPointDistance / 5 || totalCurrDist > maxTotalDistance / 5)
                    return false;
            } else if(density > 3) {
                if(minPointDist > maxPointDistance * (density / 3) || totalCurrDist > maxTotalDistance * (density / 3))
                    return false;
            } else if(minPointDist > maxPointDistance || totalCurrDist > maxTotalDistance) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stamp view error: shows a toast only and leaves the layout unchanged.
     */
    @Override
    public void onError(ErrorCode errorCode) {
        Toast.makeText(getActivity(), getResources().getString(R.string.didnt_got_that), Toast.LENGTH_SHORT).show();
    }

    /**
     * Treated as a setup failure: the message screen with retry is shown, and the code and message
     * are logged.
     */
    @Override
    public void onStampResult(String t, String s) {
        showTechIssue();
        Bundle bundle = new Bundle();
        bundle.putString("Code", t);
        bundle.putString("Message", s);
        Telsarel.analytics.logEvent("Echoss_Init_Error", bundle);
    }

    @Override
    public void onStampEnded() {

        // Shows the stamp area again so another attempt can be made.
        showStampingFailed();
    }

    /**
     * Returns to the stamp area; the same state is used after a failed match or a failed claim.
     */
    public void showStampingFailed() {
        loadingLayout.setVisibility(View.GONE);
        stampLayout.setVisibility(View.VISIBLE);
        messageLayout.setVisibility(View.GONE);
    }

    // Centers the five touch points on their centroid and scales them to the target size.
    public List<Coordinates> computeNormalizedPoints(MotionEvent ev) {

        // Reads pointer indices 0 to 4, so ev must carry at least five pointers.
        List<Coordinates> raw = new ArrayList<>(5);
        for(int i = 0; i < 5; i++) {
            Coordinates tempCoordinates = new Coordinates((double) ev.getX(i), (double) ev.getY(i));
            centroidX += ev.getX(i);
            centroidY += ev.getY(i);
            raw.add(tempCoordinates);
        }
        // Scale is targetSize divided by the sum of distances from the centroid. Five points each
        // 10 px from the centroid sum to 50, and a targetSize of 500 gives a scale of 10, placing
        // each point 100 units out.
        centroidX = centroidX / 5;
        centroidY = centroidY / 5;
        Double totalDist = 0.0D;
        for(int i = 0; i < 5; i++) {
            Coordinates tempCoordinates = raw.get(i);
            tempCoordinates.setLatitude(tempCoordinates.getLatitude() - centroidX);
            tempCoordinates.setLongitude(tempCoordinates.getLongitude() - centroidY);
            totalDist = totalDist + Math.sqrt(Math.pow(Math.abs(tempCoordinates.getLatitude()), 2) + Math.pow(Math.abs(tempCoordinates.getLongitude()), 2));
        }
        Double scale = targetSize / totalDist;
        List<Coordinates> normalized = new ArrayList<>(5);
        for(int i = 0; i < 5; i++) {
            // The raw Coordinates are scaled in place and returned in pointer-index order.
            Coordinates tempCoordinates = raw.get(i);
            tempCoordinates.setLatitude(tempCoordinates.getLatitude() * scale);
            tempCoordinates.setLongitude(tempCoordinates.getLongitude() * scale);
            normalized.add(tempCoordinates);
        }
        return normalized;
    }

    /**
     * Reads the business's stored records off the main thread. The weak reference lets the
     * fragment be collected while the task runs, and onPostExecute does nothing if the fragment is
     * gone.
     */
    private static class LoadMembershipsTask extends AsyncTask<Long, Void, List<Stamp> > {
        private final WeakReference<ClaimRewardFragmentForActivity> activityRef;

        public LoadMembershipsTask(ClaimRewardFragmentForActivity context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected List<Stamp> doInBackground(Long... businessId) {
            return  MembershipDatabase.getStamps(businessId[0]);
        }

        @Override
        protected void onPostExecute(List<Stamp> result) {
            ClaimRewardFragmentForActivity context = activityRef.get();
            if (context != null) {
                // A non-empty result fills the header from the extras and starts the stamp view
                // platform; a null or empty result shows the tech-issue message.
                if(result != null && result.size() > 0) {
                    context.memberships = result;
                    context.businessNameView.setText(context.arguments.getString("business_name"));
                    context.giftDescriptionView.setText(context.arguments.getString("reward_description"));
                    context.validUntilView.setText(context.arguments.getString("reward_expiry_date"));
                    context.stampView.initPlatform("YOUR_STAMP_PLATFORM_KEY", 4, 1, "A");

                }
                else
                    context.showTechIssue();
            }
        }
    }

    /**
     * Sends the claim request off the main thread and returns the server's integer result, or 0
     * when the call fails.
     */
    private static class CheckEligibilityTask extends AsyncTask<String, Void, Integer> {
        private final WeakReference<ClaimRewardFragmentForActivity> activityRef;

        public CheckEligibilityTask(ClaimRewardFragmentForActivity context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected Integer doInBackground(final String... params) {
            // Every request built by this client carries params[0] as its Authorization header.
            MembershipApi membershipService = new MembershipApi.MembershipApiBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest request) {
                    request.getHeaders().setAuthorization(params[0]);
                }
            }).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();
            IntegerValue response = null;
            try {
                ClientInfo clientInfo = new ClientInfo();
                clientInfo.setSecret(params[4]);
                clientInfo.setPlatform(params[5]);
                clientInfo.setClientName(params[6]);
                clientInfo.setUid("AA");
                clientInfo.setVersion(params[7]);
                response = membershipService.claimMembershipReward(Long.valueOf(params[1]), Long.valueOf(params[2]), clientInfo).setStoreKey(Long.valueOf(params[8])).execute();
            } catch (Exception e) {
                Bundle bundle = new Bundle();
                bundle.putString("API", "MembershipApi");
                bundle.putString("Function", "checkEligibility");
                Telsarel.analytics.logEvent("Endpoint_Timeout", bundle);
            }
            // A null response means the call threw. Local records change only when the response
            // value is 1 (claimed); without a response the method returns 0, which leads to the retry path.
            if(response != null) {
                if(Integer.valueOf(1).equals(response.getIntegerValue())) {
                    // The reward is marked used by server_id, and the balance is lowered for the
                    // business_id and end_user_id pair.
                    MembershipDatabase.markRewardUsed(params[2]);
                    MembershipDatabase.decrementRewardsBalance(params[1], params[3]);
                }
                return response.getIntegerValue();
            }
            return 0;

        }

        @Override
        protected void onPostExecute(Integer result) {
            ClaimRewardFragmentForActivity context = activityRef.get();
            if (context != null) {
                // 1 shows the claimed image and 2 shows the not-eligible message, and both notify
                // the host. Any other value returns to the stamp area with a retry toast.
                switch(result) {
                    case 2: context.showNotEligible();
                        if(context.listener != null)
                            context.listener.onRewardClaimed();
                        break;
                    case 1:  context.showClaimed();
                        if(context.listener != null)
                            context.listener.onRewardClaimed();
                        break;
                    default: context.showStampingFailed();
                        Toast.makeText(context.getActivity(), context.getResources().getString(R.string.retry_stamping), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Implemented by the host activity; called after a claim attempt ends with result 1 or 2.
     */
    public interface OnRewardClaimedListener  {
        void onRewardClaimed();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
