/*
 * Shows a paged list of businesses from a backend, filtered by a category code and by search text,
 * and sorted by distance when a device location is known. When a text search finds no businesses,
 * it falls back to a second search whose hits the user can invite. onCreate wires the views and
 * asks for location permission. The permission result and location callbacks call loadMemberships,
 * which gets an auth token and then runs MembershipsTask; its onPostExecute fills the list and
 * drives paging, or starts searchBusinesses and SearchBusinessesTask. Every task and callback
 * shares the page, loading, reachedEnd, searchTerm, categoryFilter and coordinate fields, and
 * changes them on the UI thread.
 */
package com.telsarel.telsarel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.aniket.mutativefloatingactionbutton.MutativeFab;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.gson.GsonFactory;

import com.telsarel.telsarel.utilities.AuthTokenHelper;

import app.businessapi.ApiClient;
import app.loyalty.Business;
import app.loyalty.BusinessItem;
import app.loyalty.BusinessListResponse;
import app.loyalty.BusinessSearchResult;
import app.adapters.BusinessSearchAdapter;
import app.adapters.FacebookSearchAdapter;
import app.data.MembershipDatabase;
import app.mapper.LocalStore;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class SearchNewMemberhip extends AppCompatActivity {

    /**
     * membershipList holds the paged backend results and their scroll footer; businessList holds
     * only the fallback search results, and the show methods keep at most one of them visible.
     */
    ListView membershipList, businessList;
    FrameLayout messageLayout;
    ProgressBar footerProgress;
    BusinessSearchAdapter membershipAdapter;
    /**
     * Both stay null until the first location fix and are set back to null when location becomes
     * unavailable. A null pair makes loadMemberships use the endpoint that takes no coordinates.
     */
    Double latitude, longitude;
    /**
     * reachedEnd stops the scroll listener from asking for more pages. usingLocation records which
     * endpoint served the current rows, so the adapter knows whether to show distances.
     */
    boolean reachedEnd, usingLocation;
    /**
     * Zero-based page index sent to the server. A page of 0 also tells
     * MembershipsTask.onPostExecute to clear the adapter before adding rows.
     */
    Integer page = 0;
    /**
     * Category code sent unchanged to the server; 0 is used for the unfiltered list and is
     * restored whenever search text changes.
     */
    int categoryFilter;
    FusedLocationProviderClient locationClient;
    LocationCallback locationCallback;

    /**
     * Created while the activity is constructed on the main thread, so the delayed search runnable
     * runs on the UI thread.
     */
    Handler handler = new Handler();
    Runnable searchRunnable;
    /**
     * Always starts with "_": "_" alone means no text was typed, and "_cafe" means the user typed
     * "cafe". Branches in onPostExecute compare against "_".
     */
    String searchTerm;

    private LocalStore localStore;

    RelativeLayout noItemsLayout, loadingLayout, searchTitleLayout, resultsLayout;
    MutativeFab mapFab;
    FacebookSearchAdapter businessAdapter;

    PopupMenu filterMenu;
    ImageButton filterButton;

    EditText searchEditText;

    /**
     * Guards the scroll listener so that repeated onScroll calls don't start a second page request
     * while one is running. It is cleared by onPostExecute and showNetworkError.
     */
    boolean loading = false;

    /**
     * Shown when location is unavailable and the device location setting is off. Yes opens the
     * system location settings; either button only closes the dialog and does not retry the load.
     */
    private void showLocationSettingsDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.gps_alert_custom);
        TextView yesButton = dialog.findViewById(R.id.yes);
        TextView noButton = dialog.findViewById(R.id.no);

        yesButton.setEnabled(true);
        noButton.setEnabled(true);

        yesButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                dialog.cancel();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        // Done after setContentView so the custom layout spans the width, and the transparent
        // background lets the layout's own shape show instead of the default dialog frame.
        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Reads the secure LOCATION_MODE setting. A missing setting counts as disabled, and any mode
     * other than LOCATION_MODE_OFF counts as enabled.
     */
    public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;

        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    /**
     * getActiveNetworkInfo returns null when no network is active, so both "no network" and
     * "network present but not connected" give false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Must run after filterButton is assigned. Each handled item sets a category code, resets
     * reachedEnd and page to 0 so the next result replaces the list, and reloads while keeping the
     * current searchTerm.
     */
    public void setupFilterMenu(){
        filterMenu = new PopupMenu(SearchNewMemberhip.this, filterButton);
        filterMenu.inflate(R.menu.menu_filter_category);

        filterMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The checked state flips before the switch, so an item with an unhandled id is
                // toggled even though the listener then returns false.
                item.setChecked(!item.isChecked());
                // Every branch checks the network first; without one it only shows the network
                // message and leaves the category unchanged.
                switch (item.getItemId()) {
                    case R.id.all:
                        if (isNetworkAvailable()){
                            categoryFilter = 0;
                            reachedEnd = false;
                            page = 0;
                            if(isNetworkAvailable()){
                                loadMemberships(page);
                            } else {
                                showNetworkError();
                            }
                        } else {
                            showNetworkError();
                        }
                        return true;
                    case R.id.beauty:
                        if (isNetworkAvailable()){
                            categoryFilter = 2;
                            reachedEnd = false;
                            page = 0;
                            loadMemberships(page);
                        } else {
                            showNetworkError();
                        }
                        return true;
                    case R.id.coffee:
                        if (isNetworkAvailable()){
                            categoryFilter = 5;
                            reachedEnd = false;
                            page = 0;
                            loadMemberships(page);
                        } else {
                            showNetworkError();
                        }
                        return true;
                    case R.id.drinks:
                        if (isNetworkAvailable()){
                            categoryFilter = 6;
                            reachedEnd = false;
                            page = 0;
                            loadMemberships(page);
                        } else {
                            showNetworkError();
                        }
                        return true;
                    case R.id.fitness:
                        if (isNetworkAvailable()){
                            categoryFilter = 4;
                            reachedEnd = false;
                            page = 0;
                            loadMemberships(page);
                        } else {
                            showNetworkError();
                        }
                        return true;
                    case R.id.food:
                        if (isNetworkAvailable()){
                            categoryFilter = 3;
                            reachedEnd = false;
                            page = 0;
                            loadMemberships(page);
                        } else {
                            showNetworkError();
                        }
                        return true;
                    case R.id.other:
                        if (isNetworkAvailable()){
                            // The code is passed as the category argument of the request just like
                            // the positive codes of the other items.
                            categoryFilter = -1;
                            reachedEnd = false;
                            page = 0;
                            loadMemberships(page);
                        } else {
                            showNetworkError();
                        }
                        return true;
                    case R.id.retail:
                        if (isNetworkAvailable()){
                            categoryFilter = 1;
                            reachedEnd = false;
                            page = 0;
                            loadMemberships(page);
                        } else {
                            showNetworkError();
                        }
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });

        // The button only opens the menu; choosing an item goes through the listener above.
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterMenu.show();
            }
        });
    }

    /**
     * Fills messageLayout with the network-issue view and hides every other content area. Tapping
     * the message retries the current page, and if the network is still missing the method runs
     * again.
     */
    public void showNetworkError(){
        messageLayout.setVisibility(View.VISIBLE);
        // Clearing first keeps repeated failures from stacking several copies of the message
        // inside the frame.
        messageLayout.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // With a non-null root, inflate attaches the view and returns the root, so the click
        // listener below is set on messageLayout itself.
        View layout = inflater.inflate(R.layout.message_network_issue, messageLayout);

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                if(isNetworkAvailable()){
                    loadMemberships(page);
                } else {
                    showNetworkError();
                }
            }
        });

        membershipList.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        noItemsLayout.setVisibility(View.GONE);
        searchTitleLayout.setVisibility(View.GONE);
        resultsLayout.setVisibility(View.GONE);
        // Clearing the flag lets scrolling request pages again once the connection returns.
        loading = false;
    }

    /**
     * Empty state used both for a category with no businesses and for a fallback search with no
     * hits. The map button keeps its current visibility.
     */
    public void showNoResults(){
        messageLayout.setVisibility(View.GONE);
        membershipList.setVisibility(View.GONE);
        noItemsLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        businessList.setVisibility(View.GONE);
        searchTitleLayout.setVisibility(View.GONE);
        resultsLayout.setVisibility(View.GONE);
    }

    /**
     * Shows the fallback search list with its title and the map button, and hides the paged list;
     * only SearchBusinessesTask calls it when it has hits.
     */
    public void showResults(){
        businessList.setVisibility(View.VISIBLE);
        mapFab.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        noItemsLayout.setVisibility(View.GONE);
        membershipList.setVisibility(View.GONE);
        messageLayout.setVisibility(View.GONE);
        searchTitleLayout.setVisibility(View.VISIBLE);
        resultsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The page parameter shadows the field and is captured by the token callbacks. searchTerm and
     * categoryFilter are read only when the token arrives, so a change made in between goes into
     * the request.
     */
    public void loadMemberships(Integer page){

        if(latitude != null && longitude != null) {
            // A located load stops further location updates, so the coordinates stay at the fix
            // that produced this load and later fixes don't trigger more reloads.
            locationClient.removeLocationUpdates(locationCallback);
            usingLocation = true;
            AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                @Override
                public void onToken(String token) {
                    // The argument order matches the indexes MembershipsTask reads: 0 token, 1
                    // location flag, 2 searchTerm, 3 category, 4 page, 5 latitude, 6 longitude.
                    new MembershipsTask(SearchNewMemberhip.this).execute(token, true, searchTerm, categoryFilter, page, latitude, longitude);
                }

                @Override
                public void onError() {
                    showNetworkError();
                }
            });
        } else {
            usingLocation = false;
            AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                @Override
                public void onToken(String token) {
                    // The shorter form leaves out the coordinates. Index 1 is false, so the task
                    // only reads indexes 0, 2, 3 and 4.
                    new MembershipsTask(SearchNewMemberhip.this).execute(token, false, searchTerm, categoryFilter, page);
                }

                @Override
                public void onError() {
                    showNetworkError();
                }
            });
        }
    }

    /**
     * Searches with the raw box text, without the "_" prefix that searchTerm carries. It marks
     * usingLocation even when no coordinates exist; SearchBusinessesTask leaves them out itself
     * when they are null.
     */
    public void searchBusinesses(){
        usingLocation = true;
        AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
            @Override
            public void onToken(String token) {
                new SearchBusinessesTask(SearchNewMemberhip.this).execute(token, searchEditText.getText().toString(), latitude, longitude);
            }

            @Override
            public void onError() {
                showNetworkError();
            }
        });
    }

    /**
     * Reports RESULT_OK to the caller before closing, the same result that onActivityResult here
     * treats as a reason to reload.
     */
    public void click_go_back(View v){
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Request code 244 is the one used when opening AddMembership from the list. An OK result
     * restarts from page 0 so that the membership state of each row is fetched again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case 244:
                if (resultCode == Activity.RESULT_OK) {
                    reachedEnd = false;
                    page = 0;
                    loading = true;
                    if(isNetworkAvailable()){
                        loadMemberships(page);
                    } else {
                        showNetworkError();
                    }
                }
                break;
        }
    }

    /**
     * The first back press with text in the box clears the search and reloads the unfiltered list;
     * the next back press, with an empty box, leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (searchEditText != null){
            if(searchEditText.getText().toString().equals("")){
                super.onBackPressed();
            } else {
                // setText also fires the text watcher, which sets searchTerm to "_" and posts its
                // delayed reload in addition to the immediate load below.
                searchEditText.setText("");
                searchEditText.clearFocus();
                searchTerm = "_";
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                reachedEnd = false;
                loading = true;
                page = 0;
                if(isNetworkAvailable()){
                    loadMemberships(page);
                } else {
                    showNetworkError();
                }
            }
        } else {
            super.onBackPressed();
        }

    }

    // Loads a page of businesses; holds the activity only through a weak reference.
    private static class MembershipsTask extends AsyncTask<Object, Void, BusinessListResponse> {
        /**
         * onPostExecute fetches the activity again and skips all UI work when it has already been
         * collected.
         */
        private final WeakReference<SearchNewMemberhip> activityRef;

        public MembershipsTask(SearchNewMemberhip context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected BusinessListResponse doInBackground(Object... params) {
            // Index 1 holds the Boolean location flag, which chooses between the coordinate
            // endpoint and the plain one; both branches return null on any failure.
            if ((boolean) params[1]) {
                // A new client is built per task. The initializer puts the raw token string into
                // the Authorization header of each request it sends.
                ApiClient apiClient = new ApiClient.ApiClientBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                    @Override
                    public void initialize(HttpRequest httpRequest) {
                        httpRequest.getHeaders().setAuthorization((String) params[0]);
                    }
                }).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl
                ).build();

                BusinessListResponse tResult = new BusinessListResponse();
                try {
                    // Coordinates come first, then search text, category and page, matching
                    // indexes 5, 6, 2, 3 and 4 of the execute call.
                    tResult = apiClient.businessWithDistanceByLocation((Double) params[5], (Double) params[6], (String) params[2], (Integer) params[3], (Integer) params[4]).execute();
                } catch (Exception e){
                    Bundle bundle = new Bundle();
                    bundle.putString("API", "BusinessApi");
                    bundle.putString("Function", "GetTopFilteredBusinesses");
                    Telsarel.analytics.logEvent("Endpoint_Timeout", bundle);
                    return null;
                }
                return tResult;
            } else {
                ApiClient apiClient = new ApiClient.ApiClientBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                    @Override
                    public void initialize(HttpRequest httpRequest) {
                        httpRequest.getHeaders().setAuthorization((String) params[0]);
                    }
                }).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl
                ).build();

                BusinessListResponse tResult = new BusinessListResponse();
                try {
                    // The plain endpoint gets the same search text, category and page but no
                    // coordinates.
                    tResult = apiClient.businessWithDistance((String) params[2], (Integer) params[3], (Integer) params[4]).execute();
                } catch (Exception e){
                    Bundle bundle = new Bundle();
                    bundle.putString("API", "BusinessApi");
                    bundle.putString("Function", "GetTopFilteredBusinesses");
                    Telsarel.analytics.logEvent("Endpoint_Timeout", bundle);
                    return null;
                }
                return tResult;
            }

        }

        @Override
        protected void onPostExecute(BusinessListResponse result) {
            SearchNewMemberhip activity = activityRef.get();
            if (activity != null) {
                // This reads the activity's current page field, not the page this task asked for.
                // Page 0 marks a fresh query, so old rows are dropped before the new ones are
                // added.
                if(activity.page == 0){
                    activity.membershipAdapter.clear();
                }

                //If response is non null business results exist
                if(result != null && result.getItems() != null && !result.getItems().isEmpty()){
                    // Removes the progress footer that the scroll listener added. When no such
                    // footer is present, ListView returns false and nothing changes.
                    activity.membershipList.removeFooterView(activity.footerProgress);

                    // A short page marks the end: 20 items leave paging open for page+1, while 7
                    // items set reachedEnd and the scroll listener stops.
                    if(result.getItems().size() < 20){
                        activity.reachedEnd = true;
                    }

                    activity.membershipAdapter.addAll(result.getItems());

                    // Distances are shown only when the rows came from the coordinate endpoint.
                    activity.membershipAdapter.setShowDistance(activity.usingLocation);

                    activity.membershipAdapter.notifyDataSetChanged();
                    activity.membershipList.setVisibility(View.VISIBLE);
                    activity.resultsLayout.setVisibility(View.VISIBLE);
                    activity.noItemsLayout.setVisibility(View.GONE);
                    activity.loadingLayout.setVisibility(View.GONE);
                    activity.messageLayout.setVisibility(View.GONE);
                    activity.searchTitleLayout.setVisibility(View.GONE);
                    activity.businessList.setVisibility(View.GONE);
                    activity.loading = false;

                } else if(result == null && activity.page == 0){
                    //No response for the first page
                    activity.membershipList.removeFooterView(activity.footerProgress);
                    // A failed first page is shown as the empty state, and paging stops until a
                    // new query resets reachedEnd.
                    activity.reachedEnd = true;
                    activity.loading = false;
                    activity.showNoResults();

                } else if ((result == null || result.getItems() == null || result.getItems().isEmpty()) && activity.page != 0){
                    // searchTerm is "_" when no text was typed, so an empty or failed later page
                    // with no search ends paging, while one during a text search falls through to
                    // the business search.
                    if(activity.searchTerm.equals("_")) {
                        activity.membershipList.removeFooterView(activity.footerProgress);
                        activity.reachedEnd = true;
                        activity.loading = false;
                    } else {
                        activity.searchBusinesses();
                    }
                } else if (activity.searchTerm.equals("_")) {
                    // An empty first page without text: the category has no businesses.
                    activity.reachedEnd = true;
                    activity.loading = false;
                    activity.showNoResults();
                } else {
                    // A first page came back empty while text is present, so the fallback search
                    // runs. reachedEnd keeps scrolling from paging the hidden membership list.
                    activity.searchBusinesses();
                    activity.reachedEnd = true;
                    activity.loading = false;
                }
            }
        }
    }

    private static class SearchBusinessesTask extends AsyncTask<Object, Void, BusinessSearchResult> {
        /**
         * Same weak-reference pattern as MembershipsTask, so a destroyed activity gets no UI
         * updates.
         */
        private final WeakReference<SearchNewMemberhip> activityRef;

        public SearchBusinessesTask(SearchNewMemberhip context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected BusinessSearchResult doInBackground(Object... params) {
            // Index 0 is the token and becomes the Authorization header of the request.
            ApiClient apiClient = new ApiClient.ApiClientBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest httpRequest) {
                    httpRequest.getHeaders().setAuthorization((String) params[0]);
                }
            }).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl
            ).build();

            BusinessSearchResult result = null;

            try {
                // Casting null to Double is allowed, so a missing fix selects the text-only
                // request. Coordinates are sent as decimal strings, for example 52.37 becomes
                // "52.37".
                if((Double)params[2] != null && (Double)params[3] != null){
                    result = apiClient.facebookSearch(String.valueOf(params[1])).setLatitude(String.valueOf((Double)params[2])).setLongitude(String.valueOf((Double)params[3])).execute();
                } else {
                    result = apiClient.facebookSearch(String.valueOf(params[1])).execute();
                }

            } catch (IOException e) {
                // result stays null
            }

            // Null when an IOException occurred; onPostExecute then shows the empty state.
            return result;
        }

        @Override
        protected void onPostExecute(BusinessSearchResult result) {
            SearchNewMemberhip activity = activityRef.get();
            if (activity != null) {
                // The fallback list is rebuilt from scratch on each search; it has no paging.
                activity.businessAdapter.clear();

                //If response is non null business results exist
                if(result != null && result.getItems() != null && result.getItems().size() > 0 ){
                    // Items are added one at a time, and the adapter is told after each addition.
                    for(BusinessItem b : result.getItems()){
                        activity.businessAdapter.addAll(b);
                        activity.businessAdapter.notifyDataSetChanged();
                    }
                    activity.showResults();

                } else {
                    activity.showNoResults();
                }
            }
        }
    }

    /**
     * Parameters are token, location, business id as a decimal string, and name. The id is parsed
     * back to a Long for the request. Any failure, including a parse error, is logged as
     * Endpoint_Timeout.
     */
    private static class InviteBusinessTask extends AsyncTask<String, Void, Boolean> {


        @Override
        protected Boolean doInBackground(String... params) {
            ApiClient apiClient = new ApiClient.ApiClientBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest httpRequest) {
                    httpRequest.getHeaders().setAuthorization(params[0]);
                }
            }).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl
            ).build();

            try {
                apiClient.saveBusinessInvite(params[1], Long.valueOf(params[2]), params[3]).execute();
            } catch (Exception e){
                Bundle bundle = new Bundle();
                bundle.putString("API", "BusinessApi");
                bundle.putString("Function", "saveBusinessInvite");
                Telsarel.analytics.logEvent("Endpoint_Timeout", bundle);
                return null;
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locked to portrait, so a rotation doesn't recreate the activity and drop the running
        // tasks' results.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_search_new_memberhip);

        // Opened here and closed in onDestroy, so the two stay paired over the activity's
        // lifetime.
        MembershipDatabase.getInstance().getDatabase();

        localStore = new LocalStore(getApplicationContext());

        membershipList = (ListView) findViewById(R.id.memberships_listView);
        businessList = (ListView) findViewById(R.id.facebook_search_listView);
        noItemsLayout = (RelativeLayout)findViewById(R.id.memberships_no_items_container_layout);
        loadingLayout = (RelativeLayout)findViewById(R.id.memberships_loading_container_layout);
        messageLayout = (FrameLayout)findViewById(R.id.memberships_frameLayout);
        // Built in code rather than inflated; the scroll listener adds it as a footer while the
        // next page loads, and onPostExecute removes it.
        footerProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
        searchTitleLayout = (RelativeLayout)findViewById(R.id.facebook_search_title_relative_layout);
        mapFab = (MutativeFab)findViewById(R.id.show_map);
        filterButton = (ImageButton)findViewById(R.id.filter_image_button);
        resultsLayout = (RelativeLayout)findViewById(R.id.list_view_relativeLayout);

        // Start state: only the loading indicator is visible until the first load or network
        // message replaces it.
        resultsLayout.setVisibility(View.GONE);
        membershipList.setVisibility(View.GONE);
        noItemsLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        messageLayout.setVisibility(View.GONE);
        businessList.setVisibility(View.GONE);
        searchTitleLayout.setVisibility(View.GONE);

        // The client is created now, but location updates start only after permission is granted.
        locationClient = LocationServices.getFusedLocationProviderClient(this);

        // The unfiltered category and the "_" no-text marker form the initial query.
        categoryFilter = 0;
        searchTerm = "_";

        // Debounced search posted by the text watcher. It always restarts at page 0, and when
        // offline it shows the network message instead.
        searchRunnable = new Runnable() {
            @Override
            public void run() {
                if(isNetworkAvailable()){
                    page = 0;
                    loadMemberships(page);
                } else {
                    showNetworkError();
                }
            }
        };

        searchEditText = (EditText)findViewById(R.id.search_filter_editText);

        // Each change cancels the pending runnable and posts it again 1000 ms later. Typing "caf"
        // at 300 ms intervals therefore starts one load about a second after the "f".
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing drops any category filter back to 0 and checks menu item 0. filterMenu
                // exists by then because setupFilterMenu runs at the end of onCreate.
                if (categoryFilter != 0) {
                    filterMenu.getMenu().getItem(0).setChecked(true);
                    categoryFilter = 0;
                }
                reachedEnd = false;
                page = 0;
                // Setting loading here keeps the scroll listener from paging the old results
                // during the debounce wait.
                loading = true;

                // Trimmed text with the "_" prefix: an empty box gives "_", and "  cafe " gives
                // "_cafe".
                searchTerm = "_" + s.toString().trim();

                if (searchRunnable != null) {
                    handler.removeCallbacks(searchRunnable);
                }

                searchTitleLayout.setVisibility(View.GONE);
                resultsLayout.setVisibility(View.GONE);
                membershipList.setVisibility(View.GONE);
                noItemsLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);

                handler.postDelayed(searchRunnable, 1000);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The keyboard search action loads at once instead of waiting for the debounce. A runnable
        // already posted by the watcher is not removed and still runs later.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (categoryFilter != 0) {
                        filterMenu.getMenu().getItem(0).setChecked(true);
                        categoryFilter = 0;
                    }
                    searchTerm = "_" + v.getText().toString().trim();

                    searchEditText.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

                    searchTitleLayout.setVisibility(View.GONE);
                    resultsLayout.setVisibility(View.GONE);
                    membershipList.setVisibility(View.GONE);
                    noItemsLayout.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.VISIBLE);
                    reachedEnd = false;
                    page = 0;
                    loading = true;
                    if(isNetworkAvailable()){
                        loadMemberships(page);
                    } else {
                        showNetworkError();
                    }

                    handled = true;
                }
                return handled;
            }
        });

        // Infinite scroll: a page is requested when the last visible row is within five rows of
        // the end.
        membershipList.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: 20 total, 8 visible, first visible 7 gives 12 <= 12, so page 1 loads.
                // totalItemCount includes footer views, and loading blocks repeats because
                // onScroll fires many times per scroll.
                if (!loading && !reachedEnd && totalItemCount - visibleItemCount <= firstVisibleItem + 5 && totalItemCount > 0) {
                    membershipList.addFooterView(footerProgress);
                    loading = true;
                    if(isNetworkAvailable()){
                        // The page advances only when the request is actually sent. An offline
                        // check leaves it unchanged, so the retry from the network message asks
                        // for the same page.
                        page++;
                        loadMemberships(page);
                    } else {
                        showNetworkError();
                    }
                }
            }
        });

        // The empty footer counts in the list's positions and item count; the click handler below
        // ignores positions past the adapter.
        membershipList.addFooterView(new View(this));

        membershipAdapter = new BusinessSearchAdapter(this, R.id.memberships_listView);
        membershipList.setAdapter(membershipAdapter);

        membershipList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions at or past the adapter count belong to footer views, which have no
                // Business behind them.
                if (position >= membershipAdapter.getCount()) {
                    return;
                }
                final Business business = membershipAdapter.getItem(position);

                // The token value itself is unused here; the callback only gates the action on a
                // token being available, and a token error shows the network message.
                AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                    @Override
                    public void onToken(String token) {
                        try{
                            // Non-members go to AddMembership with request code 244, whose OK
                            // result reloads the list. Members instead get an "already a member"
                            // dialog.
                            if(!business.getMember()){
                                Intent i = new Intent(SearchNewMemberhip.this, AddMembership.class);
                                i.putExtra("AskToAddMembership", true);
                                i.putExtra("business_id", business.getBusinessID());
                                i.putExtra("business_business_name", business.getName());
                                i.putExtra("business_business_description", business.getDescription());
                                i.putExtra("businessLogo", business.getBusinessLogo());
                                i.putExtra("business_business_category_id", business.getCategory());
                                i.putExtra("business_background_color", business.getBackgroundColor());
                                i.putExtra("private_member_id", business.getPrivateMembership());
                                i.putExtra("isMember", business.getMember());
                                startActivityForResult(i, 244);
                            } else {
                                final Dialog dialog = new Dialog(SearchNewMemberhip.this);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.alert_popup);

                                TextView errorTitle = (TextView) dialog.findViewById(R.id.title);
                                errorTitle.setText(getResources().getString(R.string.already_member_title));

                                TextView errorMessage = (TextView) dialog.findViewById(R.id.message);
                                errorMessage.setText(getResources().getString(R.string.already_member_message));

                                Button okButton = (Button) dialog.findViewById(R.id.button);
                                okButton.setOnClickListener(new View.OnClickListener(){

                                    @Override
                                    public void onClick(View v) {

                                        dialog.cancel();
                                    }
                                });

                                dialog.show();
                                Window window = dialog.getWindow();
                                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            }
                        } catch (Exception e){
                            showNetworkError();
                        }
                    }

                    @Override
                    public void onError() {
                        showNetworkError();
                    }
                });

            }
        });

        // Opens the map screen with the current coordinates, which may still be null if no fix has
        // arrived.
        mapFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(SearchNewMemberhip.this, AddByMapActivity.class);
                i.putExtra("latitude", latitude);
                i.putExtra("longitude", longitude);
                startActivity(i);
            }
        });

        // Tapping a fallback hit sends the invite in the background and opens the invite message
        // screen at once, without waiting for the request. A token error skips the invite
        // silently.
        businessList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(isNetworkAvailable()){
                    businessList.setVisibility(View.VISIBLE);
                    final BusinessItem item = (BusinessItem) parent.getItemAtPosition(position);

                    AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                        @Override
                        public void onToken(String token) {
                            // The id goes in as a string because the task takes only String
                            // parameters; the task parses it back to a Long.
                            new InviteBusinessTask().execute(token, item.getFacebookBusinessLocation(), String.valueOf(item.getFacebookBusinessID()), item.getFacebookBusinessName());
                        }

                        @Override
                        public void onError() {

                        }
                    });

                    Intent intent = new Intent(SearchNewMemberhip.this, com.telsarel.telsarel.InviteBusinessMessage.class);
                    intent.putExtra("businessName", item.getFacebookBusinessName());
                    intent.putExtra("businessID", String.valueOf(item.getFacebookBusinessID()));
                    startActivity(intent);
                } else {
                    showNetworkError();
                }

            }
        });

        businessAdapter = new FacebookSearchAdapter(this, R.id.facebook_search_listView);
        businessList.setAdapter(businessAdapter);

        // loading starts true so the scroll listener can't page before the first load finishes.
        reachedEnd = false;
        page = 0;
        loading = true;

        // onCreate starts no load itself; the first list comes from the permission result or the
        // location callbacks it sets up.
        requestLocationPermission();

        // Built last; the text watcher and the IME action use filterMenu only after user input, by
        // which time it exists.
        setupFilterMenu();

    }

    /**
     * Stops location updates if they were ever started, then closes the database opened in
     * onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (locationCallback != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }

        MembershipDatabase.getInstance().close();
    }

    /**
     * Request code 1 is the case handled in onRequestPermissionsResult.
     */
    private void requestLocationPermission(){
        ActivityCompat.requestPermissions(this,
                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                1);
    }

    /**
     * Three outcomes: granted starts location updates, denied with a rationale shows an
     * explanation with retry, and denied otherwise loads without location.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1: {
                // An empty result array, as from an interrupted request, is treated as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try{
                        // Asks for high-accuracy fixes every second. The first fix leads to a
                        // located load, and that load removes the updates.
                        LocationRequest locationRequest = LocationRequest.create();
                        locationRequest.setInterval(1000);
                        locationRequest.setFastestInterval(1000);
                        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                        locationCallback = new LocationCallback() {
                            @Override
                            public void onLocationAvailability(LocationAvailability availability) {
                                super.onLocationAvailability(availability);
                                // When location becomes unavailable, the coordinates are cleared
                                // and the list loads without them. If the device setting is off,
                                // the settings dialog is shown as well.
                                if (!availability.isLocationAvailable()){
                                    if (isLocationEnabled(SearchNewMemberhip.this)) {
                                        latitude = null;
                                        longitude = null;
                                        if(isNetworkAvailable()){
                                            loadMemberships(page);
                                        } else {
                                            showNetworkError();
                                        }
                                    } else {
                                        showLocationSettingsDialog();
                                        latitude = null;
                                        longitude = null;
                                        if(isNetworkAvailable()){
                                            loadMemberships(page);
                                        } else {
                                            showNetworkError();
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onLocationResult(LocationResult locationResult) {
                                if (locationResult == null) {
                                    return;
                                }
                                if(locationResult.getLastLocation() != null){
                                    // Coordinates are stored before loading, so loadMemberships
                                    // takes the located path and stops the updates.
                                    latitude = locationResult.getLastLocation().getLatitude();
                                    longitude = locationResult.getLastLocation().getLongitude();

                                    if(isNetworkAvailable()){
                                        loadMemberships(page);
                                    } else {
                                        showNetworkError();
                                    }
                                }
                            }
                        };

                        // A null Looper delivers the callbacks on the calling thread's Looper,
                        // here the main thread, so they can touch views.
                        locationClient.requestLocationUpdates(locationRequest,
                                locationCallback, null);
                    } catch (SecurityException e){
                        System.out.println("IssueTest");
                        System.out.println(e.getLocalizedMessage());
                    }

                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Reuses the location alert layout with its title, message and button texts
                    // replaced to explain the permission.
                    final Dialog dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.gps_alert_custom);
                    TextView message = dialog.findViewById(R.id.message_textView);
                    message.setText(getResources().getString(R.string.gps_reasoning));
                    TextView title = dialog.findViewById(R.id.title);
                    title.setText(getResources().getString(R.string.permission_denied));

                    TextView yesButton = dialog.findViewById(R.id.yes);
                    yesButton.setText(getResources().getString(R.string.retry_ble_loc));
                    TextView noButton = dialog.findViewById(R.id.no);
                    noButton.setText(getResources().getString(R.string.i_am_sure));

                    yesButton.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View view) {
                            // Asks again, which comes back through this method with the new
                            // result.
                            requestLocationPermission();
                            dialog.cancel();
                        }
                    });

                    noButton.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View view) {
                            // Declining continues without location, loading the current page from
                            // the unlocated endpoint.
                            if(isNetworkAvailable()){
                                loadMemberships(page);
                            } else {
                                showNetworkError();
                            }
                            dialog.cancel();
                        }
                    });
                    Window window = dialog.getWindow();
                    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.show();

                } else {
                    // Without a rationale to show, the list loads without coordinates.
                    if(isNetworkAvailable()){
                        loadMemberships(page);
                    } else {
                        showNetworkError();
                    }
                }
                return;
            }
        }
    }
}
