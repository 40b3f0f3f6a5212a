/*
 * Lists the point-system rewards a member has with one business, read from the local membership
 * database, and lets the member redeem a reward once enough points are held. loadRewards starts
 * LoadRewardsTask with the end user id and business id from the hosting activity's extras; the
 * resulting cursor becomes the list adapter, or the network message appears when no cursor comes
 * back. Tapping an unlocked row fetches a token and starts RedeemRewardTask, which first uploads
 * pending local point transactions for that business and only then asks the server for a voucher.
 * A voucher opens the reward screen for a result, and a success result there posts bus events that
 * reload this list.
 */
package fragments;

import app.data.MembershipDatabase;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.gson.GsonFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.telsarel.telsarel.MembershipPointSystemReward;
import com.telsarel.telsarel.PointSystemMembershipActivity;
import com.telsarel.telsarel.R;
import com.telsarel.telsarel.utilities.CheckInternetUtility;
import com.telsarel.telsarel.utilities.AuthTokenHelper;

import app.adapters.PointsRewardCursorAdapter;
import app.api.model.Voucher;
import app.model.MembershipTransaction;
import app.model.PointsRequest;
import events.PointsChangedEvent;
import events.BusinessChangedEvent;
import de.greenrobot.event.EventBus;
import api.MembershipApi;
import app.membership.ApiClient;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class PointRewardsFragment extends Fragment {

    View rootView;
    /**
     * Extras of the hosting PointSystemMembershipActivity, set in onCreateView; loadRewards and
     * RedeemRewardTask read the end user id, business id, name and colors from it.
     */
    public Bundle businessBundle;
    ListView rewardsListView;
    FrameLayout messagesFrame;
    ProgressBar progressBar;
    /**
     * Set by the scroll listener when it starts a load so that further scroll events do not start
     * more; showNetworkError clears it.
     */
    private boolean loadingMore = false;
    /**
     * Footer row added to the list, which makes the list view wrap its adapter in a
     * HeaderViewListAdapter; the item click handler unwraps that.
     */
    View emptyFooterView;

    FirebaseUser currentUser;
    /**
     * Checked by the scroll listener; while true, scrolling starts no further loads.
     */
    private boolean endReached = false;

    public PointRewardsFragment() {
        // Required empty public constructor
    }


    /**
     * Replaces whatever is in the message frame with the network issue layout and hides the list
     * and spinner. Because inflate attaches to messagesFrame, the returned view is the frame
     * itself, so the whole frame becomes the retry target.
     */
    public void showNetworkError() {

        messagesFrame.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        rewardsListView.setVisibility(View.GONE);
        // Cleared first so repeated calls, such as a retry that fails again, do not stack several
        // copies of the message.
        messagesFrame.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View noResultsView =
                inflater.inflate(R.layout.message_network_issue, messagesFrame);
        noResultsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messagesFrame.setVisibility(View.GONE);
                // A retry loads again only when a network is available; otherwise the message is
                // rebuilt at once.
                if(CheckInternetUtility.isNetworkAvailable(getActivity().getApplication())) {
                    loadRewards();
                }else {
                    showNetworkError();
                }
            }
        });
        loadingMore = false;

    }


    public void showRewardsList() {
        rewardsListView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        messagesFrame.setVisibility(View.GONE);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1055 matches the one RedeemRewardTask uses to open the reward screen. On
        // RESULT_OK both events are posted; this fragment receives the PointsChangedEvent itself
        // and reloads the list.
        if (requestCode == 1055) {
            if (resultCode == Activity.RESULT_OK) {
                EventBus.getDefault().post(new PointsChangedEvent());
                EventBus.getDefault().post(new BusinessChangedEvent(""));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks the shared database instance for its database at creation; onDestroy calls close on
        // the same instance.
        MembershipDatabase.getInstance().getDatabase();
        // Registers for bus events with priority 10; onDestroy unregisters.
        EventBus.getDefault().register(this, 10);
        currentUser = FirebaseAuth.getInstance().getCurrentUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_point_system_rewards, container, false);
        rewardsListView = rootView.findViewById(R.id.rewards_listView);
        messagesFrame = rootView.findViewById(R.id.messages_frameLayout);
        progressBar = rootView.findViewById(R.id.progress_bar);
        // Starts with only the spinner visible; LoadRewardsTask or showNetworkError switches to
        // the list or the message.
        messagesFrame.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        rewardsListView.setVisibility(View.GONE);

        emptyFooterView =
                ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                        inflate(R.layout.empty_footer_view_layout, null, false);
        // Not selectable, so tapping it does not count as an item click. Adding it before any
        // adapter is set makes the list wrap the adapter later given to it.
        rewardsListView.addFooterView(emptyFooterView, null, false);
        // The cast requires the hosting activity to be a PointSystemMembershipActivity, and its
        // extras must be set because loadRewards reads them just below.
        businessBundle =
                ((PointSystemMembershipActivity) getActivity()).extras;
        attachScrollListener();
        loadRewards();
        return rootView;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the bus joined in onCreate so events stop reaching a destroyed
        // fragment.
        EventBus.getDefault().unregister(this);
        MembershipDatabase.getInstance().close();
    }

    /**
     * Each call starts a new task; the business id is turned into text because the task takes only
     * strings.
     */
    public void loadRewards() {
        LoadRewardsTask loadRewardsTask = new LoadRewardsTask(this);
        loadRewardsTask.execute(businessBundle.getString("end_user_id"),
                String.valueOf(businessBundle.getLong("business_id")));
    }








    public void attachScrollListener() {

        rewardsListView.setOnScrollListener(new AbsListView.OnScrollListener() {



            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {


            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Loads once the count of rows minus the visible ones is no more than the first
                // visible position plus five. For example, with 20 rows, 8 visible and the first
                // visible at 7, 20 minus 8 is 12 and 7 plus 5 is 12, so a load starts; with the
                // first visible at 6 it does not.
                if (!loadingMore && !endReached && (totalItemCount - visibleItemCount) <= (firstVisibleItem + 5)) {
                    // Nothing loads while the list reports no items.
                    if (totalItemCount > 0) {
                        loadingMore = true;

                        loadRewards();

                    }
                }
            }
        });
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




    /**
     * Called by EventBus on the main thread for each PointsChangedEvent, including the one this
     * fragment posts from onActivityResult; the list is rebuilt from the database.
     */
    public void onEventMainThread(PointsChangedEvent event) {
        loadRewards();
    }











    /**
     * Reads the rewards from the local database off the main thread and, back on the main thread,
     * either fills the list or shows the network message. It reaches the fragment through a weak
     * reference and returns early if the fragment is gone, detached or has no context.
     */
    private class LoadRewardsTask extends AsyncTask<String, Void, Cursor> {


        private final WeakReference<PointRewardsFragment> activityRef;

        public LoadRewardsTask(PointRewardsFragment context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected void onPostExecute(Cursor transactionsCursor) {
            PointRewardsFragment activity = activityRef.get();

            if (activity == null || activity.isDetached() || activity.getContext() == null) {
                return;
            }


            if(transactionsCursor != null) {
                // An empty cursor is closed and the empty list is shown. Only a null cursor shows
                // the network error.
                if (transactionsCursor.getCount() >= 1) {

                // The adapter takes the cursor, so it is not closed here; flag 0 asks
                // CursorAdapter for neither auto-requery nor a content observer.
                PointsRewardCursorAdapter pointsRewardCursorAdapter =
                                new PointsRewardCursorAdapter(activity.getContext(), transactionsCursor, 0);
                        activity.rewardsListView.setAdapter(pointsRewardCursorAdapter);
                        activity.rewardsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

                                Cursor cursor;

                                // Because of the footer the list hands out a HeaderViewListAdapter
                                // around the rewards adapter, so the wrapped adapter's cursor is
                                // used. A plain rewards adapter is read directly, and any other
                                // adapter makes the click do nothing.
                                if(parent.getAdapter() instanceof HeaderViewListAdapter) {
                                    if (((HeaderViewListAdapter)parent.getAdapter()).getWrappedAdapter() == null) {
                                        return;
                                    }
                                    cursor = ((PointsRewardCursorAdapter) ((HeaderViewListAdapter) parent.getAdapter()).getWrappedAdapter()).getCursor();
                                } else if (parent.getAdapter() instanceof PointsRewardCursorAdapter) {
                                    cursor = ((PointsRewardCursorAdapter) parent.getAdapter()).getCursor();
                                } else {
                                    return;
                                }


                                // The position matches the cursor row because the list has no
                                // header views, only a footer that cannot be clicked.
                                cursor.moveToPosition(position);
                                // The sum of columns 10 and 13 is compared with column 8, which is
                                // read as text and parsed. For example, 30 and 25 give 55, which
                                // unlocks a row whose column 8 is "50"; 30 and 15 give 45 and show
                                // the not-completed dialog instead.
                                int rewardPointsEarned = cursor.getInt(10) + cursor.getInt(13);
                                if (rewardPointsEarned >= Long.valueOf(cursor.getString(8))) {
                                    // Reads the row's ids now for the token callback, because the
                                    // cursor may move or close before the token arrives.
                                    final long rewardBusinessId = cursor.getLong(2);
                                    final long rewardServerId = cursor.getLong(1);
                                    AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {

                                        @Override
                                        public void onToken(String token) {


                                            // Network availability is checked after the token
                                            // arrives; without a network the task is not started
                                            // and an alert is shown instead.
                                            if(CheckInternetUtility.isNetworkAvailable(getActivity().getApplication())) {
                                                RedeemRewardTask redeemRewardTask = new RedeemRewardTask(PointRewardsFragment.this);
                                                // Task arguments are the token, the end user id,
                                                // the reward's business id and server id.
                                                // doInBackground casts the last two to Long.
                                                redeemRewardTask.execute(token, businessBundle.getString("end_user_id"),
                                                        rewardBusinessId,
                                                        rewardServerId);
                                            }else {

                                                final Dialog dialog = new Dialog(getContext());
                                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                dialog.setContentView(R.layout.alert_popup);
                                                TextView title = dialog.findViewById(R.id.title);
                                                title.setText(getActivity().getResources().getString(R.string.no_internet_connect_and_retry));

                                                TextView message = dialog.findViewById(R.id.message);
                                                message.setText(getActivity().getResources().getString(R.string.no_internet_rewards_on_main_rewards_tab));


                                                Button ok = dialog.findViewById(R.id.button);
                                                ok.setOnClickListener(v -> dialog.cancel());

                                                dialog.show();

                                                //noinspection ConstantConditions
                                                Window window = dialog.getWindow();
                                                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                                                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


                                            }
                                        }

                                        // A failed token request shows the same no-connection
                                        // alert as the offline case, and nothing is redeemed.
                                        @Override
                                        public void onError() {


                                            final Dialog dialog = new Dialog(getContext());
                                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            dialog.setContentView(R.layout.alert_popup);
                                            TextView title = dialog.findViewById(R.id.title);
                                            title.setText(getActivity().getResources().getString(R.string.no_internet_connect_and_retry));

                                            TextView message = dialog.findViewById(R.id.message);
                                            message.setText(getActivity().getResources().getString(R.string.no_internet_rewards_on_main_rewards_tab));


                                            Button ok = dialog.findViewById(R.id.button);
                                            ok.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    dialog.cancel();
                                                }
                                            });

                                            dialog.show();

                                            //noinspection ConstantConditions
                                            Window window = dialog.getWindow();
                                            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                                            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                                        }
                                    });
                                } else {
                                    // Rows below the required total get only an informational
                                    // dialog; no request is made.
                                    final Dialog dialog = new Dialog(getContext());
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(R.layout.alert_popup);
                                    TextView title = dialog.findViewById(R.id.title);
                                    title.setText(getResources().getString(R.string.not_completed_reward_clicked_title));

                                    TextView message = dialog.findViewById(R.id.message);
                                    message.setText(getResources().getString(R.string.not_completed_reward_clicked_message));

                                    Button ok = dialog.findViewById(R.id.button);
                                    ok.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.cancel();
                                        }
                                    });

                                    dialog.show();

                                    //noinspection ConstantConditions
                                    Window window = dialog.getWindow();
                                    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                }

                            }
                        });
                        // The list is shown only once the adapter and click listener are in place.
                        activity.showRewardsList();
                    } else {
                        transactionsCursor.close();
                        activity.showRewardsList();
                    }
                }
                else {
                    activity.showNetworkError();
                }

        }

        @Override
        protected Cursor doInBackground(String... params) {
            // params[0] is the end user id and params[1] the business id as text, in the order
            // loadRewards passes them.
            return MembershipDatabase.getRewardsForBusiness(params[0], params[1]);
        }
    }



    /**
     * Redeems a reward off the main thread. Local transactions still marked for upload for the
     * reward's business are sent first, and the voucher is asked for only if every upload returned
     * a transaction. It is static and holds the fragment through a weak reference.
     */
    private static class RedeemRewardTask extends AsyncTask<Object, Void, Voucher> {

        private final WeakReference<PointRewardsFragment> activityRef;

        public RedeemRewardTask(PointRewardsFragment context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected void onPostExecute(Voucher voucher) {
            PointRewardsFragment activity = activityRef.get();

            if (activity == null || activity.isDetached() || activity.getContext() == null) {
                return;
            }

            // A null voucher, from a failed upload or a failed voucher request, leaves the list as
            // it is and shows no message.
            if (voucher != null) {
                Intent goToRewardIntent = new Intent(activity.getContext(), MembershipPointSystemReward.class);
                // The reward screen gets the reward's data from the voucher and the business name
                // and colors from businessBundle; SecondaryTextColor falls back to black when
                // absent.
                goToRewardIntent.putExtra("business_id", activity.businessBundle.getLong("business_id"));
                goToRewardIntent.putExtra("server_id", voucher.getMembershipRewardPoints().getId());
                goToRewardIntent.putExtra("reward_description", voucher.getMembershipRewardPoints().getDescription());
                goToRewardIntent.putExtra("business_business_name", activity.businessBundle.getString("business_business_name"));
                goToRewardIntent.putExtra("voucherCode", voucher.getVoucherCode());
                goToRewardIntent.putExtra("points_required_to_unlock", voucher.getMembershipRewardPoints().getPointsRequiredToUnlock());
                goToRewardIntent.putExtra("business_main_text_color", activity.businessBundle.getString("business_main_text_color"));
                goToRewardIntent.putExtra("SecondaryTextColor", activity.businessBundle.getInt("SecondaryTextColor", Color.BLACK));
                goToRewardIntent.putExtra("business_background_color", activity.businessBundle.getString("business_background_color"));
                // Request code 1055 is what onActivityResult checks before posting the refresh
                // events.
                activity.startActivityForResult(goToRewardIntent, 1055);
            }

        }

        @Override
        protected Voucher doInBackground(Object... params) {

            // params[1] is the end user id and params[2] the reward's business id, turned into
            // text for the query.
            Cursor dirtyTransactionsCursor = MembershipDatabase.getDirtyTransactionsForBusiness((String) params[1],
                    String.valueOf((Long) params[2]));
            if (dirtyTransactionsCursor.getCount() > 0) {

                ApiClient apiClient = new ApiClient.ApiClientBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(),
                        new HttpRequestInitializer() {
                            @Override
                            public void initialize(HttpRequest httpRequest) {
                                httpRequest.getHeaders().setAuthorization((String) params[0]);
                            }
                        }
                ).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl)
                        .build();

                boolean synchronizing = false;
                // Every row is tried even after a failure; the flag only records that at least one
                // upload failed or returned nothing.
                while (dirtyTransactionsCursor.moveToNext()) {
                    try {
                        PointsRequest pointsRequest = new PointsRequest();
                        pointsRequest.setBusinessID(dirtyTransactionsCursor.getLong(2));
                        pointsRequest.setMemTransactionUUID(dirtyTransactionsCursor.getString(1));
                        pointsRequest.setPoints(dirtyTransactionsCursor.getLong(6));
                        pointsRequest.setOtqrDeviceID(dirtyTransactionsCursor.getLong(16));
                        pointsRequest.setCounter(dirtyTransactionsCursor.getString(17));
                        pointsRequest.setHmac(dirtyTransactionsCursor.getString(18));

                        // Each upload is a separate blocking call on this background thread, and
                        // an exception from one is caught for that row alone.
                        MembershipTransaction msgTransaction = apiClient.insertPointsQr(pointsRequest).execute();

                        if (msgTransaction != null) {
                            // Column 2 of the row is passed again as text along with column 3, so
                            // the local membership record is updated with the transaction the
                            // server returned.
                            MembershipDatabase.updateMembership(msgTransaction, String.valueOf(dirtyTransactionsCursor.getLong(2)),
                                    dirtyTransactionsCursor.getString(3));
                        } else {
                            synchronizing = true;
                        }


                    } catch (Exception e) {
                        synchronizing = true;

                    }

                }

                if (!dirtyTransactionsCursor.isClosed()) {
                    dirtyTransactionsCursor.close();
                }
                // A single failed upload skips the voucher request and returns null, so no reward
                // is redeemed while any upload has failed.
                if (synchronizing) {
                    return null;
                } else {
                    MembershipApi membershipApi = new MembershipApi.MembershipApiBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(),
                            new HttpRequestInitializer() {
                                @Override
                                public void initialize(HttpRequest httpRequest) {
                                    httpRequest.getHeaders().setAuthorization((String) params[0]);

                                }
                            }
                    ).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl)
                            .build();
                    try {
                        // params[2] and params[3] are the reward's business id and server id,
                        // which the click handler passed as longs; only an IOException turns into
                        // a null result here.
                        Voucher voucher = membershipApi.createPointSystemRewardReceived(
                                (Long) params[2],
                                (Long) params[3]).execute();
                        return voucher;
                    } catch (IOException ioException) {
                        return null;
                    }

                }
            } else {
                // With nothing pending the voucher is requested straight away, with the same
                // client setup and arguments as the branch above.
                MembershipApi membershipApi = new MembershipApi.MembershipApiBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(),
                        new HttpRequestInitializer() {
                            @Override
                            public void initialize(HttpRequest httpRequest) {
                                httpRequest.getHeaders().setAuthorization((String) params[0]);

                            }
                        }
                ).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl)
                        .build();
                try {
                    Voucher voucher = membershipApi.createPointSystemRewardReceived(
                            (Long) params[2],
                            (Long) params[3]).execute();
                    return voucher;
                } catch (IOException ioException) {
                    return null;
                }
            }

        }
    }
}
