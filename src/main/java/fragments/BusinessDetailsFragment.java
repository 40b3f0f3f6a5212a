/*
 * Shows the stores of one business on a map with their contact details, and lets the user delete
 * their membership with that business. onCreateView reads the host activity's intent extras, shows
 * the loading layout and starts LoadPlacesTask. That task loads the stores for business_id from
 * the local database, keeps them in places and requests the map. onMapReady then adds one marker
 * per store and fits the camera once the map has loaded. The delete link gets an auth token, asks
 * for confirmation in a dialog and runs MembershipCheckTask, which calls the membership API and
 * switches to the success or error layout.
 */
package fragments;

import app.data.MembershipDatabase;
import app.data.Store;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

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
import com.telsarel.telsarel.Home;
import com.telsarel.telsarel.R;
import com.telsarel.telsarel.Telsarel;
import com.telsarel.telsarel.providers.WorkaroundMapFragment;
import com.telsarel.telsarel.utilities.AuthTokenHelper;

import java.lang.ref.WeakReference;
import java.util.List;

import events.BusinessChangedEvent;
import de.greenrobot.event.EventBus;
import api.MembershipApi;
import app.api.model.MembershipDetails;

/**
 * A fragment containing a geographical location map of the supplied location.
 */
public class BusinessDetailsFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Set in onMapReady and used again by the onMapLoaded callback to move the camera.
     */
    private GoogleMap map;
    /**
     * Stores in the same order as the marker tags, so a marker's tag is its index here; it must be
     * assigned before the map is requested, because onMapReady iterates it.
     */
    List<Store> places;
    TextView deleteMembershipText;
    ScrollView scrollView;
    LinearLayout loadingLayout;
    LinearLayout messageLayout;
    LinearLayout successLayout;
    /**
     * Shared between onMapReady, which adds every marker position, and onMapLoaded, which adds the
     * user's location and two padding corners before building.
     */
    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
    /**
     * Inflated in onCreateView; every later findViewById goes through it, so the other methods
     * rely on onCreateView having run.
     */
    View rootView;



    /**
     * Divides by the radius of the circle of latitude (EARTH_RADIUS times the cosine of the
     * latitude), so one meter spans more longitude degrees away from the equator. At 60 degrees
     * the cosine is 0.5, so 709 m gives 709 / 3183099 × 57.2958 ≈ 0.01276 degrees. Near the poles
     * the divisor approaches zero and the result grows without bound.
     */
    private static double metersToLongitudeDegrees(double distance, double latitude) {
        double EARTH_RADIUS = 6366198;

        double latRad = Math.toRadians(latitude);

        double radiansToDegrees = 180.0 / Math.PI;

        double r = EARTH_RADIUS * Math.cos(latRad);
        return distance / r * radiansToDegrees;

    }
    /**
     * Uses the full radius, so the result does not depend on position; 709 m gives 709 / 6366198 ×
     * 57.2958 ≈ 0.00638 degrees.
     */
    private static double metersToLatitudeDegrees(double distance) {
        double EARTH_RADIUS = 6366198;
        double radiansToDegrees = 180.0 / Math.PI;

        return distance / EARTH_RADIUS * radiansToDegrees;
    }

    /**
     * A positive first offset raises the latitude and a positive second offset raises the
     * longitude. Both conversions use the latitude of startPos, so from (0, 0) the offsets (709,
     * 709) give about (0.00638, 0.00638).
     */
    private static LatLng offsetLatLng(LatLng startPos, double southMeters, double eastMeters) {
        double longitudeOffset = metersToLongitudeDegrees(eastMeters, startPos.latitude);
        double latitudeOffset = metersToLatitudeDegrees(southMeters);

        return new LatLng(startPos.latitude + latitudeOffset, startPos.longitude + longitudeOffset);
    }

    /**
     * Builds one line per field that is present, in the order address, phone, email, website,
     * opening times, each formatted through its string resource and joined with newlines. For
     * example, an address of null, a phone of "123" and an email of "-" yield only the phone line.
     * Returns an empty string if no field qualifies.
     */
    private String buildContactDetails(Store place){
        String contactDetails = "";

        // A value of "-" is treated as absent, just like null.
        if(place.getAddress() != null && !place.getAddress().equals("-")){
            contactDetails = String.format(getResources().getString(R.string.address), place.getAddress());
        }

        if(place.getPhone() != null && !place.getPhone().equals("-")){
            // The first line written gets no leading newline; every later line is prefixed with
            // one.
            if(!contactDetails.equals(""))
                contactDetails = contactDetails + "\n" + String.format(getResources().getString(R.string.phone), place.getPhone());
            else
                contactDetails = String.format(getResources().getString(R.string.phone), place.getPhone());
        }

        if(place.getEmail() != null && !place.getEmail().equals("-")){
            if(!contactDetails.equals(""))
                contactDetails = contactDetails + "\n" + String.format(getResources().getString(R.string.email), place.getEmail());
            else
                contactDetails = String.format(getResources().getString(R.string.email), place.getEmail());
        }

        if(place.getWebsite() != null && !place.getWebsite().equals("-")){
            if(!contactDetails.equals(""))
                contactDetails = contactDetails + "\n" + String.format(getResources().getString(R.string.website), place.getWebsite());
            else
                contactDetails = String.format(getResources().getString(R.string.website), place.getWebsite());
        }

        if(place.getOpeningTimes() != null && !place.getOpeningTimes().equals("-")){
            if(!contactDetails.equals(""))
                contactDetails = contactDetails + "\n" + String.format(getResources().getString(R.string.openingtimes), place.getOpeningTimes());
            else
                contactDetails = String.format(getResources().getString(R.string.openingtimes), place.getOpeningTimes());
        }


        return contactDetails;
    }

    /**
     * Hides the scroll view, the loading layout and the message layout, and shows only the success
     * layout. It needs rootView and the host activity's extras, so it must run while the fragment
     * is attached and has a view.
     */
    public void showMembershipDeleted(){
        scrollView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        successLayout.setVisibility(View.VISIBLE);
        messageLayout.setVisibility(View.GONE);
        TextView message = (TextView) rootView.findViewById(R.id.success_textView);
        Bundle businessExtras = getActivity().getIntent().getExtras();
        // The intent extras must contain business_business_name for the message to name the
        // business.
        message.setText(String.format(getResources().getString(R.string.membership_deleted), businessExtras.getString("business_business_name")));

        TextView backButton = rootView.findViewById(R.id.home_button_textView);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens Home as a new activity; this fragment's activity is not finished here.
                Intent homeIntent = new Intent(getActivity(), Home.class);
                startActivity(homeIntent);
            }
        });
    }

    /**
     * Hides the loading layout and the scroll view and shows the technical-issue text in the
     * message layout; the success layout's visibility is left as it is.
     */
    public void showError(){
        loadingLayout.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);
        messageLayout.setVisibility(View.VISIBLE);
        TextView text = (TextView) rootView.findViewById(R.id.message_textView);
        text.setText(getActivity().getResources().getString(R.string.tech_issue));
    }


    @Override
    public void onMapReady(GoogleMap map) {
        // The field is stored so the onMapLoaded callback below can move the camera.
        this.map = map;
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                TextView contactDetails = (TextView) rootView.findViewById(R.id.contact_details_textView);
                // The tag is the store's index in places, set in the loop below.
                int posY = (int) marker.getTag();

                Store place = places.get(posY);
                contactDetails.setText(buildContactDetails(place));
                // Posted rather than called directly, so the scroll runs on a later UI-thread
                // pass, after setText has had a chance to re-measure the details.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
                // Returning false lets the map's default marker behaviour run as well: it centres
                // the camera on the marker and opens its info window.
                return false;
            }
        });
        int i = 0;
        for(Store place : places){
            Marker m = this.map.addMarker(new MarkerOptions()
                    .position(new LatLng(place.getLatitude(), place.getLongitude()))
                    .title(getActivity().getIntent().getExtras().getString("business_business_name"))
                    .snippet(place.getName()));
            m.setTag(i);
            // Only the first store's info window opens at start, which matches the details
            // LoadPlacesTask shows first.
            if(i == 0)
                m.showInfoWindow();
            boundsBuilder.include(m.getPosition());
            i++;
        }

        // newLatLngBounds with only a padding needs the map view to have been laid out, which
        // holds once onMapLoaded fires.
        this.map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                CameraUpdate cameraUpdate;
                // A coordinate of zero is taken as unset, so the user's position is added only
                // when both values are non-zero.
                if(app.mapper.UserPreferences.getInstance().getLatitude() != 0 && app.mapper.UserPreferences.getInstance().getLongitude() != 0){
                    boundsBuilder.include(new LatLng(app.mapper.UserPreferences.getInstance().getLatitude(),
                            app.mapper.UserPreferences.getInstance().getLongitude()));
                }
                LatLngBounds bounds = boundsBuilder.build();
                // Adds corners 709 m north-east and 709 m south-west of the current centre. The
                // bounds therefore span at least about 1418 m in each direction, even when there
                // is a single store, which keeps the zoom from going too close.
                LatLng bl = offsetLatLng(bounds.getCenter(), 709, 709);
                LatLng tr = offsetLatLng(bounds.getCenter(), -709, -709);
                boundsBuilder.include(tr);
                boundsBuilder.include(bl);
                // Converts 50 dp to pixels; on a screen with density 2.0 this gives 100 px.
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), padding);

                map.moveCamera(cameraUpdate);

                try {
                    map.setMyLocationEnabled(true);
                }
                catch (SecurityException se) {
                    // Location permission not granted; the map works without it
                }
            }
        });
    }

    /**
     * Takes no arguments; the fragment reads business_id, business_business_name and
     * business_business_description from the host activity's intent instead.
     */
    public static BusinessDetailsFragment newInstance() {
        BusinessDetailsFragment fragment = new BusinessDetailsFragment();
        return fragment;
    }


    /**
     * Static, with only a weak reference, so a pending load does not keep a destroyed fragment in
     * memory; onPostExecute does nothing if the fragment has been collected.
     */
    private static class LoadPlacesTask extends AsyncTask<Long, Void, List<Store>> {

        private final WeakReference<BusinessDetailsFragment> activityRef;

        public LoadPlacesTask(BusinessDetailsFragment context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected List<Store> doInBackground(Long ... params){
            // params[0] is the business id passed from onCreateView.
            return MembershipDatabase.getStores(params[0]);
        }

        protected void onPostExecute(List<Store> storeRecords) {
            final BusinessDetailsFragment businessFragment = activityRef.get();
            if (businessFragment != null) {

                if(storeRecords != null && storeRecords.size() > 0) {
                    // Must be set before getMapAsync, because onMapReady iterates places and
                    // indexes it with marker tags.
                    businessFragment.places = storeRecords;

                    WorkaroundMapFragment mapFragment =
                            (WorkaroundMapFragment) businessFragment.
                                    getChildFragmentManager().findFragmentById(R.id.business_map_fragment);
                    // This fragment is the OnMapReadyCallback, so the marker setup in onMapReady
                    // runs once the map is ready.
                    mapFragment.getMapAsync(businessFragment);
                    mapFragment.setTouchListener(new WorkaroundMapFragment.TouchListener() {
                        @Override
                        public void onTouch() {
                            // Stops the enclosing ScrollView from taking the touch, so dragging
                            // inside the map pans the map instead of scrolling the page.
                            businessFragment.scrollView.requestDisallowInterceptTouchEvent(true);
                        }
                    });
                    TextView storeDetailsTextView = (TextView) businessFragment.rootView.findViewById(R.id.contact_details_textView);

                    // The details of the first store are shown until a marker is clicked.
                    Store firstStore = storeRecords.get(0);
                    String contactDetails = businessFragment.buildContactDetails(firstStore);

                    storeDetailsTextView.setText(contactDetails);
                    businessFragment.loadingLayout.setVisibility(View.GONE);
                    businessFragment.scrollView.setVisibility(View.VISIBLE);
                }else{
                    businessFragment.loadingLayout.setVisibility(View.GONE);
                    businessFragment.scrollView.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    /**
     * Wires the delete link to a two-step flow: get a token, then show a confirmation dialog. If
     * getting a token fails, showError replaces the content.
     */
    public void setupDeleteButton(){
        deleteMembershipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                    @Override
                    public void onToken(String token) {
                        Dialog alert = new Dialog(getActivity());
                        alert.setContentView(R.layout.remove_membership_pop_up);
                        // The dialog cannot be dismissed with Back or an outside tap; only the yes
                        // or no buttons close it.
                        alert.setCancelable(false);
                        alert.show();
                        TextView yesButton = (TextView) alert.findViewById(R.id.btn_yes);
                        TextView noButton = (TextView)  alert.findViewById(R.id.btn_no);
                        TextView title = (TextView) alert.findViewById(R.id.remove_membership_title);
                        TextView message = (TextView) alert.findViewById(R.id.remove_membership_message);

                        title.setText(getResources().getString(R.string.delete_membership_title));
                        message.setText(getResources().getString(R.string.delete_membership_message));

                        yesButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A new token is requested at the moment of confirmation, and this
                                // one is the token passed to the delete task.
                                AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                                    @Override
                                    public void onToken(String token) {
                                        // The delete runs in the background and the dialog closes
                                        // at once, before the server answers. The change event is
                                        // posted once the delete has succeeded.
                                        new MembershipCheckTask(BusinessDetailsFragment.this).execute(token, getActivity().
                                                getIntent().getExtras().getLong("business_id"));
                                        alert.dismiss();
                                    }

                                    @Override
                                    public void onError() {
                                        // If the confirm-time token cannot be obtained, the error
                                        // view is shown and the dialog stays open.
                                        showError();
                                    }
                                });

                            }
                        });

                        noButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alert.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onError() {
                        showError();
                    }
                });


            }
        });
    }

    /**
     * Calls the membership delete endpoint off the UI thread. It returns 1 on success and 0 on any
     * exception, and onPostExecute maps these codes to the success or error view.
     */
    private static class MembershipCheckTask extends AsyncTask<Object, Void, Integer> {

        private final WeakReference<BusinessDetailsFragment> activityRef;

        public MembershipCheckTask(BusinessDetailsFragment context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected Integer doInBackground(final Object... params){
            MembershipApi.MembershipApiBuilder builder = new MembershipApi.MembershipApiBuilder(
                    AndroidHttp.newCompatibleTransport(),
                    new GsonFactory(),
                    new HttpRequestInitializer() {
                        @Override
                        public void initialize(HttpRequest httpRequest) {
                            // params[0] is the auth token string, sent as the Authorization header
                            // of every request this API object makes.
                            httpRequest.getHeaders().setAuthorization((String)params[0]);
                        }
                    }
            );


            MembershipApi api = builder.setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();
            try {
                // params[1] is the business id as a Long; the returned details are saved to the
                // local database with 0 passed to the mapper.
                MembershipDetails cr = api.deleteMembership((Long) params[1]).execute();
                MembershipDatabase.saveMembership(app.mapper.EntityMapper.toStampCardFromDetails(cr, 0));
                return 1;
            }catch (Exception e)
            {

                // Any exception, from the network call or from saving locally, is logged as an
                // analytics event named Endpoint_Timeout and turned into 0.
                Bundle bundle = new Bundle();
                bundle.putString("API", "MembershipApi");
                bundle.putString("Function", "checkEligibility");

                Telsarel.analytics.logEvent("Endpoint_Timeout", bundle);
                return 0;
            }
        }

        protected void onPostExecute(Integer result) {
            // The change event is posted even when the fragment has already been collected, so
            // other listeners still learn of the deletion.
            if (result == 1)
                EventBus.getDefault().post(new BusinessChangedEvent(""));
            final BusinessDetailsFragment businessDetailsFragment = activityRef.get();
            if (businessDetailsFragment != null) {
                switch(result) {
                    case 0:
                        businessDetailsFragment.showError();
                        break;
                    case 1:
                       businessDetailsFragment.showMembershipDeleted();
                        break;
                    default:
                        businessDetailsFragment.showError();
                        break;
                }
            }
        }

    }

    @Override
    public void onAttach( Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_info, container, false);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.loading_linearLayout);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        deleteMembershipText = (TextView) rootView.findViewById(R.id.delete_membership);
        messageLayout = (LinearLayout) rootView.findViewById(R.id.message_linearLayout);
        successLayout = (LinearLayout) rootView.findViewById(R.id.success_linearLayout);
        messageLayout.setVisibility(View.GONE);
        successLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);

        TextView description = (TextView) rootView.findViewById(R.id.place_description);
        // The host activity's intent must carry extras, since both the description and the
        // business_id used below are read from it.
        Bundle businessExtras = getActivity().getIntent().getExtras();
        description.setText(businessExtras.getString("business_business_description"));

        // Started only after every view field is assigned, because the task's onPostExecute uses
        // them.
        new LoadPlacesTask(this).execute(getActivity().getIntent().getExtras().getLong("business_id"));

        setupDeleteButton();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
