/*
 * Shows one business's membership screen: a four-tab pager themed with colours taken from the
 * launch intent's extras, and a floating button that opens a QR scanner. Scan results come back
 * through onActivityResult, which sorts each link into one of three flows: a stamp QR saved
 * locally by SaveStampTask, a promotion code claimed on the backend by QrPromotionTask, or a
 * voucher code redeemed by VoucherRedeemTask once an auth token has been fetched. The extras
 * Bundle is the shared state: onCreate reads and extends it, the stamp flow adds to its unsynced
 * stamp count, and LoadCardTask reloads it from the local database when a PointsChangedEvent
 * arrives. The background tasks hold the activity weakly and report back through EventBus events,
 * toasts and dialogs; the activity registers on the bus in onCreate and unregisters in onDestroy.
 */
package com.telsarel.telsarel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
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
import com.telsarel.telsarel.utilities.AuthTokenHelper.TokenCallback;
import com.telsarel.telsarel.utilities.CustomViewPager;
import com.telsarel.telsarel.utilities.TaskUIService;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import app.data.MembershipDatabase;
import app.data.StampCard;
import app.data.StampTransaction;
import events.BusinessBlockedEvent;
import events.BusinessChangedEvent;
import events.MaxStampsEvent;
import events.NewRewardEvent;
import events.PointsChangedEvent;
import events.QrUsedEvent;
import events.StampFrequencyEvent;
import fragments.MembershipFragment;
import fragments.MessagesFragment;
import fragments.RewardsFragment;
import fragments.StampSystemHomeFragment;
import app.mapper.EntityMapper;
import app.model.MembershipResponse;
import app.businessapi.ApiClient;

public class StampSystemMembershipActivity extends AppCompatActivity {


    /**
     * Dialog that the LoginDismiss listener closes; the listener dereferences it on each click.
     */
    Dialog dialog;
    /**
     * Handler created on the thread that builds the activity; onActivityResult drops all of its
     * pending callbacks and messages before it handles a scan.
     */
    Handler handler = new Handler();
    CoordinatorLayout mainContent;
    /**
     * The launch intent's extras, used as mutable state for the whole screen. onCreate
     * dereferences it at once, so the activity must be started with extras. Nested tasks write
     * into it and onActivityResult reads stamp counts from it.
     */
    public Bundle extras;
    /**
     * Set only when an accepted stamp QR triggers the feedback check; holds the current time at
     * that check.
     */
    private Calendar today;
    /**
     * Built as feedback_last_date plus business_feedback_frequency, both in milliseconds; the
     * feedback dialog appears only when today is after it.
     */
    private Calendar feedbackDueDate;

    /**
     * onCreate calls setPagingEnabled(false) on this pager; pages are then changed through the
     * tabs and the jumpToPage methods.
     */
    CustomViewPager viewPager;
    ImageView headerImage;
    AppBarLayout appBar;
    /**
     * Shown by showLoading and hidden by showContent, always the opposite of the pager and app
     * bar.
     */
    ProgressBar progressBar;


    private TabLayout tabLayout;

    private CollapsingToolbarLayout collapsingToolbar;

    private Toolbar toolbar;

    /**
     * Click listener that closes the dialog field; it does nothing else.
     */
    final View.OnClickListener LoginDismiss = new View.OnClickListener() {
        public void onClick(View v) {


            dialog.dismiss();
        }
    };
    /**
     * Returns true only when the ConnectivityManager reports an active network that is connected;
     * with no active network, for example in airplane mode, getActiveNetworkInfo gives null and
     * the result is false. The QR promotion and voucher flows read this at callback time to choose
     * between a backend call and an offline message.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

    /**
     * Page order is fixed here and other code depends on it: index 1 is rewards and index 2 is
     * messages, which jumpToPageRewards and jumpToPageMessages use. Each fragment is created once
     * and kept by the adapter.
     */
    private void setupViewPager(ViewPager viewPager) {

        FragmentTabsAdapter adapter = new FragmentTabsAdapter(getSupportFragmentManager());
        adapter.addFragment(new StampSystemHomeFragment(), getResources().getString(R.string.home));
        adapter.addFragment(new RewardsFragment(), getResources().getString(R.string.rewards_capital));
        adapter.addFragment(new MessagesFragment(), getResources().getString(R.string.messages_capital));
        adapter.addFragment(new MembershipFragment(), getResources().getString(R.string.settings));
        viewPager.setAdapter(adapter);
    }

    /**
     * Builds a non-cancellable alert with a bold, centred, 20sp black custom title and one OK
     * button; neither the back key nor an outside touch closes it.
     */
    private void showFeedbackDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        TextView titleView = new TextView(this);
        titleView.setTextColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.black));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setPadding(0, 40, 0, 0);
        titleView.setText(getResources().getText(R.string.suggest_extras_title));
        titleView.setGravity(Gravity.CENTER);

        alert.setCustomTitle(titleView);
        alert.setCancelable(false)
                .setMessage(getResources().getText(R.string.suggest_extras_descriptionQR))
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = alert.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        // The message TextView exists only after show() has built the dialog's views, so this
        // lookup has to come after show(); it resizes the text to 16sp.
        TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
        messageText.setTextSize(16);
    }

    /**
     * Hides the pager and app bar behind the progress bar. Every flow that calls it must end in
     * showContent, or the screen stays on the spinner.
     */
    public void showLoading() {
        viewPager.setVisibility(View.GONE);
        appBar.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

    }

    /**
     * Reverses showLoading. Async flows call it from their callbacks, so the spinner shows until
     * the background work or the token request reports back.
     */
    public void showContent() {
        progressBar.setVisibility(View.GONE);
        appBar.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.VISIBLE);
    }

    /**
     * Handles scanner results. With RESULT_OK and request code 100, a scanned value holding "?" is
     * sorted by URL shape into stamp, promotion or voucher handling. A typed voucher arrives as a
     * qrURL extra, and a result code of 101 carries a voucher code directly. Each branch either
     * restores the content at once with a toast or leaves the spinner to the task or callback it
     * starts.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both counts are read before anything changes the extras, so the feedback check below
        // sees the card as it was before this scan. A missing stamps_received counts as 0.
        int maxStamps = extras.getInt("number_of_stamps_on_card");
        int stamprs = extras.getInt("stamps_received", 0);
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && resultCode == -1) { //Activity.RESULT_OK
            // Matches the request code that the floating scanner button passes to
            // startActivityForResult in onCreate.
            if (requestCode == 100) { //Barcode
                HmsScan scan = data.getParcelableExtra("SCAN_RESULT");
                if (scan != null && scan.getOriginalValue().contains("?")) {
                    String stampQR = scan.getOriginalValue();

                    // Clears anything queued on the handler so that no earlier delayed work runs
                    // while this scan is handled.
                    handler.removeCallbacksAndMessages(null);
                    showLoading();
                    // First stamp format: the query after "?" is split on "&" into at least six
                    // parts. Index 1 is the business id, 2 the QR id, 3 a numeric reference, 4 the
                    // stamp count and 5 a reference string. For example, the query
                    // "1&42&abc&7&2&xyz" gives business 42, QR id "abc", number 7, count 2 and
                    // reference "xyz".
                    if (stampQR.startsWith("http://www.stampapp.example/qr?1")) {
                        String qr = stampQR.split("\\?")[1];
                        String[] qrParts = qr.split("\\&");
                        // The length guard and the parse helpers turn a short query or a
                        // non-numeric field into null, and any null sends the user to the
                        // not-recognised toast below.
                        Long qrBusinessId = qrParts.length > 5 ? parseLongValue(qrParts[1]) : null;
                        Long qrReference = qrParts.length > 5 ? parseLongValue(qrParts[3]) : null;
                        Integer qrStampCount = qrParts.length > 5 ? parseIntValue(qrParts[4]) : null;
                        if (qrBusinessId == null || qrReference == null || qrStampCount == null) {
                            Toast.makeText(this, getResources().getText(R.string.non_telsarel_qr),
                                    Toast.LENGTH_SHORT).show();
                            showContent();
                            return;
                        }

                        // qrBusinessId is non-null here, so the comparison unboxes it safely; a QR
                        // issued for a different business only gets a toast.
                        if (extras.getLong("business_id") == qrBusinessId) {
                            // The stamps are added to the local unsynced count before
                            // SaveStampTask runs. When that task later posts PointsChangedEvent,
                            // LoadCardTask overwrites this value with the one stored in the
                            // database.
                            extras.putInt("local_stamps_not_synced", extras.getInt("local_stamps_not_synced", 0) +
                                    qrStampCount);
                            showContent();
                            // The content returns before the save finishes; SaveStampTask reports
                            // any storage failure with its own toast.
                            SaveStampTask saveStampTask = new SaveStampTask(this);

                            // Argument order is what SaveStampTask reads by index: business id, QR
                            // id, reference string, source label, numeric reference, end user id,
                            // stamp count.
                            saveStampTask.execute(extras.getLong("business_id"), qrParts[2], qrParts[5], "STAMPAPPQR", qrReference, extras.getString("end_user_id"),
                                    qrStampCount);
                            // The feedback prompt is considered only for Stamps_QR cards and only
                            // when the card was empty or full before this scan. With 10 stamps per
                            // card, a count of 10 or 0 goes on to the date check and a count of 3
                            // skips it.
                            if (extras.getString("type").equals("Stamps_QR")) {
                                if (stamprs == maxStamps || stamprs == 0) {
                                    today = Calendar.getInstance(Locale.ENGLISH);

                                    feedbackDueDate = Calendar.getInstance(Locale.ENGLISH);
                                    // Example: a last feedback at 1,000,000 ms and a frequency of
                                    // 86,400,000 ms give a due time of 87,400,000 ms. A missing
                                    // key reads as 0 from the Bundle, which makes the due time
                                    // just the frequency.
                                    feedbackDueDate.setTimeInMillis(extras.getLong("feedback_last_date") + extras.getLong("business_feedback_frequency"));
                                    if (today.after(feedbackDueDate)) {
                                        showFeedbackDialog();
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(this, getResources().getText(R.string.qr_other_business),
                                    Toast.LENGTH_SHORT).show();
                            // Same effect as showContent, written out inline.
                            progressBar.setVisibility(View.GONE);
                            appBar.setVisibility(View.VISIBLE);
                            viewPager.setVisibility(View.VISIBLE);
                        }

                    } else if (stampQR.matches("^(https?|ftp):\\/\\/.*stampapp.example\\/qr\\?2.*")) {
                        String qr = stampQR.split("\\?")[1];
                        // Fewer than two "&" parts means there is no code, so the content is
                        // restored with a toast.
                        if (qr.split("\\&").length < 2) {
                            Toast.makeText(this, getResources().getText(R.string.non_telsarel_qr),
                                    Toast.LENGTH_SHORT).show();
                            showContent();
                            return;
                        }

                        // Both callbacks run QrPromotionTask. On a token error the token passed is
                        // empty, and the task turns that into its no-network result just as it
                        // does when offline.
                        AuthTokenHelper.requestToken(new TokenCallback() {

                            @Override
                            public void onToken(String token) {
                                showContent();
                                // Connectivity is checked when the token callback runs, not at
                                // scan time, and is handed to the task as its third parameter.
                                if (isNetworkConnected()) {
                                    QrPromotionTask promotionTask = new QrPromotionTask(StampSystemMembershipActivity.this);
                                    promotionTask.execute(qr.split("\\&")[1], extras.getString("end_user_id"), true, token);
                                } else {
                                    QrPromotionTask promotionTask = new QrPromotionTask(StampSystemMembershipActivity.this);
                                    promotionTask.execute(qr.split("\\&")[1], extras.getString("end_user_id"), false, token);
                                }
                            }

                            @Override
                            public void onError() {
                                showContent();
                                if (isNetworkConnected()) {
                                    QrPromotionTask promotionTask2 = new QrPromotionTask(StampSystemMembershipActivity.this);
                                    promotionTask2.execute(qr.split("\\&")[1], extras.getString("end_user_id"), true, "");
                                } else {
                                    QrPromotionTask promotionTask2 = new QrPromotionTask(StampSystemMembershipActivity.this);
                                    promotionTask2.execute(qr.split("\\&")[1], extras.getString("end_user_id"), false, "");
                                }
                            }
                        });


                    } else if (stampQR.contains("stampapp")) {
                        String[] urlParts = stampQR.split("\\?");
                        if (urlParts.length < 2) {
                            Toast.makeText(this, getResources().getText(R.string.non_telsarel_qr),
                                    Toast.LENGTH_SHORT).show();
                            showContent();
                            return;
                        }
                        Map<String, String> map = Home.parseQueryParams(urlParts[1]);
                        if (map.containsKey("i")) {
                            String qr = map.get("i");
                            // The i value uses "-" as separator and needs at least five parts: 0
                            // business id, 1 QR id, 2 numeric reference, 3 stamp count, 4
                            // reference string. For example, "42-abc-7-2-xyz" gives business 42
                            // and 2 stamps. A null value gives no parts and fails the check below.
                            String[] qrParts = qr != null ? qr.split("-") : new String[0];
                            Long qrBusinessId = qrParts.length > 4 ? parseLongValue(qrParts[0]) : null;
                            Long qrReference = qrParts.length > 4 ? parseLongValue(qrParts[2]) : null;
                            Integer qrStampCount = qrParts.length > 4 ? parseIntValue(qrParts[3]) : null;
                            if (qrBusinessId == null || qrReference == null || qrStampCount == null) {
                                Toast.makeText(this, getResources().getText(R.string.non_telsarel_qr),
                                        Toast.LENGTH_SHORT).show();
                                showContent();
                                return;
                            }
                            if (extras.getLong("business_id") == qrBusinessId) {
                                extras.putInt("local_stamps_not_synced", extras.getInt("local_stamps_not_synced", 0) +
                                        qrStampCount);
                                // From here on it matches the first stamp format: the count is
                                // added locally, the save is started and the same feedback rule
                                // applies.
                                showContent();
                                SaveStampTask saveStampTask = new SaveStampTask(this);
                                saveStampTask.execute(extras.getLong("business_id"), qrParts[1], qrParts[4], "STAMPAPPQR", qrReference, extras.getString("end_user_id"),
                                        qrStampCount);

                                if (extras.getString("type").equals("Stamps_QR")) {
                                    if (stamprs == maxStamps || stamprs == 0) {
                                        today = Calendar.getInstance(Locale.ENGLISH);

                                        feedbackDueDate = Calendar.getInstance(Locale.ENGLISH);
                                        feedbackDueDate.setTimeInMillis(extras.getLong("feedback_last_date") + extras.getLong("business_feedback_frequency"));
                                        if (today.after(feedbackDueDate)) {
                                            showFeedbackDialog();
                                        }
                                    }
                                }
                            } else {
                                Toast.makeText(this, getResources().getText(R.string.qr_other_business),
                                        Toast.LENGTH_SHORT).show();
                                progressBar.setVisibility(View.GONE);
                                appBar.setVisibility(View.VISIBLE);
                                viewPager.setVisibility(View.VISIBLE);
                            }

                        } else if (map.containsKey("c")) {
                            // The spinner shown above stays up; redeemVoucher or VoucherRedeemTask
                            // ends it.
                            String qr_voucher = map.get("c");
                            redeemVoucher(qr_voucher);
                        } else if (map.containsKey("p")) {
                            // Same token-then-task path as the second format, except that the code
                            // comes straight from the p parameter.
                            String promotionCode = map.get("p");

                            AuthTokenHelper.requestToken(new TokenCallback() {

                                @Override
                                public void onToken(String token) {
                                    showContent();
                                    if (isNetworkConnected()) {
                                        QrPromotionTask promotionTask = new QrPromotionTask(StampSystemMembershipActivity.this);
                                        promotionTask.execute(promotionCode, extras.getString("end_user_id"), true, token);
                                    } else {
                                        QrPromotionTask promotionTask2 = new QrPromotionTask(StampSystemMembershipActivity.this);
                                        promotionTask2.execute(promotionCode, extras.getString("end_user_id"), false, token);
                                    }
                                }

                                @Override
                                public void onError() {
                                    showContent();
                                    if (isNetworkConnected()) {
                                        QrPromotionTask promotionTask2 = new QrPromotionTask(StampSystemMembershipActivity.this);
                                        promotionTask2.execute(promotionCode, extras.getString("end_user_id"), true, "");
                                    } else {
                                        QrPromotionTask promotionTask2 = new QrPromotionTask(StampSystemMembershipActivity.this);
                                        promotionTask2.execute(promotionCode, extras.getString("end_user_id"), false, "");
                                    }
                                }
                            });
                        } else {
                            Toast.makeText(this, getResources().getText(R.string.non_telsarel_qr),
                                    Toast.LENGTH_SHORT).show();
                            showContent();
                        }
                    } else {
                        Toast.makeText(this, getResources().getText(R.string.non_telsarel_qr),
                                Toast.LENGTH_SHORT).show();
                        showContent();
                    }

                } else if (data.hasExtra("qrURL")) {
                    // A voucher code typed in the scanner comes back as a link with c=<code>.
                    showLoading();
                    // Takes the text after the first "?" of the typed link and hands its c value
                    // to redeemVoucher, after the spinner has been shown.
                    redeemVoucher(Home.parseQueryParams(data.getStringExtra("qrURL").split("\\?")[1]).get("c"));
                } else {
                    // No spinner was shown on this path, so only a toast is needed.
                    Toast.makeText(this, getResources().getText(R.string.non_telsarel_qr),
                            Toast.LENGTH_SHORT).show();
                }
            }

        } else {
            // Any result other than RESULT_OK reaches here; only code 101 with data is acted on,
            // and its voucherCode extra is redeemed behind the spinner.
            if (data != null && resultCode == 101) {


                showLoading();
                String qrvoucher = data.getStringExtra("voucherCode");
                redeemVoucher(qrvoucher);
            }
        }
    }

    /**
     * Sets up the themed screen from the launch extras. The colour extras must be strings that
     * Color.parseColor accepts, or creation throws. The derived colours are written back into the
     * intent before the pager and its fragments are built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_stamp_system_membership);
        extras = getIntent().getExtras();
        appBar = (AppBarLayout) findViewById(R.id.appbar);
        progressBar = findViewById(R.id.progress_bar);
        tabLayout = (TabLayout) findViewById(R.id.tabs);

        headerImage = (ImageView) findViewById(R.id.bgheader);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        mainContent = (CoordinatorLayout) findViewById(R.id.main_content);

        // A logo stored locally as bytes is decoded directly; otherwise Picasso loads the logo URL
        // into the header in the background.
        if (extras.getByteArray("local_business_logo_blob") != null) {
            byte[] booImage = extras.getByteArray("local_business_logo_blob");
            headerImage.setImageBitmap(BitmapFactory.decodeByteArray(booImage, 0, booImage.length));
        } else {
            Picasso.get().load(extras.getString("business_business_logo_url")).into(headerImage);

        }
        int maintextColor = Color.parseColor(extras.getString("business_main_text_color"));
        int subtextColor = Color.parseColor(extras.getString("business_secondary_color"));
        // Adds 1A as an alpha byte in front of a #RRGGBB colour, which is 26 of 255, about ten
        // percent opacity. For example, "#FF8800" becomes "#1AFF8800".
        int tenopacity = Color.parseColor(extras.getString("business_secondary_color").replace("#", "#1A"));
        extras.putInt("MainTextColor", maintextColor);
        extras.putInt("SecondaryTextColor", subtextColor);
        extras.putInt("TenOpacityColor", tenopacity);
        // Stores the extended extras back on the activity's intent, so MainTextColor,
        // SecondaryTextColor and TenOpacityColor can be read later from getIntent().
        setIntent(getIntent().putExtras(extras));
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout);
        collapsingToolbar.setContentScrimColor(Color.parseColor(extras.getString("business_background_color")));
        collapsingToolbar.setBackgroundColor(Color.parseColor(extras.getString("business_background_color")));
        collapsingToolbar.setExpandedTitleTextColor(ColorStateList.valueOf(maintextColor));
        collapsingToolbar.setCollapsedTitleTextColor(ColorStateList.valueOf(maintextColor));
        mainContent.setBackgroundColor(Color.parseColor(extras.getString("business_background_color")));
        Window window = getWindow();
        // Status bar colouring needs API 21 or later, so it is skipped on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(
                    Color.parseColor(extras.getString("business_background_color")));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later this flag draws dark status bar icons over the business
            // background colour.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Runs after home-as-up has been enabled, which is what gives the toolbar the navigation
        // icon being tinted here.
        toolbar.getNavigationIcon().setColorFilter(
                maintextColor,
                PorterDuff.Mode.SRC_ATOP
        );

        viewPager = (CustomViewPager) findViewById(R.id.viewpager);
        // Turns off paging on the custom pager, so tab taps and the jumpToPage methods are the
        // intended ways to change pages.
        viewPager.setPagingEnabled(false);
        StampSystemMembershipActivity.this.setupViewPager(viewPager);
        // Tabs take their labels from the adapter's getPageTitle, so this has to follow
        // setupViewPager.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setVisibility(View.VISIBLE);
        appBar.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        // Registers with greenrobot EventBus at priority 10; onEventMainThread methods receive
        // their events on the main thread.
        de.greenrobot.event.EventBus.getDefault().register(this, 10);
        collapsingToolbar.setTitle(extras.getString("business_business_name"));

        FloatingActionButton qrScanner = findViewById(R.id.qr_code_scanner);


        qrScanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent myintent = new Intent(StampSystemMembershipActivity.this, QRCodeScanner.class);
                // The request code 100 sends the result into the barcode branch of
                // onActivityResult.
                startActivityForResult(myintent, 100);
            }
        });

    }


    /**
     * The event carries no business id, so any points change reloads this screen's own card from
     * the local database into extras. The success paths of all three tasks post this event.
     */
    public void onEventMainThread(PointsChangedEvent Event) {


        LoadCardTask loadCardTask = new LoadCardTask(this);
        // The business id goes as a decimal string because the task takes strings; LoadCardTask
        // parses it back to a long.
        loadCardTask.execute(new String[]{extras.getString("end_user_id"), String.valueOf(extras.getLong("business_id"))});
    }

    /**
     * This handler and the three below filter on the business id, so events for other businesses
     * are ignored, and each shows one long toast.
     */
    public void onEventMainThread(QrUsedEvent Event) {

        if (Event.getBusinessId() == extras.getLong("business_id")) {
            Toast.makeText(StampSystemMembershipActivity.this, getResources().getText(R.string.qr_used),
                    Toast.LENGTH_LONG).show();
        }
    }

    public void onEventMainThread(StampFrequencyEvent Event) {


        if (Event.getBusinessId() == extras.getLong("business_id")) {
            Toast.makeText(StampSystemMembershipActivity.this, getResources().getText(R.string.stamp_frequency_message),
                    Toast.LENGTH_LONG).show();
        }
    }

    public void onEventMainThread(MaxStampsEvent Event) {


        if (Event.getBusinessId() == extras.getLong("business_id")) {
            Toast.makeText(StampSystemMembershipActivity.this, getResources().getText(R.string.max_stamps_message),
                    Toast.LENGTH_LONG).show();
        }
    }

    public void onEventMainThread(BusinessBlockedEvent Event) {


        if (Event.getBusinessId() == extras.getLong("business_id")) {
            Toast.makeText(StampSystemMembershipActivity.this, getResources().getText(R.string.business_blocked_toast),
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * For this business only, shows the same styled, non-cancellable alert as the feedback dialog,
     * with the new-reward text.
     */
    public void onEventMainThread(NewRewardEvent Event) {


        if (Event.getBusinessId() == extras.getLong("business_id")) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            TextView titleView = new TextView(this);
            titleView.setTextColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.black));
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setPadding(0, 40, 0, 0);
            titleView.setText(getResources().getText(R.string.new_reward_title));
            titleView.setGravity(Gravity.CENTER);

            alert.setCustomTitle(titleView);
            alert.setCancelable(false)
                    .setMessage(getResources().getText(R.string.new_reward_message))
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog alertDialog = alert.create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();

            // The message view can be found only after show(), as in showFeedbackDialog.
            TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
            messageText.setTextSize(16);
        }
    }

    /**
     * Fetches an auth token and, if online, starts VoucherRedeemTask with the token, the code and
     * a fresh random UUID for each attempt. Offline or token failure restores the content with a
     * technical-issue toast. Every caller shows the spinner first, and VoucherRedeemTask hides it
     * on completion.
     */
    private void redeemVoucher(final String voucherCode) {
        AuthTokenHelper.requestToken(new TokenCallback() {


            @Override
            public void onToken(String token) {
                if (isNetworkConnected()) {
                    VoucherRedeemTask redeemTask = new VoucherRedeemTask(StampSystemMembershipActivity.this);
                    redeemTask.execute(token, voucherCode, UUID.randomUUID().toString());
                } else {
                    showContent();
                    Toast.makeText(StampSystemMembershipActivity.this, getResources().getString(R.string.technical_issue),
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError() {
                showContent();
                Toast.makeText(StampSystemMembershipActivity.this, getResources().getString(R.string.technical_issue),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The toolbar's up arrow behaves like the back key.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Returns null instead of throwing for text that is not a valid long, including values out of
     * long range; "12" gives 12 and "12a" gives null.
     */
    private static Long parseLongValue(String value) {
        try {
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Like parseLongValue but for int range, so "3000000000" gives null.
     */
    private static Integer parseIntValue(String value) {
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }


    /**
     * Index 2 is the messages page as ordered in setupViewPager; the View parameter fits the
     * signature used by android:onClick handlers.
     */
    public void jumpToPageMessages(View v) {
        viewPager.setCurrentItem(2, true);
    }

    /**
     * Index 1 is the rewards page in setupViewPager's order.
     */
    public void jumpToPageRewards(View v) {
        viewPager.setCurrentItem(1, true);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops the bus from keeping a reference to the destroyed activity or
        // delivering events to it.
        de.greenrobot.event.EventBus.getDefault().unregister(this);
    }

    /**
     * Do the local database part in a different thread.
     */
    private static class LoadCardTask extends AsyncTask<String, Void, StampCard> {

        /**
         * Weak reference, so a task that outlives the activity does not keep it in memory;
         * onPostExecute does nothing once it has been cleared.
         */
        private final WeakReference<StampSystemMembershipActivity> activityRef;

        public LoadCardTask(StampSystemMembershipActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected StampCard doInBackground(String... params) {
            // params[0] is the end user id and params[1] the business id as a decimal string; a
            // string that is not a number throws here.
            StampCard stampCard = MembershipDatabase.getMembership(params[0], Long.valueOf(params[1]));

            return stampCard;
        }

        @Override
        protected void onPostExecute(StampCard stampCard) {
            StampSystemMembershipActivity activity = activityRef.get();
            if (activity != null) {
                // A null card leaves extras unchanged. Otherwise every card field is copied in,
                // including local_stamps_not_synced, which replaces the count that
                // onActivityResult added to before the save.
                if (stampCard != null) {
                    activity.extras.putString("business_stamp_description", stampCard.getBusinessStampDescription());
                    activity.extras.putInt("bonus_reward_position", stampCard.getBonusRewardPosition());
                    activity.extras.putString("bonus_membership_reward_stamps_description", stampCard.getBonusMembershipRewardStampsDescription());
                    activity.extras.putLong("bonus_membership_reward_stamps_id", stampCard.getBonusMembershipRewardStampsId());
                    activity.extras.putString("membership_reward_stamps_description", stampCard.getMembershipRewardStampsDescription());
                    activity.extras.putLong("membership_reward_stamps_id", stampCard.getMembershipRewardStampsId());
                    activity.extras.putInt("number_of_stamps_on_card", stampCard.getNumberOfStampsOnCard());
                    activity.extras.putLong("card_expiry_date", stampCard.getCardExpiryDate());
                    activity.extras.putInt("rewards_balance", stampCard.getRewardsBalance());
                    activity.extras.putInt("stamps_received", stampCard.getStampsReceived());
                    activity.extras.putInt("local_stamps_not_synced", stampCard.getLocalStampsNotSynced());
                    activity.extras.putInt("feedback_stamps_received", stampCard.getFeedbackStampsReceived());
                    activity.extras.putLong("feedback_last_date", stampCard.getFeedbackLastDate());
                    activity.extras.putInt("business_stamps_to_collect_for_referral", stampCard.getBusinessStampsToCollectForReferral());

                }
            }

        }
    }

    private static class SaveStampTask extends AsyncTask<Object, Void, StampCard> {

        /**
         * Weak reference, as in LoadCardTask.
         */
        private final WeakReference<StampSystemMembershipActivity> activityRef;

        public SaveStampTask(StampSystemMembershipActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected StampCard doInBackground(Object... params) {
            StampCard stampCard;
            Long now = new Date().getTime();

            //save card stamp issuance
            StampTransaction stampTransaction = new StampTransaction();

            stampTransaction.setId(UUID.randomUUID().toString());
            stampTransaction.setBusinessId((Long) params[0]);
            stampTransaction.setStampsCount((Integer) params[6]);
            stampTransaction.setQrNumber((Long) params[4]);

            stampTransaction.setQrId((String) params[1]);
            stampTransaction.setQrReference((String) params[2]);
            stampTransaction.setSource((String) params[3]);
            stampTransaction.setCreatedAt(now);
            // The status is 1 and synced is 0, so the row is stored as unsent; the type is always
            // Stamps_QR, whatever the card's own type is.
            stampTransaction.setStatus(1);
            stampTransaction.setSynced(0);
            stampTransaction.setType("Stamps_QR");
            stampTransaction.setEndUserId((String) params[5]);
            // The database call returns the resulting card, or null when the save fails;
            // onPostExecute branches on that.
            stampCard = MembershipDatabase.saveTransaction(stampTransaction);

            return stampCard;
        }

        @Override
        protected void onPostExecute(StampCard stampCard) {
            StampSystemMembershipActivity activity = activityRef.get();
            if (activity != null) {
                // TaskUIService is started with the MembershipTransaction flag whether or not the
                // save succeeded.
                Intent intent = new Intent(activity, TaskUIService.class);

                intent.putExtra("MembershipTransaction", true);
                activity.startService(intent);
                if (stampCard != null) {
                    // Posting PointsChangedEvent makes this activity reload its card;
                    // BusinessChangedEvent is posted with an empty string.
                    de.greenrobot.event.EventBus.getDefault().post(new PointsChangedEvent());

                    de.greenrobot.event.EventBus.getDefault().post(new BusinessChangedEvent(""));
                } else {
                    // A failed save is logged to Crashlytics and the user is asked to scan again;
                    // the unsynced count added in onActivityResult stays in extras until the next
                    // reload.
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Stamp was recognized but did not manage to store it in local DB"));
                    Toast.makeText(activity, activity.getResources().getString(R.string.retry_stamping),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private static class VoucherRedeemTask extends AsyncTask<Object, Void, Pair> {

        /**
         * Weak reference, as in the other tasks.
         */
        private final WeakReference<StampSystemMembershipActivity> activityRef;

        public VoucherRedeemTask(StampSystemMembershipActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Pair doInBackground(Object... params) {


            app.membership.ApiClient.ApiClientBuilder memberBuilder = new app.membership.ApiClient.ApiClientBuilder(
                    AndroidHttp.newCompatibleTransport(),
                    new GsonFactory(),
                    new HttpRequestInitializer() {

                        @Override
                        public void initialize(HttpRequest request) {
                            request.getHeaders().setAuthorization((String) params[0]);
                        }
                    });
            app.membership.ApiClient api = memberBuilder.setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();
            // Set to 1 only after a status 0 reply; any exception still maps to result 3 whatever
            // value it holds.
            Integer status = 0;
            try {
                MembershipResponse membershipResponse;
                membershipResponse = api.membershipAdditionResults((String) params[1], (String) params[2]).execute();
                // Server status 0 saves the returned membership and reads it back by the reply's
                // end user id and business id; if the read finds nothing, the result is 3 instead
                // of 1.
                if (membershipResponse.getStatus() == 0) {
                    status = 1;
                    MembershipDatabase.saveMembership(EntityMapper.toStampCardFromMembership(membershipResponse.getMembership(), 0));
                    StampCard stampCard = MembershipDatabase.getMembership(membershipResponse.getMembership().getEndUserID(), (membershipResponse.getMembership().getBusinessDTO().getId()));

                    if (stampCard != null) {
                        return new Pair<Integer, StampCard>(1, stampCard);
                    } else {
                        return new Pair<Integer, StampCard>(3, null);
                    }


                } else if (membershipResponse.getStatus() == 1) {
                    return new Pair<Integer, StampCard>(2, null);
                } else if (membershipResponse.getStatus() == 2) {
                    return new Pair<Integer, StampCard>(4, null);
                } else if (membershipResponse.getStatus() == 3) {
                    return new Pair<Integer, StampCard>(3, null);
                } else if (membershipResponse.getStatus() == 5) {
                    return new Pair<Integer, StampCard>(6, null);
                } else {
                    return new Pair<Integer, StampCard>(3, null);
                }
            } catch (Exception ex) {
                if (status == 0) {
                    return new Pair<Integer, StampCard>(3, null);
                } else {
                    return new Pair<Integer, StampCard>(3, null);
                }
            }
        }

        @Override
        protected void onPostExecute(Pair pair) {
            StampSystemMembershipActivity activity = activityRef.get();
            if (activity != null) {
                // The spinner is hidden first, whatever the outcome, because every caller of
                // redeemVoucher shows it before the task starts.
                activity.showContent();
                if ((Integer) pair.first == 1) {

                    if ((StampCard) pair.second != null) {
                        de.greenrobot.event.EventBus.getDefault().post(new PointsChangedEvent());
                        de.greenrobot.event.EventBus.getDefault().post(new BusinessChangedEvent(""));
                    } else {
                        FirebaseCrashlytics.getInstance().recordException(new Exception("There was an issue, we haven't manage to process this QR code."));
                        Toast.makeText(activity, activity.getResources().getString(R.string.wrong_qr),
                                Toast.LENGTH_SHORT).show();
                    }
                } else if ((Integer) pair.first == 2) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.qr_used),
                            Toast.LENGTH_SHORT).show();
                } else if ((Integer) pair.first == 3) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.technical_issue),
                            Toast.LENGTH_SHORT).show();
                } else if ((Integer) pair.first == 4) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.no_transation_voucher),
                            Toast.LENGTH_LONG).show();
                } else if ((Integer) pair.first == 6) {
                    // Result 6 opens the shared message dialog with the business-blocked title and
                    // text. The second setCanceledOnTouchOutside call, with false, is the one that
                    // holds, so only OK closes it.
                    final Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.telsarel_wrong_qr);
                    dialog.setCanceledOnTouchOutside(true);
                    TextView message_title = (TextView) dialog.findViewById(R.id.message_title);
                    message_title.setText(activity.getResources().getString(R.string.business_blocked_title));
                    TextView message_line = (TextView) dialog.findViewById(R.id.telsarel_message);
                    message_line.setText(activity.getResources().getString(R.string.business_blocked));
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

    private static class QrPromotionTask extends AsyncTask<Object, Void, Pair> {

        /**
         * Weak reference, as in the other tasks.
         */
        private final WeakReference<StampSystemMembershipActivity> activityRef;

        public QrPromotionTask(StampSystemMembershipActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Pair doInBackground(Object... params) {

            // An offline device or an empty token gives result 4 at once, with no request sent.
            // This is how onActivityResult's token-error path ends up in the no-network dialog.
            if ((boolean) params[2] == false || ((String) params[3]).equals("")) {
                return new Pair<Integer, StampCard>(4, null);
            } else {


                ApiClient.ApiClientBuilder memberBuilder = new ApiClient.ApiClientBuilder(
                        AndroidHttp.newCompatibleTransport(),
                        new GsonFactory(),
                        new HttpRequestInitializer() {

                            @Override
                            public void initialize(HttpRequest request) {
                                request.getHeaders().setAuthorization((String) params[3]);
                            }
                        });
                ApiClient api = memberBuilder.setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();
                try {

                    app.loyalty.MembershipResponse promotionResponse = api.claimPromotion((String) params[0]).execute();

                    // Result code 1 saves the returned membership and reads the card back using
                    // the end user id passed in, not the one in the reply.
                    if (promotionResponse != null && promotionResponse.getResultCode() == 1) {

                        MembershipDatabase.saveMembership(EntityMapper.toStampCardFromEntity(promotionResponse.getMembership(), 1));
                        StampCard stampCard = MembershipDatabase.getMembership((String) params[1], (promotionResponse.getMembership().getBusinessDTO().getId()));

                        return new Pair<Integer, StampCard>(1, stampCard);
                    } else if (promotionResponse != null && (promotionResponse.getResultCode() == 2 || promotionResponse.getResultCode() == 3)) {
                        return new Pair<Integer, StampCard>(2, null);
                    } else if (promotionResponse != null && promotionResponse.getResultCode() == 4) {
                        return new Pair<Integer, StampCard>(5, null);
                    } else if (promotionResponse != null && promotionResponse.getResultCode() == 5) {
                        return new Pair<Integer, StampCard>(6, null);
                    } else if (promotionResponse != null && promotionResponse.getResultCode() == 6) {
                        return new Pair<Integer, StampCard>(7, null);

                    } else {
                        return new Pair<Integer, StampCard>(3, null);
                    }


                } catch (IOException e) {
                    return new Pair<Integer, StampCard>(3, null);
                }
            }

        }

        @Override
        protected void onPostExecute(Pair pair) {
            StampSystemMembershipActivity activity = activityRef.get();
            if (activity != null) {

                // No showContent call here: both flows that start this task restore the content
                // before it runs.
                if ((Integer) pair.first == 1) {

                    if ((StampCard) pair.second != null) {
                        de.greenrobot.event.EventBus.getDefault().post(new PointsChangedEvent());

                        de.greenrobot.event.EventBus.getDefault().post(new BusinessChangedEvent(""));
                    } else {
                        FirebaseCrashlytics.getInstance().recordException(new Exception("There was an issue, we haven't manage to process this QR code."));
                        Toast.makeText(activity, activity.getResources().getString(R.string.wrong_qr),
                                Toast.LENGTH_SHORT).show();
                    }
                } else if ((Integer) pair.first == 2) {
                    // Results 2, 4, 5, 6 and 7 each open the same message layout with a different
                    // title and text pair. In each, setCanceledOnTouchOutside(false) comes last,
                    // so only the OK button closes the dialog.
                    final Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.telsarel_wrong_qr);
                    dialog.setCanceledOnTouchOutside(true);
                    TextView message_title = (TextView) dialog.findViewById(R.id.message_title);
                    message_title.setText(activity.getResources().getString(R.string.promotion_issue));
                    TextView message_line = (TextView) dialog.findViewById(R.id.telsarel_message);
                    message_line.setText(activity.getResources().getString(R.string.promotion_missed));
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else if ((Integer) pair.first == 3) {
                    // Result 3 shows a short technical-issue toast and no dialog.
                    Toast.makeText(activity, activity.getResources().getString(R.string.technical_issue),
                            Toast.LENGTH_SHORT).show();
                } else if ((Integer) pair.first == 4) {
                    final Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.telsarel_wrong_qr);
                    dialog.setCanceledOnTouchOutside(true);
                    TextView message_title = (TextView) dialog.findViewById(R.id.message_title);
                    message_title.setText(activity.getResources().getString(R.string.no_network));
                    TextView message_line = (TextView) dialog.findViewById(R.id.telsarel_message);
                    message_line.setText(activity.getResources().getString(R.string.not_internet_for_qr));
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else if ((Integer) pair.first == 5) {
                    final Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.telsarel_wrong_qr);
                    dialog.setCanceledOnTouchOutside(true);
                    TextView message_title = (TextView) dialog.findViewById(R.id.message_title);
                    message_title.setText(activity.getResources().getString(R.string.promotion_issue));
                    TextView message_line = (TextView) dialog.findViewById(R.id.telsarel_message);
                    message_line.setText(activity.getResources().getString(R.string.promotion_used));
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else if ((Integer) pair.first == 6) {
                    final Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.telsarel_wrong_qr);
                    dialog.setCanceledOnTouchOutside(true);
                    TextView message_title = (TextView) dialog.findViewById(R.id.message_title);
                    message_title.setText(activity.getResources().getString(R.string.business_reached_members_title));
                    TextView message_line = (TextView) dialog.findViewById(R.id.telsarel_message);
                    message_line.setText(activity.getResources().getString(R.string.business_reached_members));
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else if ((Integer) pair.first == 7) {
                    final Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.telsarel_wrong_qr);
                    dialog.setCanceledOnTouchOutside(true);
                    TextView message_title = (TextView) dialog.findViewById(R.id.message_title);
                    message_title.setText(activity.getResources().getString(R.string.business_blocked_title));
                    TextView message_line = (TextView) dialog.findViewById(R.id.telsarel_message);
                    message_line.setText(activity.getResources().getString(R.string.business_blocked));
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
     * Keeps two index-aligned lists, each fragment with its tab title. All addFragment calls must
     * come before setAdapter, because the count and items are read from these lists.
     */
    static class FragmentTabsAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public FragmentTabsAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Appends to both lists together, which keeps position n of fragments matched with
         * position n of titles.
         */
        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // An index outside the added pages throws IndexOutOfBoundsException from the list.
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance created in setupViewPager instead of building a new one for
            // each call.
            return fragments.get(position);
        }

    }
}
