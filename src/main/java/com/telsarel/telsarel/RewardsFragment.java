/*
 * Shows the signed-in user's available rewards from a local membership database in a list, and
 * syncs them from the backend first when the device is online. loadRewards is the one entry point.
 * Online it gets an auth token and runs SyncRewardsTask; offline it runs LocalRewardsTask. Both
 * hand a cursor to the adapter and switch the screen between list, empty state and network error.
 * Tapping a row opens a reward screen; for point rewards it first runs PointsRewardTask, which
 * pushes pending transactions before asking the server to issue the voucher. Swipes, EventBus
 * events and results from reward screens all lead back to loadRewards, while the shared refreshing
 * flag makes the load tasks drop their results until a ReferralCheckedEvent clears it.
 */
package com.telsarel.telsarel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.RewardsAdapter;
import de.greenrobot.event.EventBus;
import app.data.MembershipDatabase;
import events.BusinessChangedEvent;
import events.ReferralCheckedEvent;
import events.PointsChangedEvent;
import app.mapper.EntityMapper;
import app.mapper.UserPreferences;
import api.MembershipApi;
import app.api.model.Voucher;
import app.api.model.VoucherList;
import app.membership.ApiClient;
import app.model.MembershipTransaction;
import app.model.PointsRequest;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.gson.GsonFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.telsarel.telsarel.utilities.AuthTokenHelper;
import com.telsarel.telsarel.utilities.CheckInternetUtility;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Locale;

/**
 * onCreate must run before onCreateView, because loadRewards at the end of onCreateView reads
 * user, which onCreate sets.
 */
public class RewardsFragment extends Fragment {

    /**
     * Read from the host activity's intent in onCreateView.
     */
    Bundle extras;
    FirebaseUser user;
    ListView rewardsList;
    /**
     * Made visible only while PointsRewardTask runs; onResume and the task's error branches hide
     * it again.
     */
    RelativeLayout loadingLayout;
    RewardsAdapter rewardsAdapter;
    /**
     * rewardsRefresh wraps the reward list and emptyRefresh wraps the empty state; load results
     * switch visibility between them.
     */
    private SwipeRefreshLayout rewardsRefresh;
    private SwipeRefreshLayout emptyRefresh;
    FrameLayout messageFrame;
    TextView noRewardText;
    /**
     * RewardListener has no methods, so it only works as a marker that onAttach requires the host
     * context to implement.
     */
    public static interface RewardListener {
    }

    private RewardListener rewardListener;
    /**
     * While true, both load tasks leave the adapter, screens and spinners untouched; startRefresh
     * sets it and only onEventMainThread(ReferralCheckedEvent) resets it.
     */
    boolean refreshing = false;
    String separator;
    /**
     * Turns epoch milliseconds into a day/month/year string in the device's default time zone; for
     * example 86400000 with the zone at UTC gives "02/01/1970". The result fills the validity_date
     * string resource for the reward screens.
     */
    private static String formatDate(long timestamp){
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(timestamp);
        String date = DateFormat.format("dd/MM/yyyy", cal).toString();
        return date;
    }
    /**
     * Online load path. It takes the auth token as params[0] and the user id as params[1], stores
     * new vouchers in the local database, then returns the available-rewards query for that user.
     * It returns null when the sync fails, and onPostExecute turns null into the network error
     * screen.
     */
    private class SyncRewardsTask extends AsyncTask<String, Void, Cursor> {
        private final WeakReference<RewardsFragment> fragmentRef;

        public SyncRewardsTask(RewardsFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Cursor doInBackground(final String... params) {
            // A new client is built for each run; its initializer puts the token on the
            // Authorization header of every request it sends.
            MembershipApi wsObject = new MembershipApi.MembershipApiBuilder(
                    AndroidHttp.newCompatibleTransport(),
                    new GsonFactory(),
                    new HttpRequestInitializer() {
                        @Override
                        public void initialize(HttpRequest httpRequest) {
                            httpRequest.getHeaders().setAuthorization(params[0]);
                        }
                    }).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();

            // First we need to try and obtain all the received Rewards
            do {
                try {
                    // Pages through received rewards by sending the last synced id and timestamp.
                    // Each saved voucher advances both preferences, so the next request resumes
                    // after it, and a later run starts where an interrupted one stopped. A page of
                    // exactly ten items sends the loop round again; any other size, such as 7 or
                    // 0, ends it.
                    VoucherList voucherList = wsObject.getMembershipRewards(UserPreferences.getInstance().getMembershipRewardsReceivedSyncedId(), UserPreferences.getInstance().getMembershipRewardsSyncedTimestamp()).execute();
                    if (voucherList == null)
                        break;
				    for (Voucher voucher: voucherList.getItems()) {
                        long res = MembershipDatabase.saveRewardReceived(EntityMapper
                                .toRewardReceivedFromVoucher(voucher));
                        // A -1 from the save becomes an IOException, so the catch aborts the whole
                        // sync with null; its message does not start with "404", so it is never
                        // taken as the end of data.
                        if (res == -1)
                            throw new IOException("Did not manage to write update in the database");
                        // The stored position moves only after the row is saved, so a failed write
                        // leaves it at the last voucher that was stored.
                        UserPreferences.getInstance().setMembershipRewardsSyncedTimestamp(voucher.getUpdateDate());
                        UserPreferences.getInstance().setMembershipRewardsReceivedSyncedId(voucher.getId());
                    }
                    if(voucherList.getItems().size() != 10)
                        break;
                } catch (Exception ex) {
                    // A 404 ends the sync, any other error aborts it
                    if (ex.getMessage() == null || !ex.getMessage().startsWith("404"))
                        return null;
                    break;
				}
            } while(true);
            // Referral rewards come in a single request with their own id and timestamp pair and
            // no paging loop; a 404 here does not fail the task.
            try {
                VoucherList voucherList = wsObject.getReferralMembershipRewards(
                        UserPreferences.getInstance().getMembershipReferralRewardsSyncedId(),
						UserPreferences.getInstance().getMembershipReferralRewardsSyncedTimestamp()).execute();
                if (voucherList != null) {
					for (Voucher voucher: voucherList.getItems()) {
                        long res = MembershipDatabase.saveRewardReceived(EntityMapper
                                .toRewardReceivedFromVoucher(voucher));
                        if(res == -1)
                            throw new IOException("Did not manage to write update in the database");
                        UserPreferences.getInstance().setMembershipReferralRewardsSyncedTimestamp(voucher.getUpdateDate());
                        UserPreferences.getInstance().setMembershipReferralRewardsSyncedId(voucher.getId());
                    }
                }
            } catch (Exception ex) {
                if (ex.getMessage() == null || !ex.getMessage().startsWith("404"))
                    return null;
            }
            // Reached after a full sync or a 404 on either request; the list always comes from the
            // local database, not from the responses.
            return MembershipDatabase.getAvailableRewards(params[1]);
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            // If the fragment has been collected there is nothing left to update.
            final RewardsFragment fragment = fragmentRef.get();
            if (fragment == null) return;

            // While a refresh is still marked as running, the result is dropped and the spinners
            // are left alone; only a ReferralCheckedEvent clears the flag. A null cursor is a
            // failed sync.
            if ((cursor == null || cursor.getCount() == 0) && !fragment.refreshing) {
                // Both spinners are stopped here because showEmptyState and showNetworkError only
                // change visibility.
                if (cursor == null) fragment.showNetworkError(); else showEmptyState();
                emptyRefresh.setRefreshing(false);
                rewardsRefresh.setRefreshing(false);
            } else {
                if (!fragment.refreshing) {
                    // The adapter takes the new cursor, and showRewardList then stops both
                    // spinners and hides the empty view.
                    fragment.rewardsAdapter.changeCursor(cursor);
                    fragment.rewardsAdapter.notifyDataSetChanged();
                    fragment.showRewardList();
                }
            }
        }

    }
    /**
     * Offline load path: it only queries the local database with the user id in params[0]. It has
     * no failure result, so a null cursor counts as empty and shows the empty state, not the
     * network error.
     */
    private class LocalRewardsTask extends AsyncTask<String, Void, Cursor> {
        private final WeakReference<RewardsFragment> fragmentRef;

        public LocalRewardsTask(RewardsFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Cursor doInBackground(final String... params) {
            return MembershipDatabase.getAvailableRewards(params[0]);
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            final RewardsFragment fragment = fragmentRef.get();
            if (fragment == null)
                return;
            if ((cursor == null || cursor.getCount() == 0) && !fragment.refreshing) {
                showEmptyState();
                emptyRefresh.setRefreshing(false);
                rewardsRefresh.setRefreshing(false);
            } else {
                if (!fragment.refreshing) {
                    fragment.rewardsAdapter.changeCursor(cursor);
                    fragment.rewardsAdapter.notifyDataSetChanged();
                    fragment.showRewardList();
                }
            }
        }
    }
    /**
     * Claims a point-system reward. Its args are the auth token, end user id, business id (long)
     * and reward server id (long). The result has three outcomes for onPostExecute: a voucher with
     * a real id is success, a voucher with id -1 is a network error, and null shows the
     * out-of-sync message.
     */
    private class PointsRewardTask extends AsyncTask<Object, Void, Voucher> {
        private final WeakReference<RewardsFragment> fragmentRef;

        public PointsRewardTask(RewardsFragment fragment){
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Voucher doInBackground(final Object... args) {
            // Rows from getDirtyTransactionsForBusiness are sent to the server one by one before
            // the reward is requested; with no rows, the reward is requested at once in the else
            // branch.
            Cursor transCursor = MembershipDatabase.getDirtyTransactionsForBusiness((String) args[1], String.valueOf((long) args[2]));
            if (transCursor.getCount() > 0) {
                ApiClient wsObject = new ApiClient.ApiClientBuilder(
                        AndroidHttp.newCompatibleTransport(),
                        new GsonFactory(),
                        new HttpRequestInitializer() {
                            @Override
                            public void initialize(HttpRequest httpRequest) {
                                httpRequest.getHeaders().setAuthorization((String) args[0]);
                            }
                        }).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();

                boolean results_error = false;
                // Columns are read by position, so these indexes must match the query: 2 business
                // id, 1 transaction UUID, 6 points, 16 device id, 17 counter, 18 HMAC, and 3 is
                // passed on to updateMembership.
                while (transCursor.moveToNext()) {
                    try {
                        PointsRequest pointsRequest = new PointsRequest();
                        pointsRequest.setBusinessID(transCursor.getLong(2));
                        pointsRequest.setMemTransactionUUID(transCursor.getString(1));
                        pointsRequest.setPoints(transCursor.getLong(6));
                        pointsRequest.setOtqrDeviceID(transCursor.getLong(16));
                        pointsRequest.setCounter(transCursor.getString(17));
                        pointsRequest.setHmac(transCursor.getString(18));
                        MembershipTransaction reply;
                        reply = wsObject.insertPointsQr(pointsRequest).execute();
                        if (reply != null) {
                            // The server's reply is stored through updateMembership, keyed by the
                            // row's business id and column 3.
                            MembershipDatabase.updateMembership(reply,
                                    String.valueOf(transCursor.getLong(2)),
                                    transCursor.getString(3));
                        } else {
                            // A failed row does not stop the loop, so the remaining rows are still
                            // sent; one failure anywhere makes the task return null and skip the
                            // reward request.
                            results_error = true;
                        }
                    } catch (Exception ex) {
                        results_error = true;
                    }
                }

                if (!transCursor.isClosed())
                    transCursor.close();

                if (results_error) {
                    // Server still out of sync. Show error.
                    return null;
                } else {
                    MembershipApi voucherGetter = new MembershipApi.MembershipApiBuilder(
                            AndroidHttp.newCompatibleTransport(),
                            new GsonFactory(),
                            new HttpRequestInitializer() {
                                @Override
                                public void initialize(HttpRequest httpRequest) {
                                    httpRequest.getHeaders().setAuthorization((String) args[0]);
                                }
                            }).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();
                    try {
                        // Here an IOException also gives null, so a failed reward request after a
                        // push shows the out-of-sync toast, not the network error.
                        return voucherGetter.createPointSystemRewardReceived((long) args[2], (long) args[3]).execute();
                    } catch (IOException ex) {
                        return null;
                    }
                }
            } else {
                // We are in sync so obtain voucher immediately
                MembershipApi voucherGetter = new MembershipApi.MembershipApiBuilder(
                        AndroidHttp.newCompatibleTransport(),
                        new GsonFactory(),
                        new HttpRequestInitializer() {
                            @Override
                            public void initialize(HttpRequest httpRequest) {
                                httpRequest.getHeaders().setAuthorization((String) args[0]);
                            }
                        }).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();
                try {
                    return voucherGetter.createPointSystemRewardReceived((long) args[2], (long) args[3]).execute();
                } catch (IOException ex) {
                    // Write down an invalid voucher
                    Voucher temp = new Voucher();
                    // The -1 id marks a network failure when nothing needed pushing; onPostExecute
                    // checks it to show the network error instead of the out-of-sync toast.
                    temp.setId((long) -1);
                    return temp;
                }
            }
        }

        @Override
        protected void onPostExecute(final Voucher results) {
            final RewardsFragment fragment = fragmentRef.get();
            // The task can finish after the user has left the screen; without a context, the
            // intent and toast below cannot be built.
            if (fragment == null || fragment.isDetached() ||fragment.getContext() == null)
                return;
            if (results != null && results.getId() != -1) {
                // The extras come from the membership, business and reward-points objects inside
                // the returned voucher.
                Intent intent = new Intent(fragment.getContext(), MembershipPointSystemReward.class);
                intent.putExtra("business_id", results.getMembership().getBusinessDTO().getId());
                intent.putExtra("server_id", results.getMembershipRewardPoints().getId());
                intent.putExtra("reward_description", results.getMembershipRewardPoints().getDescription());
                intent.putExtra("business_business_name", results.getMembership().getBusinessDTO().getName());
                intent.putExtra("voucherCode", results.getVoucherCode());
                intent.putExtra("membership_reward_status_id", results.getMembershipRewardPoints().getStatus());
                intent.putExtra("business_background_color", results.getMembership().getBusinessDTO().getBackgroundColor());
                intent.putExtra("business_main_text_color", results.getMembership().getBusinessDTO().getMainTextColor());
                // Uses the same request code as the QR reward screens, so onActivityResult handles
                // a point reward the same way.
                startActivityForResult(intent, 1055);
            } else if (results != null) {
                // Show network error.
                fragment.loadingLayout.setVisibility(View.GONE);
                fragment.showNetworkError();
            } else {
                // Show out of sync error
                fragment.loadingLayout.setVisibility(View.GONE);
                // Only the list container comes back; the toast tells the user the points are out
                // of sync and no reward was shown.
                fragment.rewardsRefresh.setVisibility(View.VISIBLE);
                Toast error_sync = Toast.makeText(fragment.getContext(), fragment.getContext().getText(R.string.out_of_sync_points), Toast.LENGTH_LONG);
                error_sync.show();
            }
        }
    }
    /**
     * Needs the view fields set and user non-null, so it can run only from onCreateView onward;
     * results arrive later through the tasks' onPostExecute.
     */
    public void loadRewards(){
        if(CheckInternetUtility.isConnected(getActivity().getApplicationContext())) {
            AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                @Override
                public void onToken(String token) {
                    // Token first, then user id, because SyncRewardsTask reads params[0] for the
                    // header and params[1] for the query.
                    new SyncRewardsTask(RewardsFragment.this).execute(token, user.getUid());
                }

                @Override
                public void onError() {
                    showNetworkError();
                }
            });
        }
        else
            new LocalRewardsTask(RewardsFragment.this).execute(user.getUid());
    }
    public void showNetworkError(){
        messageFrame.setVisibility( View.VISIBLE );
        // Removing old children stops repeated errors from stacking copies of the message layout.
        messageFrame.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // inflate with a root attaches the layout and returns that root, so the click listener
        // below covers the whole message frame.
        View child = inflater.inflate(R.layout.message_network_issue, messageFrame);
        child.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the message hides it, shows the list container and tries a full load
                // again.
                messageFrame.setVisibility(View.GONE);
                rewardsRefresh.setVisibility(View.VISIBLE);
                emptyRefresh.setVisibility(View.GONE);
                loadRewards();
            }
        });
        rewardsRefresh.setVisibility(View.GONE);
        emptyRefresh.setVisibility(View.GONE);
    }
    /**
     * Leaves the spinners running; callers stop them.
     */
    public void showEmptyState(){
        rewardsRefresh.setVisibility(View.GONE);
        emptyRefresh.setVisibility(View.VISIBLE);
    }
    public void showRewardList(){
        rewardsRefresh.setVisibility(View.VISIBLE);
        rewardsList.setVisibility(View.VISIBLE);

        emptyRefresh.setRefreshing(false);
        rewardsRefresh.setRefreshing(false);
        emptyRefresh.setVisibility(View.GONE);
    }
    /**
     * This sets refreshing, which makes both tasks drop their results until a ReferralCheckedEvent
     * clears it.
     */
    public void startRefresh(){
        rewardsRefresh.setRefreshing(true);
        emptyRefresh.setRefreshing(true);
        refreshing = true;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request 1055 with RESULT_OK acts: a PointsChangedEvent is posted to other
        // subscribers and the list is reloaded. Other codes and results are ignored.
        switch (requestCode) {
            case 1055:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        EventBus.getDefault().post(new PointsChangedEvent());
                        loadRewards();
                }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The fragment can attach only to a host that implements RewardListener; any other
            // host gets a ClassCastException naming the context.
            rewardListener = (RewardsFragment.RewardListener) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString() + " must implement RewardListenter");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opens the shared database before any task queries it; onDestroy closes it.
        MembershipDatabase helper = MembershipDatabase.getInstance();
        helper.getDatabase();

        user = FirebaseAuth.getInstance().getCurrentUser();

        // EventBus delivers the onEventMainThread methods on the main thread, and the second
        // argument is this subscriber's priority; onDestroy undoes the registration.
        EventBus.getDefault().register(this, 10);
        separator = "_";
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reward, container, false);
        extras = getActivity().getIntent().getExtras();

        rewardsList = (ListView) view.findViewById(R.id.rewards_listView);
        messageFrame = (FrameLayout) view.findViewById(R.id.reward_frameLayout);
        noRewardText = (TextView) view.findViewById(R.id.no_reward_textView);
        rewardsRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        emptyRefresh = (SwipeRefreshLayout) view.findViewById(R.id.empty_view);
        loadingLayout = (RelativeLayout)view.findViewById(R.id.reward_loading_relative_layout);

        // The loading layout, list and message start hidden; the first load decides which to show.
        loadingLayout.setVisibility(View.GONE);
        rewardsList.setVisibility(View.GONE);
        messageFrame.setVisibility(View.GONE);
        // Both swipe containers run the same full load, so pulling on either the list or the empty
        // state refreshes.
        rewardsRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                rewardsRefresh.setRefreshing(true);
                loadRewards();
            }
        });
        emptyRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                emptyRefresh.setRefreshing(true);
                loadRewards();
            }
        });
        // The adapter starts without a cursor; the load tasks supply one through changeCursor.
        rewardsAdapter = new RewardsAdapter(getActivity(), null, 0);
        rewardsList.setAdapter(rewardsAdapter);
        rewardsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                final Cursor cursor = rewardsAdapter.getCursor();
                // The adapter's own cursor is moved to the tapped row, and the extras below are
                // read from it.
                cursor.moveToPosition(position);

                // The type column decides which screen opens; any type not listed falls through to
                // the same reward screen.
                if (cursor.getString(cursor.getColumnIndexOrThrow("type")).equals("Referral_QR"))
                {
                    // Referral and stamp rewards open the same QR screen with the same extras.
                    Intent intent = new Intent(getActivity(), MembershipQRReward.class);
                    intent.putExtra("Position", position);
                    intent.putExtra("business_id", cursor.getLong(cursor.getColumnIndexOrThrow("business_id")));
                    intent.putExtra("end_user_id", cursor.getString(cursor.getColumnIndexOrThrow("end_user_id")));
                    intent.putExtra("server_id", cursor.getLong(cursor.getColumnIndexOrThrow("server_id")));
                    intent.putExtra("reward_description", cursor.getString(cursor.getColumnIndexOrThrow("reward_description")));
                    // The formatted expiry date is the format argument of the validity_date
                    // resource.
                    intent.putExtra("reward_expiry_date", String.format(getActivity().getResources().getString(R.string.validity_date), formatDate(cursor.getLong(cursor.getColumnIndexOrThrow("reward_expiry_date")))));
                    intent.putExtra("business_name", cursor.getString(cursor.getColumnIndexOrThrow("business_name")));
                    intent.putExtra("voucher_code", cursor.getString(cursor.getColumnIndexOrThrow("voucher_code")));
                    intent.putExtra("membership_status_id", cursor.getInt(cursor.getColumnIndexOrThrow("membership_status_id")));

                    startActivityForResult(intent, 1055);
                }
                else if (cursor.getString(cursor.getColumnIndexOrThrow("type")).equals("Stamps_QR"))
                {
                    Intent intent = new Intent(getActivity(), MembershipQRReward.class);
                    intent.putExtra("Position", position);
                    intent.putExtra("business_id", cursor.getLong(cursor.getColumnIndexOrThrow("business_id")));
                    intent.putExtra("end_user_id", cursor.getString(cursor.getColumnIndexOrThrow("end_user_id")));
                    intent.putExtra("server_id", cursor.getLong(cursor.getColumnIndexOrThrow("server_id")));
                    intent.putExtra("reward_description", cursor.getString(cursor.getColumnIndexOrThrow("reward_description")));
                    intent.putExtra("reward_expiry_date", String.format(getActivity().getResources().getString(R.string.validity_date), formatDate(cursor.getLong(cursor.getColumnIndexOrThrow("reward_expiry_date")))));
                    intent.putExtra("business_name", cursor.getString(cursor.getColumnIndexOrThrow("business_name")));
                    intent.putExtra("voucher_code", cursor.getString(cursor.getColumnIndexOrThrow("voucher_code")));
                    intent.putExtra("membership_status_id", cursor.getInt(cursor.getColumnIndexOrThrow("membership_status_id")));

                    startActivityForResult(intent, 1055);
                }
                else if (cursor.getString(cursor.getColumnIndexOrThrow("type")).equals("Points"))
                {
                    AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                        @Override
                        public void onToken(String token) {
                            // Connectivity is checked after the token arrives; when offline, a
                            // popup appears instead of the task.
                            if (CheckInternetUtility.isConnected(getActivity().getApplication())) {
                                // Everything is hidden behind the loading layout until
                                // PointsRewardTask returns; onResume hides it again when the user
                                // comes back.
                                rewardsRefresh.setVisibility(View.GONE);
                                emptyRefresh.setVisibility(View.GONE);
                                messageFrame.setVisibility(View.GONE);
                                loadingLayout.setVisibility(View.VISIBLE);
                                // The arguments are in the order PointsRewardTask reads them:
                                // token, end user id, business id, server id.
                                new PointsRewardTask(RewardsFragment.this).execute(token, cursor.getString(cursor.getColumnIndexOrThrow("end_user_id")), cursor.getLong(cursor.getColumnIndex("business_id")), cursor.getLong(cursor.getColumnIndex("server_id")));
                            } else {
                                final Dialog dialog = new Dialog(getContext());
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.alert_popup);
                                ((TextView) dialog.findViewById(R.id.title)).setText(getActivity().getResources().getString(R.string.no_internet_connect_and_retry));
                                ((TextView) dialog.findViewById(R.id.message)).setText(getActivity().getResources().getString(R.string.no_internet_rewards_on_main_rewards_tab));
                                Button dialogButton = ((Button) dialog.findViewById(R.id.button));
                                dialogButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                    }
                                });
                                dialog.show();
                                // The window is sized to full width and given a transparent
                                // background so the popup layout draws its own frame.
                                Window window = dialog.getWindow();
                                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                                window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                            }
                        }

                        @Override
                        public void onError() {
                            // A failed token request shows the same no-internet popup as the
                            // offline case.
                            final Dialog dialog = new Dialog(getContext());
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.alert_popup);
                            ((TextView) dialog.findViewById(R.id.title)).setText(getActivity().getResources().getString(R.string.no_internet_connect_and_retry));
                            ((TextView) dialog.findViewById(R.id.message)).setText(getActivity().getResources().getString(R.string.no_internet_rewards_on_main_rewards_tab));
                            Button dialogButton = ((Button) dialog.findViewById(R.id.button));
                            dialogButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.cancel();
                                }
                            });
                            dialog.show();
                            Window window = dialog.getWindow();
                            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        }
                    });
                }
                else
                {
                    // The fallback for any other type also passes the business background color,
                    // which the two QR branches above do not.
                    Intent intent = new Intent(getActivity(), MembershipQRReward.class);
                    intent.putExtra("Position", position);
                    intent.putExtra("business_background_color", cursor.getString(cursor.getColumnIndexOrThrow("business_background_color")));
                    intent.putExtra("business_id", cursor.getLong(cursor.getColumnIndexOrThrow("business_id")));
                    intent.putExtra("end_user_id", cursor.getString(cursor.getColumnIndexOrThrow("end_user_id")));
                    intent.putExtra("server_id", cursor.getLong(cursor.getColumnIndexOrThrow("server_id")));
                    intent.putExtra("reward_description", cursor.getString(cursor.getColumnIndexOrThrow("reward_description")));
                    intent.putExtra("reward_expiry_date", String.format(getActivity().getResources().getString(R.string.validity_date), formatDate(cursor.getLong(cursor.getColumnIndexOrThrow("reward_expiry_date")))));
                    intent.putExtra("business_name", cursor.getString(cursor.getColumnIndexOrThrow("business_name")));
                    intent.putExtra("voucher_code", cursor.getString(cursor.getColumnIndexOrThrow("voucher_code")));
                    intent.putExtra("membership_status_id", cursor.getInt(cursor.getColumnIndexOrThrow("membership_status_id")));

                    startActivityForResult(intent, 1055);
                }

            }
        });

        // Loading starts only after every view and the adapter are set, because the tasks'
        // onPostExecute writes to them.
        loadRewards();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the database opened in onCreate and stops event delivery to this fragment.
        MembershipDatabase helper = MembershipDatabase.getInstance();
        helper.close();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        rewardListener = null;
    }

    public void onEventMainThread(ReferralCheckedEvent event)
    {
        // This is the only place the refreshing flag is cleared; the activity check matters
        // because loadRewards calls getActivity() at once.
        refreshing = false;
        if(getActivity() != null)
            loadRewards();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets to the list container, which also clears the loading layout left by a point
        // reward flow when the user returns.
        rewardsRefresh.setVisibility(View.VISIBLE);
        emptyRefresh.setVisibility(View.GONE);
        messageFrame.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Starts both spinners and reloads without setting refreshing, so the results are shown as
     * soon as they arrive.
     */
    public void onEventMainThread(BusinessChangedEvent event) {
        rewardsRefresh.setRefreshing(true);
        emptyRefresh.setRefreshing(true);
        loadRewards();
    }

}
