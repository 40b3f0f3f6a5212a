/*
 * Shows the user's memberships as a two-column card grid backed by a cursor from the local
 * membership database, queried with the user id and the latitude and longitude held in
 * UserPreferences. Loading runs in LoadMembershipsTask off the main thread, and its result either
 * replaces the adapter's cursor or switches the screen to the empty-state container. Typing in the
 * search box runs the adapter's filter, which queries the database again with the trimmed text.
 * Reloads come from onResume, returning screens, EventBus events and pull-to-refresh, while a
 * tapped card copies its whole row into an Intent for one of three detail screens picked by
 * membership type. The cursor field is shared by the load task, the filter and the click handler,
 * so a tap always reads the cursor that was assigned last.
 */
package com.telsarel.telsarel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.MembershipAdapter;
import app.data.MembershipDatabase;
import app.mapper.GridSpacingDecoration;
import app.mapper.UserPreferences;

import events.DataChangedEvent;
import events.LoginStateEvent;
import events.MembershipChangedEvent;
import events.SyncFinishedEvent;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.telsarel.telsarel.utilities.TaskUIService;

import java.lang.ref.WeakReference;

import de.greenrobot.event.EventBus;

public class MembershipsFragment extends Fragment{

    /**
     * Read once in onCreate; the load, loading-state and reload paths call getUid() and
     * isAnonymous() on it without a null check, so a signed-in user, anonymous or not, must exist
     * before the fragment is created.
     */
    FirebaseUser user;
    Dialog dialog;
    RecyclerView membershipsList;
    RelativeLayout noItemsContainer;
    SwipeRefreshLayout refreshLayout;
    ImageButton addButton;
    EditText searchEditText;
    ImageView cancelSearchImage;
    MembershipAdapter adapter;
    /**
     * Current result set: assigned by LoadMembershipsTask when a load returns rows and by the
     * filter on every search, then positioned by the click handler at the tapped index.
     */
    private Cursor cursor;
    CardView loginCardView;

    /**
     * The host activity, set in onAttach and cleared in onDetach; the login card forwards taps to
     * it.
     */
    private HistoryListener listener;
    public interface HistoryListener{
        public void onLoginRequested();
    }

    /**
     * Set by LoginStateEvent so that load results arriving during a login leave the spinner
     * running; SyncFinishedEvent clears it again.
     */
    Boolean suppressRefresh = false;

    // Closes the dialog when clicked
    final View.OnClickListener dismissDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dialog.dismiss();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Obtains the shared database from the singleton before any query runs; onDetach and
        // onDestroy each close it again.
        MembershipDatabase.getInstance().getDatabase();
        try{
            // The cast makes the host contract fail at attach time, with a message naming the
            // host, rather than later when the login card is tapped.
            listener = (HistoryListener) context;
        }catch (ClassCastException e){
            throw new ClassCastException(context.toString() + " must implement HistoryListenter");
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MembershipDatabase.getInstance().getDatabase();
        user = FirebaseAuth.getInstance().getCurrentUser();
        // Subscribes this fragment's onEvent and onEventMainThread handlers with priority 10;
        // onDestroy unregisters it, so events stop after destruction.
        EventBus.getDefault().register(this, 10);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_memberships, container, false);
        membershipsList = rootView.findViewById(R.id.memberships_listView);
        refreshLayout = rootView.findViewById(R.id.refreshingLayout);
        noItemsContainer = rootView.findViewById(R.id.memberships_no_items_container_layout);
        addButton = rootView.findViewById(R.id.add_membership_imageButton);
        searchEditText = rootView.findViewById(R.id.memberships_search_filter_editText);
        cancelSearchImage = rootView.findViewById(R.id.cancel_search_imageView);
        loginCardView = rootView.findViewById(R.id.login_cardView);



        ImageView searchImage = rootView.findViewById(R.id.search_imageView);
        // Only focuses the search field; the focus listener set up in setupSearch then reveals the
        // cancel icon.
        searchImage.setOnClickListener(this::focusSearch);

        rootView.findViewById(R.id.login_cardView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onLoginRequested();
            }
        });
        // setupAdapter must run before setAdapter below, since adapter is null until it does; the
        // text watcher looks the adapter up at typing time, so it can be installed first.
        setupSearch();
        setupAddButton();
        setupAdapter();


        // Two columns in both the layout manager and the spacing decoration; they must change
        // together or the card gaps no longer match the grid.
        membershipsList.setLayoutManager(new GridLayoutManager(getContext(), 2, GridLayoutManager.VERTICAL, false));
        membershipsList.addItemDecoration(new GridSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.card_spacing), 2));
        membershipsList.setHasFixedSize(true);
        membershipsList.setAdapter(adapter);

        // Pull-to-refresh only asks TaskUIService to pull memberships; it does not query the
        // database, so the spinner keeps running until a later load task turns it off.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh(){
                System.out.println("Refreshing from refresh view");
                Intent refreshIntent = new Intent(getActivity(),TaskUIService.class);
                refreshIntent.putExtra("PullMemberships",true);
                getActivity().startService(refreshIntent);

            }
        });
        // First load; cursor is still null here, so the adapter starts empty until onPostExecute
        // swaps in the result.
        LoadMembershipsTask task = new LoadMembershipsTask(this);
        // AsyncTask takes one parameter type, so the coordinates travel as strings and
        // doInBackground parses them back; for example 48.85 becomes "48.85" and then 48.85 again.
        task.execute(user.getUid(),String.valueOf(UserPreferences.getInstance().getLatitude()),String.valueOf(UserPreferences.getInstance().getLongitude()));

        return rootView;
    }


    /**
     * Shows the spinner and hides the empty state; the login card is hidden only for non-anonymous
     * users, so an anonymous user keeps the login prompt.
     */
    public void showLoadingState() {
        refreshLayout.setVisibility(View.VISIBLE);
        refreshLayout.setRefreshing(true);
        noItemsContainer.setVisibility(View.GONE);
        if (!user.isAnonymous()) {
            loginCardView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the adapter over the current cursor, which is null on the first call, and wires the
     * card click and search query handlers.
     */
    public void setupAdapter() {
        adapter =
                new MembershipAdapter(cursor, new MembershipAdapter.OnItemClickListener() {
                    @Override public void onItemClick(View view, int pos) {
                        // pos is an adapter position, so it lines up with the cursor field only
                        // because the filter stores each search result in that same field before
                        // returning it.
                        cursor.moveToPosition(pos);
                        Intent intent;
                        // Column 1 holds the type: "Stamps_QR" opens the stamp screen, "Points_QR"
                        // the point screen, and any other value opens Membership2.
                        if (cursor.getString(1).equals("Stamps_QR")) {
                            intent = new Intent(getActivity(), StampSystemMembershipActivity.class);
                        } else if (cursor.getString(1).equals("Points_QR")){
                            intent = new Intent(getActivity(), PointSystemMembershipActivity.class);
                        } else {
                            intent = new Intent(getActivity(), Membership2.class);
                        }
                        // The extras read the row by column index, 0 to 60 and then 64, so the
                        // column order of the database queries must stay in step with these
                        // indices; columns 61 to 63 hold images and are handled below.
                        intent.putExtra("Position", pos);
                        intent.putExtra("_id", cursor.getLong(0));
                        intent.putExtra("type", cursor.getString(1));
                        intent.putExtra("notifications_limit", cursor.getInt(2));
                        intent.putExtra("private_member_id", cursor.getLong(3));
                        intent.putExtra("membership_status_id", cursor.getInt(4));
                        intent.putExtra("update_date", cursor.getLong(5));
                        intent.putExtra("bonus_reward_position", cursor.getInt(6));
                        intent.putExtra("card_expiry_date", cursor.getLong(7));
                        intent.putExtra("feedback_last_date", cursor.getLong(8));
                        intent.putExtra("feedback_stamps_received", cursor.getInt(9));
                        intent.putExtra("number_of_stamps_on_card", cursor.getInt(10));
                        intent.putExtra("rewards_balance", cursor.getInt(11));
                        intent.putExtra("stamp_last_date", cursor.getLong(12));
                        intent.putExtra("stamps_received", cursor.getInt(13));
                        intent.putExtra("points_balance", cursor.getLong(14));
                        intent.putExtra("points_received_after_last_feedback", cursor.getLong(15));
                        intent.putExtra("total_points_received", cursor.getLong(16));
                        intent.putExtra("business_id", cursor.getLong(17));
                        intent.putExtra("end_user_id", cursor.getString(18));
                        intent.putExtra("bonus_membership_reward_stamps_id", cursor.getLong(19));
                        intent.putExtra("bonus_membership_reward_stamps_description", cursor.getString(20));
                        intent.putExtra("membership_reward_stamps_id", cursor.getLong(21));
                        intent.putExtra("membership_reward_stamps_description", cursor.getString(22));
                        intent.putExtra("total_stamps_received", cursor.getLong(23));
                        intent.putExtra("business_business_name", cursor.getString(24));
                        intent.putExtra("business_booking_url", cursor.getString(25));
                        intent.putExtra("business_business_logo_url", cursor.getString(26));
                        intent.putExtra("business_business_background_url", cursor.getString(27));
                        intent.putExtra("business_business_description", cursor.getString(28));
                        intent.putExtra("business_main_text_color", cursor.getString(29));
                        intent.putExtra("business_background_color", cursor.getString(30));
                        intent.putExtra("business_secondary_color", cursor.getString(31));
                        intent.putExtra("business_activate_facebook", cursor.getInt(32));
                        intent.putExtra("business_activate_instagram", cursor.getInt(33));
                        intent.putExtra("business_feedback_frequency", cursor.getLong(34));
                        intent.putExtra("business_feedback_points", cursor.getInt(35));
                        intent.putExtra("business_feedback_reactivation_points", cursor.getLong(36));
                        intent.putExtra("business_points_per_currency", cursor.getInt(37));
                        intent.putExtra("business_points_to_collect_for_referral", cursor.getInt(38));
                        intent.putExtra("business_when_points_are_collected", cursor.getString(39));
                        intent.putExtra("business_avg_currency_collected_per_stamp", cursor.getInt(40));
                        intent.putExtra("business_bonus_reward_position", cursor.getInt(41));
                        intent.putExtra("business_card_valid_for", cursor.getLong(42));
                        intent.putExtra("business_feedback_max_stamps", cursor.getInt(43));
                        intent.putExtra("business_feedback_stamps", cursor.getInt(44));
                        intent.putExtra("business_stamp_description", cursor.getString(45));
                        intent.putExtra("business_stamp_frequency", cursor.getLong(46));
                        intent.putExtra("business_number_of_stamps_on_card", cursor.getInt(47));
                        intent.putExtra("business_stamps_to_collect_for_referral", cursor.getInt(48));
                        intent.putExtra("business_echoss_brand_key", cursor.getString(49));
                        intent.putExtra("business_business_category_id", cursor.getInt(50));
                        intent.putExtra("business_business_group_id", cursor.getLong(51));
                        intent.putExtra("business_membership_reward_referral_description", cursor.getString(52));
                        intent.putExtra("business_bonus_membership_reward_stamps_id", cursor.getLong(53));
                        intent.putExtra("business_bonus_membership_reward_stamps_description", cursor.getString(54));
                        intent.putExtra("business_membership_reward_stamps_id", cursor.getLong(55));
                        intent.putExtra("business_membership_reward_stamps_description", cursor.getString(56));
                        intent.putExtra("group_button_img_url", cursor.getString(57));
                        intent.putExtra("local_synced_status", cursor.getInt(58));
                        intent.putExtra("local_points_not_synced", cursor.getLong(59));
                        intent.putExtra("local_stamps_not_synced", cursor.getInt(60));
                        intent.putExtra("local_reward_expired_notification_date", cursor.getLong(64));

                        // Image blobs are only passed along up to 300000 bytes
                        if(cursor.getBlob(62) != null) {
                            if(cursor.getBlob(62).length<=300000) {
                                intent.putExtra("local_business_background_blob", cursor.getBlob(62));
                            }
                        }

                        if(cursor.getBlob(61) != null) {
                            if(cursor.getBlob(61).length<=300000) {
                                intent.putExtra("local_business_logo_blob", cursor.getBlob(61));
                            }
                        }

                        if(cursor.getBlob(63) != null) {
                            if(cursor.getBlob(63).length<=300000) {
                                intent.putExtra("local_group_button_img_blob", cursor.getBlob(63));
                            }
                        }
                        // Request code 1055 makes onActivityResult reload the list when the detail
                        // screen finishes with RESULT_OK.
                        startActivityForResult(intent, 1055);
                    }
                });
        // Every filter pass replaces the fragment's cursor with a new search result, so later taps
        // and positions refer to the filtered rows.
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override public Cursor runQuery(CharSequence constraint) {
                if (user != null) {
                    // The constraint is trimmed, so "  cafe " searches for "cafe"; with no user
                    // the previous cursor is returned unchanged.
                    cursor = MembershipDatabase.searchMemberships( user.getUid(),UserPreferences.getInstance().getLatitude(),UserPreferences.getInstance().getLongitude(), constraint.toString().trim());
                    // UI changes are posted through runOnUiThread so the visibility switch happens
                    // on the main thread whichever thread runs the query; an empty result still
                    // goes back to the adapter while the empty-state container is shown.
                    if (cursor == null || cursor.getCount() == 0) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override public void run() {
                                refreshLayout.setVisibility(View.GONE);
                                noItemsContainer.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override public void run() {
                                refreshLayout.setVisibility(View.VISIBLE);
                                noItemsContainer.setVisibility(View.GONE);
                            }
                        });
                    }
                }
                return cursor;
            }
        });
    }

    public void setupSearch() {
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter check keeps typing harmless if text changes before setAdapter has
                // run or when another adapter type is attached.
                if (membershipsList.getAdapter() != null) {
                    if (membershipsList.getAdapter() instanceof MembershipAdapter) {
                        ((MembershipAdapter) membershipsList.getAdapter()).getFilter().filter(s);
                    }
                }
            }

            @Override public void afterTextChanged(Editable s) {

            }
        });
        // Gaining focus shows the cancel icon; losing focus does not hide it, which only the
        // cancel tap or the search key do when the text is empty.
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    cancelSearchImage.setVisibility(View.VISIBLE);
                }
            }
        });
        // Cancel works in two steps: a tap with text clears it, which fires onTextChanged and
        // refilters with an empty string; a tap on empty text drops focus, hides the icon and
        // closes the keyboard.
        cancelSearchImage.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {
                if (searchEditText.getText().toString().equals("")) {
                    searchEditText.clearFocus();
                    cancelSearchImage.setVisibility(View.INVISIBLE);
                    InputMethodManager imm =
                            (InputMethodManager) getActivity().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                } else {
                    searchEditText.setText("");
                }
            }
        });
        // Only the keyboard's search action is consumed (returns true) and closes the keyboard;
        // other actions return false so the default editor handling still runs.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean r = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    r = true;
                    searchEditText.clearFocus();
                    InputMethodManager imm =
                            (InputMethodManager) getActivity().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                    if (searchEditText.getText().toString().equals("")) {
                        cancelSearchImage.setVisibility(View.INVISIBLE);
                    }
                }
                return r;
            }
        });
    }
    /**
     * Same display steps as showLoadingState followed by a fresh load; onResume and successful
     * results from the detail and add screens call it.
     */
    public void reloadMemberships() {
        refreshLayout.setVisibility(View.VISIBLE);
        refreshLayout.setRefreshing(true);
        noItemsContainer.setVisibility(View.GONE);
        if (!user.isAnonymous()) {
            loginCardView.setVisibility(View.GONE);
        }
        LoadMembershipsTask b = new LoadMembershipsTask(this);
        b.execute(user.getUid(),String.valueOf(UserPreferences.getInstance().getLatitude()),String.valueOf(UserPreferences.getInstance().getLongitude()));

    }

    /**
     * Static, holding the fragment only weakly, so a pending load does not keep a destroyed
     * fragment alive; if the fragment has been collected the result is ignored.
     */
    private static class LoadMembershipsTask extends AsyncTask<String, Void, Cursor>{

        private final WeakReference<MembershipsFragment> fragmentRef;

        public LoadMembershipsTask(MembershipsFragment context){
            fragmentRef = new WeakReference<MembershipsFragment>(context);
        }
        @Override
        protected void onPostExecute(Cursor cursor){
            MembershipsFragment fragment = fragmentRef.get();
            if (fragment != null){
                if (!fragment.user.isAnonymous()) {
                    fragment.loginCardView.setVisibility(View.GONE);
                }
                // A null or empty result leaves the previous cursor in the adapter but hides the
                // grid behind the empty-state container.
                if (cursor == null || cursor.getCount() == 0) {
                    fragment.refreshLayout.setVisibility(View.GONE);
                    fragment.noItemsContainer.setVisibility(View.VISIBLE);
                } else {
                    // After the cursor is swapped, any active search text is applied again so a
                    // reload does not show unfiltered rows; that filter pass replaces the cursor
                    // once more.
                    fragment.cursor = cursor;
                    fragment.adapter.changeCursor(fragment.cursor);
                    if (!fragment.searchEditText.getText().toString().equals("")) {
                        fragment.adapter.getFilter().filter(fragment.searchEditText.getText().toString().trim());
                    }
                    fragment.adapter.notifyDataSetChanged();
                    fragment.refreshLayout.setVisibility(View.VISIBLE);
                    fragment.noItemsContainer.setVisibility(View.GONE);
                }
                // The spinner stops here unless a login is under way, in which case
                // SyncFinishedEvent clears the flag and the next load stops it.
                if (!fragment.suppressRefresh) {
                    fragment.refreshLayout.setRefreshing(false);
                }
            }

        }

        @Override
        protected Cursor doInBackground(String... strings) {
            // strings[0] is the user id, strings[1] and strings[2] the latitude and longitude that
            // were turned into strings by the caller.
            return MembershipDatabase.getMembershipsNearby( strings[0], Double.valueOf(strings[1]) , Double.valueOf(strings[2]));
        }

    }
    /**
     * 1055 comes from the membership detail screens and 536 from the add screen; both reload only
     * when the result is RESULT_OK, and any other code does nothing.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1055:
                if (resultCode == Activity.RESULT_OK) {
                    reloadMemberships();
                }
                break;
            case 536:
                if (resultCode == Activity.RESULT_OK) {
                    reloadMemberships();
                }
            default:
                break;
        }
    }
    /**
     * Unregistering here matches the registration in onCreate, so no event handler runs against a
     * destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

        MembershipDatabase.getInstance().close();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // Clearing the listener means the host is no longer referenced once detached; the database
        // is closed here as well as in onDestroy.
        MembershipDatabase.getInstance().close();
    }

    /**
     * Delivered on the posting thread; it starts a load without the spinner or empty-state reset
     * that reloadMemberships performs.
     */
    public void onEvent(MembershipChangedEvent event){
        LoadMembershipsTask b = new LoadMembershipsTask(this);
        b.execute(user.getUid(),String.valueOf(UserPreferences.getInstance().getLatitude()),String.valueOf(UserPreferences.getInstance().getLongitude()));
    }

    /**
     * Runs on the main thread because it touches views; it keeps the spinner on through loads
     * until SyncFinishedEvent.
     */
    public void onEventMainThread(LoginStateEvent event){
        suppressRefresh = Boolean.TRUE;
        showLoadingState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so changes made on other screens appear when the user returns.
        reloadMemberships();
    }

    /**
     * Same silent reload as MembershipChangedEvent, delivered on the posting thread.
     */
    public void onEvent(DataChangedEvent event){
        LoadMembershipsTask b = new LoadMembershipsTask(this);
        b.execute(user.getUid(),String.valueOf(UserPreferences.getInstance().getLatitude()),String.valueOf(UserPreferences.getInstance().getLongitude()));
    }

    /**
     * The flag is cleared before the load starts, so that load's onPostExecute is the one that
     * stops the spinner.
     */
    public void onEventMainThread(SyncFinishedEvent event){
        suppressRefresh = false;
        LoadMembershipsTask b = new LoadMembershipsTask(this);
        b.execute(user.getUid(),String.valueOf(UserPreferences.getInstance().getLatitude()),String.valueOf(UserPreferences.getInstance().getLongitude()));
    }


    /**
     * Matches the click listener signature for the method reference; the clicked view is not used.
     */
    private void focusSearch(View item) {
        searchEditText.requestFocus();
    }
    /**
     * Request code 536 lets onActivityResult reload the list after a membership is added with
     * RESULT_OK.
     */
    public void setupAddButton() {
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchNewMemberhip.class);
                startActivityForResult(intent, 536);
            }
        });
    }

}
