/*
 * Shows one business taken from the launching intent's extras and lets the user join it, with a
 * private membership key when the business requires one. onCreate fills the page, starts a
 * background logo download and, after getting an auth token, fetches the business's stores. When
 * the stores arrive, the map fragment is asked for a map, and onMapReady adds one marker per store
 * and reveals the form. Tapping the add card gets a token, and MembershipFetchTask calls the
 * membership API, saves the membership, stores, stamps, rewards and images to the local database,
 * and returns a SyncResult that selects the screen to show.
 */
package com.telsarel.telsarel;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import events.BusinessChangedEvent;
import de.greenrobot.event.EventBus;

import app.businessapi.ApiClient;
import api.MembershipApi;
import app.api.model.MembershipResponse;
import app.loyalty.RewardItem;
import app.loyalty.RewardListResponse;
import app.loyalty.StampEntity;
import app.loyalty.StampListResponse;
import app.loyalty.StoreEntity;
import app.loyalty.StoreListResponse;

import app.data.MembershipDatabase;

import app.mapper.EntityMapper;
import app.mapper.ImageByteDecoder;
import app.mapper.UserPreferences;

import sync.SyncResult;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.gson.GsonFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.telsarel.telsarel.providers.WorkaroundMapFragment;
import com.telsarel.telsarel.utilities.AuthTokenHelper;
import com.telsarel.telsarel.utilities.TaskUIService;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnMapReadyCallback so StoresFetchTask can pass the activity itself to getMapAsync.
 */
public class AddMembership extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Each show method makes one of loadingLayout, messageLayout, successLayout and scrollView
     * visible and hides the other three. All four are assigned in onCreate before any background
     * task starts, because the tasks' onPostExecute toggles them.
     */
    LinearLayout loadingLayout;
    LinearLayout messageLayout;
    LinearLayout successLayout;
    /**
     * Its text is the delete title when the isMember extra is true, and the add title otherwise.
     */
    TextView addButtonTitle;

    ScrollView scrollView;

    /**
     * Filled by LogoLoadTask with the downloaded logo, or with a progress drawable when no usable
     * image came back.
     */
    ImageView backgroundImage;

    RelativeLayout backgroundLayout;

    /**
     * Click listener that dismisses the Dialog held in the dialog field.
     */
    final View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialog.dismiss();
        }
    };

    /**
     * The key field and its layout matter only when the private_member_id extra equals 1. The
     * layout carries the error text shown by the watcher, the add click and showWrongKey.
     */
    TextInputEditText membershipKeyInput;
    TextInputLayout membershipKeyLayout;

    /**
     * Extras of the launching intent, read throughout the activity and its tasks for the business
     * name, id, description, logo URL, isMember flag, private_member_id and background color.
     */
    Bundle extras;

    Dialog dialog;

    /**
     * Replaced by StoresFetchTask with the fetched list. Marker tags are indexes into this list,
     * so the list must not change order after markers are added.
     */
    List<StoreEntity> stores = new ArrayList<>();

    private GoogleMap map;

    /**
     * Collects every store position, then the user position and two padding corners when the map
     * loads. It is never reset, so points from earlier calls stay in it.
     */
    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

    /**
     * Returns true only when an active network exists and reports itself connected. If there is no
     * active network, getActiveNetworkInfo returns null and the result is false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager activeNetwork = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = activeNetwork.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public void showLoading() {
        scrollView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        successLayout.setVisibility(View.GONE);
        messageLayout.setVisibility(View.GONE);
    }

    /**
     * Besides switching to the success container, wires its two buttons. Both post a
     * BusinessChangedEvent with an empty string before finishing, so subscribers hear of the new
     * membership whichever button is used.
     */
    public void showSuccess() {
        scrollView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        successLayout.setVisibility(View.VISIBLE);
        messageLayout.setVisibility(View.GONE);

        TextView textView = (TextView) findViewById(R.id.success_textView);
        // The business name from the extras fills the placeholder of the membership_added format
        // string.
        textView.setText(String.format(getResources().getString(R.string.membership_added), extras.getString("business_business_name")));

        View homeButton = findViewById(R.id.home_button_textView);
        homeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The home button opens Home and finishes without setting a result. The continue
                // button below returns RESULT_OK to the caller instead.
                Intent i = new Intent(AddMembership.this, Home.class);
                startActivity(i);
                EventBus.getDefault().post(new BusinessChangedEvent(""));
                finish();
            }
        });

        View continueButton = findViewById(R.id.continue_button_textView);
        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_OK);
                EventBus.getDefault().post(new BusinessChangedEvent(""));
                finish();
            }
        });
    }

    /**
     * Shows the generic technical-issue message. Its back button finishes with RESULT_CANCELED,
     * unlike onBackPressed and the continue button, which both report RESULT_OK.
     */
    public void showError() {
        scrollView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        successLayout.setVisibility(View.GONE);
        messageLayout.setVisibility(View.VISIBLE);

        TextView textView = (TextView) findViewById(R.id.message_textView);
        textView.setText(getResources().getString(R.string.tech_issue));

        TextView backButton = findViewById(R.id.message_button_textView);
        backButton.setText(getResources().getString(R.string.back));
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED, null);
                finish();
            }
        });
    }

    /**
     * Brings the form back instead of an error page and puts the invalid-key message on the key
     * field, so the user can correct the key and tap add again.
     */
    public void showWrongKey() {
        scrollView.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        successLayout.setVisibility(View.GONE);
        messageLayout.setVisibility(View.GONE);

        membershipKeyLayout.setError(getResources().getString(R.string.invalid_key));
    }

    /**
     * Builds the contact text for the store at the given index, which must be valid for stores; it
     * comes from a marker tag or is 0. Each of address, phone, email and website is added only
     * when it is non-null and not "-". A newline goes before a line only if text is already
     * non-empty. Example: address null, phone "12", email "-", website "w" gives the phone line, a
     * newline, then the website line.
     */
    public void showStoreDetails(int index) {
        TextView contactDetails = findViewById(R.id.contact_details_textView);
        StoreEntity store = stores.get(index);
        String text = "";
        if (store.getAddress() != null && !store.getAddress().equals("-"))
            text = String.format(getResources().getString(R.string.address), store.getAddress());
        // The else binds to the inner check on text, so a missing or "-" field adds nothing at
        // all.
        if (store.getPhone() != null && !store.getPhone().equals("-"))
            if (!text.equals(""))
                text += "\n" + String.format(getResources().getString(R.string.phone), store.getPhone());
            else
                text = String.format(getResources().getString(R.string.phone), store.getPhone());
        if (store.getEmail() != null && !store.getEmail().equals("-"))
            if (!text.equals(""))
                text += "\n" + String.format(getResources().getString(R.string.email), store.getEmail());
            else
                text = String.format(getResources().getString(R.string.email), store.getEmail());
        if (store.getWebsite() != null && !store.getWebsite().equals("-"))
            if (!text.equals(""))
                text += "\n" + String.format(getResources().getString(R.string.website), store.getWebsite());
            else
                text = String.format(getResources().getString(R.string.website), store.getWebsite());
        contactDetails.setText(text);
    }

    /**
     * Back always finishes with RESULT_OK, the same result as the success screen's continue
     * button.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locks the screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_add_membership);

        // Gets the database from the singleton here. close() in onDestroy is the matching call.
        MembershipDatabase.getInstance().getDatabase();

        loadingLayout = (LinearLayout) findViewById(R.id.loading_linearLayout);
        messageLayout = (LinearLayout) findViewById(R.id.message_linearLayout);
        successLayout = (LinearLayout) findViewById(R.id.success_linearLayout);

        addButtonTitle = (TextView) findViewById(R.id.add_membership_button_title);

        scrollView = (ScrollView) findViewById(R.id.scrollView);

        backgroundImage = (ImageView) findViewById(R.id.stampcard_background_imageView);
        backgroundLayout = (RelativeLayout) findViewById(R.id.stampcard_background_relativeLayout);

        membershipKeyInput = (TextInputEditText) findViewById(R.id.membershipKey);
        membershipKeyLayout = (TextInputLayout) findViewById(R.id.membershipKey_textInputLayout);

        // Starts in the loading state. onMapReady later shows the form, and any failure shows the
        // message container.
        loadingLayout.setVisibility(LinearLayout.VISIBLE);
        messageLayout.setVisibility(LinearLayout.GONE);
        successLayout.setVisibility(LinearLayout.GONE);
        scrollView.setVisibility(ScrollView.GONE);

        // The launching intent must carry extras. getExtras returns null when there are none, and
        // the next extras call would then throw.
        extras = getIntent().getExtras();

        TextView textView = (TextView) findViewById(R.id.business_title);
        textView.setText(extras.getString("business_business_name"));

        if (extras.getBoolean("isMember"))
            addButtonTitle.setText(getResources().getString(R.string.delete_membership_title));
        else
            addButtonTitle.setText(getResources().getString(R.string.add));

        // Downloads the logo off the UI thread. A null businessLogo extra skips the download, and
        // LogoLoadTask shows its placeholder instead.
        new LogoLoadTask(this).execute(extras.getString("businessLogo"));

        // Only a value of 1 shows the key card. A missing extra defaults to 0, which hides it like
        // any other value.
        int privateMemberId = extras.getInt("private_member_id", 0);
        CardView membershipKeyCard = (CardView) findViewById(R.id.membership_key_cardView);
        if (privateMemberId == 1)
            membershipKeyCard.setVisibility(View.VISIBLE);
        else
            membershipKeyCard.setVisibility(View.GONE);

        membershipKeyInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Live validation runs only for private memberships. An empty field gets the
                // required message, and any text clears the error.
                if( extras.getInt("private_member_id", 0) == 1 ) {
                    if (editable.toString().equals(""))
                        membershipKeyLayout.setError("A membership key is required");
                    else
                        membershipKeyLayout.setError("");
                }
            }
        });

        RelativeLayout newStampCard = findViewById(R.id.add_relativeLayout);
        newStampCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For private memberships the key must be non-empty before any network call. An
                // empty key only sets the error and leaves the form as it is.
                if( extras.getInt("private_member_id", 0) == 1 ) {
                    if( membershipKeyInput.getText().toString().equals("") )
                        membershipKeyLayout.setError(getResources().getString(R.string.key_required));
                    else {
                        membershipKeyLayout.setError("");

                        // The form is hidden before the token request starts, so the user cannot
                        // tap add again while the token request or MembershipFetchTask is running.
                        showLoading();

                        AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                            @Override
                            public void onToken(String idToken) {
                                // Passes three parameters: token, business id and key.
                                // doInBackground uses a parameter count of 3 to choose the
                                // private-key request.
                                new MembershipFetchTask(AddMembership.this).execute(idToken,
                                        extras.getLong("business_id"), membershipKeyInput.getText().toString());
                            }

                            @Override
                            public void onError() {
                                showError();
                            }
                        });
                    }
                }
                else {
                    showLoading();

                    AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                        @Override
                        public void onToken(String idToken) {
                            // Passes only the token and business id, so doInBackground takes the
                            // request without a key.
                            new MembershipFetchTask(AddMembership.this).execute(idToken, extras.getLong("business_id"));
                        }

                        @Override
                        public void onError() {
                            showError();
                        }
                    });
                }
            }
        });

        TextView description = (TextView) findViewById(R.id.how_to_get_points_textView);
        description.setText(extras.getString("business_business_description"));

        // Stores are requested only when a connected network exists. Otherwise the error screen is
        // shown at once and the page never leaves the error state.
        if (isNetworkAvailable()) {
            AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                @Override
                public void onToken(String idToken) {
                    new StoresFetchTask(AddMembership.this).execute(idToken, extras.getLong("business_id") );
                }

                @Override
                public void onError() {
                    // A token failure also ends in the error screen, and the loading layout is
                    // hidden.
                    showError();
                }
            });
        }
        else
            showError();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the database obtained in onCreate.
        MembershipDatabase.getInstance().close();
    }

    /**
     * Has the public single-View signature that an XML android:onClick handler needs. It finishes
     * without setting a result.
     */
    public void click_go_back(View view) {
        finish();
    }

    /**
     * Called after StoresFetchTask calls getMapAsync, so stores already holds the fetched list
     * when markers are added here.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        // Zoom and scroll gestures start disabled so page scrolling moves the page. The first
        // marker tap turns them on for the rest of the activity's life.
        googleMap.getUiSettings().setZoomGesturesEnabled(false);
        googleMap.getUiSettings().setScrollGesturesEnabled(false);

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                googleMap.getUiSettings().setZoomGesturesEnabled(true);
                googleMap.getUiSettings().setScrollGesturesEnabled(true);
                // The tag is the Integer index set when the marker was added. Posting fullScroll
                // runs it after the new contact text has been laid out, so the scroll reaches the
                // real bottom.
                showStoreDetails((Integer) marker.getTag());
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });

                // Returning false lets the map run its default marker behavior, which centers the
                // camera on the marker and opens its info window.
                return false;
            }
        });

        // Counts markers so each gets tag 0 to n-1 in the same order as stores. After the loop the
        // count equals stores.size().
        int numberOfMarkers = 0;
        for( StoreEntity storeEntity : stores ) {
            Marker marker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(storeEntity.getLatitude(), storeEntity.getLongitude()))
                    .title(getIntent().getExtras().getString("business_business_name")));
            marker.setTag(numberOfMarkers);
            boundsBuilder.include(marker.getPosition());

            numberOfMarkers++;
        }

        // With exactly one store its details show at once. With several, nothing shows until a
        // marker is tapped.
        if( numberOfMarkers == 1 )
            showStoreDetails(0);

        loadingLayout.setVisibility(View.GONE);
        messageLayout.setVisibility(View.GONE);
        successLayout.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);

        // Camera fitting waits for onMapLoaded because newLatLngBounds with padding needs the map
        // view to have its size. Called earlier, the map can throw.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // The saved user position is added only when both latitude and longitude are
                // non-zero. A position with either coordinate exactly 0 is left out.
                if (UserPreferences.getInstance().getLatitude() != 0 && UserPreferences.getInstance().getLongitude() != 0)
                    boundsBuilder.include(new LatLng(UserPreferences.getInstance().getLatitude(), UserPreferences.getInstance().getLongitude()));

                // Selection of the center of the store
                LatLng southWest = boundsBuilder.build().getCenter();

                // Selection of the bounds
                LatLng northEast = offsetLatLng(southWest, 709.0, 709.0);
                // southWest first holds the center, and northEast is computed from it before
                // southWest is overwritten, so these two lines must stay in this order. The two
                // corners sit 709 m north-east and south-west of the center. Even a single store
                // therefore gives a box about 1418 m wide instead of a single point.
                southWest = offsetLatLng(southWest, -709.0, -709.0);

                boundsBuilder.include(southWest);
                boundsBuilder.include(northEast);

                // Converts 50 dp into pixels for the screen density. For example, a density of 2.0
                // gives 100 px of padding around the bounds.
                float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), (int) padding);
                map.moveCamera(cu);
            }
        });
    }

    /**
     * Divides the arc length by the earth radius to get radians, then converts to degrees. For
     * example, 709 m / 6366198 m is about 0.0001114 rad, or about 0.00638 degrees.
     */
    private static double metersToLatitudeDegrees(double meters) {
        return Math.toDegrees(meters / EARTH_RADIUS_METERS);
    }

    /**
     * A degree of longitude shrinks with latitude, so the divisor is the radius of that latitude's
     * circle, R times cos(latitude). At 60 degrees the cosine is 0.5, so 709 m is about 0.01276
     * degrees. Near ±90 degrees the divisor nears zero and the result grows without bound.
     */
    private static double metersToLongitudeDegrees(
            double meters, double approximateLatitude) {
        return Math.toDegrees(meters
                / (EARTH_RADIUS_METERS * Math.cos(Math.toRadians(approximateLatitude))));
    }

    // Moves a location by the given distances in meters to the north and east
    private static LatLng offsetLatLng(LatLng location, double northOffsetMeters, double eastOffsetMeters) {
        // The longitude step uses the starting latitude. For example, moving (0, 0) by 709 m north
        // and 709 m east gives about (0.00638, 0.00638).
        double newLongitude = metersToLongitudeDegrees(eastOffsetMeters, location.latitude);
        double newLatitude = metersToLatitudeDegrees(northOffsetMeters);
        return new LatLng(
                location.latitude + newLatitude,
                location.longitude + newLongitude);
    }

    /**
     * Runs the membership request off the UI thread with parameters token (String), business id
     * (Long) and an optional key (String). A WeakReference keeps the task from holding the
     * activity, and the result arrives as a SyncResult carrying the business id from params[1].
     */
    private static class MembershipFetchTask extends AsyncTask<Object, Void, SyncResult> {
        private final WeakReference<AddMembership> activityRef;

        public MembershipFetchTask(AddMembership activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        protected SyncResult doInBackground(final Object... params) {
            // Every request from this client gets the token from params[0] as its Authorization
            // header.
            MembershipApi.MembershipApiBuilder builder = new MembershipApi.MembershipApiBuilder(
                    AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest request) {
                    request.getHeaders().setAuthorization((String) params[0]);
                }
            }).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl);
            MembershipApi api = builder.build();
            try {
                MembershipResponse apiResponse = null;
                // Only IOException is caught for the request with the key. A message containing
                // the no-matching-key text maps to WRONG_KEY, and any other I/O failure maps to
                // TECHNICAL_ISSUE. Other exception types reach the outer catch.
                if( params.length == 3)
                {
                    try {
                        apiResponse = api.addOrReactivateMembership((Long)params[1], 4).setPrivateKey((String)params[2]).execute();
                    }
                    catch (IOException exception) {
                        if( exception.getMessage() != null && exception.getMessage().contains("No matching key found for the private membership.") )
                            return new SyncResult(SyncResult.SyncStatus.WRONG_KEY, (Long)params[1]);
                        else
                            return new SyncResult(SyncResult.SyncStatus.TECHNICAL_ISSUE, (Long)params[1]);
                    }
                }
                else
                {
                    // The request without a key has no local catch, so any failure here goes to
                    // the outer catch and becomes TECHNICAL_ISSUE.
                    apiResponse = api.addOrReactivateMembership((Long) params[1], 4).execute();
                }

                // Status 3 returns PERSONAL_DATA_REQUIRED before anything is saved.
                if( apiResponse.getStatus() == 3 )
                    return new SyncResult(SyncResult.SyncStatus.PERSONAL_DATA_REQUIRED, (Long) params[1]);
                else {
                    // code stays 1 for a full sync and becomes 2 if the stores, stamps or rewards
                    // fetch throws. Image download failures never change it.
                    Integer code = 1;

                    // The membership is saved before the other fetches, so it stays stored even if
                    // the later steps only partly succeed.
                    MembershipDatabase.saveMembership(EntityMapper.toStampCardFromDetails(apiResponse.getMembership(), 0));

                    ApiClient.ApiClientBuilder clientBuilder = new ApiClient.ApiClientBuilder(
                            AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                        @Override
                        public void initialize(HttpRequest request) {
                            request.getHeaders().setAuthorization((String) params[0]);
                        }
                    }).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl);
                    ApiClient client = clientBuilder.build();

                    try {
                        StoreListResponse storesApiResponse = null;
                        // Uses the business id from the membership response, not params[1]. A null
                        // item list throws inside this try and counts as a partial failure, just
                        // like a network error.
                        storesApiResponse = client.stores(apiResponse.getMembership().getBusinessDTO().getId()).execute();
                        for (StoreEntity store : storesApiResponse.getItems()) {
                            MembershipDatabase.saveStore(EntityMapper.toStoreFromEntity(store), store.getId());
                        }
                    } catch (Exception ex) {
                        code = 2;
                    }

                    try {
                        StampListResponse stampsApiResponse = null;
                        stampsApiResponse = client.stamps(apiResponse.getMembership().getBusinessDTO().getId()).execute();
                        for (StampEntity stamp : stampsApiResponse.getItems()) {
                            MembershipDatabase.saveStamp(EntityMapper.toStampFromEntity(stamp), stamp.getId());
                        }
                    } catch (Exception ex) {
                        code = 2;
                    }

                    // Rewards are fetched only when the business type equals "Points_QR". A null
                    // type skips this step without changing code.
                    if (apiResponse.getMembership().getBusinessDTO().getType() != null && apiResponse.getMembership().getBusinessDTO().getType().equals("Points_QR")) {
                        try {
                            RewardListResponse rewardsApiResponse = null;
                            rewardsApiResponse = client.membershipRewardPointsByBusiness(apiResponse.getMembership().getBusinessDTO().getId()).execute();
                            for (RewardItem rewardEntity : rewardsApiResponse.getItems()) {
                                MembershipDatabase.saveReward(EntityMapper.toRewardFromItem(rewardEntity));
                            }
                        } catch (Exception ex) {
                            code = 2;
                        }
                    }

                    // Each image is stored only if its bytes decode to a bitmap. Otherwise null is
                    // stored for that business id. An IOException only logs an analytics event and
                    // leaves the stored value unchanged.
                    if (apiResponse.getMembership().getBusinessDTO().getBusinessBackgroundURL() != null) {
                        try {
                            byte[] stampcardBackground = null;
                            stampcardBackground = ImageByteDecoder.downloadBytes(apiResponse.getMembership().getBusinessDTO().getBusinessBackgroundURL());
                            if (stampcardBackground != null && BitmapFactory.decodeByteArray(stampcardBackground, 0, stampcardBackground.length) != null)
                                MembershipDatabase.setBackgroundImage(String.valueOf(apiResponse.getMembership().getBusinessDTO().getId()), stampcardBackground);
                            else
                                MembershipDatabase.setBackgroundImage(String.valueOf(apiResponse.getMembership().getBusinessDTO().getId()), null);
                        } catch (IOException e) {
                            Bundle bundle = new Bundle();
                            bundle.putString("IOException", e.getLocalizedMessage());
                            Telsarel.analytics.logEvent("HttpUtils_Issue", bundle);
                        }
                    }

                    // The logo follows the same rule as the background: decodable bytes are saved,
                    // anything else stores null, and an IOException is only logged.
                    if (apiResponse.getMembership().getBusinessDTO().getBusinessLogoURL() != null) {
                        try {
                            byte[] stampcardLogo = null;
                            stampcardLogo = ImageByteDecoder.downloadBytes(apiResponse.getMembership().getBusinessDTO().getBusinessLogoURL());
                            if (stampcardLogo != null && BitmapFactory.decodeByteArray(stampcardLogo, 0, stampcardLogo.length) != null)
                                MembershipDatabase.setLogoImage(String.valueOf(apiResponse.getMembership().getBusinessDTO().getId()), stampcardLogo);
                            else
                                MembershipDatabase.setLogoImage(String.valueOf(apiResponse.getMembership().getBusinessDTO().getId()), null);
                        } catch (IOException e) {
                            Bundle bundle = new Bundle();
                            bundle.putString("IOException", e.getLocalizedMessage());
                            Telsarel.analytics.logEvent("HttpUtils_Issue", bundle);
                        }
                    }

                    // The group button image follows the same save-or-null rule, keyed by the
                    // business id as a string.
                    if (apiResponse.getMembership().getBusinessDTO().getBusinessGroupImageUrl() != null) {
                        try {
                            byte[] stampcardGroupButton = null;
                            stampcardGroupButton = ImageByteDecoder.downloadBytes(apiResponse.getMembership().getBusinessDTO().getBusinessGroupImageUrl());
                            if (stampcardGroupButton != null && BitmapFactory.decodeByteArray(stampcardGroupButton, 0, stampcardGroupButton.length) != null)
                                MembershipDatabase.setGroupButtonImage(String.valueOf(apiResponse.getMembership().getBusinessDTO().getId()), stampcardGroupButton);
                            else
                                MembershipDatabase.setGroupButtonImage(String.valueOf(apiResponse.getMembership().getBusinessDTO().getId()), null);
                        } catch (IOException e) {
                            Bundle bundle = new Bundle();
                            bundle.putString("IOException", e.getLocalizedMessage());
                            Telsarel.analytics.logEvent("HttpUtils_Issue", bundle);
                        }
                    }

                    // Any failed fetch of stores, stamps or rewards gives SUCCESS_NOT_FULL_SYNC.
                    // The membership itself was saved either way.
                    if( code == 2 )
                        return new SyncResult(SyncResult.SyncStatus.SUCCESS_NOT_FULL_SYNC, (Long)params[1]);
                    else
                        return new SyncResult(SyncResult.SyncStatus.SUCCESS, (Long)params[1]);
                }

            } catch (Exception e) {
                // Report the failed endpoint call as an analytics event
                Bundle bundle = new Bundle();
                // Reached by any exception not caught above, including a null response or null
                // membership fields. It logs the analytics event and returns TECHNICAL_ISSUE.
                bundle.putString("API", "MembershipApi");
                bundle.putString("Function", "checkEligibility");
                Telsarel.analytics.logEvent("Endpoint_Timeout", bundle);

                return new SyncResult(SyncResult.SyncStatus.TECHNICAL_ISSUE, (Long)params[1]);
            }
        }

        /**
         * Runs on the UI thread and does nothing if the activity has already been collected.
         */
        protected void onPostExecute(SyncResult result) {
            AddMembership activity = activityRef.get();
            if (activity != null) {
                switch( result.getStatus() ) {
                    case SUCCESS:
                        activity.showSuccess();
                        break;
                    case SUCCESS_NOT_FULL_SYNC:
                        // Starts TaskUIService three times, each intent carrying one boolean
                        // extra, for stores, stamps and rewards. The success screen is then shown
                        // as for a full sync.
                        Intent serviceIntent = new Intent(activity, TaskUIService.class);
                        serviceIntent.putExtra("PullMembershipStores", true);
                        activity.startService(serviceIntent);

                        Intent serviceIntent2 = new Intent(activity, TaskUIService.class);
                        serviceIntent2.putExtra("PullMembershipStamps", true);
                        activity.startService(serviceIntent2);

                        Intent serviceIntent3 = new Intent(activity, TaskUIService.class);
                        serviceIntent3.putExtra("PullBusinessRewards", true);
                        activity.startService(serviceIntent3);

                        activity.showSuccess();
                        break;
                    // Home asks for the data; the details come back so the user can add again.
                    case PERSONAL_DATA_REQUIRED:
                        // Starts Home with the business id and the loginAndRequestData flag. This
                        // activity stays open with its form visible again, so the user can tap add
                        // afterwards.
                        Intent intent = new Intent( activity, Home.class);
                        intent.putExtra("businessID", result.getBusinessId());
                        intent.putExtra("loginAndRequestData", true);
                        activity.startActivity(intent);
                        activity.loadingLayout.setVisibility(View.GONE);
                        activity.scrollView.setVisibility(View.VISIBLE);
                        break;
                    case WRONG_KEY:
                        activity.showWrongKey();
                        break;
                    case TECHNICAL_ISSUE:
                        activity.showError();
                        break;
                    // Any other status also shows the error screen.
                    default:
                        activity.showError();
                }
            }
        }
    }

    /**
     * Fetches the business's stores using the token in params[0] and the business id in params[1].
     * An IOException returns null, which onPostExecute treats the same as an empty list.
     */
    private static class StoresFetchTask extends AsyncTask<Object, Void, StoreListResponse> {
        private final WeakReference<AddMembership> activityRef;

        public StoresFetchTask(AddMembership activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        protected StoreListResponse doInBackground(final Object... params) {
            ApiClient.ApiClientBuilder builder = new ApiClient.ApiClientBuilder(
                    AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest request) {
                    request.getHeaders().setAuthorization((String) params[0]);
                }
            }).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl);
            ApiClient api = builder.build();
            try {
                StoreListResponse response = api.stores((Long) params[1]).execute();
                return response;
            } catch (IOException e) {
                return null;
            }
        }

        protected void onPostExecute(StoreListResponse storeListResponse) {
            final AddMembership activity = activityRef.get();
            if (activity != null) {

                // A null or empty result shows the error screen, so a business with no stores
                // never reaches the form.
                if( storeListResponse != null && storeListResponse.getItems().size() > 0 ) {
                    // stores is filled before getMapAsync so that onMapReady sees the list. If the
                    // fragment is not found, onMapReady never runs and the loading layout stays
                    // visible.
                    activity.stores = storeListResponse.getItems();

                    WorkaroundMapFragment fragment = (WorkaroundMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.business_map_fragment);

                    if (fragment != null) {
                        fragment.getMapAsync(activity);
                        fragment.setTouchListener(new WorkaroundMapFragment.TouchListener() {
                            @Override
                            public void onTouch() {
                                // Stops the ScrollView from taking touch events while the map is
                                // touched, so drags reach the map instead of scrolling the page.
                                activity.scrollView.requestDisallowInterceptTouchEvent(true);

                            }
                        });
                    }
                }
                else
                    activity.showError();
            }
        }
    }

    /**
     * Downloads the logo off the UI thread and returns its bytes only when they decode to a
     * bitmap. Any other outcome returns null.
     */
    private static class LogoLoadTask extends AsyncTask<String, Void, byte[]> {
        private final WeakReference<AddMembership> activityRef;

        public LogoLoadTask(AddMembership activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        protected byte[] doInBackground(final String... params) {
            byte[] response = null;

            // A null URL returns null without any network access.
            if( params[0] != null ) {
                try {
                    byte[] image = ImageByteDecoder.downloadBytes(params[0]);
                    if (image != null && BitmapFactory.decodeByteArray(image, 0, image.length) != null) {
                        response = image;
                    }
                } catch (IOException ex) {
                    // The exception is reported to Crashlytics and the result stays null, so the
                    // placeholder is shown.
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }

            return response;
        }

        protected void onPostExecute(byte[] image) {
            final AddMembership activity = activityRef.get();
            if (activity != null) {
                if(image != null) {
                    // The bytes are decoded a second time here on the UI thread. The background
                    // color comes from the business_background_color extra, or the default when
                    // the extra is missing. Color.parseColor throws IllegalArgumentException for a
                    // string it cannot parse.
                    activity.backgroundImage.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
                    if(activity.getIntent().getExtras().getString("business_background_color") == null)
                        activity.backgroundLayout.setBackgroundColor(Color.parseColor("#00242d"));
                    else
                        activity.backgroundLayout.setBackgroundColor(Color.parseColor(activity.getIntent().getExtras().getString("business_background_color")));
                }
                else
                    activity.backgroundImage.setImageResource(R.drawable.progress_animation);
            }
        }
    }

    /**
     * Earth radius in meters, used by the two meter-to-degree conversions. As a static constant it
     * can be used by the methods above it.
     */
    private static final double EARTH_RADIUS_METERS = 6366198.0;
}
