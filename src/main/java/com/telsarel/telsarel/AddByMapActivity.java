/*
 * Shows businesses as clustered map markers and lets the user add a membership to one of them.
 * initMapContent sets up the views and listeners. It then requests a token, which starts
 * BusinessLoadTask; that task's result is cached in businesses and drawn as cluster items, and the
 * filter menu redraws from that cache. A marker tap raises a details sheet through
 * ClusterItemClickHandler. Its add button leads through a token callback to MembershipCheckTask,
 * which adds the membership, saves related data to MembershipDatabase and reports a SyncResult
 * that picks one of the show methods. The helper classes read and write this activity's
 * package-private fields directly.
 */
package com.telsarel.telsarel;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.transition.AutoTransition;
import androidx.transition.Scene;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import app.api.model.MembershipResponse;
import app.data.MembershipDatabase;
import app.mapper.BusinessClusterItem;
import app.mapper.BusinessClusterRenderer;
import app.mapper.EntityMapper;
import app.mapper.ImageByteDecoder;

import events.BusinessChangedEvent;
import events.MembershipChangedEvent;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.gson.GsonFactory;
import com.google.maps.android.clustering.ClusterManager;
import com.telsarel.telsarel.utilities.AuthTokenHelper;
import com.telsarel.telsarel.utilities.CheckInternetUtility;
import com.telsarel.telsarel.utilities.TaskUIService;

import sync.SyncResult;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

import app.businessapi.ApiClient;

import app.loyalty.Business;
import app.loyalty.BusinessListResponse;
import app.loyalty.RewardItem;
import app.loyalty.RewardListResponse;
import app.loyalty.StampEntity;
import app.loyalty.StampListResponse;
import app.loyalty.StoreEntity;
import app.loyalty.StoreListResponse;

import api.MembershipApi;

/**
 * Relies on ClusterMapActivity for getMap() and for the inherited filterButton view, which anchors
 * the category popup.
 */
public class AddByMapActivity extends ClusterMapActivity {

    // ---------------------------------------------------------------------------------------------
    // UI COMPONENTS

    // The main layout
    ConstraintLayout mainConstraintLayout;
    // View used to display a loading view
    LinearLayout loadingLayout;
    // View used to display when something is blocking the app
    LinearLayout messageLayout2;
    // The details view employed when a marker is selected
    ConstraintLayout membershipDetailsLayout;
    /**
     * Spinner over the business image in the details sheet; it is shown on every marker tap and
     * hidden by MarkerImageCallback once Picasso has loaded the image.
     */
    ProgressBar loadingImageProgressBar;

    /**
     * Name and description of the tapped business, written by ClusterItemClickHandler on each tap.
     */
    TextView businessNameView;
    TextView businessDescriptionView;
    /**
     * Gets the business colour as its background, with the business image loaded over it by
     * Picasso.
     */
    ImageView businessImageView;
    /**
     * A TextView used as the add button; its label and click listener are replaced on every marker
     * tap, so it always acts on the business tapped last.
     */
    TextView addMembershipButton;

    /**
     * Visible only for businesses whose key type is 1, the ones that need a key before they can be
     * added.
     */
    LinearLayout membershipKeyContainer;
    /**
     * For keyed businesses its text is sent to MembershipCheckTask as the third task parameter.
     */
    TextInputEditText membershipKeyInput;
    /**
     * Shows key errors set by the key watcher, by the add button when the field is empty, and by
     * showInvalidKeyState after a rejected key.
     */
    TextInputLayout membershipKeyLayout;

    /**
     * Stays visible in every state except the error state.
     */
    RelativeLayout mapFragmentLayout;

    /** Loading state */
    ProgressBar mapProgressBar;

    /**
     * Created by MembershipCallback or KeyedMembershipCallback when a request starts and null
     * before the first add; the result handlers dismiss it.
     */
    ProgressDialog addProgressDialog;

    // ---------------------------------------------------------------------------------------------
    // Map components
    private ClusterManager<BusinessClusterItem> clusterManager;
    /**
     * Full list from the last non-empty load; the filter menu rebuilds markers from it without a
     * new request, and it stays empty until BusinessLoadTask returns items.
     */
    List<Business> businesses = new ArrayList<>();

    /**
     * The item being added, set by the token callbacks just before the task starts;
     * showSuccessDialog marks it as a member so a later tap on the same item takes the
     * already-member path.
     */
    BusinessClusterItem selectedBusiness;

    // ---------------------------------------------------------------------------------------------

    @Override
    protected void initMapContent() {
        // Initialize the cluster manager object
        this.clusterManager = new ClusterManager<BusinessClusterItem>(this, this.getMap());
        // Let the cluster manager react when the camera stops moving
        this.getMap().setOnCameraIdleListener(this.clusterManager);

        // The renderer is installed before any items exist, and marker clicks are routed through
        // the manager so ClusterItemClickHandler receives taps on single items.
        this.clusterManager.setRenderer(new BusinessClusterRenderer(this, this.getMap(), this.clusterManager));

        // Pass the cluster manager to the map marker listener
        this.getMap().setOnMarkerClickListener(this.clusterManager);

        // ---------------------------------------------------------------------------------------------
        // GET THE APP COMPONENTS
        this.loadingLayout = (LinearLayout) this.findViewById(R.id.loading_linearLayout);
        this.mapProgressBar = (ProgressBar) this.findViewById(R.id.progress_bar_map);
        this.messageLayout2 = (LinearLayout) this.findViewById(R.id.message_linearLayout);
        this.mapFragmentLayout = (RelativeLayout) this.findViewById(R.id.map_fragment);
        this.mainConstraintLayout = (ConstraintLayout) this.findViewById(R.id.membership_main_ConstraintLayout);
        this.membershipDetailsLayout = (ConstraintLayout) this.findViewById(R.id.memberships_details);
        this.businessImageView = (ImageView) this.findViewById(R.id.business_image_imageView);
        this.businessNameView = (TextView) this.findViewById(R.id.business_name_textView);
        this.businessDescriptionView = (TextView) this.findViewById(R.id.business_description_textView);
        this.loadingImageProgressBar = (ProgressBar) this.findViewById(R.id.loading_image_search_progressBar);
        this.addMembershipButton = (TextView) this.findViewById(R.id.add_new_membership);

        // Starting state: map shown with its progress bar running until BusinessLoadTask reports
        // back, and the message layout hidden unless showErrorState runs.
        this.mainConstraintLayout.setVisibility(View.VISIBLE);
        this.mapFragmentLayout.setVisibility(View.VISIBLE);
        this.messageLayout2.setVisibility(View.GONE);
        this.mapProgressBar.setVisibility(View.VISIBLE);

        // These key views must be found before setUpKeyWatcher attaches its listener to
        // membershipKeyInput.
        this.membershipKeyInput = (TextInputEditText) this.findViewById(R.id.membershipKey);
        this.membershipKeyLayout = (TextInputLayout) this.findViewById(R.id.membershipKey_textInputLayout);
        this.membershipKeyContainer = (LinearLayout) this.findViewById(R.id.membershipKey_linearLayout);

        // The setup calls rely on clusterManager and the views found above, so they must stay
        // after both.
        initFilterMenu();
        setUpClusterListener();
        setUpCloseButton();
        setUpKeyWatcher();


        // Without a connection no load request is made, and the map keeps its progress bar with no
        // markers.
        if(CheckInternetUtility.isInternetAvailable(this))
        {
            // The token arrives through a callback; BusinessLoadTask takes it as params[0] for the
            // Authorization header and 0 as the Integer passed to mapSearch.
            AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {

                @Override
                public void onToken(String token) {
                    (new BusinessLoadTask(AddByMapActivity.this)).execute(token,0);
                }

                @Override
                public void onError() {
                    // A failed token request ends in the same error screen as a failed load.
                    showErrorState();
                }
            });
        }
    }
    /**
     * Builds the category popup once, anchored to filterButton; each menu item clears the cluster
     * manager and re-adds only the cached businesses whose category matches, so no network call is
     * made.
     */
    public void initFilterMenu()
    {
        // Creating the instance of PopupMenu
        final PopupMenu popupMenu = new PopupMenu(AddByMapActivity.this, filterButton);
        // Inflating the Popup using xml file
        popupMenu.inflate(R.menu.menu_filter_category);

        // Registering popup with OnMenuItemClickListener
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            // Every case runs the same steps: show the progress bar, clear all markers, add the
            // matching businesses, cluster and hide the bar.
            public boolean onMenuItemClick(MenuItem item) {

                // The check mark only toggles; which markers appear depends solely on the item
                // tapped last, not on which items are checked.
                item.setChecked(!item.isChecked());

                // Reassigned for each business that passes the filter, falling back to the default
                // colour when the business has none.
                String markerColor;

                switch(item.getItemId())
                {
                    // Re-adds every business, the same set the first render in BusinessLoadTask
                    // draws.
                    case R.id.all:
                        AddByMapActivity.this.mapProgressBar.setVisibility(View.VISIBLE);
                        AddByMapActivity.this.clusterManager.clearItems();
                        for (Business business : AddByMapActivity.this.businesses)
                        {
                            markerColor = business.getBackgroundColor() == null ? "#00242d" : business.getBackgroundColor();

                            // The item copies id, position, category, name, description,
                            // private-membership value, logo, colour and member flag from the
                            // business.
                            BusinessClusterItem newItem = new BusinessClusterItem(business.getBusinessID(), business.getLatitude(), business.getLongitude(), business.getCategory(), business.getName(), business.getDescription(), business.getPrivateMembership(), business.getBusinessLogo(), markerColor, business.getMember());
                            AddByMapActivity.this.clusterManager.addItem(newItem);
                            AddByMapActivity.this.clusterManager.cluster();
                            AddByMapActivity.this.mapProgressBar.setVisibility(View.GONE);
                        }
                        return true;
                    // Categories can appear under several items, for example category 8 under both
                    // coffee and food, 9 under food and retail, and 10 under drinks and food.
                    case R.id.beauty:
                        AddByMapActivity.this.mapProgressBar.setVisibility(View.VISIBLE);
                        AddByMapActivity.this.clusterManager.clearItems();
                        for (Business business : AddByMapActivity.this.businesses) {

                            if(business.getCategory() == 2) {
                                markerColor = business.getBackgroundColor() == null ? "#00242d" : business.getBackgroundColor();

                                BusinessClusterItem newItem = new BusinessClusterItem(business.getBusinessID(), business.getLatitude(), business.getLongitude(), business.getCategory(), business.getName(), business.getDescription(), business.getPrivateMembership(), business.getBusinessLogo(), markerColor, business.getMember());
                                AddByMapActivity.this.clusterManager.addItem(newItem);
                            }
                            AddByMapActivity.this.clusterManager.cluster();
                            AddByMapActivity.this.mapProgressBar.setVisibility(View.GONE);
                        }
                        return true;
                    case R.id.coffee:
                        AddByMapActivity.this.mapProgressBar.setVisibility(View.VISIBLE);
                        AddByMapActivity.this.clusterManager.clearItems();
                        for (Business business : AddByMapActivity.this.businesses) {

                            if(business.getCategory() == 5 || business.getCategory() == 8) {
                                markerColor = business.getBackgroundColor() == null ? "#00242d" : business.getBackgroundColor();

                                BusinessClusterItem newItem = new BusinessClusterItem(business.getBusinessID(), business.getLatitude(), business.getLongitude(), business.getCategory(), business.getName(), business.getDescription(), business.getPrivateMembership(), business.getBusinessLogo(), markerColor, business.getMember());
                                AddByMapActivity.this.clusterManager.addItem(newItem);
                            }
                            AddByMapActivity.this.clusterManager.cluster();
                            AddByMapActivity.this.mapProgressBar.setVisibility(View.GONE);
                        }
                        return true;
                    case R.id.drinks:
                        AddByMapActivity.this.mapProgressBar.setVisibility(View.VISIBLE);
                        AddByMapActivity.this.clusterManager.clearItems();
                        for (Business business : AddByMapActivity.this.businesses) {

                            if(business.getCategory() == 6 || business.getCategory() == 10) {
                                markerColor = business.getBackgroundColor() == null ? "#00242d" : business.getBackgroundColor();

                                BusinessClusterItem newItem = new BusinessClusterItem(business.getBusinessID(), business.getLatitude(), business.getLongitude(), business.getCategory(), business.getName(), business.getDescription(), business.getPrivateMembership(), business.getBusinessLogo(), markerColor, business.getMember());
                                AddByMapActivity.this.clusterManager.addItem(newItem);
                            }
                            AddByMapActivity.this.clusterManager.cluster();
                            AddByMapActivity.this.mapProgressBar.setVisibility(View.GONE);
                        }
                        return true;
                    case R.id.fitness:
                        AddByMapActivity.this.mapProgressBar.setVisibility(View.VISIBLE);
                        AddByMapActivity.this.clusterManager.clearItems();
                        for (Business business : AddByMapActivity.this.businesses) {

                            if(business.getCategory() == 4) {
                                markerColor = business.getBackgroundColor() == null ? "#00242d" : business.getBackgroundColor();

                                BusinessClusterItem newItem = new BusinessClusterItem(business.getBusinessID(), business.getLatitude(), business.getLongitude(), business.getCategory(), business.getName(), business.getDescription(), business.getPrivateMembership(), business.getBusinessLogo(), markerColor, business.getMember());
                                AddByMapActivity.this.clusterManager.addItem(newItem);
                            }
                            AddByMapActivity.this.clusterManager.cluster();
                            AddByMapActivity.this.mapProgressBar.setVisibility(View.GONE);
                        }
                        return true;
                    case R.id.food:
                        AddByMapActivity.this.mapProgressBar.setVisibility(View.VISIBLE);
                        AddByMapActivity.this.clusterManager.clearItems();
                        for (Business business : AddByMapActivity.this.businesses) {

                            if(business.getCategory() == 3 || business.getCategory() == 8 || business.getCategory() == 9  || business.getCategory() == 10) {
                                markerColor = business.getBackgroundColor() == null ? "#00242d" : business.getBackgroundColor();

                                BusinessClusterItem newItem = new BusinessClusterItem(business.getBusinessID(), business.getLatitude(), business.getLongitude(), business.getCategory(), business.getName(), business.getDescription(), business.getPrivateMembership(), business.getBusinessLogo(), markerColor, business.getMember());
                                AddByMapActivity.this.clusterManager.addItem(newItem);
                            }
                            AddByMapActivity.this.clusterManager.cluster();
                            AddByMapActivity.this.mapProgressBar.setVisibility(View.GONE);
                        }
                        return true;
                    // Category -1 matches no other category item, so besides all it shows up only
                    // here.
                    case R.id.other:
                        AddByMapActivity.this.mapProgressBar.setVisibility(View.VISIBLE);
                        AddByMapActivity.this.clusterManager.clearItems();
                        for (Business business : AddByMapActivity.this.businesses) {

                            if(business.getCategory() == -1) {
                                markerColor = business.getBackgroundColor() == null ? "#00242d" : business.getBackgroundColor();

                                BusinessClusterItem newItem = new BusinessClusterItem(business.getBusinessID(), business.getLatitude(), business.getLongitude(), business.getCategory(), business.getName(), business.getDescription(), business.getPrivateMembership(), business.getBusinessLogo(), markerColor, business.getMember());
                                AddByMapActivity.this.clusterManager.addItem(newItem);
                            }
                            AddByMapActivity.this.clusterManager.cluster();
                            AddByMapActivity.this.mapProgressBar.setVisibility(View.GONE);
                        }
                        return true;
                    case R.id.retail:
                        AddByMapActivity.this.mapProgressBar.setVisibility(View.VISIBLE);
                        AddByMapActivity.this.clusterManager.clearItems();
                        for (Business business : AddByMapActivity.this.businesses) {

                            if(business.getCategory() == 1 || business.getCategory() == 9) {
                                markerColor = business.getBackgroundColor() == null ? "#00242d" : business.getBackgroundColor();

                                BusinessClusterItem newItem = new BusinessClusterItem(business.getBusinessID(), business.getLatitude(), business.getLongitude(), business.getCategory(), business.getName(), business.getDescription(), business.getPrivateMembership(), business.getBusinessLogo(), markerColor, business.getMember());
                                AddByMapActivity.this.clusterManager.addItem(newItem);
                            }
                            AddByMapActivity.this.clusterManager.cluster();
                            AddByMapActivity.this.mapProgressBar.setVisibility(View.GONE);
                        }
                        return true;
                }

                // Unknown item ids return false so the click is not consumed.
                return false;
            }
        });

        // The popup built above is reused on every click, so its check marks persist between
        // openings.
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                popupMenu.show();
            }
        });
    }

    /**
     * Runs for SUCCESS and SUCCESS_NOT_FULL_SYNC. It restores the map, hides the details sheet,
     * dismisses the progress dialog, notifies EventBus subscribers and shows a confirmation
     * dialog. It dereferences addProgressDialog without a null check, so it must only run after a
     * token callback has created that dialog.
     */
    public void showSuccessDialog()
    {
        // Show membership content
        this.mainConstraintLayout.setVisibility(View.VISIBLE);
        // Back to the map with the sheet and both loading indicators hidden.
        loadingLayout.setVisibility(View.GONE);
        this.mapProgressBar.setVisibility(View.GONE);
        this.membershipDetailsLayout.setVisibility(View.GONE);
        mapFragmentLayout.setVisibility(View.VISIBLE);

        // Dismiss the progress dialog
        if(this.addProgressDialog.isShowing())
        {
            this.addProgressDialog.dismiss();
        }

        // Send out event to update membership wallet.
        EventBus.getDefault().post(new BusinessChangedEvent(""));
        EventBus.getDefault().post(new MembershipChangedEvent(null));

        // Uses the add-membership popup layout, which has two buttons: one only closes the dialog
        // and the other leaves for Home.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_popup_add_membership);

        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.business_added_title));

        TextView message = (TextView) dialog.findViewById(R.id.message);
        message.setText(getResources().getString(R.string.business_added_message));

        Button dialogButton = (Button) dialog.findViewById(R.id.button_ok);
        Button dialogButton2 = (Button) dialog.findViewById(R.id.button_go_to_memberships);


        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing leaves the user on the map with the sheet hidden.
                dialog.cancel();
            }
        });

        dialogButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Home is opened and this activity finished, so Back does not lead back to the
                // map.
                Intent intent = new Intent(AddByMapActivity.this, Home.class);
                startActivity(intent);

                AddByMapActivity.this.finish();
            }
        });

        dialog.show();

        // After show(), the window is set to full width, and the transparent background leaves
        // only the layout's own background visible.
        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The same object was handed to the add button listener, so tapping this marker again now
        // opens the already-member dialog instead of a new request.
        if(this.selectedBusiness != null)
        {
            this.selectedBusiness.setMember(true);
        }
    }

    /**
     * Function that is used when a error from the API is received
     * or when a response finished with an error but the device is not connected to Internet.
     */
    public void showErrorState()
    {
        // The map and main content are hidden, so the only way forward is the back button, which
        // finishes with RESULT_CANCELED; an add in progress has its spinner dismissed.
        if(this.addProgressDialog != null && this.addProgressDialog.isShowing()) this.addProgressDialog.dismiss();
        this.mapFragmentLayout.setVisibility(View.GONE);
        // Show error message
        this.mainConstraintLayout.setVisibility(View.GONE);
        this.messageLayout2.setVisibility(View.VISIBLE);

        ((TextView)this.findViewById(R.id.message_textView)).setText(getResources().getString(R.string.tech_issue));
        ((TextView)this.findViewById(R.id.message_button_textView)).setText(getResources().getString(R.string.back));

        // If this screen is expecting a result from its parent
        // Send an error one
        this.findViewById(R.id.message_button_textView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddByMapActivity.this.setResult(RESULT_CANCELED, null);
                AddByMapActivity.this.finish();
            }
        });
    }

    /**
     * Runs for WRONG_KEY. The add button slid the details sheet out before the request, so this
     * brings the map and sheet back and flags the key field; the user can then correct the key and
     * press add again.
     */
    public void showInvalidKeyState()
    {
        // Show membership content
        this.mapFragmentLayout.setVisibility(View.VISIBLE);
        mainConstraintLayout.setVisibility(View.VISIBLE);
        messageLayout2.setVisibility(View.GONE);
        membershipDetailsLayout.setVisibility(View.VISIBLE);

        // Dismiss the progress dialog
        if(this.addProgressDialog != null && this.addProgressDialog.isShowing())
        {
            this.addProgressDialog.dismiss();
        }

        // Raises the sheet by dropping its top constraint and pinning its bottom to the parent's
        // bottom (0 is ConstraintSet.PARENT_ID), the reverse of the close button's change.
        ConstraintSet applier = new ConstraintSet();

        applier.clone(((ConstraintLayout) findViewById(R.id.main_content)));

        applier.clear(R.id.memberships_details, ConstraintSet.TOP);

        applier.connect(R.id.memberships_details, ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM);

        TransitionSet transitionSet = new AutoTransition();
        transitionSet.setDuration(500);

        // TransitionManager.go runs before applyTo so the 500 ms AutoTransition records the old
        // layout and animates to the new constraints.
        TransitionManager.go(new Scene((ConstraintLayout) findViewById(R.id.main_content)), transitionSet);
        applier.applyTo((ConstraintLayout) findViewById(R.id.main_content));

        // The typed key is left in place for editing; only the error text is set.
        this.membershipKeyLayout.setError(getResources().getString(R.string.invalid_key));
    }

    /**
     * Slides the details sheet below the screen by pinning its top to the parent's bottom;
     * ClusterItemActionListener makes the same change before starting a request.
     */
    public void setUpCloseButton()
    {
        // Hide the details bottom sheet when the close button is clicked
        this.findViewById(R.id.close_imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Initialize animation builders
                ConstraintSet applier = new ConstraintSet();

                // Move the details bottom sheet out of view
                applier.clone((ConstraintLayout) AddByMapActivity.this.findViewById(R.id.main_content));

                applier.clear(R.id.memberships_details, ConstraintSet.BOTTOM);

                applier.connect(R.id.memberships_details, ConstraintSet.TOP, 0, ConstraintSet.BOTTOM);

                TransitionSet transitionSet = new AutoTransition();
                transitionSet.setDuration(500);

                TransitionManager.go(new Scene((ConstraintLayout) AddByMapActivity.this.findViewById(R.id.main_content)), transitionSet);
                applier.applyTo((ConstraintLayout) AddByMapActivity.this.findViewById(R.id.main_content));
            }
        });
    }

    /**
     * Needs clusterManager, so it must run after the manager is created in initMapContent; the
     * handler keeps this activity to reach its map and views.
     */
    public void setUpClusterListener()
    {
        clusterManager.setOnClusterItemClickListener(new ClusterItemClickHandler(this));
    }

    /**
     * Sets an error whenever the key field becomes empty and replaces it once text is typed; the
     * listener is attached for every business, though the field is only visible for keyed ones.
     */
    public void setUpKeyWatcher()
    {
        this.membershipKeyInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Uses a literal message, while the add button uses the key_required string
                // resource for the same case.
                if(editable.toString().equals(""))
                {
                    AddByMapActivity.this.membershipKeyLayout.setError("A membership key is required");
                }
                else
                {
                    AddByMapActivity.this.membershipKeyLayout.setError("");
                }
            }
        });
    }

    /**
     * Adds or reactivates a membership in the background and caches everything tied to it.
     * Parameters are params[0] the auth token, params[1] the business id as a Long, and an
     * optional params[2] private key. Passing exactly three parameters selects the keyed call. The
     * returned status decides which screen onPostExecute shows.
     */
    static class MembershipCheckTask extends AsyncTask<Object, Void, SyncResult>
    {
        /**
         * A weak reference, so a running task does not keep a finished activity alive;
         * onPostExecute drops the result once it is cleared.
         */
        private final WeakReference<AddByMapActivity> activityRef;

        public MembershipCheckTask(AddByMapActivity activity)
        {
            this.activityRef = new WeakReference<AddByMapActivity>(activity);
        }

        @Override
        protected SyncResult doInBackground(final Object... params) {

            // Initialize request to the server
            MembershipApi membershipApi = new MembershipApi.MembershipApiBuilder(

                    AndroidHttp.newCompatibleTransport(),
                    new GsonFactory(),

                    new HttpRequestInitializer()
                    {
                        // Every request from this client carries the token as its Authorization
                        // header.
                        @Override
                        public void initialize(HttpRequest request) {

                            // Attach the id token to the request
                            request.getHeaders().setAuthorization((String)params[0]);
                        }
                    }
            ).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();

            // The outer try turns any exception not handled below into TECHNICAL_ISSUE after
            // logging an Endpoint_Timeout event.
            try
            {
                // Holds the add call's result for the personal-data check and every later step.
                MembershipResponse response;

                // Add or ask for a certain membership of a Business
                if(params.length == 3)
                {
                    try
                    {
                        response = membershipApi.addOrReactivateMembership((Long) params[1], 4).setPrivateKey((String)params[2]).execute();
                    }
                    catch (IOException e)
                    {
                        // A private membership rejects a key it does not know
                        if(e.getMessage() != null && e.getMessage().contains("No matching key found for the private membership."))
                        {
                            // Only an IOException whose message contains this exact text counts as
                            // a wrong key; any other failure of the keyed call, including a null
                            // message, is a technical issue.
                            return new SyncResult(SyncResult.SyncStatus.WRONG_KEY, (Long) params[1]);
                        }
                        return new SyncResult(SyncResult.SyncStatus.TECHNICAL_ISSUE, (Long) params[1]);
                    }
                }
                else
                {
                    // Without a key, a failure of this call is not caught locally and reaches the
                    // outer catch.
                    response = membershipApi.addOrReactivateMembership((Long) params[1], 4).execute();
                }

                // Personal data is required before the membership can be added
                if(response.getStatus() == 3)
                {
                    // Nothing is saved in this case; the business id travels with the result so
                    // Home can be told which business to add.
                    return new SyncResult(SyncResult.SyncStatus.PERSONAL_DATA_REQUIRED, (Long) params[1]);
                }

                // 1 means full sync, 2 means stores failed, 3 means stamps failed, and 4 means
                // stores and stamps failed or rewards failed. Any status other than 1 is mapped to a
                // partial result below.
                int status = 1;

                // Once the record is saved.
                // Attempt to get the rest of the data.

                // Membership Details: save membership record to local database
                MembershipDatabase.saveMembership(EntityMapper.toStampCardFromDetails(response.getMembership(),0));

                // Stores Details
                // Send a request to list stores
                StoreListResponse storeListResponse;

                // A second client for the business endpoints, with the same token header and root
                // URL as the membership client.
                final ApiClient apiClient = new ApiClient.ApiClientBuilder(

                        AndroidHttp.newCompatibleTransport(),
                        new GsonFactory(),

                        new HttpRequestInitializer()
                        {
                            @Override
                            public void initialize(HttpRequest request) {

                                // Attach the id token to the request
                                request.getHeaders().setAuthorization((String)params[0]);
                            }
                        }
                ).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();

                try
                {
                    // Get a list of the stores of the business of the membership
                    storeListResponse = apiClient.stores(response.getMembership().getBusinessDTO().getId()).execute();

                    // Save store to local database
                    for(StoreEntity store : storeListResponse.getItems())
                    {
                        // Each store is saved under its own id.
                        MembershipDatabase.saveStore(EntityMapper.toStoreFromEntity(store), store.getId());
                    }
                }
                catch (Exception e)
                {
                    // Any exception while listing or saving stores, a null item list included,
                    // only lowers the status; the membership record is already saved.
                    status = 2;
                }

                // Stamp Details
                StampListResponse stampListResponse;
                try
                {
                    // Get a list of the stamps of the business of the membership
                    stampListResponse = apiClient.stamps(response.getMembership().getBusinessDTO().getId()).execute();

                    // Save stamp to local database
                    for(StampEntity stamp : stampListResponse.getItems())
                    {
                        // Each stamp is saved under its own id.
                        MembershipDatabase.saveStamp(EntityMapper.toStampFromEntity(stamp), stamp.getId());

                    }
                }
                catch (Exception e)
                {
                    // Stores and stamps both failing gives 4, stamps failing alone gives 3; for
                    // example stores saved but stamps failing leaves 3.
                    if(status == 2)
                    {
                        status = 4;
                    }
                    else
                    {
                        status = 3;
                    }
                }

                // Reward Details
                RewardListResponse rewardListResponse;

                // Rewards are only fetched for "Points_QR" memberships

                if(response.getMembership().getBusinessDTO().getType() != null && response.getMembership().getBusinessDTO().getType().equals("Points_QR"))
                {
                    try
                    {
                        // Reached only when the business type is exactly Points_QR, so for other
                        // types rewards can never push the status to 4.
                        rewardListResponse = apiClient.membershipRewardPointsByBusiness(response.getMembership().getBusinessDTO().getId()).execute();

                        // Save reward to local database
                        for(RewardItem reward : rewardListResponse.getItems())
                        {
                            MembershipDatabase.saveReward(EntityMapper.toRewardFromItem(reward));

                        }
                    }
                    catch (Exception e)
                    {
                        // A reward failure sets 4 regardless of how stores and stamps went.
                        status = 4;
                    }
                }

                // Download and store the business images
                if(response.getMembership().getBusinessDTO().getBusinessBackgroundURL() != null)
                {
                    // Each image is downloaded only when its URL is present; a null download or
                    // bytes BitmapFactory cannot decode are saved as null, so no undecodable image
                    // is cached.
                    try
                    {
                        byte[] imageData = ImageByteDecoder.downloadBytes(response.getMembership().getBusinessDTO().getBusinessBackgroundURL());

                        if(imageData != null && BitmapFactory.decodeByteArray(imageData, 0, imageData.length) != null)
                        {
                            // Images are keyed by the business id turned into a string.
                            MembershipDatabase.setBackgroundImage(String.valueOf(response.getMembership().getBusinessDTO().getId()), imageData);
                        }
                        else
                        {
                            MembershipDatabase.setBackgroundImage(String.valueOf(response.getMembership().getBusinessDTO().getId()), null);
                        }
                    }
                    catch(IOException e)
                    {
                        // An image failure is only logged as an HttpUtils_Issue event and leaves
                        // the status unchanged. Only IOException is caught, so any other exception
                        // here jumps to the outer catch and reports TECHNICAL_ISSUE even though
                        // the membership was already saved.
                        Bundle bundle = new Bundle();
                        bundle.putString("IOException", e.getLocalizedMessage());
                        Telsarel.analytics.logEvent("HttpUtils_Issue", bundle);
                    }
                }

                // The logo goes through the same download, decode check and save steps as the
                // background.
                if(response.getMembership().getBusinessDTO().getBusinessLogoURL() != null)
                {
                    try
                    {
                        byte[] imageData = ImageByteDecoder.downloadBytes(response.getMembership().getBusinessDTO().getBusinessLogoURL());

                        if(imageData != null && BitmapFactory.decodeByteArray(imageData, 0, imageData.length) != null)
                        {
                            MembershipDatabase.setLogoImage(String.valueOf(response.getMembership().getBusinessDTO().getId()), imageData);
                        }
                        else
                        {
                            MembershipDatabase.setLogoImage(String.valueOf(response.getMembership().getBusinessDTO().getId()), null);
                        }
                    }
                    catch(IOException e)
                    {
                        Bundle bundle = new Bundle();
                        bundle.putString("IOException", e.getLocalizedMessage());
                        Telsarel.analytics.logEvent("HttpUtils_Issue", bundle);
                    }
                }

                // The group button image follows the same steps again.
                if(response.getMembership().getBusinessDTO().getBusinessGroupImageUrl() != null)
                {
                    try
                    {
                        byte[] imageData = ImageByteDecoder.downloadBytes(response.getMembership().getBusinessDTO().getBusinessGroupImageUrl());

                        if(imageData != null && BitmapFactory.decodeByteArray(imageData, 0, imageData.length) != null)
                        {
                            MembershipDatabase.setGroupButtonImage(String.valueOf(response.getMembership().getBusinessDTO().getId()), imageData);
                        }
                        else
                        {
                            MembershipDatabase.setGroupButtonImage(String.valueOf(response.getMembership().getBusinessDTO().getId()), null);
                        }
                    }
                    catch(IOException e)
                    {
                        Bundle bundle = new Bundle();
                        bundle.putString("IOException", e.getLocalizedMessage());
                        Telsarel.analytics.logEvent("HttpUtils_Issue", bundle);
                    }
                }

                // SUCCESS_NOT_FULL_SYNC still counts as added; onPostExecute additionally starts
                // TaskUIService to pull stores, stamps and rewards again.
                if(status != 1)
                {
                    return new SyncResult(SyncResult.SyncStatus.SUCCESS_NOT_FULL_SYNC,(Long)params[1]);
                }

                // Reached only when stores, stamps and, where fetched, rewards were all saved.
                return new SyncResult(SyncResult.SyncStatus.SUCCESS,(Long)params[1]);
            }
            catch(Exception e)
            {
                // Logged under the name checkEligibility whichever call failed.
                Bundle bundle = new Bundle();
                bundle.putString("API", "MembershipApi");
                bundle.putString("Function", "checkEligibility");
                Telsarel.analytics.logEvent("Endpoint_Timeout", bundle);

                return new SyncResult(SyncResult.SyncStatus.TECHNICAL_ISSUE, (Long)params[1]);
            }
        }

        @Override
        protected void onPostExecute(SyncResult result)
        {
            // Runs on the main thread; if the activity has been collected, the result is dropped
            // and no view or dialog is touched.
            final AddByMapActivity activity = activityRef.get();
            if(activity != null)
            {
                switch(result.getStatus())
                {
                    case TECHNICAL_ISSUE:
                    {
                        // Replaces the whole screen with the error message, even if the membership
                        // was saved before a later step threw.
                        activity.showErrorState();
                        break;
                    }
                    case SUCCESS:
                    {
                        // Display membership dialog
                        activity.showSuccessDialog();
                        break;
                    }
                    // All three updaters start no matter which step failed, each through its own
                    // startService call carrying one boolean extra.
                    case SUCCESS_NOT_FULL_SYNC:
                    {
                        // Store Updater
                        Intent stores_update_service = new Intent(activity, TaskUIService.class);
                        stores_update_service.putExtra("PullMembershipStores", true);
                        activity.startService(stores_update_service);

                        // Stamp Updater
                        Intent stamps_update_service = new Intent(activity, TaskUIService.class);
                        stamps_update_service.putExtra("PullMembershipStamps", true);
                        activity.startService(stamps_update_service);

                        // Reward Updater
                        Intent rewards_update_service = new Intent(activity, TaskUIService.class);
                        rewards_update_service.putExtra("PullBusinessRewards", true);
                        activity.startService(rewards_update_service);

                        // Display membership dialog
                        activity.showSuccessDialog();
                        break;
                    }
                    case WRONG_KEY:
                    {
                        // That method dismisses the progress dialog and raises the sheet for
                        // another attempt.
                        activity.showInvalidKeyState();
                        break;
                    }
                    // The progress dialog is dismissed while Home is opened to collect the
                    // personal data.
                    case PERSONAL_DATA_REQUIRED:
                    {
                        if(activity.addProgressDialog != null) activity.addProgressDialog.dismiss();
                        // Launch Membership Fragment
                        Intent i = new Intent(activity, Home.class);
                        // Home receives the business id and a flag asking for personal data; this
                        // activity is not finished and stays underneath.
                        i.putExtra("businessID", result.getBusinessId());
                        i.putExtra("loginAndRequestData", true);
                        activity.startActivity(i);

                        break;
                    }
                    // Any other SyncResult status also shows the error screen.
                    default:
                    {
                        activity.showErrorState();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Loads the businesses for the map in the background. params[0] is the auth token used as the
     * Authorization header, and params[1] is an Integer passed to mapSearch; initMapContent passes
     * 0.
     */
    private static class BusinessLoadTask extends AsyncTask<Object, Void, BusinessListResponse>
    {
        private final WeakReference<AddByMapActivity> activityRef;

        public BusinessLoadTask(AddByMapActivity activity)
        {
            this.activityRef = new WeakReference<AddByMapActivity>(activity);
        }

        @Override
        protected BusinessListResponse doInBackground(final Object... params)
        {
            // Send a request to get the top filtered businesses.
            final ApiClient apiClient = new ApiClient.ApiClientBuilder(

                    AndroidHttp.newCompatibleTransport(),
                    new GsonFactory(),

                    new HttpRequestInitializer()
                    {
                        @Override
                        public void initialize(HttpRequest request)
                        {
                            // Attach the id token to the request
                            request.getHeaders().setAuthorization((String)params[0]);
                        }
                    }).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();

            BusinessListResponse businessListResponse = new BusinessListResponse();

            try
            {
                // Get the list of businesses
                businessListResponse = apiClient.mapSearch((Integer)params[1]).execute();

                // Return the businesses
                return businessListResponse;
            }
            catch(Exception e)
            {
                // Logged as Endpoint_Timeout for any exception, not only timeouts.
                Bundle bundle = new Bundle();
                bundle.putString("API","BusinessApi");
                bundle.putString("Function", "GetTopFilteredBusinesses");
                Telsarel.analytics.logEvent("Endpoint_Timeout", bundle);
                // Null tells onPostExecute the request failed; in that case the error state is
                // shown.
                return null;
            }
        }

        @Override
        protected void onPostExecute(final BusinessListResponse result)
        {
            // Null once the activity has been collected, in which case the markers are left
            // untouched.
            final AddByMapActivity activity = activityRef.get();

            if(activity != null)
            {
                // A non-empty result replaces the cache and draws every business, the same set the
                // all filter shows. A successful but empty result only hides the progress bar and
                // keeps the previous list, which starts empty.
                if(result != null && result.getItems().size() > 0)
                {
                    // The list is replaced, not merged, and is what the filter menu works from
                    // afterwards.
                    activity.businesses = result.getItems();

                    // Cleared first so a repeated load does not duplicate markers.
                    activity.clusterManager.clearItems();
                    String markerColor;

                    for (Business business : activity.businesses)
                    {
                        // Same default colour as the filter menu and ClusterItemClickHandler.
                        markerColor = business.getBackgroundColor() == null ? "#00242d" : business.getBackgroundColor();

                        BusinessClusterItem newItem = new BusinessClusterItem(business.getBusinessID(), business.getLatitude(), business.getLongitude(), business.getCategory(), business.getName(), business.getDescription(), business.getPrivateMembership(), business.getBusinessLogo(), markerColor, business.getMember());
                        activity.clusterManager.addItem(newItem);
                    }
                    // Clustered once after all items are in.
                    activity.clusterManager.cluster();
                    activity.mapProgressBar.setVisibility(View.GONE);
                }
                else if(result != null)
                {
                    // An empty but successful load is not treated as an error: the map stays
                    // visible with no markers.
                    activity.mapProgressBar.setVisibility(View.GONE);
                }
                else
                {
                    // Null means doInBackground caught an exception.
                    activity.showErrorState();
                }
            }
        }
    }
}
