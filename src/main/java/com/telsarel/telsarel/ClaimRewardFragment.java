/*
 * Runs the reward-claim screen, where a user claims a received reward by pressing a physical stamp
 * on the touch screen. checkRewards starts SyncRewardsTask, which uploads unsynced stamp
 * transactions, pages new vouchers into the local database and returns the user's received
 * rewards. With more than one reward a list is shown, with one reward it is picked at once, and
 * with none pullMemberships runs. Picking a reward starts LoadRewardsTask, which loads the stored
 * stamp shapes and initialises the stamp view. onStampSubmitted then normalises the five touch
 * points and compares them against each stored shape through shared fields (stampPoints, the
 * tolerances, scaleLength, the centroid). On a match it runs CheckEligibilityTask, whose result
 * picks one of the show methods, and each show method sets which layouts are visible.
 */
package com.telsarel.telsarel;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.telsarel.telsarel.utilities.TaskUIService;

import app.adapters.MembershipGiftAdapter;
import app.data.MembershipDatabase;
import app.data.Stamp;
import listeners.NotificationListener;
import app.mapper.Coordinates;
import app.mapper.EntityMapper;
import app.mapper.UserPreferences;
import api.MembershipApi;
import app.api.model.ClientInfo;
import app.api.model.IntegerValue;
import app.api.model.Voucher;
import app.api.model.VoucherList;
import app.membership.ApiClient;
import app.model.EchossData;
import app.model.StampRequest;
import app.model.TransactionResponse;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

/**
 * Receives the stamp view's callbacks (init result, submitted touches, failures and errors) and
 * drives the claim flow from them.
 */
public class ClaimRewardFragment extends Fragment implements TelsarelStampView.TelsarelStampListener, NotificationListener {

    /**
     * Returned by CheckEligibilityTask when no response came back; it lands in the default branch
     * of onPostExecute, which puts the user back on stamping with a retry toast.
     */
    private static final int MESSAGE_NONE = 0;

    /**
     * Set in onAttach from the host activity and cleared in onDetach; every task checks it for
     * null before notifying, because a task may finish after the fragment has been detached.
     */
    private OnClaimListener claimListener;
    View rootView;
    TelsarelStampView stampView;
    RelativeLayout stampLayout;
    LinearLayout messageLayout;
    RelativeLayout headerLayout;
    LinearLayout loadingLayout;
    ImageView stampingImage;

    TextView giftDescription;
    TextView validUntil;

    ListView rewardsList;

    /**
     * Stored stamp shapes for the business, assigned by LoadRewardsTask before the stamp view is
     * initialised; onStampSubmitted walks them in order and stops at the first match.
     */
    List<Stamp> stamps;
    /**
     * The five reference points of the candidate stamp being tested, refilled for each candidate
     * in onStampSubmitted; rotateStamps reads index 0 and matchesStamps reads all five.
     */
    List<Coordinates> stampPoints = new ArrayList<Coordinates>(5);

    /**
     * Intent extras of the host activity; every task takes business_id and end_user_id from here,
     * so this must be read before checkRewards runs.
     */
    Bundle extras;

    /**
     * Set only when a rotation of some candidate matches, and reset after the claim request is
     * started so the next submission is matched from scratch.
     */
    boolean stamped = false;
    /**
     * Overwritten with each candidate's store id; because the loop breaks on a match, it then
     * holds the matched stamp's id, which is sent as the store key.
     */
    Long membershipId = -1L;
    /**
     * Screen density taken in onCreateView; matchesStamps widens its tolerances when this is above
     * 3.
     */
    float displayDensity = 1;

    /**
     * Id of the chosen received reward (cursor column 1), filled when a reward is picked and sent
     * as the reward to claim.
     */
    String rewardId = "0";

    /**
     * Per-candidate stamp parameters copied from the Stamp under test. scaleLength is the target
     * sum of point-to-centre distances after normalising, and also selects the tolerance mode; the
     * centroid fields are accumulated by computeStampPoints, so they must be zeroed before each
     * call.
     */
    private Double scaleLength = 0.0;
    private Double centroidX = 0.0;
    private Double centroidY = 0.0;
    private Double pointTolerance = 0.0;
    private Double totalTolerance = 0.0;

    public ClaimRewardFragment() {
    }

    /**
     * The host activity must implement OnClaimListener; any other host makes attachment fail with
     * a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnClaimListener) {
            claimListener = (OnClaimListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Read before checkRewards below, because the tasks it starts pull business_id and
        // end_user_id from these extras.
        extras = getActivity().getIntent().getExtras();

        rootView = inflater.inflate(R.layout.fragment_claim_reward, container, false);

        stampView = (TelsarelStampView) rootView.findViewById(R.id.telsarel_stampView);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        stampView.setTelsarelStampListener(this);
        // The stamp view receives the real display metrics, and the density is kept for the
        // tolerance scaling in matchesStamps.
        stampView.setDisplayMetrics(displayMetrics);
        displayDensity = displayMetrics.density;

        rewardsList = (ListView) rootView.findViewById(R.id.rewards_listView);
        stampLayout = (RelativeLayout) rootView.findViewById(R.id.stamp_relativeLayout);
        messageLayout = (LinearLayout) rootView.findViewById(R.id.message_linearLayout);
        headerLayout = (RelativeLayout) rootView.findViewById(R.id.header_relativeLayout);
        giftDescription = (TextView) rootView.findViewById(R.id.gift_description_textView);
        validUntil = (TextView) rootView.findViewById(R.id.valid_until_textView);
        stampingImage = (ImageView) rootView.findViewById(R.id.stamping_imageView);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.loading_linearLayout);

        // The background is set first and then read back, so the cast only succeeds if the
        // resource is an animation drawable; start() begins the pressing animation shown on the
        // stamp layout.
        stampingImage.setBackgroundResource(R.drawable.ic_telsarel_stamp_animation);
        AnimationDrawable stampingAnimation = (AnimationDrawable) stampingImage.getBackground();
        stampingAnimation.start();

        // Begins loading at once: it shows the loading layout and, if online, starts the reward
        // sync.
        checkRewards();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Called after a claim ends as claimed or not eligible, and after pullMemberships finishes
     * with nothing to claim.
     */
    public interface OnClaimListener {
        void onClaimComplete();
    }

    public static ClaimRewardFragment newInstance() {
        return new ClaimRewardFragment();
    }

    /**
     * Treated as a failure to set up the stamp view: the tech-issue screen with its retry button
     * is shown, and the error code and description are logged as an analytics event.
     */
    @Override
    public void onStampResult(String errorCode, String description) {
        showTechIssue();

        Bundle bundle = new Bundle();
        bundle.putString("Code", errorCode);
        bundle.putString("Message", description);
        Telsarel.analytics.logEvent("Echoss_Init_Error", bundle);
    }

    /**
     * Returns the user to the stamping layout.
     */
    @Override
    public void onStampEnded() {

        showStamping();
    }

    /**
     * Logs the failure code and text to analytics and shows a toast; the visible layout is left as
     * it is.
     */
    @Override
    public void onStampFailed(String errorCode, String description) {

        Bundle bundle = new Bundle();
        bundle.putString("Code", errorCode);
        bundle.putString("Message", description);
        Telsarel.analytics.logEvent("Echoss_Stamp_Error", bundle);

        Toast.makeText(getActivity(), getResources().getString(R.string.didnt_got_that), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(ErrorCode errorCode) {
        Toast.makeText(getActivity(), getResources().getString(R.string.didnt_got_that), Toast.LENGTH_SHORT).show();
    }

    /**
     * For each stored stamp, loads its five points and tolerances, normalises the touches against
     * that stamp's scaleLength, and tries five rotations; the first match ends both loops. This
     * needs stamps to be set, which LoadRewardsTask does before the view is initialised.
     */
    @Override
    public void onStampSubmitted(final String stampContext, MotionEvent event) {

        showLoading();

        for (int i = 0; i < stamps.size(); i++){
            stampPoints.clear();
            stampPoints.add(new Coordinates(stamps.get(i).getFirstX(),stamps.get(i).getFirstY()));
            stampPoints.add(new Coordinates(stamps.get(i).getSecondX(),stamps.get(i).getSecondY()));
            stampPoints.add(new Coordinates(stamps.get(i).getThirdX(),stamps.get(i).getThirdY()));
            stampPoints.add(new Coordinates(stamps.get(i).getFourthX(),stamps.get(i).getFourthY()));
            stampPoints.add(new Coordinates(stamps.get(i).getFifthX(),stamps.get(i).getFifthY()));
            pointTolerance = stamps.get(i).getPointTolerance();
            totalTolerance = stamps.get(i).getTotalTolerance();
            scaleLength = stamps.get(i).getScaleLength();
            membershipId = stamps.get(i).getStoreId();

            // computeStampPoints adds into these fields, so without zeroing them the sums from the
            // previous candidate would shift this candidate's centre.
            centroidX = 0.0;
            centroidY = 0.0;

            // Recomputed for each candidate because the scale factor depends on that candidate's
            // scaleLength.
            List<Coordinates> receivedStamps = computeStampPoints(event);
            // Rotation r aligns touch point r with reference point 0, so the five rotations cover
            // whichever finger landed on the reference's first point; matchesStamps uses nearest
            // points, so the order of the others does not matter.
            for (int r = 0; r < 5; r++) {
                List<Coordinates> secondList = rotateStamps(receivedStamps,r);
                if(matchesStamps(secondList)) {
                    stamped = true;
                    break;
                }
            }
            if (stamped){
                break;
            }
        }

        if (!stamped) {
            showStamping();
            Toast.makeText(getActivity(), getResources().getString(R.string.retry_stamping), Toast.LENGTH_SHORT).show();
        } else {
            try {
                // The token arrives asynchronously; the claim request runs only inside onToken,
                // while a token error shows the tech-issue screen.
                AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                    @Override
                    public void onToken(String accessToken) {
                        // Parameter order is what doInBackground indexes: 0 token, 1 business id,
                        // 2 reward id, 3 end user id, 4 to 7 the pieces of stampContext, 8 store
                        // id. stampContext is split on '&'; the first three pieces drop two
                        // leading characters and the fourth drops eight, so a piece such as
                        // "k=abc" becomes "abc".
                        new CheckEligibilityTask(ClaimRewardFragment.this).execute(
                                accessToken,
                                String.valueOf(extras.getLong("business_id", 0)),
                                rewardId,
                                extras.getString("end_user_id"),
                                stampContext.split("&")[0].substring(2),
                                stampContext.split("&")[1].substring(2),
                                stampContext.split("&")[2].substring(2),
                                stampContext.split("&")[3].substring(8),
                                String.valueOf(membershipId));
                    }

                    @Override
                    public void onError() {
                        showTechIssue();
                    }
                });
            } catch (Exception ex) {
                showStamping();
                Toast.makeText(getActivity(), getResources().getString(R.string.retry_stamping), Toast.LENGTH_SHORT).show();
            }
            // Cleared straight away; the token callback does not read it, so the next submission
            // starts unmatched.
            stamped = false;
        }
    }
    /**
     * Takes the first five pointers of the event, so it needs at least five fingers down. It moves
     * them onto their mean and scales them so their distances from that centre add up to
     * scaleLength. Example: touches (0,0), (2,0), (0,2), (2,2), (1,1) give centre (1,1) and total
     * length 4·√2 ≈ 5.657; with scaleLength 100 the factor is about 17.68, so (2,0) becomes
     * (17.68, −17.68). Latitude holds x and longitude holds y.
     */
    public List<Coordinates> computeStampPoints(MotionEvent event) {

        List<Coordinates> originalPoints = new ArrayList<Coordinates>(5);
        for (int i = 0; i < 5; i++) {
            Coordinates newPoint = new Coordinates((double) event.getX(i), (double) event.getY(i));
            // Accumulates into the fields rather than locals, which is why the caller zeroes them
            // first.
            centroidX += event.getX(i);
            centroidY += event.getY(i);
            originalPoints.add(newPoint);
        }

        centroidX = centroidX / 5;
        centroidY = centroidY / 5;

        Double totalLength = 0.0;
        for (int q = 0; q < 5; q++) {
            Coordinates tempPoint = originalPoints.get(q);
            tempPoint.setLatitude(tempPoint.getLatitude() - centroidX);
            tempPoint.setLongitude(tempPoint.getLongitude() - centroidY);
            totalLength += sqrt(pow(Math.abs(tempPoint.getLatitude()), 2) + pow(Math.abs(tempPoint.getLongitude()), 2));
        }

        Double scaleFactor = scaleLength / totalLength;

        List<Coordinates> scaledPoints = new ArrayList<Coordinates>(5);
        // Scales the same Coordinates objects in place, so the returned list and originalPoints
        // share them.
        for (int q = 0; q < 5; q++) {
            Coordinates tempPoint = originalPoints.get(q);
            tempPoint.setLatitude(tempPoint.getLatitude() * scaleFactor);
            tempPoint.setLongitude(tempPoint.getLongitude() * scaleFactor);
            scaledPoints.add(tempPoint);
        }

        return scaledPoints;
    }

    // Every reference point needs a close received point, and the summed distances must stay within tolerance
    public boolean matchesStamps(List<Coordinates> coordinatesList) {

        Double totalDistance = 0.0;

        // For each reference point, finds the nearest of the five received points; one received
        // point may be the nearest for several reference points.
        for (int j = 0; j < 5; j++) {

            Double minDistance = sqrt(pow(Math.abs(stampPoints.get(j).getLatitude() - coordinatesList.get(0).getLatitude()),2) +
                    pow(Math.abs(stampPoints.get(j).getLongitude() - coordinatesList.get(0).getLongitude()),2));

            for (int w = 1; w < 5; w++) {
                Double tempDistance = sqrt(pow(Math.abs(stampPoints.get(j).getLatitude() - coordinatesList.get(w).getLatitude()),2) +
                        pow(Math.abs(stampPoints.get(j).getLongitude() - coordinatesList.get(w).getLongitude()),2));
                if (minDistance > tempDistance) {
                    minDistance = tempDistance;
                }
            }
            // The running total is checked after every reference point, so a match fails as soon
            // as the sum passes the limit, before all five are seen.
            totalDistance += minDistance;

            // Three tolerance modes. With scaleLength under 1000 both limits are divided by 5, so
            // a pointTolerance of 50 allows 10 per point. Otherwise, at density 3.5 both limits
            // are multiplied by 3.5/3 ≈ 1.167; at density 3 or below they are used as stored.
            if (scaleLength < 1000) {
                if (minDistance > (pointTolerance/5) || totalDistance > (totalTolerance/5)) {
                    return false;
                }
            } else {
                if (displayDensity > 3) {
                    if (minDistance > pointTolerance * (displayDensity / 3) || totalDistance > totalTolerance * (displayDensity / 3)) {
                        return false;
                    }
                } else {
                    if (minDistance > pointTolerance || totalDistance > totalTolerance) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    // Rotates all points so that the point at index lies at the same angle as the first reference point
    public List<Coordinates> rotateStamps (List<Coordinates> originalStamps, int index) {

        // Both angles are moved into [0, 2π) so that their difference is the rotation that takes
        // the received point onto the reference direction.
        Double angle1 = atan2(stampPoints.get(0).getLongitude(),stampPoints.get(0).getLatitude());
        if(angle1<0) {
            angle1 += 2*Math.PI;
        }

        Double angle2 = atan2(originalStamps.get(index).getLongitude(),originalStamps.get(index).getLatitude());
        if(angle2<0) {
            angle2 += 2*Math.PI;
        }

        // Example: reference at π/2 and received point (−5, 0) at π give a difference of −π/2, and
        // the rotation below turns (−5, 0) into (0, 5), which lies at π/2.
        Double angleDifference = angle1 - angle2;

        List<Coordinates> rotatedStamps = new ArrayList<Coordinates>(5);
        for (int k = 0; k < 5; k++) {
            // Copies each point, so the received list is left untouched and can be rotated again
            // for the next index.
            Coordinates tempcoordinates = new Coordinates (originalStamps.get(k).getLatitude(),originalStamps.get(k).getLongitude());
            Double c = tempcoordinates.getLatitude();
            Double d = tempcoordinates.getLongitude();

            // Standard counter-clockwise 2D rotation about the origin, which is the centroid after
            // computeStampPoints.
            Double rotatedX = c * cos(angleDifference) - d * sin(angleDifference);
            Double rotatedY = c * sin(angleDifference) + d * cos(angleDifference);
            tempcoordinates.setLatitude(rotatedX);
            tempcoordinates.setLongitude(rotatedY);
            rotatedStamps.add(tempcoordinates);
        }

        return rotatedStamps;
    }

    /**
     * Used when the user has no received rewards: the task resets the rewards balance locally,
     * then starts the background service pulls and shows a no-gift message.
     */
    public void pullMemberships() {
        new PullMembershipsTask(ClaimRewardFragment.this).execute(
                String.valueOf(extras.getLong("business_id", 0)),
                extras.getString("end_user_id"));
    }

    /**
     * Error screen whose button reruns checkRewards, which starts the whole sync again from the
     * loading layout.
     */
    public void showTechIssue() {
        rewardsList.setVisibility(View.GONE);
        headerLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        stampLayout.setVisibility(View.GONE);
        messageLayout.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.issue_imageView).setVisibility(View.GONE);
        ((TextView) rootView.findViewById(R.id.message_textView)).setText(getResources().getString(R.string.tech_issue));
        ((TextView) rootView.findViewById(R.id.message_button_textView)).setText(getResources().getString(R.string.retry));
        rootView.findViewById(R.id.message_button_textView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkRewards();
            }
        });
    }

    public void showRewardList() {
        rewardsList.setVisibility(View.VISIBLE);
        headerLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        stampLayout.setVisibility(View.GONE);
        messageLayout.setVisibility(View.GONE);
    }

    public void showStamping() {
        rewardsList.setVisibility(View.GONE);
        headerLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        stampLayout.setVisibility(View.VISIBLE);
        messageLayout.setVisibility(View.GONE);
    }

    /**
     * Keeps the stamp layout but replaces the image background, which removes the running
     * animation.
     */
    public void showClaimed() {
        rewardsList.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        headerLayout.setVisibility(View.GONE);
        stampLayout.setVisibility(View.VISIBLE);
        messageLayout.setVisibility(View.GONE);
        stampingImage.setBackgroundResource(R.drawable.claimed);
    }

    public void showLoading() {
        rewardsList.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        headerLayout.setVisibility(View.GONE);
        stampLayout.setVisibility(View.GONE);
        messageLayout.setVisibility(View.GONE);
    }

    public void showNoInternet() {
        rewardsList.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        stampLayout.setVisibility(View.GONE);
        headerLayout.setVisibility(View.GONE);
        messageLayout.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.issue_imageView).setVisibility(View.GONE);
        ((TextView) rootView.findViewById(R.id.message_textView)).setText(getResources().getString(R.string.no_internet_rewards));
        ((TextView) rootView.findViewById(R.id.message_button_textView)).setText(getResources().getString(R.string.retry));
        rootView.findViewById(R.id.message_button_textView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkRewards();
            }
        });
    }

    /**
     * Hides the message button, so there is no retry from this screen.
     */
    public void showNotEligible() {
        rewardsList.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        stampLayout.setVisibility(View.GONE);
        messageLayout.setVisibility(View.VISIBLE);
        headerLayout.setVisibility(View.GONE);
        rootView.findViewById(R.id.issue_imageView).setVisibility(View.VISIBLE);
        ((TextView) rootView.findViewById(R.id.message_textView)).setText(getResources().getString(R.string.not_eligible));
        rootView.findViewById(R.id.message_button_textView).setVisibility(View.GONE);
    }

    /**
     * Parameters handed to SyncRewardsTask are token, end user id and business id; without a
     * network it goes straight to the no-internet screen, whose button calls back here.
     */
    public void checkRewards() {
        showLoading();
        if (isNetworkAvailable()) {
            AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                @Override
                public void onToken(String accessToken) {
                    new SyncRewardsTask(ClaimRewardFragment.this).execute(
                            accessToken,
                            extras.getString("end_user_id"),
                            String.valueOf(extras.getLong("business_id")));
                }

                @Override
                public void onError() {
                    showTechIssue();
                }
            });
        } else {
            showNoInternet();
        }
    }

    /**
     * Clearing the listener lets tasks that complete later skip the host callback.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        claimListener = null;
    }

    /**
     * No active network counts as offline, as does a network that is present but not connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Sends the claim and maps the server's integer result to a screen. It holds the fragment
     * weakly so a pending task does not keep it alive; onPostExecute does nothing if it is gone.
     */
    private static class CheckEligibilityTask extends AsyncTask<String, Void, Integer> {

        private final WeakReference<ClaimRewardFragment> activityRef;

        public CheckEligibilityTask(ClaimRewardFragment context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected Integer doInBackground(final String... params) {

            // Each request carries the token from params[0] as its Authorization header.
            MembershipApi membershipApi = new MembershipApi.MembershipApiBuilder(
                    AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest request) {
                    request.getHeaders().setAuthorization(params[0]);
                }
            }).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();

            IntegerValue response = null;
            try {
                // Fills the client data from the stampContext pieces in params[4] to params[7].
                ClientInfo clientInfo = new ClientInfo();
                clientInfo.setSecret(params[4]);
                clientInfo.setPlatform(params[5]);
                clientInfo.setClientName(params[6]);
                clientInfo.setUid("AA");
                clientInfo.setVersion(params[7]);
                // A non-numeric business, reward or store id makes Long.valueOf throw; that is
                // caught like a network failure, so response stays null and the user is sent back
                // to stamping.
                response = membershipApi.claimMembershipReward(
                    Long.valueOf(params[1]),
                    Long.valueOf(params[2]),
                    clientInfo).setStoreKey(Long.valueOf(params[8])).execute();
            } catch (Exception ex) {
                Bundle bundle = new Bundle();
                bundle.putString("API", "MembershipApi");
                bundle.putString("Function", "checkEligibility");
                Telsarel.analytics.logEvent("Endpoint_Timeout", bundle);
            }

            // Only a response of 1 (claimed) marks the reward used and lowers the balance.
            if (response != null) {
                if (Integer.valueOf(1).equals(response.getIntegerValue())) {
                    MembershipDatabase.markRewardUsed(params[2]);
                    MembershipDatabase.decrementRewardsBalance(params[1], params[3]);
                }
                return response.getIntegerValue();
            }

            return MESSAGE_NONE;
        }

        @Override
        protected void onPostExecute(Integer result) {
            final ClaimRewardFragment activity = activityRef.get();

            if (activity == null) {
                return;
            }

            // 1 shows the claimed stamp and 2 the not-eligible screen, and both tell the host the
            // claim is over; any other value, including MESSAGE_NONE, asks the user to stamp
            // again.
            switch (result) {
                case 1:
                    activity.showClaimed();
                    if (activity.claimListener != null) {
                        activity.claimListener.onClaimComplete();
                    }
                    break;
                case 2:
                    activity.showNotEligible();
                    if (activity.claimListener != null) {
                        activity.claimListener.onClaimComplete();
                    }
                    break;
                default:
                    activity.showStamping();
                    Toast.makeText(activity.getActivity(),
                            activity.getResources().getString(R.string.retry_stamping),
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Parameters are business id and end user id; the balance reset runs off the main thread, and
     * the service starts and screen changes run afterwards on it.
     */
    private static class PullMembershipsTask extends AsyncTask<String, Void, Void> {

        private final WeakReference<ClaimRewardFragment> activityRef;

        public PullMembershipsTask(ClaimRewardFragment context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(String... params) {

            MembershipDatabase.resetRewardsBalance(params[0], params[1]);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            ClaimRewardFragment activity = activityRef.get();

            if (activity == null) {
                return;
            }

            // Two separate intents to the same service, one per flag, ask it to pull memberships
            // and membership rewards.
            Intent intentPB = new Intent(activity.getContext(), TaskUIService.class);
            intentPB.putExtra("PullMemberships", true);
            activity.getActivity().startService(intentPB);

            Intent intentMR = new Intent(activity.getContext(), TaskUIService.class);
            intentMR.putExtra("PullMembershipRewards", true);
            activity.getActivity().startService(intentMR);

            activity.rewardsList.setVisibility(View.GONE);
            activity.loadingLayout.setVisibility(View.GONE);
            activity.stampLayout.setVisibility(View.GONE);
            activity.headerLayout.setVisibility(View.GONE);
            activity.messageLayout.setVisibility(View.VISIBLE);
            activity.rootView.findViewById(R.id.issue_imageView).setVisibility(View.GONE);
            ((TextView) activity.rootView.findViewById(R.id.message_textView)).setText(activity.getResources().getString(R.string.not_gift));
            activity.rootView.findViewById(R.id.message_button_textView).setVisibility(View.GONE);

            if (activity.claimListener != null) {
                activity.claimListener.onClaimComplete();
            }
        }
    }

    /**
     * Loads the stored stamp shapes for the business id in params[0]; an empty or null result ends
     * on the tech-issue screen, since stamps cannot be matched without them.
     */
    private static class LoadRewardsTask extends AsyncTask<Long, Void, List<Stamp>> {

        private final WeakReference<ClaimRewardFragment> activityRef;

        public LoadRewardsTask(ClaimRewardFragment context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected List<Stamp> doInBackground(Long... params) {

            return MembershipDatabase.getStamps(params[0]);
        }

        @Override
        protected void onPostExecute(final List<Stamp> stamps) {
            final ClaimRewardFragment activity = activityRef.get();

            if (activity == null) {
                return;
            }

            if (stamps != null && stamps.size() > 0) {
                activity.stamps = stamps;
                // stamps is assigned before the stamp view is initialised, so it is in place when
                // stamp callbacks start.
                activity.stampView.initPlatform("ECHOSS_APP_KEY_PLACEHOLDER", 4, 1, "A");
            } else {
                activity.showTechIssue();
            }
        }
    }

    /**
     * Parameters are token, end user id and business id. It uploads unsynced transactions, then
     * downloads new vouchers, and returns the user's received rewards for the business; a null
     * return means the sync failed and leads to the tech-issue screen.
     */
    private static class SyncRewardsTask extends AsyncTask<String, Void, Cursor> {
        private final WeakReference<ClaimRewardFragment> activityRef;

        public SyncRewardsTask(ClaimRewardFragment context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected Cursor doInBackground(final String... params) {

            // Unsynced transactions of this user and business; when there are none, only the
            // voucher download below runs.
            Cursor transactionsCursor = MembershipDatabase.getDirtyTransactionsForBusiness(params[1], params[2]);

            boolean noErrors = true;

            if (transactionsCursor.getCount() > 0) {

                ApiClient apiService = new ApiClient.ApiClientBuilder(
                        AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                    @Override
                    public void initialize(HttpRequest request) {
                        request.getHeaders().setAuthorization(params[0]);
                    }
                }).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();

                TransactionResponse transactionResponse = null;
                StampRequest stampRequest;
                // Each row becomes one stamp request: columns 12 to 15 fill the stamp data, 2 the
                // business, 1 the transaction id, 5 the stamp count and 9 the store. A non-null
                // response updates the local membership, using column 3, and skips the failure
                // flag.
                while (transactionsCursor.moveToNext()) {
                    try {
                        stampRequest = new StampRequest();
                        EchossData echossData = new EchossData();
                        echossData.setS(transactionsCursor.getString(12));
                        echossData.setP(transactionsCursor.getString(13));
                        echossData.setC(transactionsCursor.getString(14));
                        echossData.setUid("AA");
                        echossData.setVersion(transactionsCursor.getString(15));
                        stampRequest.setBusinessID(transactionsCursor.getLong(2));
                        stampRequest.setMemTransactionUUID(transactionsCursor.getString(1));
                        stampRequest.setStamps(transactionsCursor.getInt(5));
                        stampRequest.setEchossData(echossData);
                        stampRequest.setStoreID(transactionsCursor.getLong(9));
                        transactionResponse = apiService.insertStampsPhysical(stampRequest).execute();

                        if (transactionResponse != null) {
                            MembershipDatabase.updateMembershipWithRewards(transactionResponse, String.valueOf(transactionsCursor.getLong(2)), transactionsCursor.getString(3));
                            continue;
                        }
                    } catch (Exception ex) {
                    }
                    // A failed or empty response marks the sync as failed; the remaining transactions are still sent
                    noErrors = false;
                }

                // Any failed upload skips the voucher download and returns null.
                if (!noErrors) {
                    return null;
                }

                MembershipApi membershipApi = new MembershipApi.MembershipApiBuilder(
                        AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                    @Override
                    public void initialize(HttpRequest request) {
                        request.getHeaders().setAuthorization(params[0]);
                    }
                }).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();
                VoucherList vouchers;
                try {
                    // Each request starts after the last saved voucher id and timestamp, and each
                    // saved voucher moves both markers, so paging resumes where it stopped. A page
                    // of exactly 10 asks for more, so 23 new vouchers come as 10, 10 and 3.
                    do {
                        vouchers = membershipApi.getMembershipRewards(
                                UserPreferences.getInstance().getMembershipRewardsReceivedSyncedId(),
                                UserPreferences.getInstance().getMembershipRewardsSyncedTimestamp()).execute();

                        if (vouchers != null) {
                            for (Voucher voucher : vouchers.getItems()) {
                                if (MembershipDatabase.saveRewardReceived(EntityMapper.toRewardReceivedFromVoucher(voucher)) == -1) {
                                    // A failed save throws with a message that does not start with
                                    // "404", so the catch returns null; markers already moved for
                                    // earlier vouchers stay moved.
                                    throw new IOException("Did not manage to write update in the database");
                                }
                                UserPreferences.getInstance().setMembershipRewardsSyncedTimestamp(voucher.getUpdateDate());
                                UserPreferences.getInstance().setMembershipRewardsReceivedSyncedId(voucher.getId());
                            }
                        }
                    } while (vouchers != null && vouchers.getItems().size() == 10);
                } catch (Exception ex) {
                    // An exception whose message starts with "404" is treated as nothing more to
                    // fetch and the received rewards are still returned; any other failure returns
                    // null.
                    if (ex.getMessage() == null || !ex.getMessage().startsWith("404")) {
                        return null;
                    }
                }

                if (!transactionsCursor.isClosed()) {
                    transactionsCursor.close();
                }
            } else {
                // Same voucher paging as above, used when there was nothing to upload.
                MembershipApi membershipApi = new MembershipApi.MembershipApiBuilder(
                        AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                    @Override
                    public void initialize(HttpRequest request) {
                        request.getHeaders().setAuthorization(params[0]);
                    }
                }).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();
                VoucherList vouchers;
                try {
                    do {
                        vouchers = membershipApi.getMembershipRewards(
                                UserPreferences.getInstance().getMembershipRewardsReceivedSyncedId(),
                                UserPreferences.getInstance().getMembershipRewardsSyncedTimestamp()).execute();

                        if (vouchers != null) {
                            for (Voucher voucher : vouchers.getItems()) {
                                if (MembershipDatabase.saveRewardReceived(EntityMapper.toRewardReceivedFromVoucher(voucher)) == -1) {
                                    throw new IOException("Did not manage to write update in the database");
                                }
                                UserPreferences.getInstance().setMembershipRewardsSyncedTimestamp(voucher.getUpdateDate());
                                UserPreferences.getInstance().setMembershipRewardsReceivedSyncedId(voucher.getId());
                            }
                        }
                    } while (vouchers != null && vouchers.getItems().size() == 10);
                } catch (Exception ex) {
                    if (ex.getMessage() == null || !ex.getMessage().startsWith("404")) {
                        return null;
                    }
                }
            }

            // Received rewards of this user (params[1]) for the business (params[2]).
            return MembershipDatabase.getRewardsReceived(params[1], Long.valueOf(params[2]));
        }

        @Override
        protected void onPostExecute(final Cursor receivedRewards) {
            final ClaimRewardFragment activity = activityRef.get();

            if (activity == null) {
                return;
            }

            // More than one reward shows the list and waits for a tap; exactly one is picked at
            // once; none goes to pullMemberships.
            if (receivedRewards != null) {

                if (receivedRewards.getCount() > 1) {

                    MembershipGiftAdapter adapter = new MembershipGiftAdapter(activity.getContext(), receivedRewards, 0);
                    activity.rewardsList.setAdapter(adapter);
                    activity.rewardsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The adapter's cursor is the one returned by the sync; moving it to
                            // the tapped row gives column 1 as reward id, 6 as description and 5
                            // as the expiry in milliseconds.
                            Cursor selectedReward = ((MembershipGiftAdapter) parent.getAdapter()).getCursor();
                            selectedReward.moveToPosition(position);

                            activity.showLoading();

                            activity.rewardId = String.valueOf(selectedReward.getLong(1));
                            activity.giftDescription.setText(selectedReward.getString(6));
                            activity.validUntil.setText(String.format(activity.getResources().getString(R.string.validity_date), formatDate(selectedReward.getLong(5))));

                            // getLong without a default yields 0 if business_id is missing from
                            // the extras.
                            new LoadRewardsTask(activity).execute(activity.extras.getLong("business_id"));
                        }
                    });

                    activity.showRewardList();
                } else if (receivedRewards.getCount() == 1) {

                    // Moves from before the first row onto the only row, which must happen before
                    // any column is read.
                    receivedRewards.moveToNext();
                    activity.rewardId = String.valueOf(receivedRewards.getLong(1));
                    activity.giftDescription.setText(receivedRewards.getString(6));
                    activity.validUntil.setText(String.format(activity.getResources().getString(R.string.validity_date), formatDate(receivedRewards.getLong(5))));

                    new LoadRewardsTask(activity).execute(activity.extras.getLong("business_id"));
                } else {
                    activity.pullMemberships();
                }
            } else {
                activity.showTechIssue();
            }
        }
    }

    /**
     * Formats epoch milliseconds as day/month/year in the device's default time zone, so 0 gives
     * 01/01/1970 in UTC but 31/12/1969 in a zone west of it.
     */
    private static String formatDate(long date) {

        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(date);
        return DateFormat.format("dd/MM/yyyy", calendar).toString();
    }
}
