/*
 * Abstract base for map screens. onCreate inflates the layout, wires the invite and list buttons
 * and requests the map asynchronously. onMapReady then styles the map, enables the location layer
 * when permitted, centers the camera from the intent, and hands off to the subclass's
 * initMapContent. Without a connection the map is never shown; a message screen with a back button
 * appears instead. getMap returns null until onMapReady has stored the map.
 */
package com.telsarel.telsarel;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import com.aniket.mutativefloatingactionbutton.MutativeFab;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.telsarel.telsarel.utilities.CheckInternetUtility;

public abstract class ClusterMapActivity extends FragmentActivity implements OnMapReadyCallback {

    ConstraintLayout membershipsDetailsLayout, membershipMainLayout;
    RelativeLayout mapFragmentContainer;
    ImageButton filterButton;
    LinearLayout messageLayout;
    MutativeFab inviteFab, listViewFab;
    private GoogleMap map;

    /**
     * Hides the map, filter button and main content. The message button closes the activity with
     * RESULT_OK.
     */
    public void showTechError() {
        filterButton.setVisibility(View.GONE);
        mapFragmentContainer.setVisibility(View.GONE);
        membershipMainLayout.setVisibility(View.GONE);
        messageLayout.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.message_textView)).setText(getResources().getString(R.string.tech_issue));
        ((TextView) findViewById(R.id.message_button_textView)).setText(getResources().getString(R.string.back));
        findViewById(R.id.message_button_textView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Closes the activity with RESULT_OK, like the message button in showTechError.
     */
    public void click_go_back(View view) {
        setResult(RESULT_OK);
        finish();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_by_map);
        mapFragmentContainer = (RelativeLayout) findViewById(R.id.map_fragment);
        membershipsDetailsLayout = (ConstraintLayout) findViewById(R.id.memberships_details);
        messageLayout = (LinearLayout) findViewById(R.id.message_linearLayout);
        membershipMainLayout = (ConstraintLayout) findViewById(R.id.membership_main_ConstraintLayout);
        filterButton = (ImageButton) findViewById(R.id.filter_image_button);
        inviteFab = (MutativeFab) findViewById(R.id.facebook_invite_businesses);
        listViewFab = (MutativeFab) findViewById(R.id.list_view_button);
        // The map container stays hidden until onMapReady confirms a connection.
        mapFragmentContainer.setVisibility(View.GONE);
        filterButton.setVisibility(View.VISIBLE);
        setupInviteButton();
        // The list button closes the activity without setting a result.
        listViewFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setupMap();

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Connectivity is checked only when the map arrives. When offline, the map is not stored,
        // so getMap keeps returning null.
        if (CheckInternetUtility.isOnline(this)) {
            map = googleMap;
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style));
            mapFragmentContainer.setVisibility(View.VISIBLE);
            // The location layer is turned on only if fine location permission is already granted;
            // onResume repeats this check after a later grant.
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                map.setMyLocationEnabled(true);
            }
            // The intent must carry extras. A value of 0.0 for either latitude or longitude skips
            // centering; otherwise the camera animates there at zoom 15.
            if (getIntent().getExtras().getDouble("latitude") != 0.0 && getIntent().getExtras().getDouble("longitude") != 0.0) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(getIntent().getExtras().getDouble("latitude"), getIntent().getExtras().getDouble("longitude")), 15f));
            }
            // Subclass content is added only after the map is stored and its container is shown.
            initMapContent();
        } else {
            showTechError();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume once the map exists, picking up a permission granted while the
        // activity was in the background.
        if (map != null && (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            map.setMyLocationEnabled(true);
        }
    }


    /**
     * Requires a SupportMapFragment with id map in the layout; its callback is onMapReady.
     */
    private void setupMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

    }

    /**
     * Called from onMapReady only when online, at which point getMap is non-null.
     */
    protected abstract void initMapContent();

    protected GoogleMap getMap() {
        return map;
    }

    /**
     * Copies all of this activity's intent extras into the invite screen's intent, so this
     * activity's intent must carry extras.
     */
    public void setupInviteButton(){
        inviteFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent createBusinessIntent = new Intent(ClusterMapActivity.this, InviteBusinesses.class);
                createBusinessIntent.putExtras(getIntent().getExtras());
                startActivity(createBusinessIntent);
            }
        });
    }
}
