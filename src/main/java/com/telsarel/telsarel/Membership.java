/*
 * Shows one membership's business details and lets the user change its notification limit.
 * onCreate fills the header, image, optional message and description from intent extras, then
 * LoadBusinessesTask reads the business's stores from MembershipDatabase. When there are stores it
 * requests the map, and onMapReady adds one marker per store, fits the camera around them and
 * shows a store's contact details when its marker is tapped. Moving the seek bar saves the limit
 * through SaveNotificationLimitTask, and leaving returns RESULT_OK with updated extras only after
 * a successful save.
 */
package com.telsarel.telsarel;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;
import com.telsarel.telsarel.providers.ResizableImageView;
import com.telsarel.telsarel.providers.WorkaroundMapFragment;
import com.telsarel.telsarel.utilities.TaskUIService;

import app.data.MembershipDatabase;
import app.data.Store;
import app.mapper.LocalStore;
import app.mapper.UserPreferences;

import java.lang.ref.WeakReference;
import java.util.List;

public class Membership extends AppCompatActivity implements OnMapReadyCallback {
    LocalStore dataHelper;
    Intent resultIntent;

    /**
     * Accumulates every marker position, plus the user's location and two padding points once the
     * map loads, to compute the camera bounds.
     */
    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
    LinearLayout loadingLayout;
    CardView contactCard;
    ScrollView scrollView;
    SeekBar notificationSeekBar;
    /**
     * The launching intent's extras, copied into the result intent after each save.
     */
    Bundle extras;
    /**
     * Becomes true after the first successful save and is never reset. On exit it decides between
     * RESULT_OK and RESULT_CANCELED.
     */
    boolean resultChanged = false;
    /**
     * Store list whose positions match the integer tag on each map marker.
     */
    List<Store> businesses;

    private GoogleMap map;
    /**
     * Earth radius in meters, used to turn meter offsets into degrees.
     */
    private static final double EARTH_RADIUS = 6366198;

    /**
     * Loads one business's stores in the background; the only parameter is the business id. A
     * WeakReference lets the activity be collected while the query runs, and in that case the
     * result is ignored.
     */
    private static class LoadBusinessesTask extends AsyncTask<Long, Void, List<Store>> {
        private final WeakReference<Membership> activityRef;

        public LoadBusinessesTask(Membership context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected List<Store> doInBackground(Long... input) {
            return MembershipDatabase.getStores(input[0]);
        }

        @Override
        protected void onPostExecute(List<Store> query) {
            Membership activity = activityRef.get();
            if (activity != null) {
                // With stores, the screen stays in its loading state until onMapReady reveals it.
                // With none, or a null list, the contact card is hidden and the content is shown
                // at once without markers.
                if (query != null && query.size() > 0) {
                    activity.businesses = query;
                    // Disable scrollview scrolling on inner scroll
                    WorkaroundMapFragment mapFragment = (WorkaroundMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.business_map_fragment);
                    mapFragment.getMapAsync(activity);
                    // Called on each map touch. requestDisallowInterceptTouchEvent lasts only for
                    // the current gesture, so it is requested again on every touch.
                    mapFragment.setTouchListener(new WorkaroundMapFragment.TouchListener() {
                        @Override
                        public void onTouch() {
                            activity.scrollView.requestDisallowInterceptTouchEvent(true);
                        }
                    });
                } else {
                    activity.contactCard.setVisibility(View.GONE);
                    activity.loadingLayout.setVisibility(View.GONE);
                    activity.scrollView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Saves the notification limit in the background. params[0] is the Integer limit and params[1]
     * is the Long membership id, and the casts fail if the order or types differ.
     */
    private static class SaveNotificationLimitTask extends AsyncTask<Object, Void, Integer> {
        private final WeakReference<Membership> activityRef;

        public SaveNotificationLimitTask(Membership context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected Integer doInBackground(Object... params) {
            // A return value below 1 from setNotificationsLimit counts as failure and is reported
            // as -1; otherwise the saved limit itself is returned. For example, saving 3 returns
            // 3, or -1 if the call returns 0.
            if (MembershipDatabase.setNotificationsLimit((Long) params[1], (Integer) params[0]) < 1) {
                return -1;
            } else {
                return (Integer) params[0];
            }
        }

        @Override
        protected void onPostExecute(Integer results) {
            Membership activity = activityRef.get();
            if (activity != null) {
                // A fresh result intent is built on every save, starting from the original extras.
                // It carries the launch data plus, on success, the newest notifications_limit.
                activity.resultIntent = new Intent();
                activity.resultIntent.putExtras(activity.extras);
                // On success the change is marked, TaskUIService is started with
                // SendMembershipChanges, and a toast confirms it. On failure only a toast is
                // shown.
                if (results != -1) {
                    activity.resultIntent.putExtra("notifications_limit", results);
                    activity.resultChanged = true;
                    Intent intent = new Intent(activity, TaskUIService.class);
                    intent.putExtra("SendMembershipChanges", true);
                    activity.startService(intent);
                    Toast.makeText(activity, activity.getString(R.string.changes_made), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity, activity.getString(R.string.changes_not_made), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Starts from the limit in the extras, which is 0 if absent. It saves only when the user
     * releases the thumb, so one drag from 2 to 7 issues a single save of 7 rather than one per
     * step.
     */
    public void setupNotificationSeekBar() {
        notificationSeekBar = findViewById(R.id.notification_seekBar);
        notificationSeekBar.setProgress(extras.getInt("notifications_limit"));
        notificationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Argument order must stay limit first and id second to match the casts in
                // SaveNotificationLimitTask.
                new SaveNotificationLimitTask(Membership.this).execute(seekBar.getProgress(), extras.getLong("_id"));
            }
        });
    }

    /**
     * Shared by the on-screen back control and onBackPressed, which passes null for the view.
     */
    public void click_go_back(View v) {
        if (!resultChanged) {
            setResult(RESULT_CANCELED, null);
            finish();
        } else {
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    /**
     * The loading layout is shown and the scroll view hidden until the stores load, so the page is
     * revealed only once its content is ready.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_membership);
        // Opens the database before LoadBusinessesTask or a save uses it; onDestroy closes the
        // same instance.
        MembershipDatabase.getInstance().getDatabase();
        extras = getIntent().getExtras();
        dataHelper = new LocalStore(getApplicationContext());
        contactCard = findViewById(R.id.contact_cardView);
        loadingLayout = findViewById(R.id.loading_linearLayout);
        loadingLayout.setVisibility(View.VISIBLE);
        scrollView = findViewById(R.id.scrollView);
        scrollView.setVisibility(View.GONE);

        TextView t = findViewById(R.id.business_title);
        t.setText(extras.getString("business_business_name"));

        ResizableImageView imageView = findViewById(R.id.business_image_imageView);
        byte[] business_background_blob = extras.getByteArray("local_business_background_blob");

        // A stored image blob takes priority. Without one, Picasso loads the background URL and
        // shows the progress animation until the image arrives.
        if (business_background_blob != null) {
            Bitmap bmp = BitmapFactory.decodeByteArray(business_background_blob, 0, business_background_blob.length);
            imageView.setImageBitmap(bmp);
        } else {
            Picasso.get()
                    .load(extras.getString("business_business_background_url"))
                    .placeholder(R.drawable.progress_animation)
                    .into(imageView);
        }

        // The message card appears only when the launching intent has a Message extra.
        if (extras.containsKey("Message")) {
            findViewById(R.id.message_cardView).setVisibility(View.VISIBLE);
            t = findViewById(R.id.message_legend_textView);
            t.setText(extras.getString("Message"));
        } else {
            findViewById(R.id.message_cardView).setVisibility(View.GONE);
        }
        t = findViewById(R.id.place_description);
        t.setText(extras.getString("business_business_description"));

        setupNotificationSeekBar();

        // The store lookup uses business_id, while the notification save uses _id.
        new LoadBusinessesTask(Membership.this).execute(extras.getLong("business_id"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        MembershipDatabase.getInstance().close();
    }

    /**
     * The map is requested only after LoadBusinessesTask finds stores, so businesses is non-empty
     * when this runs.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                TextView mContactTextView = findViewById(R.id.contact_details_textView);
                // The tag is the store's index in businesses, set when its marker was added below.
                Store office = businesses.get((Integer) marker.getTag());

                // Builds the details line by line, skipping any field that is null or "-" and
                // adding a newline only between present fields. With an address and an email but
                // phone "-", the text is the address line, a newline, then the email line.
                String contact_details = "";
                if (office.getAddress() != null && !office.getAddress().equals("-")) {
                    contact_details = String.format(getResources().getString(R.string.address), office.getAddress());
                }
                if (office.getPhone() != null && !office.getPhone().equals("-")) {
                    if (!contact_details.equals("")) {
                        contact_details += "\n" + String.format(getResources().getString(R.string.phone), office.getPhone());
                    } else {
                        contact_details = String.format(getResources().getString(R.string.phone), office.getPhone());
                    }
                }
                if (office.getEmail() != null && !office.getEmail().equals("-")) {
                    if (!contact_details.equals("")) {
                        contact_details += "\n" + String.format(getResources().getString(R.string.email), office.getEmail());
                    } else {
                        contact_details = String.format(getResources().getString(R.string.email), office.getEmail());
                    }
                }
                if (office.getWebsite() != null && !office.getWebsite().equals("-")) {
                    if (!contact_details.equals("")) {
                        contact_details += "\n" + String.format(getResources().getString(R.string.website), office.getWebsite());
                    } else {
                        contact_details = String.format(getResources().getString(R.string.website), office.getWebsite());
                    }
                }

                mContactTextView.setText(contact_details);

                // Posted so the scroll runs after the new text is laid out, which brings the
                // contact card fully into view.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });
                // Returning false keeps the map's default marker behaviour of opening the info
                // window and centring on the marker.
                return false;
            }
        });

        // tag_index counts in list order, so marker tags 0, 1 and 2 map back to businesses.get(0),
        // get(1) and get(2).
        int tag_index = 0;
        for (Store office : businesses) {
            Marker marker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(office.getLatitude(), office.getLongitude()))
                    .title(getIntent().getExtras().getString("business_business_name"))
                    .snippet(office.getName()));
            marker.setTag(tag_index);
            boundsBuilder.include(marker.getPosition());
            tag_index++;
        }
        // The content is revealed only now, after every marker exists.
        loadingLayout.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);

        contactCard.setVisibility(View.VISIBLE);

        // Move camera to show all markers and locate user
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // The user's position is added only when both coordinates are non-zero. A zero
                // latitude or a zero longitude alone leaves it out.
                if (UserPreferences.getInstance().getLatitude() != 0 && UserPreferences.getInstance().getLongitude() != 0) {
                    boundsBuilder.include(new LatLng(
                            UserPreferences.getInstance().getLatitude(),
                            UserPreferences.getInstance().getLongitude()));
                }
                // Points 709 m north-east and south-west of the centre widen the bounds to at
                // least about 1.4 km across, so a single store is not shown at maximum zoom. 709 m
                // is 709 / 6366198 ≈ 1.114e-4 rad ≈ 0.00638° of latitude; at latitude 60° the
                // longitude offset doubles to about 0.0128°.
                LatLng center = boundsBuilder.build().getCenter();
                LatLng northEast = offsetLatLng(center, 709.0, 709.0);
                LatLng southWest = offsetLatLng(center, -709.0, -709.0);
                boundsBuilder.include(southWest);
                boundsBuilder.include(northEast);

                // The 50 dp padding is converted to pixels for the screen density. The camera move
                // waits for onMapLoaded so the map has a size to fit the bounds into.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                        getResources().getDisplayMetrics()));
                map.moveCamera(cu);
                // setMyLocationEnabled throws SecurityException without location permission. The
                // exception is swallowed, so the map still shows the stores, just without the
                // location layer.
                try {
                    map.setMyLocationEnabled(true);
                } catch (SecurityException e) {

                }
            }
        });
    }

    /**
     * Arc length divided by radius gives the angle in radians, which is then converted to degrees;
     * 1000 m gives about 0.0090°.
     */
    private static double metersToLatDegrees(double meters) {
        return Math.toDegrees(meters / EARTH_RADIUS);
    }


    /**
     * Change a distance in meters to a distance in lng (longitude) degrees.
     * @param meters the distance on a great circle on the earth between two points
     *               with the same latitude.
     * @param startLat the latitude at which the distance between meridians is measured.
     * @return the distance between the meridians at that latitude in degrees.
     */
    private static double metersToLngDegrees(double meters, double startLat) {
        // A circle of latitude has radius R·cos(lat), so the same distance in meters spans more
        // degrees of longitude farther from the equator. At 60° cos is 0.5 and the result doubles;
        // near the poles cos approaches 0 and the result grows without bound.
        double radiusOfCircle = (EARTH_RADIUS * (Math.cos(Math.toRadians(startLat))));
        return Math.toDegrees(meters / radiusOfCircle);
    }

    /**
     * Returns the LatLng which lies the given northMeters, eastMeters from start.
     */
    private static LatLng offsetLatLng(LatLng start, double northMeters,
                                      double eastMeters) {
        // The latitude offset does not depend on position, while the longitude offset uses the
        // starting latitude. Nothing is wrapped here; LatLng itself clamps latitude to ±90 and
        // wraps longitude into the ±180 range.
        double latOffset = metersToLatDegrees(northMeters);
        double lngOffset = metersToLngDegrees(eastMeters, start.latitude);

        double newLat = start.latitude + latOffset;
        double newLng = start.longitude + lngOffset;

        return new LatLng(newLat, newLng);
    }

    /**
     * Routes the back key through click_go_back so it returns the same result as the on-screen
     * back control.
     */
    @Override
    public void onBackPressed() {
        click_go_back(null);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
