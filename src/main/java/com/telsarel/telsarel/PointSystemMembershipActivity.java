/*
 * Shows one business's points membership screen and turns QR scans and voucher codes into point
 * transactions or server claims. The screen is built in onCreate from the launching intent's
 * extras, and those extras stay the shared state. The scan handler adds scanned points to
 * points_balance at once, and LoadPointsTask later rewrites the balance and settings from the
 * local database whenever a PointsChangedEvent arrives. Scan results come back through
 * onActivityResult, which picks one of three background tasks: TransactionSaveTask stores a points
 * transaction locally, QrStampTask claims a promotion on the server, and VoucherRedeemTask redeems
 * a voucher code. Each task holds the activity weakly and reports back through toasts, dialogs or
 * EventBus events.
 */
package com.telsarel.telsarel;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.data.MembershipDatabase;
import app.data.StampCard;
import app.data.StampTransaction;
import app.mapper.EntityMapper;
import app.model.MembershipResponse;
import app.loyalty.RewardItem;
import app.loyalty.RewardListResponse;

import events.BusinessBlockedEvent;
import events.BusinessChangedEvent;
import events.PointsChangedEvent;
import events.PointsLimitEvent;
import events.QrCodeUsedEvent;
import events.TransactionLimitEvent;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.gson.GsonFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.huawei.hms.ml.scan.HmsScan;
import com.squareup.picasso.Picasso;
import com.telsarel.telsarel.utilities.AuthTokenHelper;
import com.telsarel.telsarel.utilities.CustomViewPager;
import com.telsarel.telsarel.utilities.TaskUIService;

import fragments.MembershipSettingsFragment;
import fragments.PointRewardsFragment;
import fragments.PointSystemMessagesFragment;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * EventBus delivers to this class from the register call in onCreate until onDestroy. The public
 * onEventMainThread methods are found by that bus and run on the main thread, so they may touch
 * views and extras directly.
 */
public class PointSystemMembershipActivity extends AppCompatActivity {
    private Toolbar toolbar;
    ImageView headerImage;
    CoordinatorLayout mainContent;
    CustomViewPager viewPager;
    ProgressBar progressBar;
    AppBarLayout appBar;
    /**
     * In this class it is used only to drop its pending callbacks and messages when a new scan
     * result arrives.
     */
    Handler handler=new Handler();

    private CollapsingToolbarLayout collapsingToolbar;
    private TabLayout tabLayout;

    /**
     * Set to the home tab fragment in setupViewPager and cleared in onDestroy. The QR flow
     * switches its refresh indicator on before a promotion claim and off for most results. Every
     * use is null-checked because a task may finish after the activity is destroyed.
     */
    private RefreshListener refreshListener;

    /**
     * Returns false when there is no active network at all, because getActiveNetworkInfo then
     * yields null. It also returns false when a network exists but is not yet connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Adds the home, rewards, messages and settings tabs to the pager.
     */

    private void setupViewPager(ViewPager viewPager) {
        // The order of the addFragment calls fixes each tab's position: home 0, rewards 1,
        // messages 2, settings 3. jumpToPageRewards and jumpToPageMessages rely on these indexes.
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        MembershipPointsFragment homeFragment = new MembershipPointsFragment();
        // The home fragment doubles as the refresh listener, so the scan flow can drive its
        // refresh indicator.
        refreshListener = homeFragment;
        adapter.addFragment(homeFragment, getResources().getString(R.string.home));
        adapter.addFragment(new PointRewardsFragment(), getResources().getString(R.string.rewards_capital));
        adapter.addFragment(new PointSystemMessagesFragment(), getResources().getString(R.string.messages_capital));
        adapter.addFragment(new MembershipSettingsFragment(), getResources().getString(R.string.settings));
        viewPager.setAdapter(adapter);
    }

    /**
     * Hides the pager and app bar behind the progress bar while a scan or voucher is handled.
     * hideLoading reverses exactly these three visibilities.
     */
    public void showLoading() {
        viewPager.setVisibility(View.GONE);
        appBar.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        progressBar.setVisibility(View.GONE);
        appBar.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results that carry data are handled. Scan results arrive under request
        // code 100, the code the scanner button uses. Result code 101 carries a typed voucher code
        // under voucherCode.
        if (data != null && resultCode == RESULT_OK) {
            if (requestCode == 100) {
                // A scanned code arrives as a parcelable under SCAN_RESULT. When it is absent, the
                // result may instead hold a voucher link under qrURL.
                HmsScan scan = data.getParcelableExtra("SCAN_RESULT");
                if(scan != null){
                    // Every recognised format keeps its data after the first question mark, so a
                    // value without one is rejected at once as not belonging to this app.
                    if(scan.getOriginalValue().contains("?")) {
                        String scannedQrResultFull =  scan.getOriginalValue();
                        // Pending handler work is dropped and the loading state is shown before
                        // branching. Each branch below must then hide it again, either directly or
                        // through a task.
                        handler.removeCallbacksAndMessages(null);
                        showLoading();

                        // First format: the query is an ampersand-separated list read by position.
                        // Field 1 is the business id, 2 the QR id, 3 the QR number, 4 the points
                        // and 5 the QR reference. For the query x&42&abc&7&10&ref, business 42
                        // must match this screen; then 10 points are added and a transaction with
                        // QR id abc, number 7 and reference ref is saved.
                        if (scannedQrResultFull.startsWith("http://www.loyalty-app.example/qr?1")) {
                            String scannedQrResultShort = scannedQrResultFull.split("\\?")[1];

                            // Only a code issued for the business shown here is accepted. A code
                            // for another business only produces a toast and restores the views.
                            if(extras.getLong("business_id") == Long.valueOf(scannedQrResultShort.split("\\&")[1])) {

                                // The balance in extras is raised before the transaction is
                                // stored, so the screen reflects the points at once. After a
                                // successful save, the PointsChangedEvent reloads the stored
                                // balance from the database and overwrites this value.
                                extras.putLong("points_balance", extras.getLong("points_balance", 0L) + Long.valueOf(scannedQrResultShort.split("\\&")[4]));

                                hideLoading();
                                // The argument order must match
                                // TransactionSaveTask.doInBackground: business id, QR id, QR
                                // reference, source, QR number, end user id, points.
                                new TransactionSaveTask(PointSystemMembershipActivity.this).execute(extras.getLong("business_id"), scannedQrResultShort.split("\\&")[2], scannedQrResultShort.split("\\&")[5], "YOLLTYQR", Long.valueOf(scannedQrResultShort.split("\\&")[3]), extras.getString("end_user_id"), Long.valueOf(scannedQrResultShort.split("\\&")[4]));
                            }else {
                                Toast.makeText(PointSystemMembershipActivity.this, getResources().getText(R.string.qr_other_business), Toast.LENGTH_SHORT).show();
                                // Restores the same three visibilities that hideLoading sets.
                                progressBar.setVisibility(View.GONE);
                                appBar.setVisibility(View.VISIBLE);
                                viewPager.setVisibility(View.VISIBLE);
                            }
                        }else if(scannedQrResultFull.matches("^(https?|ftp):\\/\\/.*loyalty-app.example\\/qr\\?2.*")) {
                            String scannedQrResultShort = scannedQrResultFull.split("\\?")[1];

                            // The claim first needs an auth token. The network check is made only
                            // when the token arrives, and its result is passed to the task, which
                            // turns an offline state into its no-network result.
                            AuthTokenHelper.requestToken(
                                    new AuthTokenHelper.TokenCallback() {
                                        @Override
                                        public void onToken(String token) {
                                            hideLoading();
                                            if (refreshListener != null) {
                                                // The home tab shows refreshing until QrStampTask
                                                // reports back.
                                                refreshListener.setRefreshing(true);
                                            }
                                            if (isNetworkAvailable()) {
                                                new QrStampTask(PointSystemMembershipActivity.this).execute(scannedQrResultShort.split("\\&")[1], extras.getString("end_user_id"), true, token);
                                            }else {
                                                new QrStampTask(PointSystemMembershipActivity.this).execute(scannedQrResultShort.split("\\&")[1], extras.getString("end_user_id"), false, token);

                                            }
                                        }

                                        @Override
                                        public void onError() {
                                            hideLoading();
                                            if (isNetworkAvailable()) {
                                                // Without a token, an empty string is passed. That
                                                // makes QrStampTask skip the server and report its
                                                // no-network result even when the device is online.
                                                new QrStampTask(PointSystemMembershipActivity.this).execute(scannedQrResultShort.split("\\&")[1], extras.getString("end_user_id"), true, "");
                                            }else {
                                                new QrStampTask(PointSystemMembershipActivity.this).execute(scannedQrResultShort.split("\\&")[1], extras.getString("end_user_id"), false, "");

                                            }
                                        }
                                    });

                        }else if (scannedQrResultFull.contains("loyalty-app")) {
                            // Third format: named query parameters, where i holds a
                            // hyphen-separated points code, c a voucher code and p a promotion
                            // code. They are checked in that order, so a link with several keys
                            // uses only the first match.
                            String scannedQrResultShort = scannedQrResultFull.split("\\?")[1];
                            Map<String, String> queryParams = Home.parseQueryParams(scannedQrResultShort);

                            if (queryParams.containsKey("i")) {
                                String info = queryParams.get("i");
                                // The i value is read by position: business id, QR id, QR number,
                                // points, QR reference. For 42-abc-7-10-ref on business 42's
                                // screen, 10 points are added and QR number 7 is saved with QR id
                                // abc and reference ref.
                                if(extras.getLong("business_id") == Long.valueOf(info.split("-")[0])) {

                                    extras.putLong("points_balance", extras.getLong("points_balance", 0L) + Long.valueOf(info.split("-")[3]));

                                    hideLoading();
                                    new TransactionSaveTask(PointSystemMembershipActivity.this).execute(extras.getLong("business_id"), info.split("-")[1], info.split("-")[4], "YOLLTYQR", Long.valueOf(info.split("-")[2]), extras.getString("end_user_id"), Long.valueOf(info.split("-")[3]));
                                }else{
                                    Toast.makeText(PointSystemMembershipActivity.this, getResources().getText(R.string.qr_other_business), Toast.LENGTH_SHORT).show();
                                    progressBar.setVisibility(View.GONE);
                                    appBar.setVisibility(View.VISIBLE);
                                    viewPager.setVisibility(View.VISIBLE);

                                }


                            } else if (queryParams.containsKey("c")) {
                                String info = queryParams.get("c");
                                // The loading state stays up here. VoucherRedeemTask hides it when
                                // it finishes, and redeemVoucher hides it itself on a token or
                                // network failure.
                                redeemVoucher(info);
                            } else if(queryParams.containsKey("p")) {
                                String info = queryParams.get("p");
                                // Same claim flow as the second format, but the code comes from
                                // the p parameter.
                                AuthTokenHelper.requestToken(
                                        new AuthTokenHelper.TokenCallback() {
                                            @Override
                                            public void onToken(String token) {
                                                hideLoading();
                                                if (refreshListener != null) {
                                                    refreshListener.setRefreshing(true);
                                                }
                                                if (isNetworkAvailable()) {
                                                    new QrStampTask(PointSystemMembershipActivity.this).execute(info, extras.getString("end_user_id"), true, token);
                                                }else {
                                                    new QrStampTask(PointSystemMembershipActivity.this).execute(info, extras.getString("end_user_id"), false, token);

                                                }
                                            }

                                            @Override
                                            public void onError() {
                                                hideLoading();
                                                if (isNetworkAvailable()) {
                                                    new QrStampTask(PointSystemMembershipActivity.this).execute(info, extras.getString("end_user_id"), true, "");
                                                }else {
                                                    new QrStampTask(PointSystemMembershipActivity.this).execute(info, extras.getString("end_user_id"), false, "");

                                                }
                                            }
                                        });
                            } else {
                                // A link with none of the known keys is otherwise ignored; only
                                // the loading state is cleared.
                                hideLoading();
                            }

                        }else {
                            // The value has a question mark but matches no known format.
                            Toast.makeText(PointSystemMembershipActivity.this, getResources().getText(R.string.non_telsarel_qr), Toast.LENGTH_SHORT).show();
                            hideLoading();
                        }
                    }else {
                        Toast.makeText(PointSystemMembershipActivity.this, getResources().getText(R.string.non_telsarel_qr), Toast.LENGTH_SHORT).show();
                        hideLoading();
                    }
                }else if (data.hasExtra("qrURL")) {
                    // A voucher code typed in the scanner comes back as a link with c=<code>.
                    showLoading();
                    // The text after the first question mark is parsed as query parameters, and
                    // only c is used.
                    redeemVoucher(Home.parseQueryParams(data.getStringExtra("qrURL").split("\\?")[1]).get("c"));
                }else {
                    Toast.makeText(PointSystemMembershipActivity.this, getResources().getText(R.string.non_telsarel_qr), Toast.LENGTH_SHORT).show();
                }
            }
        }else if(data != null && resultCode == 101) {
            showLoading();
            // Voucher codes entered elsewhere come back under result code 101 and skip QR parsing
            // entirely.
            redeemVoucher(data.getStringExtra("voucherCode"));
        }
    }
    /**
     * Claims a promotion code on the server and maps the reply to its own codes for onPostExecute:
     * 1 claimed, 2 missed, 3 technical issue, 4 no network or no token, 5 already used, 6 member
     * limit reached, 7 business blocked. Parameters, in order, are the code, the end user id, a
     * Boolean network flag and the token.
     */
    private static class QrStampTask extends AsyncTask<Object,Void, Pair> {
        /**
         * A weak reference lets the activity be collected while the request runs. If the activity
         * is gone, the result is dropped.
         */
        private final WeakReference<PointSystemMembershipActivity> activityRef;

        public QrStampTask(PointSystemMembershipActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }
        @Override
        protected Pair doInBackground(final Object... params) {
            // The server is called only when the caller saw a network and received a non-empty
            // token. Otherwise result 4 is returned without any request.
            if (((Boolean) params[2]) == true && !((String) params[3]).equals("")) {
                app.businessapi.ApiClient apiClient = new app.businessapi.ApiClient.ApiClientBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                    @Override
                    public void initialize(HttpRequest httpRequest) {
                        // Every request carries the token as its Authorization header.
                        httpRequest.getHeaders().setAuthorization((String)params[3]);
                    }
                }).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();
                try {
                    app.loyalty.MembershipResponse membershipResponse = apiClient.claimPromotion((String) params[0]).execute();
                    // Server codes map to local ones: 1 stays 1, 2 and 3 become 2, 4 becomes 5, 5
                    // becomes 6, and 6 becomes 7. A null response or any other code becomes 3.
                    if (membershipResponse != null && membershipResponse.getResultCode() == 1) {
                        // On success the returned membership is saved, then read back from the
                        // local database by end user id and business id, so the result reflects
                        // what was stored.
                        MembershipDatabase.saveMembership(EntityMapper.toStampCardFromEntity(membershipResponse.getMembership(), 1));
                        StampCard m = MembershipDatabase.getMembership((String) params[1], membershipResponse.getMembership().getBusinessDTO().getId());
                        return new Pair<>(1, m);
                    } else if (membershipResponse != null && (membershipResponse.getResultCode() == 2 || membershipResponse.getResultCode() == 3)) {
                        return new Pair<>(2, null);
                    } else if (membershipResponse != null && (membershipResponse.getResultCode() == 4)) {
                        return new Pair<>(5, null);
                    } else if (membershipResponse != null && (membershipResponse.getResultCode() == 5)) {
                        return new Pair<>(6, null);
                    } else if (membershipResponse != null && (membershipResponse.getResultCode() == 6)) {
                        return new Pair<>(7, null);
                    } else {
                        return new Pair<>(3, null);
                    }
                } catch (IOException e) {
                    // I/O failures during the claim are reported as a technical issue instead of
                    // being thrown.
                    return new Pair<>(3, null);
                }
            }else {
                // Covers both an offline device and the empty token passed after a failed token
                // request.
                return new Pair<>(4, null);
            }

        }

        @Override
        protected void onPostExecute(Pair memberActive) {
            PointSystemMembershipActivity activity = activityRef.get();

            if (activity != null) {

                // A successful claim stops the refresh indicator and posts events. The
                // PointsChangedEvent makes this activity reload its extras from the database.
                if (((Integer) memberActive.first) == 1) {

                    // This is the card read back after saving. Null here means it could not be
                    // found locally.
                    if ((StampCard) memberActive.second != null) {
                        if (activity.refreshListener != null) {
                            activity.refreshListener.setRefreshing(false);
                        }
                        EventBus.getDefault().post(new PointsChangedEvent());
                        EventBus.getDefault().post(new BusinessChangedEvent(""));

                    } else {
                        // The promotion was claimed on the server but not found locally, so this
                        // is logged to Crashlytics and shown as a wrong QR code.
                        FirebaseCrashlytics.getInstance().recordException(new Exception("There was an issue, we haven't manage to process this QR code."));

                        Toast.makeText(activity, activity.getResources().getString(R.string.wrong_qr), Toast.LENGTH_SHORT).show();

                    }
                } else if (((Integer) memberActive.first) == 2) {
                    if (activity.refreshListener != null) {
                        activity.refreshListener.setRefreshing(false);
                    }

                    // Results 2, 4, 5, 6 and 7 each build the same one-button dialog layout and
                    // differ only in their title and message strings. Results 6 and 7 leave the
                    // refresh indicator as it was.
                    final Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.telsarel_wrong_qr);
                    dialog.setCanceledOnTouchOutside(true);

                    TextView telsarelMessageTitle = (TextView) dialog.findViewById(R.id.message_title);
                    telsarelMessageTitle.setText(activity.getResources().getString(R.string.promotion_issue));
                    TextView message = (TextView) dialog.findViewById(R.id.telsarel_message);
                    message.setText(activity.getResources().getString(R.string.promotion_missed));
                    // This later call overrides the earlier setCanceledOnTouchOutside(true), so
                    // only the OK button closes the dialog.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();


                } else if (((Integer) memberActive.first) == 3) {
                    if (activity.refreshListener != null) {
                        activity.refreshListener.setRefreshing(false);
                    }
                    Toast.makeText(activity, activity.getResources().getString(R.string.technical_issue), Toast.LENGTH_SHORT).show();
                } else if (((Integer) memberActive.first) == 4) {
                    if (activity.refreshListener != null) {
                        activity.refreshListener.setRefreshing(false);
                    }
                    // Shown both when the device was offline and when no token could be obtained.
                    final Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.telsarel_wrong_qr);
                    dialog.setCanceledOnTouchOutside(true);

                    TextView telsarelMessageTitle = (TextView) dialog.findViewById(R.id.message_title);
                    telsarelMessageTitle.setText(activity.getResources().getString(R.string.no_network));
                    TextView message = (TextView) dialog.findViewById(R.id.telsarel_message);
                    message.setText(activity.getResources().getString(R.string.not_internet_for_qr));
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                } else if (((Integer) memberActive.first) == 5) {
                    if (activity.refreshListener != null) {
                        activity.refreshListener.setRefreshing(false);
                    }
                    final Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.telsarel_wrong_qr);
                    dialog.setCanceledOnTouchOutside(true);

                    TextView telsarelMessageTitle = (TextView) dialog.findViewById(R.id.message_title);
                    telsarelMessageTitle.setText(activity.getResources().getString(R.string.promotion_issue));
                    TextView message = (TextView) dialog.findViewById(R.id.telsarel_message);
                    message.setText(activity.getResources().getString(R.string.promotion_used));
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                } else if (((Integer) memberActive.first) == 6) {
                    final Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.telsarel_wrong_qr);
                    dialog.setCanceledOnTouchOutside(true);

                    TextView telsarelMessageTitle = (TextView) dialog.findViewById(R.id.message_title);
                    telsarelMessageTitle.setText(activity.getResources().getString(R.string.business_reached_members_title));
                    TextView message = (TextView) dialog.findViewById(R.id.telsarel_message);
                    message.setText(activity.getResources().getString(R.string.business_reached_members));
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                } else if (((Integer) memberActive.first) == 7) {
                    final Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.telsarel_wrong_qr);
                    dialog.setCanceledOnTouchOutside(true);

                    TextView telsarelMessageTitle = (TextView) dialog.findViewById(R.id.message_title);
                    telsarelMessageTitle.setText(activity.getResources().getString(R.string.business_blocked_title));
                    TextView message = (TextView) dialog.findViewById(R.id.telsarel_message);
                    message.setText(activity.getResources().getString(R.string.business_blocked));
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            }
        }
    }


    /**
     * Stores one points transaction in the local database and then starts TaskUIService with the
     * MembershipTransaction flag. Parameters by position: business id, QR id, QR reference,
     * source, QR number, end user id, points.
     */
    private static class TransactionSaveTask extends AsyncTask<Object,Void, StampCard> {
        private final WeakReference<PointSystemMembershipActivity> activityRef;

        public TransactionSaveTask(PointSystemMembershipActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }


        @Override
        protected StampCard doInBackground(Object... params) {
            Long millis = new Date().getTime();
            StampTransaction membershipTransaction = new StampTransaction();
            // A random UUID gives each transaction a fresh id, so the same code scanned twice
            // yields two distinct rows at this step.
            membershipTransaction.setId(UUID.randomUUID().toString());
            membershipTransaction.setBusinessId((Long)params[0]);
            membershipTransaction.setPointsCount((Long)params[6]);
            membershipTransaction.setQrNumber((Long)params[4]);
            membershipTransaction.setQrId((String)params[1]);
            membershipTransaction.setQrReference((String)params[2]);
            membershipTransaction.setSource((String)params[3]);
            // The creation time is the device clock in epoch milliseconds.
            membershipTransaction.setCreatedAt(millis);
            membershipTransaction.setStatus(1);
            membershipTransaction.setSynced(0);
            membershipTransaction.setType("Points_QR");
            membershipTransaction.setEndUserId((String)params[5]);

            // The returned card is what onPostExecute checks. A null result is treated there as a
            // failed local store.
            StampCard m = MembershipDatabase.saveTransaction(membershipTransaction);


            return m;
        }

        @Override
        protected void onPostExecute(StampCard record) {
            PointSystemMembershipActivity activity = activityRef.get();
            if (activity != null) {

                // The service is started whether or not the local save worked.
                Intent intent = new Intent(activity, TaskUIService.class);
                intent.putExtra("MembershipTransaction", true);
                activity.startService(intent);


                if (record != null) {
                    // These events make this activity reload extras from the database, replacing
                    // the balance raised in onActivityResult.
                    EventBus.getDefault().post(new PointsChangedEvent());
                    EventBus.getDefault().post(new BusinessChangedEvent(""));
                } else {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Stamp was recognized but did not manage to store it in local DB"));
                    // No reload event is posted on this path, so points_balance in extras keeps
                    // the value raised in onActivityResult.
                    Toast.makeText(activity, activity.getResources().getString(R.string.retry_stamping), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Redeems a voucher code on the server, then saves the resulting membership and that
     * business's rewards locally. It maps the outcome to local codes: 1 redeemed, 2 already used,
     * 3 technical issue, 4 no transaction voucher, 6 business blocked, 7 transaction limit, 8
     * points limit. Parameters are the token, the voucher code and a random UUID string.
     */
    private static class VoucherRedeemTask extends AsyncTask<Object,Void, Pair> {
        private final WeakReference<PointSystemMembershipActivity> activityRef;

        public VoucherRedeemTask(PointSystemMembershipActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }
        @Override
        protected Pair doInBackground(final Object... params) {
            app.membership.ApiClient apiClient = new app.membership.ApiClient.ApiClientBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest httpRequest) {
                    // The token from redeemVoucher becomes the Authorization header.
                    httpRequest.getHeaders().setAuthorization((String)params[0]);
                }
            }).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();
            try {
                MembershipResponse redeemVoucherResponse = apiClient.membershipAdditionResults((String) params[1], (String)params[2]).execute();
                // Status 0 is the success path. Status 4 and any unknown status end in the
                // technical-issue result, and a null response throws inside the try and ends the
                // same way.
                if (redeemVoucherResponse.getStatus() == 0) {
                    try {
                        // If mapping or saving the membership fails, the task stops with result 3
                        // before any rewards are fetched.
                        MembershipDatabase.saveMembership(EntityMapper.toStampCardFromMembership(redeemVoucherResponse.getMembership(), 0));
                    } catch (Exception e) {
                        return new Pair<>(3, null);
                    }

                    app.businessapi.ApiClient apiClient2 = new app.businessapi.ApiClient.ApiClientBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                        @Override
                        public void initialize(HttpRequest httpRequest) {
                            httpRequest.getHeaders().setAuthorization((String)params[0]);
                        }
                    }).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();
                    try {
                        // Rewards are fetched through a second client with the same token and
                        // stored one by one. A failure part-way leaves the rewards saved before it
                        // in place.
                        RewardListResponse rewardListResponse = apiClient2.membershipRewardPointsByBusiness(redeemVoucherResponse.getMembership().getBusinessDTO().getId()).execute();
                        for (RewardItem rewardItem : rewardListResponse.getItems()) {
                            MembershipDatabase.saveReward(EntityMapper.toRewardFromItem(rewardItem));
                        }
                    } catch (Exception e) {
                        // The membership is loaded below even if the rewards could not be stored
                    }

                    // The card is read back from the database so the result matches what was
                    // stored. A missing row is reported as result 3.
                    StampCard m = MembershipDatabase.getMembership(redeemVoucherResponse.getMembership().getEndUserID(), redeemVoucherResponse.getMembership().getBusinessDTO().getId());

                    if(m == null) {
                        return new Pair<>(3, null);
                    }
                    return new Pair<>(1, m);
                } else {
                    if (redeemVoucherResponse.getStatus() == 1) {
                        return new Pair<>(2, null);
                    } else if (redeemVoucherResponse.getStatus() == 2) {
                        return new Pair<>(4, null);
                    }else if (redeemVoucherResponse.getStatus() == 3){
                        return new Pair<>(3, null);
                    }else if (redeemVoucherResponse.getStatus() == 5){
                        return new Pair<>(6, null);
                    }else if(redeemVoucherResponse.getStatus() == 6) {
                        return new Pair<>(7,null);
                    }else if(redeemVoucherResponse.getStatus() == 7) {
                        return new Pair<>(8,null);
                    }else {
                        return new Pair<>(3,null);
                    }
                }
            } catch (Exception e) {

            }

            // Reached only when an exception was caught above.
            return new Pair<>(3, null);
        }

        @Override
        protected void onPostExecute(Pair memberActive) {
            PointSystemMembershipActivity activity = activityRef.get();
            if (activity != null) {
                // Loading is always hidden first, because every voucher path starts with the
                // loading view shown.
                activity.hideLoading();

                if (((Integer) memberActive.first) == 1) {

                    if ((StampCard) memberActive.second != null) {
                        EventBus.getDefault().post(new PointsChangedEvent());
                        EventBus.getDefault().post(new BusinessChangedEvent(""));

                    } else {
                        FirebaseCrashlytics.getInstance().recordException(new Exception("There was an issue, we haven't manage to process this QR code."));

                        Toast.makeText(activity, activity.getResources().getString(R.string.wrong_qr), Toast.LENGTH_SHORT).show();

                    }
                } else if (((Integer) memberActive.first) == 2) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.qr_used), Toast.LENGTH_SHORT).show();

                } else if (((Integer) memberActive.first) == 3) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.technical_issue), Toast.LENGTH_SHORT).show();
                }else if (((Integer) memberActive.first) == 4) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.no_transation_voucher), Toast.LENGTH_LONG).show();
                } else if (((Integer) memberActive.first) == 6) {
                    // Only the blocked-business case uses a dialog; the other outcomes use toasts.
                    final Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.telsarel_wrong_qr);
                    dialog.setCanceledOnTouchOutside(true);

                    TextView telsarelMessageTitle = (TextView) dialog.findViewById(R.id.message_title);
                    telsarelMessageTitle.setText(activity.getResources().getString(R.string.business_blocked_title));
                    TextView message = (TextView) dialog.findViewById(R.id.telsarel_message);
                    message.setText(activity.getResources().getString(R.string.business_blocked));
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }else if (((Integer) memberActive.first) == 7) {
                    // Limit messages use long toasts.
                    Toast.makeText(activity, activity.getResources().getString(R.string.transaction_limit_message), Toast.LENGTH_LONG).show();

                }else if (((Integer) memberActive.first) == 8) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.points_limit_message), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reloads the membership points when they change, via the Event Bus.
     */
    public void onEventMainThread(PointsChangedEvent event) {
        // Reloads from the local database, not the server. The business id is passed as a string
        // and parsed back to a long in the task.
        new LoadPointsTask(this).execute(extras.getString("end_user_id"),String.valueOf(extras.getLong("business_id")));
    }

    /**
     * Reads the stored card for the end user and business and copies its balance, totals and
     * business point settings into extras. A missing card leaves extras unchanged.
     */
    private static class LoadPointsTask extends AsyncTask<String, Void, StampCard> {
        private final WeakReference<PointSystemMembershipActivity> activityRef;

        public LoadPointsTask(PointSystemMembershipActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected StampCard doInBackground(String... params) {
            StampCard m = MembershipDatabase.getMembership(params[0], Long.valueOf(params[1]));

            return m;
        }


        @Override
        protected void onPostExecute(StampCard record) {
            PointSystemMembershipActivity activity = activityRef.get();
            if (activity != null) {

                if (record != null) {
                    activity.extras.putString("business_when_points_are_collected", record.getBusinessWhenPointsAreCollected());
                    activity.extras.putLong("points_balance", record.getPointsBalance());
                    activity.extras.putLong("total_points_received", record.getTotalPointsReceived());
                    activity.extras.putLong("local_points_not_synced", record.getLocalPointsNotSynced());
                    activity.extras.putLong("feedback_last_date", record.getFeedbackLastDate());
                    activity.extras.putLong("points_received_after_last_feedback", record.getPointsReceivedAfterLastFeedback());
                    // These business settings are kept in extras as ints, so each boxed value is
                    // narrowed with intValue.
                    activity.extras.putInt("business_points_to_collect_for_referral", record.getBusinessPointsToCollectForReferral().intValue());
                    activity.extras.putInt("business_feedback_points", record.getBusinessFeedbackPoints().intValue());
                    activity.extras.putInt("business_points_per_currency", record.getBusinessPointsPerCurrency().intValue());
                }
            }
        }
    }

    /**
     * Callback for an already used QR code, via the Event Bus.
     */
    public void onEventMainThread(QrCodeUsedEvent event) {
        // Each of these events carries a business id and is shown only when it concerns the
        // business on this screen. The three handlers below follow the same rule.
        if (event.getBusinessId() == extras.getLong("business_id")) {
            Toast toast = Toast.makeText(this, this.getResources().getText(R.string.qr_used), Toast.LENGTH_LONG);
            toast.show();
        }

    }
    public void onEventMainThread(BusinessBlockedEvent event) {
        if (event.getBusinessId() == extras.getLong("business_id")) {
            Toast toast = Toast.makeText(this, this.getResources().getText(R.string.business_blocked_toast), Toast.LENGTH_LONG);
            toast.show();
        }

    }
    public void onEventMainThread(TransactionLimitEvent event) {
        if (event.getBusinessId() == extras.getLong("business_id")) {
            Toast toast = Toast.makeText(this, this.getResources().getText(R.string.transaction_limit_message), Toast.LENGTH_LONG);
            toast.show();
        }

    }
    public void onEventMainThread(PointsLimitEvent event) {
        if (event.getBusinessId() == extras.getLong("business_id")) {
            Toast toast = Toast.makeText(this, this.getResources().getText(R.string.points_limit_message), Toast.LENGTH_LONG);
            toast.show();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait orientation is forced.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_point_system_membership);
        // The launching intent's extras are the screen's state. They must include the business id,
        // the end user id, the name, the logo and the colour strings read here and in the scan
        // flow.
        extras = getIntent().getExtras();
        appBar = findViewById(R.id.appbar);
        progressBar = findViewById(R.id.progress_bar);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        headerImage = findViewById(R.id.bgheader);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        mainContent = findViewById(R.id.main_content);

        // A stored logo blob takes precedence. Picasso loads the logo URL only when no blob was
        // passed.
        byte[] decodedString = extras.getByteArray("local_business_logo_blob");
        if (decodedString != null) {
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            headerImage.setImageBitmap(decodedByte);
        } else {
            Picasso.get()
                    .load(extras.getString("business_business_logo_url"))
                    .into(headerImage);
        }


        // Each colour string must be in a form Color.parseColor accepts, or onCreate throws.
        int primaryTextColor = Color.parseColor(extras.getString("business_main_text_color"));
        int secondaryTextColor = Color.parseColor(extras.getString("business_secondary_color"));
        // Turns a #RRGGBB colour into #1ARRGGBB, the same colour with alpha 0x1A, about 10 percent
        // opacity. For #336699 this gives #1A336699. It assumes the six-digit form.
        int backgroundColor = Color.parseColor(extras.getString("business_secondary_color").replace("#", "#1A"));
        extras.putInt("MainTextColor", primaryTextColor);
        extras.putInt("SecondaryTextColor", secondaryTextColor);
        extras.putInt("TenOpacityColor", backgroundColor);
        // Writing the derived colours back into the intent lets anything that later reads
        // getIntent().getExtras() see MainTextColor, SecondaryTextColor and TenOpacityColor.
        setIntent(this.getIntent().putExtras(extras));


         collapsingToolbar = findViewById(R.id.collapsingToolbarLayout);
         collapsingToolbar.setContentScrimColor(Color.parseColor(extras.getString("business_background_color")));
         collapsingToolbar.setBackgroundColor(Color.parseColor(extras.getString("business_background_color")));
        collapsingToolbar.setExpandedTitleTextColor(ColorStateList.valueOf(primaryTextColor));
        collapsingToolbar.setCollapsedTitleTextColor(ColorStateList.valueOf(primaryTextColor));

         mainContent.setBackgroundColor(Color.parseColor(extras.getString("business_background_color")));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Colouring the status bar needs API 21 or higher.
            getWindow().setStatusBarColor(Color.parseColor(extras.getString("business_background_color")));
        }


        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The up arrow is tinted with the business's main text colour.
        toolbar.getNavigationIcon().setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_ATOP);

        viewPager = (CustomViewPager) findViewById(R.id.viewpager);
        // Swiping between tabs is disabled, so pages change only through the tabs or the jump
        // methods.
        viewPager.setPagingEnabled(false);
        setupViewPager(viewPager);



        // Tabs take their labels from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setVisibility(View.VISIBLE);
        appBar.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        // Registered with priority 10, so this subscriber receives an event before lower-priority
        // subscribers to the same event type.
        EventBus.getDefault().register(this, 10);

        collapsingToolbar.setTitle(extras.getString("business_business_name"));

        FloatingActionButton fab = findViewById(R.id.qr_code_scanner);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent=new Intent(PointSystemMembershipActivity.this, QRCodeScanner.class);
                // Request code 100 is the value onActivityResult checks for scan results.
                startActivityForResult(intent, 100);

            }
        });


    }

    /**
     * Shared mutable state: set from the intent in onCreate, raised by scans in onActivityResult
     * and rewritten by LoadPointsTask. It is null before onCreate runs.
     */
    public Bundle extras;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering pairs with the register call in onCreate. The refresh listener is dropped
        // so late task results do not reach the destroyed fragment.
        EventBus.getDefault().unregister(this);
        refreshListener = null;
    }

    /**
     * Implemented by the home tab fragment; true shows its refresh indicator and false hides it.
     */
    public interface RefreshListener {
        void setRefreshing(Boolean yesNo);
    }

     Dialog dialog;
    final View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialog.dismiss();
        }
    };
    /**
     * Gets a token, then starts VoucherRedeemTask with the code and a fresh random UUID. Without a
     * token or network it hides the loading view and shows the technical-issue toast itself, so
     * callers show loading before calling it.
     */
    private void redeemVoucher(String activation_code) {
        AuthTokenHelper.requestToken(
                new AuthTokenHelper.TokenCallback() {
                    @Override
                    public void onToken(String token) {
                        if (isNetworkAvailable()) {
                            new VoucherRedeemTask(PointSystemMembershipActivity.this).execute(token, activation_code, UUID.randomUUID().toString());
                        } else {
                            hideLoading();
                            Toast toast = Toast.makeText(PointSystemMembershipActivity.this, PointSystemMembershipActivity.this.getResources().getString(R.string.technical_issue), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }

                    @Override
                    public void onError() {
                        hideLoading();
                        Toast toast = Toast.makeText(PointSystemMembershipActivity.this, PointSystemMembershipActivity.this.getResources().getString(R.string.technical_issue), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });

    }
    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts as back.
        onBackPressed();
        return true;
    }

    public void jumpToPageMessages(View view) {
        // Index 2 is the messages tab, given the order set in setupViewPager; index 1 below is
        // rewards.
        viewPager.setCurrentItem(2, true);
    }
    public void jumpToPageRewards(View view) {
        viewPager.setCurrentItem(1, true);
    }

    /**
     * Keeps fragments and titles in two parallel lists whose positions must stay aligned.
     * addFragment keeps them aligned by appending to both together.
     */
    static class TabPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instances built in setupViewPager. The position must be below getCount.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
