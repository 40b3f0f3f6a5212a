/*
 * Lets the user search businesses by name and invite one. A search can be fired by the button, the
 * keyboard search action or a one-second pause in typing. It fetches an auth token, then runs
 * BusinessSearchTask off the main thread against ApiClient.facebookSearch, passing the latitude
 * and longitude from the launching intent unless both are zero. The task fills the shared
 * FacebookSearchAdapter and switches between the list, the progress bar and the no-results text.
 * Tapping a result records the invite through SaveBusinessInviteTask and opens
 * InviteBusinessMessage with the business name and ID; offline, a message panel replaces the
 * search area.
 */
package com.telsarel.telsarel;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.adapters.FacebookSearchAdapter;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.gson.GsonFactory;
import com.telsarel.telsarel.utilities.AuthTokenHelper;
import com.telsarel.telsarel.utilities.CheckInternetUtility;

import java.io.IOException;
import java.lang.ref.WeakReference;

import app.businessapi.ApiClient;
import app.loyalty.BusinessItem;
import app.loyalty.BusinessSearchResult;

public class InviteBusinesses extends AppCompatActivity {
    ListView businessListView;
    EditText businessNameEditText;
    FacebookSearchAdapter businessAdapter;
    LinearLayout businessSearchLayout, messageLayout;
    TextView searchButton, noResultsTextView;
    ProgressBar progressBar;
    Bundle extras;
    /**
     * Created while the activity is constructed, so it is bound to that thread's looper and runs
     * searchRunnable there. It is the debounce timer the text watcher cancels and re-arms.
     */
    Handler searchHandler = new Handler();
    /**
     * Assigned once in onCreate. The text watcher cancels and re-posts this same instance, so it
     * must stay one object for removeCallbacks to find the pending post.
     */
    Runnable searchRunnable;

    /**
     * Records an invite in the background. Parameters are positional: token, business location,
     * business ID as a decimal string, business name. It has no onPostExecute, so nothing on
     * screen reacts to the outcome.
     */
    private static class SaveBusinessInviteTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(final String... params) {
            // The initializer runs for every request this client builds and puts the token into
            // the Authorization header unchanged.
            ApiClient.ApiClientBuilder apiClientBuilder = new ApiClient.ApiClientBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest httpRequest) {
                    httpRequest.getHeaders().setAuthorization(params[0]);
                }
            });

            ApiClient apiClient = apiClientBuilder.setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl)
                    .build();

            try {
                // Long.valueOf throws NumberFormatException for a non-numeric ID string, and the
                // catch below handles it the same way as a network failure.
                apiClient.saveBusinessInvite(params[1], Long.valueOf(params[2]), params[3]).execute();
            } catch (Exception e) {
                // Any exception, not only a timeout, is reported under the same analytics event
                // name, tagged with the API and function that failed, and the task then ends
                // normally.
                Bundle bundle = new Bundle();
                bundle.putString("API", "BusinessApi");
                bundle.putString("Function", "saveBusinessInvite");
                Telsarel.analytics.logEvent("Endpoint_Timeout", bundle);
            }
            // The Boolean result is always null.
            return null;
        }
    }

    /**
     * Runs a business search off the main thread and pushes the results into the activity's
     * adapter. It holds the activity through a WeakReference so a running request does not keep a
     * closed screen alive; if the activity has been collected, the results are dropped.
     */
    private static class BusinessSearchTask extends AsyncTask<Object, Void, BusinessSearchResult> {
        private final WeakReference<InviteBusinesses> activityRef;

        public BusinessSearchTask(InviteBusinesses context) {
            activityRef = new WeakReference<>(context);
        }

        /**
         * Parameters are positional: token, query text, then latitude and longitude as Double or
         * null. Coordinates are sent only when both are non-null. An IOException yields null,
         * which onPostExecute treats as no results.
         */
        @Override
        protected BusinessSearchResult doInBackground(final Object... params) {
            ApiClient.ApiClientBuilder apiClientBuilder = new ApiClient.ApiClientBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest httpRequest) {
                    httpRequest.getHeaders().setAuthorization((String) params[0]);
                }
            });

            ApiClient apiClient = apiClientBuilder.setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl)
                    .build();

            try {
                if (params[2] != null && params[3] != null) {
                    // The Double values are sent as text through String.valueOf, so 45.5 goes out
                    // as "45.5".
                    return apiClient.facebookSearch(String.valueOf(params[1])).setLatitude(String.valueOf((Double) params[2])).setLongitude(String.valueOf((Double) params[3])).execute();
                } else {
                    return apiClient.facebookSearch(String.valueOf(params[1])).execute();
                }
            } catch (IOException e) {
                return null;
            }
        }

        /**
         * Clears the old results first, so each search replaces rather than appends. A null
         * result, a null item list and an empty list all lead to showNoResults; otherwise every
         * item is added and the list replaces the progress bar.
         */
        @Override
        protected void onPostExecute(BusinessSearchResult resultList) {
            InviteBusinesses activity = activityRef.get();
            if (activity != null) {
                activity.businessAdapter.clear();
                if (resultList != null && resultList.getItems() != null && resultList.getItems().size() > 0) {
                    for (BusinessItem businessData : resultList.getItems()) {
                        activity.businessAdapter.addAll(businessData);
                        activity.businessAdapter.notifyDataSetChanged();
                        activity.showResults();
                    }
                } else {
                    activity.showNoResults();
                }
            }
        }
    }

    /**
     * Shared entry point for every search trigger. It checks connectivity first and swaps the list
     * for the progress bar. The query text is read only once the token arrives, so text typed
     * while the token request is pending is included.
     */
    private void searchBusinesses() {
        if (CheckInternetUtility.isOnline(InviteBusinesses.this)) {
            businessListView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            noResultsTextView.setVisibility(View.GONE);

            AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                @Override
                public void onToken(String token) {
                    // The keyboard is hidden here, after the token arrives, which also covers
                    // triggers such as the debounce timer that do not hide it themselves.
                    businessNameEditText.clearFocus();
                    InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(businessNameEditText.getWindowToken(), 0);

                    // Bundle.getDouble returns 0.0 for a missing key, so absent extras and an
                    // explicit 0,0 both mean no location. For example, latitude 0 with longitude
                    // 12.5 still sends coordinates, because only both being zero skips them.
                    if (extras.getDouble("latitude") == 0 && extras.getDouble("longitude") == 0) {
                        new BusinessSearchTask(
                                InviteBusinesses.this)
                                .execute(
                                        token,
                                        businessNameEditText.getText().toString(),
                                        null,
                                        null);
                    } else {
                        new BusinessSearchTask(
                                InviteBusinesses.this)
                                .execute(
                                        token,
                                        businessNameEditText.getText().toString(),
                                        extras.getDouble("latitude"),
                                        extras.getDouble("longitude"));
                    }
                }

                // On a token error no search is started, and the list, progress bar and text keep
                // the state set above.
                @Override
                public void onError() {

                }
            });
        } else {
            showConnectionError();
        }
    }

    /**
     * Used when a search returns nothing or fails. It hides both the list and the progress bar so
     * only the message remains.
     */
    public void showNoResults() {
        noResultsTextView.setVisibility(View.VISIBLE);
        businessListView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        noResultsTextView.setText(getResources().getString(R.string.no_gifts_with_that_filter));
    }

    public void showResults() {
        businessListView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        noResultsTextView.setVisibility(View.GONE);
    }

    /**
     * Replaces the whole search area with the message panel. The panel's button ends the activity
     * with RESULT_OK, the same result as click_go_back.
     */
    public void showConnectionError() {
        businessListView.setVisibility(View.GONE);
        businessSearchLayout.setVisibility(View.GONE);
        messageLayout.setVisibility(View.VISIBLE);

        TextView messageTextView = findViewById(R.id.message_textView);
        messageTextView.setText(getResources().getString(R.string.tech_issue));

        TextView messageButton = findViewById(R.id.message_button_textView);
        messageButton.setText(getResources().getString(R.string.back));
        findViewById(R.id.message_button_textView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Closes the screen and reports RESULT_OK with no data.
     */
    public void click_go_back(View v) {
        setResult(RESULT_OK);
        finish();
    }


    /**
     * Views must be bound before the setup methods run, because each of those methods attaches
     * listeners to these fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook_invite_businesses);
        // Read later by searchBusinesses for the optional latitude and longitude.
        extras = getIntent().getExtras();
        searchButton = findViewById(R.id.search_business_button);
        businessNameEditText = findViewById(R.id.business_name_editText);
        businessListView = findViewById(R.id.businessListView);
        messageLayout = findViewById(R.id.message_linearLayout);
        businessSearchLayout = findViewById(R.id.business_search_linearLayout);
        progressBar = findViewById(R.id.progress_bar_facebook_search);
        noResultsTextView = findViewById(R.id.no_results_textView);
        noResultsTextView.setVisibility(View.GONE);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchBusinesses();
            }
        });

        businessNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                searchBusinesses();
                return false;
            }
        });

        // Body of the debounced search. It checks connectivity so that an offline device shows the
        // error panel instead of starting a search.
        searchRunnable = new Runnable() {
            @Override
            public void run() {
                if (CheckInternetUtility.isOnline(InviteBusinesses.this)) {
                    searchBusinesses();
                } else {
                    showConnectionError();
                }
            }
        };

        // setupSearchOnEnter installs its own editor action listener, and a TextView keeps only
        // the latest one, so its search-key handling is what takes effect.
        setupListClickListener();
        setupSearchOnEnter();
        setupTextWatcher();

        // BusinessSearchTask writes into this adapter directly, so it must exist before any search
        // can complete.
        businessAdapter = new FacebookSearchAdapter(this, R.id.businessListView);
        businessListView.setAdapter(businessAdapter);
    }

    /**
     * A tap starts two independent actions. Once a token arrives, a fire-and-forget invite save
     * runs; InviteBusinessMessage opens right away with the business name and ID. The new screen
     * does not wait for the save, and a token error skips the save without notice.
     */
    public void setupListClickListener() {
        businessListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (CheckInternetUtility.isOnline(InviteBusinesses.this)) {
                    businessListView.setVisibility(View.VISIBLE);
                    // The item comes from the adapter at the tapped position and is final so the
                    // token callback can capture it.
                    final BusinessItem item = (BusinessItem) adapterView.getItemAtPosition(position);
                    AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                        @Override
                        public void onToken(String token) {
                            // Argument order must match what SaveBusinessInviteTask reads: token,
                            // location, ID as a string, name.
                            new SaveBusinessInviteTask().execute(token, item.getFacebookBusinessLocation(), String.valueOf(item.getFacebookBusinessID()), item.getFacebookBusinessName());
                        }

                        @Override
                        public void onError() {

                        }
                    });

                    Intent inviteBusinessMessageIntent = new Intent(InviteBusinesses.this, InviteBusinessMessage.class);
                    inviteBusinessMessageIntent.putExtra("businessName", item.getFacebookBusinessName());
                    // The ID travels as a String, so a long 1234 is passed as "1234".
                    inviteBusinessMessageIntent.putExtra("businessID", String.valueOf(item.getFacebookBusinessID()));
                    startActivity(inviteBusinessMessageIntent);
                } else {
                    showConnectionError();
                }
            }
        });
    }

    /**
     * Handles only the keyboard's search action. It hides the keyboard and shows the progress bar
     * itself, then hands off to searchBusinesses. Returning true consumes that action, while every
     * other action returns false so the default handling still runs.
     */
    public void setupSearchOnEnter() {
        businessNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean eventHandled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    businessNameEditText.clearFocus();
                    InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(businessNameEditText.getWindowToken(), 0);

                    eventHandled = true;
                    businessListView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    noResultsTextView.setVisibility(View.GONE);

                    if (CheckInternetUtility.isOnline(InviteBusinesses.this)) {
                        searchBusinesses();
                    } else {
                        showConnectionError();
                    }
                }

                return eventHandled;
            }
        });
    }

    /**
     * Debounces typing. Every change cancels the pending search and schedules a new one 1000 ms
     * later, so typing "cafe" with 300 ms between keys runs one search, about one second after the
     * final key. The progress bar appears at once on each change, even though the search starts
     * later.
     */
    public void setupTextWatcher() {
        businessNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (searchRunnable != null) {
                    searchHandler.removeCallbacks(searchRunnable);
                }

                businessListView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                noResultsTextView.setVisibility(View.GONE);

                searchHandler.postDelayed(searchRunnable, 1000);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }
}
