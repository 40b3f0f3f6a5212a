/*
 * Lists the rewards a user has received from one business, read from the local MembershipDatabase,
 * and opens a reward screen when one is tapped. loadRewards starts a RewardsTask with the end-user
 * id and business id from the host activity's extras; doInBackground queries the database for a
 * Cursor, and onPostExecute installs a new cursor adapter, closes the previous cursor and switches
 * between the list, the empty text and the network-error panel. Loads are started from
 * onCreateView, from the scroll listener and from the EventBus handlers for points and business
 * changes. A reward screen that returns RESULT_OK posts both events, which reach this fragment's
 * own handlers and reload the list.
 */
package fragments;

import app.data.MembershipDatabase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.telsarel.telsarel.MembershipQRReward;
import com.telsarel.telsarel.R;
import com.telsarel.telsarel.StampSystemMembershipActivity;
import com.telsarel.telsarel.utilities.CheckInternetUtility;

import app.adapters.StampRewardCursorAdapter;
import de.greenrobot.event.EventBus;
import events.BusinessChangedEvent;
import events.PointsChangedEvent;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Locale;

public class RewardsFragment extends Fragment {


    ListView rewardsListView;
    ProgressBar progressBar;
    TextView noRewardsTextView;
    FrameLayout messagesFrameLayout;
    View footerView;
    View rootView;
    int mainTextColor, secondaryTextColor, tenOpacityColor;
    FirebaseUser user;

    public RewardsFragment() {
        // Required empty public constructor
    }

    /**
     * Request code linking startActivityForResult in the item click to onActivityResult.
     */
    private static final int CODE_REWARD = 1055;

    /**
     * Formats epoch milliseconds with the fixed pattern dd/MM/yyyy in the device's default time
     * zone; the Locale does not change the pattern. Example: 86400000 gives 02/01/1970 in UTC.
     */
    private static String formatDate(long dob) {
        Long time = Long.valueOf(dob);
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(time);
        String date = DateFormat.format("dd/MM/yyyy", calendar).toString();
        return date;
    }

    /**
     * Works like the messages screen's version: the frame is cleared, refilled with the issue
     * layout, and a tap retries only when the network is up.
     */
    public void showNetworkError() {
        messagesFrameLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        rewardsListView.setVisibility(View.GONE);
        messagesFrameLayout.removeAllViews();
        LayoutInflater mInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View networkIssue = mInflater.inflate(R.layout.message_network_issue, messagesFrameLayout);
        networkIssue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messagesFrameLayout.setVisibility(View.GONE);
                if(CheckInternetUtility.isNetworkAvailable(getActivity().getApplication())) {
                    loadRewards();
                } else {
                    showNetworkError();
                }
            }
        });
        loading = false;
    }

    /**
     * Assigned in onCreateView from the hosting activity; loadRewards reads both ids from it.
     */
    public Bundle businessExtras;

    public void showNoRewards(){

        noRewardsTextView.setVisibility(View.VISIBLE);
        rewardsListView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        // Both branches set the same text from the no_rewards_stamp_system string.
        if(getContext()!=null){
            String msg = getResources().getString(R.string.no_rewards_stamp_system);
            noRewardsTextView.setText(msg);
        } else {
            noRewardsTextView.setText(getResources().getString(R.string.no_rewards_stamp_system));
        }
    }

    public void showRewards(){
        rewardsListView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        messagesFrameLayout.setVisibility(View.GONE);
        noRewardsTextView.setVisibility(View.GONE);

    }

    /**
     * Only RESULT_OK from the reward screen triggers a refresh; other results and request codes
     * are ignored. Both posted events reach this fragment's handlers, and each calls loadRewards,
     * so one result starts two loads.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == CODE_REWARD) {

            if (resultCode == Activity.RESULT_OK) {
                EventBus.getDefault().post(new PointsChangedEvent());
                EventBus.getDefault().post(new BusinessChangedEvent(""));

            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MembershipDatabase.getInstance().getDatabase();
        // This EventBus finds the onEventMainThread methods by name and calls them on the main
        // thread; 10 is the subscriber priority, which orders this fragment ahead of
        // lower-priority subscribers.
        EventBus.getDefault().register(this, 10);
        user = FirebaseAuth.getInstance().getCurrentUser();

    }

    /**
     * endReached is never set true in this class, and loading is cleared only by showNetworkError,
     * so after one scroll-triggered load that succeeds the listener starts no more.
     */
    private boolean endReached = false;
    private boolean loading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_stamp_system_rewards, container, false);

        rewardsListView = rootView.findViewById(R.id.rewards_listView);
        messagesFrameLayout = rootView.findViewById(R.id.messages_frameLayout);
        progressBar = rootView.findViewById(R.id.progress_bar);

        messagesFrameLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        rewardsListView.setVisibility(View.GONE);

        noRewardsTextView = rootView.findViewById(R.id.no_messages_textView);
        LayoutInflater inflater2 = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater2.inflate(R.layout.empty_footer_view_layout, null, false);
        // Added before any adapter is set and as not selectable, so list positions map straight to
        // cursor rows and taps on the footer are ignored.
        rewardsListView.addFooterView(footerView, null, false);

        // The cast ties this fragment to StampSystemMembershipActivity as its host.
        businessExtras  = ((StampSystemMembershipActivity) getActivity()).extras;

        mainTextColor = businessExtras.getInt("MainTextColor", Color.BLACK);
        secondaryTextColor = businessExtras.getInt("SecondaryTextColor", Color.BLACK);
        // The fallback is secondaryTextColor with alpha 26 of 255, about ten percent opacity.
        tenOpacityColor = businessExtras.getInt("TenOpacityColor", ColorUtils.setAlphaComponent(secondaryTextColor, 26));

        setUpScrollListener();
        loadRewards();


        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration and getDatabase() call in onCreate.
        EventBus.getDefault().unregister(this);
        MembershipDatabase.getInstance().close();

    }

    public void onEventMainThread(PointsChangedEvent event) {
        loadRewards();
    }

    public void onEventMainThread(BusinessChangedEvent event) {
        loadRewards();
    }

    public void loadRewards() {
        // Both ids are passed as strings because RewardsTask takes String parameters; a business
        // id of 42 becomes "42" and doInBackground parses it back.
        new RewardsTask(this).execute(businessExtras.getString("end_user_id"), String.valueOf(businessExtras.getLong("business_id")) );
    }

    public void setUpScrollListener(){
        rewardsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Starts a load when none is running, the list has rows and the rows past the
                // viewport number at most firstVisibleItem + 5; for example 15 rows, 5 visible and
                // first visible 5 gives 10 <= 10.
                if(!loading && !endReached && (totalItemCount - visibleItemCount) <= (firstVisibleItem + 5) && totalItemCount > 0 ) {
                    loading = true;
                    loadRewards();
                }
            }

        });
    }

    private class RewardsTask extends AsyncTask<String, Void, Cursor> {

        private final WeakReference<RewardsFragment> fragmentRef;

        public RewardsTask(RewardsFragment activity) {
            this.fragmentRef = new WeakReference<RewardsFragment>(activity);
        }

        @Override
        protected void onPostExecute(Cursor msgCursor) {
            RewardsFragment activity = fragmentRef.get();
            if (activity == null || activity.isDetached() || activity.getContext() == null) {
                return;
            }
            // A null cursor is shown as the network-error panel, while an empty one shows the
            // no-rewards text.
            if (msgCursor != null) {
                if (msgCursor.getCount() >= 1) {
                    StampRewardCursorAdapter messageAdapter = new StampRewardCursorAdapter(activity.getContext(), msgCursor, 0);
                    // Because a footer was added, getAdapter returns a HeaderViewListAdapter
                    // wrapper, so it is unwrapped to reach the previous cursor adapter and its
                    // cursor.
                    ListAdapter oldAdapter = rewardsListView.getAdapter();
                    if (oldAdapter instanceof HeaderViewListAdapter) {
                        oldAdapter = ((HeaderViewListAdapter) oldAdapter).getWrappedAdapter();
                    }
                    Cursor oldCursor = oldAdapter instanceof StampRewardCursorAdapter ? ((StampRewardCursorAdapter) oldAdapter).getCursor() : null;
                    rewardsListView.setAdapter(messageAdapter);
                    // The old cursor is closed only after the new adapter is in place, and only if
                    // it is a different, still-open cursor.
                    if (oldCursor != null && oldCursor != msgCursor && !oldCursor.isClosed()) {
                        oldCursor.close();
                    }
                    // Set again on each load; the listener reads the cursor from the list's
                    // current adapter at click time instead of capturing msgCursor.
                    rewardsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            Cursor rewardsCursor = null;

                            if (parent.getAdapter() instanceof HeaderViewListAdapter) {

                                HeaderViewListAdapter outerAdapter = (HeaderViewListAdapter) parent.getAdapter();

                                if (outerAdapter.getWrappedAdapter() != null) {
                                    StampRewardCursorAdapter stampRewardCursorAdapter = (StampRewardCursorAdapter) outerAdapter.getWrappedAdapter();
                                    rewardsCursor = stampRewardCursorAdapter.getCursor();
                                } else {
                                    return;
                                }
                            } else if (parent.getAdapter() instanceof StampRewardCursorAdapter) {
                                StampRewardCursorAdapter stampRewardCursorAdapter = (StampRewardCursorAdapter) parent.getAdapter();
                                rewardsCursor = stampRewardCursorAdapter.getCursor();
                            } else {
                                return;
                            }

                            // The footer sits after all rows and there is no header, so the
                            // clicked position is the cursor row.
                            rewardsCursor.moveToPosition(position);
                            Intent reward = new Intent(getActivity(), MembershipQRReward.class);
                            reward.putExtra("Position", position);
                            reward.putExtra("business_id", rewardsCursor.getLong(rewardsCursor.getColumnIndexOrThrow("business_id")));
                            reward.putExtra("end_user_id", rewardsCursor.getString(rewardsCursor.getColumnIndexOrThrow("end_user_id")));
                            reward.putExtra("server_id", rewardsCursor.getLong(rewardsCursor.getColumnIndexOrThrow("server_id")));
                            reward.putExtra("reward_description", rewardsCursor.getString(rewardsCursor.getColumnIndexOrThrow("reward_description")));
                            // The expiry milliseconds go through formatDate and are then placed
                            // into the validity_date string.
                            reward.putExtra("reward_expiry_date", String.format(getActivity().getResources().getString(R.string.validity_date),
                                    formatDate(rewardsCursor.getLong(rewardsCursor.getColumnIndexOrThrow("reward_expiry_date")))));
                            reward.putExtra("business_name", rewardsCursor.getString(rewardsCursor.getColumnIndexOrThrow("business_name")));
                            reward.putExtra("voucher_code", rewardsCursor.getString(rewardsCursor.getColumnIndexOrThrow("voucher_code")));
                            // Called on the fragment, so the result comes back to this fragment's
                            // onActivityResult with CODE_REWARD.
                            startActivityForResult(reward, CODE_REWARD);
                        }
                    });
                    activity.showRewards();
                } else {
                    activity.showNoRewards();
                }
            } else {
                activity.showNetworkError();
            }
        }

        @Override
        protected Cursor doInBackground(String... rewardsFilters) {

            // rewardsFilters[0] is the end-user id and [1] the business id as text; Long.valueOf
            // throws NumberFormatException on text that is not a number.
            Cursor msgCursor = MembershipDatabase.getRewardsReceived(rewardsFilters[0], Long.valueOf(rewardsFilters[1]));

            return msgCursor;

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
