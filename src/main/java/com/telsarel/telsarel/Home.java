/*
 * Runs the app's main tabbed screen and everything that must happen before and around it. On
 * create it reuses the current Firebase user or signs in anonymously, then builds a four-page
 * ViewPager, starts background pulls through TaskUIService and registers the messaging token.
 * Scanned QR codes, Branch links and incoming intents all go through handleScannedLink, which
 * parses the link and starts one of several AsyncTasks. Each task calls the backend and writes
 * MembershipDatabase on a worker thread, then in onPostExecute opens a membership screen or shows
 * an error. Sign-in results, account merging, personal-data requests and logout share the dialog
 * field, prefs and the UserPreferences singleton.
 */
package com.telsarel.telsarel;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import api.userapi.UserApiClient;
import y1.PersonalDataStatus;

import appapi.AppApi;
import appmodel.AppVersion;

import de.greenrobot.event.EventBus;

import app.businessapi.ApiClient;
import app.loyalty.RewardItem;
import app.loyalty.StampEntity;
import app.loyalty.StoreEntity;

import com.facebook.login.LoginManager;
import com.firebase.ui.auth.AuthMethodPickerLayout;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.FirebaseAuthUIActivityResultContract;
import com.firebase.ui.auth.IdpResponse;
import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.gson.GsonFactory;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.huawei.hms.ml.scan.HmsScan;
import com.telsarel.telsarel.utilities.AuthTokenHelper;
import com.telsarel.telsarel.utilities.TaskUIService;

import app.data.MembershipDatabase;
import app.data.StampCard;
import app.data.StampTransaction;

import events.DataChangedEvent;
import events.MessagesOpenedEvent;
import events.ReferralCheckedEvent;
import events.RewardReceivedEvent;
import events.SessionTimeoutEvent;

import app.mapper.EntityMapper;
import app.mapper.ImageByteDecoder;
import app.mapper.LocalStore;
import app.mapper.UserPreferences;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import api.MembershipApi;
import app.api.model.MembershipResponse;
import app.api.model.Voucher;

import org.json.JSONObject;

import results.BusinessCodeResult;
import results.QrMembershipResult;
import results.QrTransactionResult;


/**
 * Implements the four fragment listener interfaces, whose callbacks are onLoginRequested, onLogin,
 * signOut and setSearchMode near the end of the class. The fragments reach the activity only
 * through these callbacks, and the activity reaches the fragments by looking them up with
 * HomePagerAdapter.makeFragmentTag.
 */
public class Home extends AppCompatActivity implements ProfileFragment.AuthListener, MessagesFragment.MessageListener, RewardsFragment.RewardListener, MembershipsFragment.HistoryListener {


    /**
     * Non-static inner adapter, so it can call the activity's getString for tab titles. Position
     * order is a contract shared with updateTabHeaders, onBackPressed, setSearchMode and every
     * findFragmentByTag lookup: 0 rewards, 1 memberships, 2 messages, 3 profile. Reordering the
     * pages means changing all of those places together.
     */
    public class HomePagerAdapter extends FragmentPagerAdapter {

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Maps pages 0 to 3 onto the tab_0, tab_2, tab_3 and tab_4 title resources; any other
         * position returns null. TabLayout.setupWithViewPager reads these titles when it builds
         * the tabs, before updateTabHeaders swaps in custom views.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.tab_0_title);
                case 1:
                    return getString(R.string.tab_2_title);
                case 2:
                    return getString(R.string.tab_3_title);
                case 3:
                    return getString(R.string.tab_4_title);
            }
            return null;
        }

        /**
         * FragmentPagerAdapter calls this only when its FragmentManager holds no fragment under
         * the tag for that position. Each page is therefore created once and reused, and Home can
         * find the live instance by tag instead of keeping references. Positions outside 0 to 3
         * return null.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new RewardsFragment();
                case 1:
                    return new MembershipsFragment();
                case 2:
                    return new MessagesFragment();
                case 3:
                    return new ProfileFragment();

            }

            return null;
        }

        /**
         * Must stay equal to the number of cases in getItem and getPageTitle.
         * setOffscreenPageLimit(3) relies on it, so that all four pages stay attached at once.
         */
        @Override
        public int getCount() {
            return 4;
        }

        /**
         * Rebuilds the tag that FragmentPagerAdapter gives its fragments: the container view id,
         * then the item id, which by default is the position. For example,
         * makeFragmentTag(R.id.container, 3) finds the ProfileFragment, and position 1 finds the
         * MembershipsFragment. The lookup returns null until the pager has added that page.
         */
        public String makeFragmentTag(int viewPagerId, long id) {
            return "android:switcher:" + viewPagerId + ":" + id;
        }
    }

    /**
     * Assigned only in setupHomeScreen. It is null while the splash layout is showing or when
     * setupHomeScreen went to Intro, so updateTabHeaders is reached only through the pager's page
     * listener.
     */
    TabLayout tabLayout;


    /**
     * Refreshed after anonymous sign-in, after each FirebaseUI result and in onCreate. The QR
     * handlers read its UID inside token callbacks to tag local transactions and memberships.
     */
    FirebaseUser currentUser;
    FirebaseAuth firebaseAuth;

    /**
     * Created in onCreate before setupHomeScreen runs, because setupHomeScreen asks it for the
     * last known location. Later used by the resume and pause location methods.
     */
    protected FusedLocationProviderClient fusedLocationClient;
    /**
     * Filled by createLocationRequest in onCreate and passed unchanged to requestLocationUpdates
     * on every onResume.
     */
    protected LocationRequest locationRequest;
    /**
     * Assigned at the end of onCreate, which is before the first onResume passes it to
     * requestLocationUpdates. The same instance is later given to removeLocationUpdates, so it
     * must not be replaced between those calls.
     */
    private LocationCallback locationCallback;

    /**
     * Receives the plain sign-in flow started by startAuthFlow(null) and forwards to
     * onSignInResult, which does not pass a business id to the personal-data screen.
     */
    private final ActivityResultLauncher<Intent> signInLauncher;

    /**
     * Receives the sign-in flow started for a specific business. Its result handler passes the
     * remembered processing-business id on to PersonalDataRequest.
     */
    private final ActivityResultLauncher<Intent> signInRequiredLauncher;

    /**
     * Launches PersonalDataRequest. Its result decides whether the QR code that led there is
     * replayed or dropped.
     */
    private final ActivityResultLauncher<Intent> personalDataLauncher;


    /**
     * All three launchers are registered in the constructor because registerForActivityResult must
     * be called before the activity reaches the created state. The fields are final, so they also
     * cannot be reassigned later.
     */
    public Home() {
        signInLauncher = registerForActivityResult(

                new FirebaseAuthUIActivityResultContract(),

                result -> onSignInResult(result));
        signInRequiredLauncher = registerForActivityResult(new FirebaseAuthUIActivityResultContract(),

                result -> onBusinessSignInResult(result));
        // RESULT_OK replays the QR stored in the processing-QR preference, then clears it.
        // RESULT_CANCELED drops it. Any other result code leaves the stored QR in place for a
        // later attempt.
        personalDataLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == AppCompatActivity.RESULT_OK) {
                // An empty stored value means no scan was waiting on personal data.
                // handleScannedLink stores the URL again as its first step, so the clear that
                // follows it is what finally removes it.
                if (!UserPreferences.getInstance().getProcessingQr().equals("")) {

                    handleScannedLink(UserPreferences.getInstance().getProcessingQr(), true);
                    UserPreferences.getInstance().clearProcessingQr();
                }
            } else if (result.getResultCode() == AppCompatActivity.RESULT_CANCELED) {
                UserPreferences.getInstance().clearProcessingQr();

            }

        });

    }


    /**
     * Created from the application context in onCreate. It must exist before setupHomeScreen or
     * resetAndSignInAnonymously runs, since both read and write it. It holds the local caches, the
     * anonymous UID, the data version, the account status and the update-version markers.
     */
    private LocalStore prefs;

    /**
     * Reached only when no Firebase user exists at launch. The forced-logout flag is true whenever
     * a previous anonymous sign-in completed and nothing has cleared it: signOut clears it, a
     * session timeout does not. A restart after a timeout therefore wipes local state and shows
     * the logout popup here, while a first launch or a restart after signOut does neither.
     */
    private void resetAndSignInAnonymously() {
        // The wipe mirrors the one in onEvent(SessionTimeoutEvent), so anything left behind by the
        // previous account is gone before a new anonymous UID is created and stored.
        if (UserPreferences.getInstance().getForcedLogout()) {
            prefs.clearMembershipCache();
            prefs.clearStampCache();
            prefs.clearRewardCache();
            UserPreferences.getInstance().clearPhotoStored();
            UserPreferences.getInstance().clearEmail();
            UserPreferences.getInstance().clearPointSystemMembershipRewardsSyncedTimestamp();
            UserPreferences.getInstance().clearApprovedPointsTotal();
            UserPreferences.getInstance().clearPhotoUrl();
            UserPreferences.getInstance().clearAskBle();
            UserPreferences.getInstance().clearClaimSyncedTimestamp();
            UserPreferences.getInstance().clearEngagementSyncedTimestamp();
            UserPreferences.getInstance().clearLatitude();
            UserPreferences.getInstance().clearLongitude();
            UserPreferences.getInstance().clearMembershipsLastMembershipRewardId();
            UserPreferences.getInstance().clearMembershipBalanceSyncedTimestamp();
            UserPreferences.getInstance().clearMembershipStampSyncedTimestamp();
            UserPreferences.getInstance().clearMembershipRewardsSyncedTimestamp();
            UserPreferences.getInstance().clearMembershipReferralRewardsSyncedId();
            UserPreferences.getInstance().clearMembershipReferralPointSystemRewardsSyncedTimestamp();
            UserPreferences.getInstance().clearMembershipReferralRewardsSyncedTimestamp();
            UserPreferences.getInstance().clearMembershipSyncedTimestamp();
            UserPreferences.getInstance().clearMembershipStoreSyncedTimestamp();
            UserPreferences.getInstance().clearMessagesLastMessageId();
            UserPreferences.getInstance().clearRewardSyncedTimestamp();
            UserPreferences.getInstance().clearPointSystemMembershipRewardsSyncedId();
            UserPreferences.getInstance().clearMembershipTransactionSyncedTimestamp();
            UserPreferences.getInstance().clearMembershipStampSyncedId();
            UserPreferences.getInstance().clearMembershipStoreSyncedId();
            UserPreferences.getInstance().clearMembershipSyncedId();
            UserPreferences.getInstance().clearFirebaseMessagingId();
            UserPreferences.getInstance().clearMembershipRewardsReceivedSyncedId();
            UserPreferences.getInstance().clearMembershipRewardsReceivedSyncedId();
            UserPreferences.getInstance().clearProcessingQr();
            UserPreferences.getInstance().clearProcessingBusiness();

            // Also ends the Facebook SDK session, deletes the cached profile picture file and
            // empties MembershipDatabase, so no screen can show the old account's cards.
            LoginManager.getInstance().logOut();
            deleteFile("profile_picture");
            MembershipDatabase.clearAll();
        }
        // Log in to new Firebase anonymous account
        firebaseAuth.signInAnonymously()
                .addOnCompleteListener(this, task -> {
                    // The listener is bound to this activity, so Firebase drops the callback if
                    // the activity is destroyed first. Both branches run on the main thread.
                    if (task.isSuccessful()) {
                        // Sign in success, store UID
                        currentUser = firebaseAuth.getCurrentUser();
                        // This UID is kept in prefs so that, after a later sign-in hits a merge
                        // conflict, MergeAnonymousAccountTask can send it to the backend and move
                        // this anonymous user's data to the real account.
                        prefs.setAnonymousUid(task.getResult().getUser().getUid());
                        // Still reads the value from before the set below. The popup therefore
                        // appears only when this anonymous session replaces one ended by a session
                        // timeout; its login button goes through loginClickListener to
                        // onLoginRequested.
                        if (UserPreferences.getInstance().getForcedLogout()) {

                            dialog = new Dialog(this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                            dialog.setContentView(R.layout.logout_popup);
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.findViewById(R.id.login).setOnClickListener(loginClickListener);
                            dialog.findViewById(R.id.cancel).setOnClickListener(dismissClickListener);
                            dialog.show();
                        }
                        // Set after every successful anonymous sign-in, so the next time the app
                        // starts without a Firebase user it treats that as a forced logout and
                        // wipes before signing in again.
                        UserPreferences.getInstance().setForcedLogout(true);
                        // Runs only after sign-in succeeded, so currentUser is set before any
                        // stored deep link is handled or any pull is started.
                        setupHomeScreen();

                        // Tags later crash reports with the new anonymous UID, replacing the empty
                        // id set on logout.
                        FirebaseCrashlytics.getInstance().setUserId(firebaseAuth.getCurrentUser().getUid());

                        // Unlike the check in setupHomeScreen, this registers the messaging token
                        // with no comparison to the stored id, because a new anonymous account has
                        // never registered one.
                        FirebaseMessaging.getInstance().getToken()
                                .addOnCompleteListener(new OnCompleteListener<String>() {
                                    @Override
                                    public void onComplete(Task<String> task) {
                                        if (!task.isSuccessful()) {
                                            FirebaseCrashlytics.getInstance().recordException(task.getException());
                                            return;
                                        }

                                        // Get new FCM registration token
                                        String token = task.getResult();
                                        // TaskUIService receives the token through the Token
                                        // extra; the RegisterGCMToken flag selects that job.
                                        if (token != null) {

                                            Intent intent = new Intent(getApplicationContext(), TaskUIService.class);
                                            intent.putExtra("RegisterGCMToken", true);
                                            intent.putExtra("Token", token);
                                            startService(intent);
                                        }
                                    }
                                });


                    } else {
                        // Sign in failed, show error
                        FirebaseCrashlytics.getInstance().recordException(task.getException());
                        // The failure dialog cannot be closed by an outside touch, so the user
                        // either retries or stays on the splash layout. Each retry builds a new
                        // dialog and calls this method again, with no limit on attempts.
                        dialog = new Dialog(this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                        dialog.setContentView(R.layout.anonymous_loading_failed);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.setCanceledOnTouchOutside(false);
                        // Dismisses through the shared field, which at that moment still points to
                        // this failure dialog, then reruns the whole reset, including the wipe if
                        // the forced-logout flag is set.
                        dialog.findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                resetAndSignInAnonymously();
                            }
                        });


                        dialog.show();
                    }
                });
    }


    /**
     * Splits a query string on '&' and each pair on the first '=' only. "i=42-abc&c=x=y&flag"
     * gives i→"42-abc", c→"x=y" and flag→"". A repeated key keeps its last value. Values are not
     * URL-decoded, and an empty query yields one entry with an empty key.
     */
    public static Map<String, String> parseQueryParams(String query) {
        String[] keyValues = query.split("&");
        Map<String, String> queryMap = new HashMap<>();
        for (String kv : keyValues) {
            // The limit of 2 keeps any later '=' inside the value; a pair with no '=' has length 1
            // and maps to an empty string.
            String[] pair = kv.split("=", 2);
            queryMap.put(pair[0], pair.length > 1 ? pair[1] : "");
        }

        return queryMap;
    }


    /**
     * First gives every tab its unselected header layout, then swaps the header for the given page
     * to the selected variant. Example: with position 2, tabs 0, 1 and 3 get gift, membership and
     * settings headers, and tab 2 ends with messages_header_selected.
     */
    private void updateTabHeaders(int position) {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {


            TabLayout.Tab tab = tabLayout.getTabAt(i);
            // Clearing the custom view first removes the previous header so the new layout is not
            // stacked on the old one.
            tab.setCustomView(null);

            switch (i) {
                case 0:
                    tab.setCustomView(R.layout.gift_header);

                    break;

                case 1:
                    tab.setCustomView(R.layout.membership_header);

                    break;

                case 2:
                    tab.setCustomView(R.layout.messages_header);

                    break;

                case 3:
                    tab.setCustomView(R.layout.settings_header);

                    break;


            }
        }

        // Only valid for positions 0 to 3; getTabAt returns null for others, and the dereference
        // would throw. It is called only from onPageSelected.
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        tab.setCustomView(null);

        switch (position) {
            case 0:
                tab.setCustomView(R.layout.gift_header_selected);

                break;

            case 1:
                tab.setCustomView(R.layout.membership_header_selected);

                break;

            case 2:
                tab.setCustomView(R.layout.messages_header_selected);

                break;

            case 3:
                tab.setCustomView(R.layout.settings_header_selected);
                break;

        }
    }


    /**
     * When the intro is still due, this starts Intro and finishes, and none of the screen, pulls
     * or pager are built. Otherwise it inflates the home layout and then, in order: replays a
     * stored deep link, checks location, runs data-version upgrades, finishes a pending referral,
     * starts background pulls, checks the messaging token, and builds the FAB, pager, tabs and an
     * optional message dialog.
     */
    private void setupHomeScreen() {
        if (UserPreferences.getInstance().getShowIntro()) {
            Intent intent = new Intent(this, Intro.class);
            startActivity(intent);
            finish();
        } else {
            setContentView(R.layout.activity_home);

            // The Branch callback stores a deep link here when it arrives before a user exists or
            // while the intro is showing. It is cleared before handling, so it is processed once
            // even if handling fails.
            if (UserPreferences.getInstance().getDeepLinkUrl() != "") {
                String deepLinkUrl = UserPreferences.getInstance().getDeepLinkUrl();
                UserPreferences.getInstance().clearDeepLinkUrl();
                handleScannedLink(deepLinkUrl, false);
            }

            // Without fine-location permission the stored coordinates are left as they are.
            // Permission is requested elsewhere; this only reads the last cached fix.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                fusedLocationClient.getLastLocation()
                        .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                // Got last known location. In some rare situations this can be null.
                                if (location != null) {
                                    Location currentLocation = new Location("Last Known Location");
                                    currentLocation.setLatitude(UserPreferences.getInstance().getLatitude());
                                    currentLocation.setLongitude(UserPreferences.getInstance().getLongitude());
                                    // Same 100 m rule as locationCallback. A fix 80 m from the
                                    // stored point changes nothing; one 150 m away replaces both
                                    // coordinates and posts DataChangedEvent so subscribers reload
                                    // location-dependent data.
                                    float distance = location.distanceTo(currentLocation);
                                    if (distance > 100) {
                                        UserPreferences.getInstance().setLongitude(location.getLongitude());
                                        UserPreferences.getInstance().setLatitude(location.getLatitude());
                                        EventBus.getDefault().post(new DataChangedEvent());
                                    }
                                }
                            }
                        });
            }


            // The upgrade blocks are cumulative and run in ascending order, and each raises the
            // stored data version so it runs once. A stored version of 100 skips this block and
            // runs the next two, ending at 155. This block raises the forced-logout flag, which
            // matters the next time the app starts without a Firebase user.
            if (prefs.getDataVersion() < 86) {
                UserPreferences.getInstance().setForcedLogout(true);
                prefs.setDataVersion(86);
            }

            // Zeroing the sync timestamps makes the next membership and membership-rewards pulls
            // start from the beginning rather than from the last sync point.
            if (prefs.getDataVersion() < 111) {
                UserPreferences.getInstance().setMembershipSyncedTimestamp(0L);
                UserPreferences.getInstance().setMembershipRewardsSyncedTimestamp(0L);
                prefs.setDataVersion(111);
            }

            // Forces a full membership pull again and resets the point-system reward sync point;
            // stored versions at or above 155 skip every block.
            if (prefs.getDataVersion() < 155) {
                UserPreferences.getInstance().setMembershipSyncedTimestamp(0L);

                UserPreferences.getInstance().setPointSystemMembershipRewardsSyncedTimestamp(0L);

                prefs.setDataVersion(155);
            }


            // State 1 is set by the Branch callback when a referral link arrived, possibly before
            // a user existed. Once a token is available, this refreshes the rewards tab if it is
            // already attached and starts the referral check.
            if (UserPreferences.getInstance().getReferralState() == 1) {
                AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                    @Override
                    public void onToken(String token) {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        if (fragmentManager != null && pagerAdapter != null) {
                            RewardsFragment rewardsFragment = (RewardsFragment) fragmentManager.findFragmentByTag(
                                    pagerAdapter.makeFragmentTag(R.id.container, 0));
                            if (rewardsFragment != null) {
                                rewardsFragment.startRefresh();
                            }
                        }

                        // The task resets the referral state to 0 on its worker thread before
                        // calling the API. The Branch callback may start a second check for the
                        // same link, but only one reaches the server.
                        ReferralCheckTask checkTask = new ReferralCheckTask(Home.this);
                        checkTask.execute(token, UserPreferences.getInstance().getReferralBusinessId(), UserPreferences.getInstance().getReferralUserKey());
                    }

                    @Override
                    public void onError() {

                    }
                });
            }


            // Each pull is its own startService call carrying a single boolean extra, so
            // TaskUIService receives seven separate start commands in this order. The same set,
            // minus some, is repeated by the merge tasks and the referral-success path in onStart.
            Intent serviceIntent = new Intent(this, TaskUIService.class);
            serviceIntent.putExtra("PullMemberships", true);
            startService(serviceIntent);

            Intent serviceIntent2 = new Intent(this, TaskUIService.class);
            serviceIntent2.putExtra("PullMembershipStores", true);
            startService(serviceIntent2);

            Intent serviceIntent3 = new Intent(this, TaskUIService.class);
            serviceIntent3.putExtra("PullMembershipStamps", true);
            startService(serviceIntent3);

            Intent serviceIntent4 = new Intent(this, TaskUIService.class);
            serviceIntent4.putExtra("PullMembershipRewards", true);
            startService(serviceIntent4);

            Intent serviceIntent5 = new Intent(this, TaskUIService.class);
            serviceIntent5.putExtra("PullMembershipReferralRewards", true);
            startService(serviceIntent5);

            Intent serviceIntent6 = new Intent(this, TaskUIService.class);
            serviceIntent6.putExtra("PullBusinessRewards", true);
            startService(serviceIntent6);

            Intent serviceIntent7 = new Intent(this, TaskUIService.class);
            serviceIntent7.putExtra("MembershipTransaction", true);


            startService(serviceIntent7);

            // Only a token that differs from the stored FirebaseMessagingId is sent, which avoids
            // re-registering on every launch. A failed token fetch is silently ignored here and
            // retried on the next launch.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {

                                return;
                            }

                            // Get new FCM registration token
                            String token = task.getResult();
                            // After a logout the stored id has been cleared, so the current token
                            // always counts as new and is registered again.
                            if (token != null && !token.equals(UserPreferences.getInstance().getFirebaseMessagingId())) {

                                Intent intent = new Intent(getApplicationContext(), TaskUIService.class);
                                intent.putExtra("RegisterGCMToken", true);
                                intent.putExtra("Token", token);
                                startService(intent);
                            }
                        }
                    });


            // The FAB is the only in-app entry to scanning; startQrScan handles the camera
            // permission before opening the scanner.
            FloatingActionButton floatingActionButton = (FloatingActionButton) findViewById((R.id.fab));
            floatingActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startQrScan();
                }
            });

            // The adapter is created here, after the token callbacks above were scheduled. Those
            // callbacks check pagerAdapter for null in case they run before this line.
            pagerAdapter = new HomePagerAdapter(getSupportFragmentManager());
            viewPager = findViewById(R.id.container);
            // A limit of 3 with four pages keeps every page attached, so fragment lookups by tag
            // for positions 0, 1 and 3 find live instances once the pager has laid out.
            viewPager.setOffscreenPageLimit(3);
            viewPager.setAdapter(pagerAdapter);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int i) {
                    // Headers are restyled on every page change, including the one caused by the
                    // initial tab selection below, which is how the custom headers first appear.
                    updateTabHeaders(i);
                    // Page 2 is messages: opening it hides the unread bubble on the tab header and
                    // posts MessagesOpenedEvent so other subscribers can mark messages as read.
                    if (i == 2) {
                        TextView bubbleTextView = (TextView) findViewById(R.id.notification_bubble_textView);
                        bubbleTextView.setVisibility(View.GONE);

                        EventBus.getDefault().post(new MessagesOpenedEvent());
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
            tabLayout = (TabLayout) findViewById(R.id.tabs);
            // Builds one tab per adapter page with the adapter's titles and links tab clicks and
            // swipes in both directions.
            tabLayout.setupWithViewPager(viewPager);

            // Opening on the memberships page moves the pager from page 0 to 1, which fires
            // onPageSelected(1) and applies the custom headers with tab 1 selected.
            tabLayout.getTabAt(1).select();

            // A launch intent carrying TelsarelMessage shows its Message text in a dialog that
            // only the OK button closes.
            if (getIntent().getBooleanExtra("TelsarelMessage", false)) {
                final Dialog messageDialog = new Dialog(this);
                messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                messageDialog.setContentView(R.layout.telsarel_message);
                TextView messageText = (TextView) messageDialog.findViewById(R.id.telsarel_message);
                messageText.setText(getIntent().getStringExtra("Message"));
                messageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                messageDialog.setCanceledOnTouchOutside(false);
                messageDialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        messageDialog.dismiss();
                    }
                });

                messageDialog.show();
            }
        }
    }

    /**
     * Reports whether an active network is connected. It says nothing about whether the backend is
     * reachable, so the tasks still handle request failures themselves.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Records a transaction QR. If the membership for this business is already stored locally, the
     * transaction is saved offline at once. Otherwise the membership is created on the backend,
     * its stores, stamps, rewards and images are downloaded, and then the transaction is saved.
     * The task is static and holds the activity only weakly, so a running task does not keep a
     * finished activity alive.
     */
    private static class QrTransactionTask extends AsyncTask<Object, Void, QrTransactionResult> {

        /**
         * Cleared when the activity is collected; onPostExecute then drops the result, so the
         * loading overlay and dialogs are never touched on a dead activity.
         */
        private final WeakReference<Home> homeRef;

        public QrTransactionTask(Home activity) {
            super();
            this.homeRef = new WeakReference<>(activity);
        }

        @Override
        protected QrTransactionResult doInBackground(Object... params) {
            // params = [business ID, "-", voucher code, reference, source tag, local UID, membership ID, stamps or points, network available, auth token]
            String userId = (String) params[5];
            // 1 = fully synced, 2 = some of the membership data could not be pulled
            int syncState = 1;

            // Keyed by user UID and business id. A hit skips the whole network block, which is
            // what lets a known business's QR be recorded offline.
            StampCard businessDetails = MembershipDatabase.getMembership(userId, (Long) params[0]);

            if (businessDetails == null) {
                // With no local membership, one can only be created online with a token, so being
                // offline or having an empty token (the token-error path in handleScannedLink)
                // ends here. onPostExecute shows this status as the no-network dialog.
                if (!((Boolean) params[8]) || ((String) params[9]).equals("")) {
                    return new QrTransactionResult(QrTransactionResult.Status.INVALID_QR, null, null);
                }
                // The request initializer puts the raw auth token string into the Authorization
                // header of every call made through this client.
                MembershipApi membershipApi = new MembershipApi.MembershipApiBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                    @Override
                    public void initialize(HttpRequest request) {
                        request.getHeaders().setAuthorization((String) params[9]);

                    }
                }).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();

                MembershipResponse result;
                try {
                    // Any status not handled below, including success, falls through to saving the
                    // returned membership. Status 1 means blocked, 2 means the member limit was
                    // reached, and 3 means personal data is needed first, carrying the business id
                    // so the caller can request it.
                    result = membershipApi.addOrReactivateMembership((Long) params[0], 4).execute();
                    if (result.getStatus() == 1) {
                        return new QrTransactionResult(QrTransactionResult.Status.BUSINESS_BLOCKED, null, null);

                    } else if (result.getStatus() == 3) {

                        return new QrTransactionResult(QrTransactionResult.Status.PERSONAL_DATA_REQUIRED, (Long) params[0], null);


                    } else if (result.getStatus() == 2) {
                        return new QrTransactionResult(QrTransactionResult.Status.BUSINESS_MEMBERS_LIMIT_REACHED, null, null);

                    }

                } catch (Exception ex) {
                    // A failed or thrown call leaves nothing saved, so reporting a technical issue
                    // here does not leave a half-created membership.
                    return new QrTransactionResult(QrTransactionResult.Status.TECHNICAL_ISSUE, null, null);
                }

                try {
                    // The membership row is written first; each of the following downloads has its
                    // own try, so a failing store or stamp list marks syncState 2 but does not
                    // stop the rest.
                    MembershipDatabase.saveMembership(EntityMapper.toStampCardFromDetails(result.getMembership(), 0));

                    ApiClient apiClient = new ApiClient.ApiClientBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                        @Override
                        public void initialize(HttpRequest request) {
                            request.getHeaders().setAuthorization((String) params[9]);

                        }
                    }).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();

                    try {
                        // Stores and stamps are saved under their own ids, so repeating this pull
                        // for the same business overwrites rows rather than adding copies.
                        for (StoreEntity store : apiClient.stores(result.getMembership().getBusinessDTO().getId()).execute().getItems()) {
                            MembershipDatabase.saveStore(EntityMapper.toStoreFromEntity(store), store.getId());
                        }
                    } catch (Exception ex) {
                        syncState = 2;
                    }

                    try {
                        for (StampEntity stamp : apiClient.stamps(result.getMembership().getBusinessDTO().getId()).execute().getItems()) {
                            MembershipDatabase.saveStamp(EntityMapper.toStampFromEntity(stamp), stamp.getId());
                        }
                    } catch (Exception ex) {
                        syncState = 2;
                    }

                    // Only points businesses have per-business reward items to save; the type
                    // check is null-guarded because the business record may omit a type.
                    if (result.getMembership().getBusinessDTO().getType() != null
                            && result.getMembership().getBusinessDTO().getType().equals("Points_QR")) {
                        try {
                            for (RewardItem reward : apiClient.membershipRewardPointsByBusiness(result.getMembership().getBusinessDTO().getId()).execute().getItems()) {
                                MembershipDatabase.saveReward(EntityMapper.toRewardFromItem(reward));
                            }
                        } catch (Exception ex) {
                            syncState = 2;
                        }
                    }

                    // Each of the three images follows the same rule: bytes that decode as a
                    // bitmap are stored, null or undecodable bytes store null, and an IOException
                    // is logged to analytics and leaves the stored image unchanged.
                    if (result.getMembership().getBusinessDTO().getBusinessBackgroundURL() != null) {
                        try {
                            byte[] img = ImageByteDecoder.downloadBytes(result.getMembership().getBusinessDTO().getBusinessBackgroundURL());

                            // Decoding the whole image just to test it rejects error pages or
                            // truncated downloads before they are saved as image blobs.
                            if (img != null && BitmapFactory.decodeByteArray(img, 0, img.length) != null) {
                                MembershipDatabase.setBackgroundImage(String.valueOf(result.getMembership().getBusinessDTO().getId()), img);
                            } else {
                                MembershipDatabase.setBackgroundImage(String.valueOf(result.getMembership().getBusinessDTO().getId()), null);
                            }
                        } catch (IOException ex) {
                            Bundle bundle = new Bundle();
                            bundle.putString("IOException", ex.getLocalizedMessage());
                            Telsarel.analytics.logEvent("HttpUtils_Issue", bundle);
                        }

                    }

                    if (result.getMembership().getBusinessDTO().getBusinessLogoURL() != null) {
                        try {
                            byte[] img = ImageByteDecoder.downloadBytes(result.getMembership().getBusinessDTO().getBusinessLogoURL());

                            if (img != null && BitmapFactory.decodeByteArray(img, 0, img.length) != null) {
                                MembershipDatabase.setLogoImage(String.valueOf(result.getMembership().getBusinessDTO().getId()), img);
                            } else {
                                MembershipDatabase.setLogoImage(String.valueOf(result.getMembership().getBusinessDTO().getId()), null);
                            }
                        } catch (IOException ex) {
                            Bundle bundle = new Bundle();
                            bundle.putString("IOException", ex.getLocalizedMessage());
                            Telsarel.analytics.logEvent("HttpUtils_Issue", bundle);
                        }

                    }

                    if (result.getMembership().getBusinessDTO().getBusinessGroupImageUrl() != null) {
                        try {
                            byte[] img = ImageByteDecoder.downloadBytes(result.getMembership().getBusinessDTO().getBusinessGroupImageUrl());

                            if (img != null && BitmapFactory.decodeByteArray(img, 0, img.length) != null) {
                                MembershipDatabase.setGroupButtonImage(String.valueOf(result.getMembership().getBusinessDTO().getId()), img);
                            } else {
                                MembershipDatabase.setGroupButtonImage(String.valueOf(result.getMembership().getBusinessDTO().getId()), null);
                            }
                        } catch (IOException ex) {
                            Bundle bundle = new Bundle();
                            bundle.putString("IOException", ex.getLocalizedMessage());
                            Telsarel.analytics.logEvent("HttpUtils_Issue", bundle);
                        }

                    }

                } catch (Exception ex) {
                    // keep the sync state reached so far
                }

                // The membership is read back after saving rather than built from the response, so
                // the transaction below uses exactly what the database holds. A missing row after
                // all of that is a technical issue.
                businessDetails = MembershipDatabase.getMembership((String) params[5], (Long) params[0]);
                if (businessDetails == null) {
                    return new QrTransactionResult(QrTransactionResult.Status.TECHNICAL_ISSUE, null, null);
                }
            }

            // The transaction id is a random UUID generated on the device, and the creation time
            // is the device clock in milliseconds.
            Long currentDateTimestamp = new Date().getTime();
            StampTransaction transactionEntity = new StampTransaction();
            transactionEntity.setId(UUID.randomUUID().toString());
            transactionEntity.setBusinessId((Long) params[0]);
            transactionEntity.setCreatedAt(currentDateTimestamp);
            transactionEntity.setStatus(1);
            // Status 1 and synced 0 are fixed values for every new local transaction.
            // onPostExecute then starts the MembershipTransaction job on TaskUIService.
            transactionEntity.setSynced(0);
            transactionEntity.setType(businessDetails.getType());
            transactionEntity.setEndUserId((String) params[5]);

            // The same Integer from the QR is stamps for Stamps_QR and points for Points_QR; a
            // value of 3 becomes 3 stamps or 3L points. Other card types record neither count.
            if (businessDetails.getType().equals("Stamps_QR")) {
                transactionEntity.setStampsCount((Integer) params[7]);
            } else if (businessDetails.getType().equals("Points_QR")) {
                transactionEntity.setPointsCount(((Integer) params[7]).longValue());
            }

            // Takes the QR id from params[2], the QR number from params[6] and the reference from
            // params[3]. params[1] and params[4] are not read by this method.
            transactionEntity.setQrId((String) params[2]);
            transactionEntity.setQrNumber((Long) params[6]);
            transactionEntity.setQrReference((String) params[3]);


            // saveTransaction returns the membership as it stands after the transaction, and that
            // card is what the next screen displays.
            StampCard businessDetails2 = MembershipDatabase.saveTransaction(transactionEntity);

            // A partial download still records the transaction but returns a separate status, so
            // onPostExecute can start the store and stamp pulls again.
            if (syncState == 2) {
                return new QrTransactionResult(QrTransactionResult.Status.SUCCESS_NOT_FULL_SYNC, null, businessDetails2);
            }
            return new QrTransactionResult(QrTransactionResult.Status.SUCCESS, null, businessDetails2);

        }

        @Override
        protected void onPostExecute(QrTransactionResult result) {
            // Runs on the main thread. A collected activity means the user already left, so the
            // result is dropped without any UI.
            Home activity = homeRef.get();
            if (activity == null) {
                return;
            }

            // Hides the overlay that handleScannedLink showed before starting the task; every
            // status path relies on this single line.
            activity.findViewById(R.id.loadingLinearLayout).setVisibility(View.GONE);
            // Both success statuses open the membership screen; they differ only in the extra
            // pulls started further down.
            if (result.getStatus() == QrTransactionResult.Status.SUCCESS || result.getStatus() == QrTransactionResult.Status.SUCCESS_NOT_FULL_SYNC) {
                StampCard businessDetails = result.getStampCard();

                if (businessDetails != null) {


                    Intent intent;
                    // The card type picks the target screen and its type-specific extras:
                    // Stamps_QR opens the stamp screen, Points_QR the points screen, and any other
                    // type opens Membership2 with the stamp fields plus the brand key.
                    if (businessDetails.getType().equals("Stamps_QR")) {
                        intent = new Intent(activity, StampSystemMembershipActivity.class);
                        intent.putExtra("business_stamp_description", businessDetails.getBusinessStampDescription());
                        intent.putExtra("bonus_reward_position", businessDetails.getBonusRewardPosition());
                        intent.putExtra("bonus_membership_reward_stamps_description", businessDetails.getBonusMembershipRewardStampsDescription());
                        intent.putExtra("bonus_membership_reward_stamps_id", businessDetails.getBonusMembershipRewardStampsId());
                        intent.putExtra("membership_reward_stamps_description", businessDetails.getMembershipRewardStampsDescription());
                        intent.putExtra("membership_reward_stamps_id", businessDetails.getMembershipRewardStampsId());
                        intent.putExtra("number_of_stamps_on_card", businessDetails.getNumberOfStampsOnCard());
                        intent.putExtra("card_expiry_date", businessDetails.getCardExpiryDate());
                        intent.putExtra("rewards_balance", businessDetails.getRewardsBalance());
                        intent.putExtra("business_feedback_max_stamps", businessDetails.getBusinessFeedbackMaxStamps());
                        intent.putExtra("business_feedback_stamps", businessDetails.getBusinessFeedbackStamps());
                        intent.putExtra("stamps_received", businessDetails.getStampsReceived());
                        intent.putExtra("feedback_stamps_received", businessDetails.getFeedbackStampsReceived());
                        intent.putExtra("stamp_last_date", businessDetails.getStampLastDate());
                        intent.putExtra("business_number_of_stamps_on_card", businessDetails.getBusinessNumberOfStampsOnCard());
                        intent.putExtra("business_stamp_frequency", businessDetails.getBusinessStampFrequency());
                        intent.putExtra("local_stamps_not_synced", businessDetails.getLocalStampsNotSynced());
                        intent.putExtra("local_reward_expired_notification_date", businessDetails.getLocalRewardExpiredNotificationDate());
                        intent.putExtra("business_stamps_to_collect_for_referral", businessDetails.getBusinessStampsToCollectForReferral());
                        intent.putExtra("business_membership_reward_referral_description", businessDetails.getBusinessMembershipRewardReferralDescription());
                    } else if (businessDetails.getType().equals("Points_QR")) {
                        // trigger a pull to get business rewards
                        Intent serviceIntent6 = new Intent(activity, TaskUIService.class);
                        // Points screens need the business reward list, so a pull is started
                        // before the screen opens rather than waiting for the next full sync.
                        serviceIntent6.putExtra("PullBusinessRewards", true);
                        activity.startService(serviceIntent6);

                        intent = new Intent(activity, PointSystemMembershipActivity.class);
                        intent.putExtra("business_when_points_are_collected", businessDetails.getBusinessWhenPointsAreCollected());
                        intent.putExtra("business_points_per_currency", businessDetails.getBusinessPointsPerCurrency());
                        intent.putExtra("business_feedback_reactivation_points", businessDetails.getBusinessFeedbackReactivationPoints());
                        intent.putExtra("business_feedback_points", businessDetails.getBusinessFeedbackPoints());
                        intent.putExtra("points_balance", businessDetails.getPointsBalance());
                        intent.putExtra("points_received_after_last_feedback", businessDetails.getPointsReceivedAfterLastFeedback());
                        intent.putExtra("business_points_per_currency", businessDetails.getBusinessPointsPerCurrency());
                        intent.putExtra("local_points_not_synced", businessDetails.getLocalPointsNotSynced());
                        intent.putExtra("business_points_to_collect_for_referral", businessDetails.getBusinessPointsToCollectForReferral());
                        intent.putExtra("business_membership_reward_referral_description", businessDetails.getBusinessMembershipRewardReferralDescription());
                    } else {
                        intent = new Intent(activity, Membership2.class);
                        intent.putExtra("business_stamp_description", businessDetails.getBusinessStampDescription());
                        intent.putExtra("bonus_reward_position", businessDetails.getBonusRewardPosition());
                        intent.putExtra("bonus_membership_reward_stamps_description", businessDetails.getBonusMembershipRewardStampsDescription());
                        intent.putExtra("bonus_membership_reward_stamps_id", businessDetails.getBonusMembershipRewardStampsId());
                        intent.putExtra("membership_reward_stamps_description", businessDetails.getMembershipRewardStampsDescription());
                        intent.putExtra("membership_reward_stamps_id", businessDetails.getMembershipRewardStampsId());
                        intent.putExtra("number_of_stamps_on_card", businessDetails.getNumberOfStampsOnCard());
                        intent.putExtra("card_expiry_date", businessDetails.getCardExpiryDate());
                        intent.putExtra("rewards_balance", businessDetails.getRewardsBalance());
                        intent.putExtra("business_feedback_max_stamps", businessDetails.getBusinessFeedbackMaxStamps());
                        intent.putExtra("business_feedback_stamps", businessDetails.getBusinessFeedbackStamps());
                        intent.putExtra("stamps_received", businessDetails.getStampsReceived());
                        intent.putExtra("feedback_stamps_received", businessDetails.getFeedbackStampsReceived());
                        intent.putExtra("stamp_last_date", businessDetails.getStampLastDate());
                        intent.putExtra("business_number_of_stamps_on_card", businessDetails.getBusinessNumberOfStampsOnCard());
                        intent.putExtra("business_stamp_frequency", businessDetails.getBusinessStampFrequency());
                        intent.putExtra("business_echoss_brand_key", businessDetails.getBusinessEchossBrandKey());
                        intent.putExtra("local_stamps_not_synced", businessDetails.getLocalStampsNotSynced());
                        intent.putExtra("local_reward_expired_notification_date", businessDetails.getLocalRewardExpiredNotificationDate());
                    }

                    // Stores and stamps are the two lists whose failures produce
                    // SUCCESS_NOT_FULL_SYNC here, so only those are pulled again.
                    if (result.getStatus() == QrTransactionResult.Status.SUCCESS_NOT_FULL_SYNC) {
                        Intent serviceIntent2 = new Intent(activity, TaskUIService.class);
                        serviceIntent2.putExtra("PullMembershipStores", true);
                        activity.startService(serviceIntent2);

                        Intent serviceIntent3 = new Intent(activity, TaskUIService.class);
                        serviceIntent3.putExtra("PullMembershipStamps", true);
                        activity.startService(serviceIntent3);
                    }

                    // Started after every successful record, so the transaction just saved locally
                    // gets handed to TaskUIService's MembershipTransaction job.
                    Intent serviceIntent7 = new Intent(activity, TaskUIService.class);
                    serviceIntent7.putExtra("MembershipTransaction", true);


                    activity.startService(serviceIntent7);

                    // These extras are shared by all three target screens and come from the same
                    // card, so a field added to one screen's reader must be added in all three
                    // result tasks.
                    intent.putExtra("_id", businessDetails.getId());

                    intent.putExtra("type", businessDetails.getType());
                    intent.putExtra("end_user_id", businessDetails.getEndUserId());
                    intent.putExtra("business_id", businessDetails.getBusinessId());

                    intent.putExtra("business_business_name", businessDetails.getBusinessName());

                    intent.putExtra("business_business_description", businessDetails.getBusinessDescription());

                    intent.putExtra("business_business_logo_url", businessDetails.getBusinessLogoUrl());

                    intent.putExtra("business_business_background_url", businessDetails.getBusinessBackgroundUrl());
                    // Blobs larger than 300000 bytes are left out, which keeps the intent well
                    // under the Binder transaction size limit. The receiving screen then has only
                    // the URL for that image.
                    if (businessDetails.getLocalBusinessBackgroundBlob() != null && businessDetails.getLocalBusinessBackgroundBlob().length <= 300000) {
                        intent.putExtra("local_business_background_blob", businessDetails.getLocalBusinessBackgroundBlob());
                    }
                    if (businessDetails.getLocalBusinessLogoBlob() != null && businessDetails.getLocalBusinessLogoBlob().length <= 300000) {
                        intent.putExtra("local_business_logo_blob", businessDetails.getLocalBusinessLogoBlob());
                    }
                    intent.putExtra("business_business_category_id", businessDetails.getBusinessCategoryId());
                    intent.putExtra("notifications_limit", businessDetails.getNotificationsLimit());
                    intent.putExtra("local_synced_status", businessDetails.getLocalSyncedStatus());

                    intent.putExtra("business_activate_facebook", businessDetails.getBusinessActivateFacebook());

                    intent.putExtra("business_activate_instagram", businessDetails.getBusinessActivateInstagram());

                    intent.putExtra("business_feedback_frequency", businessDetails.getBusinessFeedbackFrequency());

                    intent.putExtra("feedback_last_date", businessDetails.getFeedbackLastDate());


                    intent.putExtra("business_booking_url", businessDetails.getBusinessBookingUrl());

                    intent.putExtra("business_business_group_id", businessDetails.getBusinessGroupId());

                    if (businessDetails.getLocalGroupButtonImgBlob() != null && businessDetails.getLocalGroupButtonImgBlob().length <= 300000) {
                        intent.putExtra("local_group_button_img_blob", businessDetails.getLocalGroupButtonImgBlob());
                    }

                    intent.putExtra("group_button_img_url", businessDetails.getGroupButtonImgUrl());

                    // A card with no background color still gets a fixed default, so the receiving
                    // screen always finds a color string in this extra.
                    intent.putExtra("business_background_color", businessDetails.getBusinessBackgroundColor() != null ? businessDetails.getBusinessBackgroundColor() : "#00242d");

                    intent.putExtra("business_main_text_color", businessDetails.getBusinessMainTextColor());

                    intent.putExtra("business_secondary_color", businessDetails.getBusinessSecondaryColor());

                    intent.putExtra("business_business_logo_url", businessDetails.getBusinessLogoUrl());


                    intent.putExtra("private_member_id", businessDetails.getPrivateMemberId());


                    // onActivityResult in this class reacts only to request code 100, so the
                    // result of this screen reaches just the superclass.
                    activity.startActivityForResult(intent, 1055);
                } else {
                    // A success status with no card happens when saveTransaction returns null; it
                    // is recorded to Crashlytics and shown as a wrong QR.
                    FirebaseCrashlytics.getInstance().recordException(new Exception("There was an issue, we haven't manage to process this QR code."));
                    Toast.makeText(activity, activity.getResources().getString(R.string.wrong_qr), Toast.LENGTH_SHORT).show();
                }
            } else if (result.getStatus() == QrTransactionResult.Status.QR_ALREADY_USED) {
                Toast.makeText(activity, activity.getResources().getString(R.string.qr_used), Toast.LENGTH_SHORT).show();
            } else if (result.getStatus() == QrTransactionResult.Status.TECHNICAL_ISSUE) {
                Toast.makeText(activity, activity.getResources().getString(R.string.technical_issue), Toast.LENGTH_SHORT).show();
            } else if (result.getStatus() == QrTransactionResult.Status.INVALID_QR) {
                // INVALID_QR is produced only by the offline or no-token branch in doInBackground,
                // which is why its dialog uses the no-network title and text.
                final Dialog messageDialog = new Dialog(activity);
                messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                messageDialog.setContentView(R.layout.telsarel_wrong_qr);
                messageDialog.setCanceledOnTouchOutside(true);

                TextView messageTitle = (TextView) messageDialog.findViewById(R.id.message_title);
                messageTitle.setText(activity.getResources().getString(R.string.no_network));
                TextView message = (TextView) messageDialog.findViewById(R.id.telsarel_message);
                message.setText(activity.getResources().getString(R.string.not_internet_for_new_membership));
                // The later false overrides the earlier true, so this dialog closes only through
                // OK.
                messageDialog.setCanceledOnTouchOutside(false);
                messageDialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        messageDialog.dismiss();
                    }
                });
                messageDialog.show();
            } else if (result.getStatus() == QrTransactionResult.Status.BUSINESS_MEMBERS_LIMIT_REACHED) {
                final Dialog messageDialog = new Dialog(activity);
                messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                messageDialog.setContentView(R.layout.telsarel_wrong_qr);
                messageDialog.setCanceledOnTouchOutside(true);

                TextView messageTitle = (TextView) messageDialog.findViewById(R.id.message_title);
                messageTitle.setText(activity.getResources().getString(R.string.business_reached_members_title));
                TextView message = (TextView) messageDialog.findViewById(R.id.telsarel_message);
                message.setText(activity.getResources().getString(R.string.business_reached_members));
                messageDialog.setCanceledOnTouchOutside(false);
                messageDialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        messageDialog.dismiss();
                    }
                });
                messageDialog.show();

            } else if (result.getStatus() == QrTransactionResult.Status.BUSINESS_BLOCKED) {
                final Dialog messageDialog = new Dialog(activity);
                messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                messageDialog.setContentView(R.layout.telsarel_wrong_qr);
                messageDialog.setCanceledOnTouchOutside(true);

                TextView messageTitle = (TextView) messageDialog.findViewById(R.id.message_title);
                messageTitle.setText(activity.getResources().getString(R.string.business_blocked_title));
                TextView message = (TextView) messageDialog.findViewById(R.id.telsarel_message);
                message.setText(activity.getResources().getString(R.string.business_blocked));
                messageDialog.setCanceledOnTouchOutside(false);
                messageDialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        messageDialog.dismiss();
                    }
                });
                messageDialog.show();

            } else if (result.getStatus() == QrTransactionResult.Status.PERSONAL_DATA_REQUIRED) {
                // Hands the business id to requestPersonalData; the stored processing QR is
                // replayed once the personal-data screen returns OK.
                activity.requestPersonalData(result.getBusinessId());
            }
        }
    }

    /**
     * Updates are delivered on the main looper, so locationCallback can touch preferences and post
     * events directly. Without permission nothing is requested, and stopLocationUpdates removes a
     * callback that was never added.
     */
    private void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient.requestLocationUpdates(locationRequest,
                    locationCallback,
                    Looper.getMainLooper());
        }

    }

    /**
     * Redeems a business code on the backend. The server both records the addition and returns the
     * membership, which is then saved locally along with its stores, reward points and images. It
     * has no offline path, because only the server can resolve a code.
     */
    private static class BusinessCodeTask extends AsyncTask<Object, Void, BusinessCodeResult> {
        private final WeakReference<Home> homeRef;

        public BusinessCodeTask(Home activity) {
            super();
            this.homeRef = new WeakReference<>(activity);
        }

        @Override
        protected BusinessCodeResult doInBackground(Object... params) {
            // params = [auth token, business code, request ID]
            app.membership.ApiClient transactionApi = new app.membership.ApiClient.ApiClientBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest request) {
                    request.getHeaders().setAuthorization((String) params[0]);

                }
            }).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();

            Integer step = 0;
            try {
                // The request id is a fresh UUID for each call from handleBusinessCode, so two
                // taps on the same code reach the server as separate requests.
                app.model.MembershipResponse result = transactionApi.membershipAdditionResults((String) params[1], (String) params[2]).execute();
                // Status 0 is the only success; 1 to 8 map one-to-one onto result statuses, and
                // any other value becomes a technical issue. For example, 6 becomes
                // TRANSACTION_LIMIT_REACHED and is shown as a long toast.
                if (result.getStatus() != 0) {
                    if (result.getStatus() == 1) {
                        return new BusinessCodeResult(BusinessCodeResult.Status.QR_ALREADY_USED, null, null);

                    } else if (result.getStatus() == 2) {
                        return new BusinessCodeResult(BusinessCodeResult.Status.INVALID_QR, null, null);

                    } else if (result.getStatus() == 3) {
                        return new BusinessCodeResult(BusinessCodeResult.Status.TECHNICAL_ISSUE, null, null);

                    } else if (result.getStatus() == 4) {
                        return new BusinessCodeResult(BusinessCodeResult.Status.BUSINESS_MEMBERS_LIMIT_REACHED, null, null);

                    } else if (result.getStatus() == 5) {
                        return new BusinessCodeResult(BusinessCodeResult.Status.BUSINESS_BLOCKED, null, null);

                    } else if (result.getStatus() == 6) {
                        return new BusinessCodeResult(BusinessCodeResult.Status.TRANSACTION_LIMIT_REACHED, null, null);

                    } else if (result.getStatus() == 7) {
                        return new BusinessCodeResult(BusinessCodeResult.Status.POINTS_LIMIT_REACHED, null, null);

                    } else if (result.getStatus() == 8) {
                        return new BusinessCodeResult(BusinessCodeResult.Status.PERSONAL_DATA_REQUIRED, result.getMembership().getBusinessDTO().getId(), null);

                    } else {
                        return new BusinessCodeResult(BusinessCodeResult.Status.TECHNICAL_ISSUE, null, null);

                    }
                }
                step = 1;

                // Uses a different mapper from the QR transaction path because this response
                // carries a different membership model.
                MembershipDatabase.saveMembership(EntityMapper.toStampCardFromMembership(result.getMembership(), 0));
                ApiClient apiClient = new ApiClient.ApiClientBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                    @Override
                    public void initialize(HttpRequest request) {
                        request.getHeaders().setAuthorization((String) params[0]);

                    }
                }).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();

                // A failed store list is tolerated like in QrTransactionTask, but this task has no
                // partial-sync status, so the user still sees plain success.
                try {
                    for (StoreEntity store : apiClient.stores(result.getMembership().getBusinessDTO().getId()).execute().getItems()) {
                        MembershipDatabase.saveStore(EntityMapper.toStoreFromEntity(store), store.getId());
                    }
                } catch (Exception ex) {
                    step = 2;
                }

                // For stamp-style memberships the server has already applied the code. A newReward
                // above 0 posts RewardReceivedEvent with the business id, from this worker thread.
                // Points memberships instead download their reward items.
                if (!result.getMembership().getType().equals("Points_QR")) {
                    if (result.getNewReward() > 0) {
                        EventBus.getDefault().post(new RewardReceivedEvent(result.getMembership().getBusinessDTO().getId()));
                    }
                } else {
                    try {
                        for (RewardItem reward : apiClient.membershipRewardPointsByBusiness(result.getMembership().getBusinessDTO().getId()).execute().getItems()) {
                            MembershipDatabase.saveReward(EntityMapper.toRewardFromItem(reward));
                        }
                    } catch (Exception ex) {
                        step = 2;
                    }
                }

                // Same image rules as in QrTransactionTask; an IOException is logged and leaves
                // the stored image unchanged.
                if (result.getMembership().getBusinessDTO().getBusinessBackgroundURL() != null) {
                    try {
                        byte[] img = ImageByteDecoder.downloadBytes(result.getMembership().getBusinessDTO().getBusinessBackgroundURL());

                        if (BitmapFactory.decodeByteArray(img, 0, img.length) != null) {
                            MembershipDatabase.setBackgroundImage(String.valueOf(result.getMembership().getBusinessDTO().getId()), img);
                        } else {
                            MembershipDatabase.setBackgroundImage(String.valueOf(result.getMembership().getBusinessDTO().getId()), null);
                        }
                    } catch (IOException ex) {
                        Bundle bundle = new Bundle();
                        bundle.putString("IOException", ex.getLocalizedMessage());
                        Telsarel.analytics.logEvent("HttpUtils_Issue", bundle);
                    }
                }

                if (result.getMembership().getBusinessDTO().getBusinessLogoURL() != null) {
                    try {
                        byte[] img = ImageByteDecoder.downloadBytes(result.getMembership().getBusinessDTO().getBusinessLogoURL());

                        if (BitmapFactory.decodeByteArray(img, 0, img.length) != null) {
                            MembershipDatabase.setLogoImage(String.valueOf(result.getMembership().getBusinessDTO().getId()), img);
                        } else {
                            MembershipDatabase.setLogoImage(String.valueOf(result.getMembership().getBusinessDTO().getId()), null);
                        }
                    } catch (IOException ex) {
                        Bundle bundle = new Bundle();
                        bundle.putString("IOException", ex.getLocalizedMessage());
                        Telsarel.analytics.logEvent("HttpUtils_Issue", bundle);
                    }
                }

                if (result.getMembership().getBusinessDTO().getBusinessGroupImageUrl() != null) {
                    try {
                        byte[] img = ImageByteDecoder.downloadBytes(result.getMembership().getBusinessDTO().getBusinessGroupImageUrl());

                        if (BitmapFactory.decodeByteArray(img, 0, img.length) != null) {
                            MembershipDatabase.setGroupButtonImage(String.valueOf(result.getMembership().getBusinessDTO().getId()), img);
                        } else {
                            MembershipDatabase.setGroupButtonImage(String.valueOf(result.getMembership().getBusinessDTO().getId()), null);
                        }
                    } catch (IOException ex) {
                        Bundle bundle = new Bundle();
                        bundle.putString("IOException", ex.getLocalizedMessage());
                        Telsarel.analytics.logEvent("HttpUtils_Issue", bundle);
                    }
                }

                // Read back by the end-user id and business id from the response, not from the
                // local UID. A missing row becomes a technical issue even though the code was
                // redeemed.
                StampCard membership = MembershipDatabase.getMembership(result.getMembership().getEndUserID(), result.getMembership().getBusinessDTO().getId());
                if (membership == null) {
                    return new BusinessCodeResult(BusinessCodeResult.Status.TECHNICAL_ISSUE, null, null);
                }
                return new BusinessCodeResult(BusinessCodeResult.Status.SUCCESS, null, membership);
            } catch (Exception ex) {
                if (step == 0) {
                    return new BusinessCodeResult(BusinessCodeResult.Status.TECHNICAL_ISSUE, null, null);
                }
                return new BusinessCodeResult(BusinessCodeResult.Status.TECHNICAL_ISSUE, null, null);
            }
        }

        /**
         * Handles the same statuses as the other tasks plus the two limit toasts. Unlike
         * QrTransactionTask it starts no MembershipTransaction job, because the server already
         * holds the record.
         */
        @Override
        protected void onPostExecute(BusinessCodeResult result) {
            Home activity = homeRef.get();
            if (activity == null) {
                return;
            }

            // BusinessCodeTask is started without showing the overlay, so this hide only matters
            // when an earlier task left it visible.
            activity.findViewById(R.id.loadingLinearLayout).setVisibility(View.GONE);
            // Only plain SUCCESS opens a screen; the extras built below follow the same layout as
            // in QrTransactionTask.
            if (result.getStatus() == BusinessCodeResult.Status.SUCCESS) {
                StampCard businessDetails = result.getStampCard();

                if (businessDetails != null) {


                    Intent intent;
                    if (businessDetails.getType().equals("Stamps_QR")) {
                        intent = new Intent(activity, StampSystemMembershipActivity.class);
                        intent.putExtra("business_stamp_description", businessDetails.getBusinessStampDescription());
                        intent.putExtra("bonus_reward_position", businessDetails.getBonusRewardPosition());
                        intent.putExtra("bonus_membership_reward_stamps_description", businessDetails.getBonusMembershipRewardStampsDescription());
                        intent.putExtra("bonus_membership_reward_stamps_id", businessDetails.getBonusMembershipRewardStampsId());
                        intent.putExtra("membership_reward_stamps_description", businessDetails.getMembershipRewardStampsDescription());
                        intent.putExtra("membership_reward_stamps_id", businessDetails.getMembershipRewardStampsId());
                        intent.putExtra("number_of_stamps_on_card", businessDetails.getNumberOfStampsOnCard());
                        intent.putExtra("card_expiry_date", businessDetails.getCardExpiryDate());
                        intent.putExtra("rewards_balance", businessDetails.getRewardsBalance());
                        intent.putExtra("business_feedback_max_stamps", businessDetails.getBusinessFeedbackMaxStamps());
                        intent.putExtra("business_feedback_stamps", businessDetails.getBusinessFeedbackStamps());
                        intent.putExtra("stamps_received", businessDetails.getStampsReceived());
                        intent.putExtra("feedback_stamps_received", businessDetails.getFeedbackStampsReceived());
                        intent.putExtra("stamp_last_date", businessDetails.getStampLastDate());
                        intent.putExtra("business_number_of_stamps_on_card", businessDetails.getBusinessNumberOfStampsOnCard());
                        intent.putExtra("business_stamp_frequency", businessDetails.getBusinessStampFrequency());
                        intent.putExtra("local_stamps_not_synced", businessDetails.getLocalStampsNotSynced());
                        intent.putExtra("local_reward_expired_notification_date", businessDetails.getLocalRewardExpiredNotificationDate());
                        intent.putExtra("business_stamps_to_collect_for_referral", businessDetails.getBusinessStampsToCollectForReferral());
                        intent.putExtra("business_membership_reward_referral_description", businessDetails.getBusinessMembershipRewardReferralDescription());
                    } else if (businessDetails.getType().equals("Points_QR")) {
                        // trigger a pull to get business rewards
                        Intent serviceIntent6 = new Intent(activity, TaskUIService.class);
                        serviceIntent6.putExtra("PullBusinessRewards", true);
                        activity.startService(serviceIntent6);

                        intent = new Intent(activity, PointSystemMembershipActivity.class);
                        intent.putExtra("business_when_points_are_collected", businessDetails.getBusinessWhenPointsAreCollected());
                        intent.putExtra("business_points_per_currency", businessDetails.getBusinessPointsPerCurrency());
                        intent.putExtra("business_feedback_reactivation_points", businessDetails.getBusinessFeedbackReactivationPoints());
                        intent.putExtra("business_feedback_points", businessDetails.getBusinessFeedbackPoints());
                        intent.putExtra("points_balance", businessDetails.getPointsBalance());
                        intent.putExtra("points_received_after_last_feedback", businessDetails.getPointsReceivedAfterLastFeedback());
                        intent.putExtra("business_points_per_currency", businessDetails.getBusinessPointsPerCurrency());
                        intent.putExtra("local_points_not_synced", businessDetails.getLocalPointsNotSynced());
                        intent.putExtra("business_points_to_collect_for_referral", businessDetails.getBusinessPointsToCollectForReferral());
                        intent.putExtra("business_membership_reward_referral_description", businessDetails.getBusinessMembershipRewardReferralDescription());
                    } else {
                        intent = new Intent(activity, Membership2.class);
                        intent.putExtra("business_stamp_description", businessDetails.getBusinessStampDescription());
                        intent.putExtra("bonus_reward_position", businessDetails.getBonusRewardPosition());
                        intent.putExtra("bonus_membership_reward_stamps_description", businessDetails.getBonusMembershipRewardStampsDescription());
                        intent.putExtra("bonus_membership_reward_stamps_id", businessDetails.getBonusMembershipRewardStampsId());
                        intent.putExtra("membership_reward_stamps_description", businessDetails.getMembershipRewardStampsDescription());
                        intent.putExtra("membership_reward_stamps_id", businessDetails.getMembershipRewardStampsId());
                        intent.putExtra("number_of_stamps_on_card", businessDetails.getNumberOfStampsOnCard());
                        intent.putExtra("card_expiry_date", businessDetails.getCardExpiryDate());
                        intent.putExtra("rewards_balance", businessDetails.getRewardsBalance());
                        intent.putExtra("business_feedback_max_stamps", businessDetails.getBusinessFeedbackMaxStamps());
                        intent.putExtra("business_feedback_stamps", businessDetails.getBusinessFeedbackStamps());
                        intent.putExtra("stamps_received", businessDetails.getStampsReceived());
                        intent.putExtra("feedback_stamps_received", businessDetails.getFeedbackStampsReceived());
                        intent.putExtra("stamp_last_date", businessDetails.getStampLastDate());
                        intent.putExtra("business_number_of_stamps_on_card", businessDetails.getBusinessNumberOfStampsOnCard());
                        intent.putExtra("business_stamp_frequency", businessDetails.getBusinessStampFrequency());
                        intent.putExtra("business_echoss_brand_key", businessDetails.getBusinessEchossBrandKey());
                        intent.putExtra("local_stamps_not_synced", businessDetails.getLocalStampsNotSynced());
                        intent.putExtra("local_reward_expired_notification_date", businessDetails.getLocalRewardExpiredNotificationDate());
                    }

                    intent.putExtra("_id", businessDetails.getId());

                    intent.putExtra("type", businessDetails.getType());
                    intent.putExtra("end_user_id", businessDetails.getEndUserId());
                    intent.putExtra("business_id", businessDetails.getBusinessId());

                    intent.putExtra("business_business_name", businessDetails.getBusinessName());

                    intent.putExtra("business_business_description", businessDetails.getBusinessDescription());

                    intent.putExtra("business_business_logo_url", businessDetails.getBusinessLogoUrl());

                    intent.putExtra("business_business_background_url", businessDetails.getBusinessBackgroundUrl());
                    if (businessDetails.getLocalBusinessBackgroundBlob() != null && businessDetails.getLocalBusinessBackgroundBlob().length <= 300000) {
                        intent.putExtra("local_business_background_blob", businessDetails.getLocalBusinessBackgroundBlob());
                    }
                    if (businessDetails.getLocalBusinessLogoBlob() != null && businessDetails.getLocalBusinessLogoBlob().length <= 300000) {
                        intent.putExtra("local_business_logo_blob", businessDetails.getLocalBusinessLogoBlob());
                    }
                    intent.putExtra("business_business_category_id", businessDetails.getBusinessCategoryId());
                    intent.putExtra("notifications_limit", businessDetails.getNotificationsLimit());
                    intent.putExtra("local_synced_status", businessDetails.getLocalSyncedStatus());

                    intent.putExtra("business_activate_facebook", businessDetails.getBusinessActivateFacebook());

                    intent.putExtra("business_activate_instagram", businessDetails.getBusinessActivateInstagram());

                    intent.putExtra("business_feedback_frequency", businessDetails.getBusinessFeedbackFrequency());

                    intent.putExtra("feedback_last_date", businessDetails.getFeedbackLastDate());


                    intent.putExtra("business_booking_url", businessDetails.getBusinessBookingUrl());

                    intent.putExtra("business_business_group_id", businessDetails.getBusinessGroupId());

                    if (businessDetails.getLocalGroupButtonImgBlob() != null && businessDetails.getLocalGroupButtonImgBlob().length <= 300000) {
                        intent.putExtra("local_group_button_img_blob", businessDetails.getLocalGroupButtonImgBlob());
                    }

                    intent.putExtra("group_button_img_url", businessDetails.getGroupButtonImgUrl());

                    intent.putExtra("business_background_color", businessDetails.getBusinessBackgroundColor() != null ? businessDetails.getBusinessBackgroundColor() : "#00242d");

                    intent.putExtra("business_main_text_color", businessDetails.getBusinessMainTextColor());

                    intent.putExtra("business_secondary_color", businessDetails.getBusinessSecondaryColor());

                    intent.putExtra("business_business_logo_url", businessDetails.getBusinessLogoUrl());


                    intent.putExtra("private_member_id", businessDetails.getPrivateMemberId());


                    activity.startActivityForResult(intent, 1055);
                } else {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("There was an issue, we haven't manage to process this QR code."));
                    Toast.makeText(activity, activity.getResources().getString(R.string.wrong_qr), Toast.LENGTH_SHORT).show();
                }
            } else if (result.getStatus() == BusinessCodeResult.Status.QR_ALREADY_USED) {
                Toast.makeText(activity, activity.getResources().getString(R.string.qr_used), Toast.LENGTH_SHORT).show();
            } else if (result.getStatus() == BusinessCodeResult.Status.TECHNICAL_ISSUE) {
                Toast.makeText(activity, activity.getResources().getString(R.string.technical_issue), Toast.LENGTH_SHORT).show();
            } else if (result.getStatus() == BusinessCodeResult.Status.INVALID_QR) {
                // For business codes INVALID_QR comes from server status 2, so it gets a long
                // toast rather than the no-network dialog used by QR transactions.
                Toast.makeText(activity, activity.getResources().getString(R.string.no_transation_voucher), Toast.LENGTH_LONG).show();
            } else if (result.getStatus() == BusinessCodeResult.Status.BUSINESS_MEMBERS_LIMIT_REACHED) {
                final Dialog messageDialog = new Dialog(activity);
                messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                messageDialog.setContentView(R.layout.telsarel_wrong_qr);
                messageDialog.setCanceledOnTouchOutside(true);

                TextView messageTitle = (TextView) messageDialog.findViewById(R.id.message_title);
                messageTitle.setText(activity.getResources().getString(R.string.business_reached_members_title));
                TextView message = (TextView) messageDialog.findViewById(R.id.telsarel_message);
                message.setText(activity.getResources().getString(R.string.business_reached_members));
                messageDialog.setCanceledOnTouchOutside(false);
                messageDialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        messageDialog.dismiss();
                    }
                });
                messageDialog.show();

            } else if (result.getStatus() == BusinessCodeResult.Status.BUSINESS_BLOCKED) {
                final Dialog messageDialog = new Dialog(activity);
                messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                messageDialog.setContentView(R.layout.telsarel_wrong_qr);
                messageDialog.setCanceledOnTouchOutside(true);

                TextView messageTitle = (TextView) messageDialog.findViewById(R.id.message_title);
                messageTitle.setText(activity.getResources().getString(R.string.business_blocked_title));
                TextView message = (TextView) messageDialog.findViewById(R.id.telsarel_message);
                message.setText(activity.getResources().getString(R.string.business_blocked));
                messageDialog.setCanceledOnTouchOutside(false);
                messageDialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        messageDialog.dismiss();
                    }
                });
                messageDialog.show();

            } else if (result.getStatus() == BusinessCodeResult.Status.TRANSACTION_LIMIT_REACHED) {
                // The transaction and points limits come only from business codes and are shown as
                // long toasts with no further action.
                Toast.makeText(activity, activity.getResources().getString(R.string.transaction_limit_message), Toast.LENGTH_LONG).show();
            } else if (result.getStatus() == BusinessCodeResult.Status.POINTS_LIMIT_REACHED) {
                Toast.makeText(activity, activity.getResources().getString(R.string.points_limit_message), Toast.LENGTH_LONG).show();
            } else if (result.getStatus() == BusinessCodeResult.Status.PERSONAL_DATA_REQUIRED) {
                activity.requestPersonalData(result.getBusinessId());
            }
        }
    }


    private boolean membershipsSearchActive = false;
    /**
     * Set by setSearchMode when the messages page opens its search bar; onBackPressed uses it to
     * close the bar even when the search text is already empty.
     */
    private boolean messagesSearchActive = false;
    /**
     * Same role for the rewards page. It is public, so code outside this class can read or reset
     * it as well.
     */
    public boolean rewardSearchActive = false;

    /**
     * Fetches the app version codes without authentication and decides which update dialog, if
     * any, to show. onCreate runs it on the thread pool executor, so it does not wait behind tasks
     * queued with execute().
     */
    private static class AppVersionCheckTask extends AsyncTask<Void, Void, AppVersion> {

        private final WeakReference<Home> homeRef;

        public AppVersionCheckTask(Home activity) {
            super();
            this.homeRef = new WeakReference<>(activity);
        }

        @Override
        protected AppVersion doInBackground(Void... params) {
            AppApi appApi = new AppApi.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest request) {

                }
            }).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();

            AppVersion result = null;
            try {
                // Platform 0 is sent as-is to the version endpoint; the response carries the
                // force-update, optional-update and latest codes compared below.
                result = appApi.getAppVersion().setPlatform(0).execute();

                return result;
            } catch (Exception ex) {
                Bundle bundle = new Bundle();
                bundle.putString("API", "AppApi");
                bundle.putString("Function", "getAppVersion");
                // Any failure is logged as an endpoint timeout and yields null, which shows no
                // dialog at all.
                Telsarel.analytics.logEvent("Endpoint_Timeout", bundle);
            }

            return null;
        }

        /**
         * The three codes are checked in priority order and at most one dialog is shown: forced,
         * then optional, then a one-time notice for a new latest version.
         */
        @Override
        protected void onPostExecute(AppVersion result) {
            Home activity = homeRef.get();
            if (activity == null) {
                return;
            }

            if (result != null) {
                // A force-update code above 200 is stored before the dialog is shown, so the next
                // onCreate sees a stored value above 13 and shows the blocking dialog without
                // calling this endpoint again.
                if (result.getForceUpdateCode() > 200) {

                    activity.prefs.setForceUpdateVersion(result.getForceUpdateCode());
                    activity.dialog = new Dialog(activity);
                    activity.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    activity.dialog.setContentView(R.layout.app_update_aler);
                    activity.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    activity.dialog.setCanceledOnTouchOutside(false);
                    activity.dialog.findViewById(R.id.update).setOnClickListener(activity.updateClickListener);
                    // Hiding the later button leaves update as the only way out of the forced
                    // dialog.
                    activity.dialog.findViewById(R.id.later).setVisibility(View.GONE);


                    activity.dialog.show();
                } else {
                    // The optional update dialog appears on every launch while the server reports
                    // a code above 200, because nothing is stored for it.
                    if (result.getOptionalUpdateCode() > 200) {

                        activity.dialog = new Dialog(activity);
                        activity.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                        activity.dialog.setContentView(R.layout.app_update_aler);
                        activity.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        activity.dialog.setCanceledOnTouchOutside(false);
                        activity.dialog.findViewById(R.id.update).setOnClickListener(activity.updateClickListener);
                        activity.dialog.findViewById(R.id.later).setOnClickListener(activity.dismissClickListener);


                        activity.dialog.show();
                    } else {
                        // Shown once per new latest code: with 210 reported and 205 stored, the
                        // dialog shows and 210 is stored; on the next launch 210 is not above 210,
                        // so nothing appears.
                        if (result.getLatestCode() > 200 && result.getLatestCode() > activity.prefs.getStoredLatestVersion()) {
                            activity.prefs.setLatestVersion(result.getLatestCode());
                            activity.dialog = new Dialog(activity);
                            activity.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                            activity.dialog.setContentView(R.layout.app_update_aler);
                            activity.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            activity.dialog.setCanceledOnTouchOutside(false);
                            activity.dialog.findViewById(R.id.update).setOnClickListener(activity.updateClickListener);
                            activity.dialog.findViewById(R.id.later).setOnClickListener(activity.dismissClickListener);


                            activity.dialog.show();
                        }
                    }
                }
            }


        }
    }

    /**
     * Sends the signed-in user's email to the backend against the current account after a normal
     * FirebaseUI sign-in, then restarts the data pulls. Started from handleSignInResponse with the
     * token and the user's email.
     */
    private static class MergeEmailAccountTask extends AsyncTask<String, Void, Integer> {

        private final WeakReference<Home> homeRef;

        public MergeEmailAccountTask(Home activity) {
            super();
            this.homeRef = new WeakReference<>(activity);
        }

        @Override
        protected Integer doInBackground(String... params) {
            UserApiClient membershipApi = new UserApiClient.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest request) {
                    request.getHeaders().setAuthorization(params[0]);
                }
            }).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();

            PersonalDataStatus result = null;
            try {

                // A failure is recorded to Crashlytics and returns 0, so onPostExecute always
                // receives a non-null code.
                result = membershipApi.updateAnonymousUser(params[1]).execute();
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("Merging failed for anonymous account: " + params[1]));
                return 0;
            }
            // The code is returned but onPostExecute does not read it.
            return result.getCode();
        }

        @Override
        protected void onPostExecute(Integer response) {
            Home activity = homeRef.get();
            if (activity != null) {
                // Account status 1 is set whatever the call returned, which stops onCreate from
                // starting MergeAnonymousAccountTask on later launches.
                activity.prefs.setAccountStatus(1);

                Intent serviceIntent = new Intent(activity, TaskUIService.class);
                serviceIntent.putExtra("PullMemberships", true);
                activity.startService(serviceIntent);

                Intent serviceIntent2 = new Intent(activity, TaskUIService.class);
                serviceIntent2.putExtra("PullMembershipStores", true);
                activity.startService(serviceIntent2);

                Intent serviceIntent3 = new Intent(activity, TaskUIService.class);
                serviceIntent3.putExtra("PullMembershipStamps", true);
                activity.startService(serviceIntent3);

                Intent serviceIntent4 = new Intent(activity, TaskUIService.class);
                serviceIntent4.putExtra("PullMembershipRewards", true);
                activity.startService(serviceIntent4);

                Intent serviceIntent5 = new Intent(activity, TaskUIService.class);
                serviceIntent5.putExtra("PullMembershipReferralRewards", true);
                activity.startService(serviceIntent5);

                Intent serviceIntent6 = new Intent(activity, TaskUIService.class);
                serviceIntent6.putExtra("PullBusinessRewards", true);
                activity.startService(serviceIntent6);


            }
        }
    }

    /**
     * Redeems a stored referral once and then moves the user to the rewards tab. It is public and
     * static, so other classes can start it with [token, business id, user key] as its three
     * parameters.
     */
    public static class ReferralCheckTask extends AsyncTask<String, Void, Voucher> {

        private final WeakReference<Home> homeRef;

        public ReferralCheckTask(Home activity) {
            super();
            this.homeRef = new WeakReference<>(activity);
        }

        @Override
        protected Voucher doInBackground(String... params) {
            MembershipApi membershipApi = new MembershipApi.MembershipApiBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest request) {
                    request.getHeaders().setAuthorization(params[0]);

                }
            }).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();
            Voucher result;
            // The state is read again on the worker thread. Two tasks queued with execute() run
            // one after another on the serial executor, so the second sees the state already reset
            // to 0 and skips the API call.
            if (UserPreferences.getInstance().getReferralState() == 1) {
                try {
                    // Reset before the call, so a failed or timed-out request is not retried
                    // automatically on the next launch.
                    UserPreferences.getInstance().setReferralState(0);
                    // The business id arrives as a String; a non-numeric value throws here, is
                    // caught below and ends as a null result.
                    result = membershipApi.referral(Long.valueOf(params[1]), params[2]).execute();
                } catch (Exception ex) {
                    Bundle bundle = new Bundle();
                    bundle.putString("API", "MembershipApi");
                    bundle.putString("Function", "checkEligibility");
                    Telsarel.analytics.logEvent("Endpoint_Timeout", bundle);
                    return null;
                }
                // The voucher returned by the server is saved as a received reward at once, so the
                // rewards page can show it before any pull runs.
                if (result != null) {
                    MembershipDatabase.saveRewardReceived(EntityMapper.toRewardReceivedFromVoucher(result));
                }
            } else {
                // Without a pending referral an empty Voucher is returned. onPostExecute treats it
                // like a success and switches to the rewards tab.
                result = new Voucher();


            }


            return result;
        }

        @Override
        protected void onPostExecute(Voucher membership) {
            Home activity = homeRef.get();
            if (activity == null) {
                return;
            }

            // Every failure, including a timeout, ends up as null here, so all failures get the
            // same already-a-member toast.
            if (membership == null) {
                Toast.makeText(activity, activity.getResources().getString(R.string.referral_rejected_already_member), Toast.LENGTH_LONG).show();
            } else {
                // viewPager is null while the splash or intro is showing, so the tab switch is
                // skipped then.
                if (activity.viewPager != null) {
                    activity.viewPager.setCurrentItem(0);
                }
            }
            // Posted on every outcome, so subscribers waiting on the check can stop showing
            // progress.
            EventBus.getDefault().post(new ReferralCheckedEvent());


        }
    }

    /**
     * Runs after a sign-in hit an anonymous-upgrade merge conflict, and again on each launch while
     * account status is 0. It asks the backend to merge the stored anonymous UID into the
     * signed-in account, then resets local sync state and restarts the pulls.
     */
    private static class MergeAnonymousAccountTask extends AsyncTask<String, Void, Integer> {

        private final WeakReference<Home> homeRef;

        public MergeAnonymousAccountTask(Home activity) {
            super();
            this.homeRef = new WeakReference<>(activity);
        }

        @Override
        protected Integer doInBackground(String... params) {
            UserApiClient membershipApi = new UserApiClient.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest request) {
                    request.getHeaders().setAuthorization(params[0]);
                }
            }).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();

            PersonalDataStatus result = null;
            try {
                // params[1] is the anonymous UID saved by resetAndSignInAnonymously, not the
                // current user's UID.
                result = membershipApi.mergeAnonymousUser(params[1]).execute();

                // On success every sync cursor and the whole local database are cleared, so the
                // pulls below fetch the merged account from the beginning instead of continuing
                // from the anonymous account's positions.
                UserPreferences.getInstance().clearMembershipsLastMembershipRewardId();
                UserPreferences.getInstance().clearMembershipBalanceSyncedTimestamp();
                UserPreferences.getInstance().clearMembershipStampSyncedTimestamp();
                UserPreferences.getInstance().clearMembershipRewardsSyncedTimestamp();
                UserPreferences.getInstance().clearMembershipReferralRewardsSyncedTimestamp();
                UserPreferences.getInstance().clearMembershipReferralRewardsSyncedId();
                UserPreferences.getInstance().clearMembershipReferralPointSystemRewardsSyncedTimestamp();
                UserPreferences.getInstance().clearMembershipSyncedTimestamp();
                UserPreferences.getInstance().clearMembershipStoreSyncedTimestamp();
                UserPreferences.getInstance().clearMessagesLastMessageId();
                UserPreferences.getInstance().clearRewardSyncedTimestamp();
                UserPreferences.getInstance().clearPointSystemMembershipRewardsSyncedId();
                UserPreferences.getInstance().clearMembershipTransactionSyncedTimestamp();
                UserPreferences.getInstance().clearMembershipStampSyncedId();
                UserPreferences.getInstance().clearMembershipStoreSyncedId();
                UserPreferences.getInstance().clearMembershipSyncedId();
                UserPreferences.getInstance().clearFirebaseMessagingId();
                UserPreferences.getInstance().clearMembershipRewardsReceivedSyncedId();
                MembershipDatabase.clearAll();

            } catch (Exception ex) {
                // A failure returns null and leaves the database untouched; account status stays
                // 0, so onCreate tries the merge again on the next launch.
                FirebaseCrashlytics.getInstance().recordException(new Exception("Merging failed for anonymous account: " + params[1]));
                return null;
            }
            return result.getCode();
        }

        @Override
        protected void onPostExecute(Integer response) {
            Home activity = homeRef.get();
            if (activity != null) {
                // Only a completed merge sets account status 1, but the pulls below run in both
                // cases.
                if (response != null) {
                    activity.prefs.setAccountStatus(1);
                }
                Intent serviceIntent = new Intent(activity, TaskUIService.class);
                serviceIntent.putExtra("PullMemberships", true);
                activity.startService(serviceIntent);

                Intent serviceIntent2 = new Intent(activity, TaskUIService.class);
                serviceIntent2.putExtra("PullMembershipStores", true);
                activity.startService(serviceIntent2);

                Intent serviceIntent3 = new Intent(activity, TaskUIService.class);
                serviceIntent3.putExtra("PullMembershipStamps", true);
                activity.startService(serviceIntent3);

                Intent serviceIntent4 = new Intent(activity, TaskUIService.class);
                serviceIntent4.putExtra("PullMembershipRewards", true);
                activity.startService(serviceIntent4);

                Intent serviceIntent5 = new Intent(activity, TaskUIService.class);
                serviceIntent5.putExtra("PullMembershipReferralRewards", true);
                activity.startService(serviceIntent5);

                Intent serviceIntent6 = new Intent(activity, TaskUIService.class);
                serviceIntent6.putExtra("PullBusinessRewards", true);
                activity.startService(serviceIntent6);
            }
        }
    }

    /**
     * Updates at most every 10 minutes (600000 ms) and no faster than every 5 minutes (300000 ms),
     * at balanced power accuracy.
     */
    protected void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(600000);
        locationRequest.setFastestInterval(300000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // The request also ignores moves under 100 m, which matches the 100 m check in
        // locationCallback and setupHomeScreen.
        locationRequest.setSmallestDisplacement(100);
    }

    /**
     * Branch delivers link data here from onStart and onNewIntent. A referralLink key stores a
     * pending referral and checks it at once if a user exists. A ~referring_link key is either
     * handled now or saved for setupHomeScreen to replay. Any exception is recorded to Crashlytics
     * rather than thrown.
     */
    private Branch.BranchReferralInitListener branchCallback = new Branch.BranchReferralInitListener() {
        @Override
        public void onInitFinished(JSONObject referringParams, BranchError error) {
            if (error == null) {
                try {
                    // The business and user keys are read with getString, which throws when either
                    // is missing; that ends in the catch below with nothing stored.
                    if (referringParams.has("referralLink")) {
                        System.out.println("here1");
                        // read the referral information
                        final String businessID = referringParams.getString("businessID");
                        final String userID = referringParams.getString("userID");
                        UserPreferences.getInstance().setReferralBusinessId(businessID);
                        UserPreferences.getInstance().setReferralUserKey(userID);
                        // State 1 is what setupHomeScreen checks, so a referral that arrives
                        // before sign-in is still redeemed once the home screen is built.
                        UserPreferences.getInstance().setReferralState(1);
                        // With no Firebase user yet, the referral waits in preferences until
                        // setupHomeScreen runs after anonymous sign-in.
                        if (firebaseAuth.getCurrentUser() != null) {
                            AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                                @Override
                                public void onToken(String token) {
                                    FragmentManager fragmentManager = getSupportFragmentManager();
                                    if (fragmentManager != null && pagerAdapter != null) {
                                        RewardsFragment rewardsFragment = (RewardsFragment) fragmentManager.findFragmentByTag(
                                                pagerAdapter.makeFragmentTag(R.id.container, 0));
                                        if (rewardsFragment != null) {
                                            rewardsFragment.startRefresh();
                                        }
                                    }

                                    ReferralCheckTask checkTask = new ReferralCheckTask(Home.this);
                                    checkTask.execute(token, businessID, userID);
                                }

                                @Override
                                public void onError() {

                                }
                            });
                        }
                    } else if (referringParams.has("~referring_link")) {
                        // A link is handled at once only when a user exists and the intro is
                        // already done; otherwise it is kept as the deep link and replayed by
                        // setupHomeScreen.
                        if (firebaseAuth.getCurrentUser() != null) {
                            if (!UserPreferences.getInstance().getShowIntro()) {
                                handleScannedLink(referringParams.getString("~referring_link"), false);
                            } else {
                                UserPreferences.getInstance().setDeepLinkUrl(referringParams.getString("~referring_link"));

                            }
                        } else {
                            // Storing it instead of handling it keeps handleScannedLink from
                            // running before currentUser and the home layout exist.
                            UserPreferences.getInstance().setDeepLinkUrl(referringParams.getString("~referring_link"));
                        }


                    }
                } catch (Exception ex) {
                    // Includes JSONException from getString when a key is missing.
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }

            } else {
                // A Branch error is logged and recorded to Crashlytics; any stored referral or
                // deep link is left untouched.
                System.out.println("Branch:" + error.getMessage());
                FirebaseCrashlytics.getInstance().recordException(new Exception(error.getMessage()));

            }
        }
    };


    /**
     * Parses a scanned or opened link and starts the matching task. A query starting with 1 on the
     * app's qr path is a transaction with '&' fields, and one starting with 2 is a member-id
     * claim. Any other link naming stampcard with a query is read by key: i for a dash-separated
     * transaction, c for a business code, p for a member id. Anything else shows the wrong-QR
     * dialog.
     */
    private void handleScannedLink(String url, Boolean firstTry) {
        // Stored first so that, when a task ends in PERSONAL_DATA_REQUIRED, personalDataLauncher
        // can replay the same URL after the user fills in the form.
        UserPreferences.getInstance().setProcessingQr(url);
        // The four prefixes cover http and https, with and without www; everything after the '?'
        // is then split on '&', and field 0 is the leading 1 itself.
        if (url != null && (url.startsWith("http://www.stampcard.example/qr?1") || url.startsWith("http://stampcard.example/qr?1") || url.startsWith("https://www.stampcard.example/qr?1") || url.startsWith("https://stampcard.example/qr?1"))) {
            // this looks like a QR Transaction
            final String params = url.split("\\?")[1];
            // Checks positions 1, 3 and 4 and that a sixth field exists. "1&42&abc&7&2&ref" passes
            // and gives business 42, QR id abc, number 7, count 2 and reference ref.
            if (!isTransactionQrValid(params.split("\\&"), 1)) {
                UserPreferences.getInstance().clearProcessingQr();
                Toast.makeText(this, getResources().getString(R.string.wrong_qr), Toast.LENGTH_SHORT).show();
                return;
            }
            // Both branches show the loading overlay and start the same task; onError only passes
            // an empty token, which limits the task to memberships already stored locally.
            AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                @Override
                public void onToken(String token) {
                    findViewById(R.id.loadingLinearLayout).setVisibility(View.VISIBLE);
                    // The network check decides the ninth task parameter; offline scans can still
                    // be recorded for known businesses.
                    if (isNetworkAvailable()) {
                        QrTransactionTask task = new QrTransactionTask(Home.this);
                        // The parameters follow the layout documented in QrTransactionTask:
                        // business id, a "-" placeholder, QR id, reference, source tag, current
                        // UID, QR number, count, network flag and token.
                        task.execute(Long.valueOf(params.split("\\&")[1]), "-", params.split("\\&")[2], params.split("\\&")[5], "STAMPCARDQR", currentUser.getUid(), Long.valueOf(params.split("\\&")[3]), Integer.valueOf(params.split("\\&")[4]), true, token);
                    } else {
                        QrTransactionTask task = new QrTransactionTask(Home.this);
                        task.execute(Long.valueOf(params.split("\\&")[1]), "-", params.split("\\&")[2], params.split("\\&")[5], "STAMPCARDQR", currentUser.getUid(), Long.valueOf(params.split("\\&")[3]), Integer.valueOf(params.split("\\&")[4]), false, token);

                    }
                }

                @Override
                public void onError() {
                    // An empty token makes QrTransactionTask treat an unknown business like being
                    // offline, so the user gets the no-network dialog.
                    findViewById(R.id.loadingLinearLayout).setVisibility(View.VISIBLE);
                    if (isNetworkAvailable()) {
                        QrTransactionTask task = new QrTransactionTask(Home.this);
                        task.execute(Long.valueOf(params.split("\\&")[1]), "-", params.split("\\&")[2], params.split("\\&")[5], "STAMPCARDQR", currentUser.getUid(), Long.valueOf(params.split("\\&")[3]), Integer.valueOf(params.split("\\&")[4]), true, "");
                    } else {
                        QrTransactionTask task = new QrTransactionTask(Home.this);
                        task.execute(Long.valueOf(params.split("\\&")[1]), "-", params.split("\\&")[2], params.split("\\&")[5], "STAMPCARDQR", currentUser.getUid(), Long.valueOf(params.split("\\&")[3]), Integer.valueOf(params.split("\\&")[4]), false, "");

                    }
                }
            });


        } else if (url != null && (url.startsWith("http://www.stampcard.example/qr?2") || url.startsWith("http://stampcard.example/qr?2") || url.startsWith("https://www.stampcard.example/qr?2") || url.startsWith("https://stampcard.example/qr?2"))) {
            // this looks like a QR Store Activation
            final String params = url.split("\\?")[1];
            // Member-id claims have no local path: QrMembershipLookupTask returns NO_NETWORK when
            // offline or when the token is empty.
            AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                @Override
                public void onToken(String token) {
                    findViewById(R.id.loadingLinearLayout).setVisibility(View.VISIBLE);

                    if (isNetworkAvailable()) {
                        QrMembershipLookupTask task = new QrMembershipLookupTask(Home.this);
                        // Field 1 after the '?' is the private member id; no format check is done
                        // here, and the server decides whether it is valid.
                        task.execute(params.split("\\&")[1], currentUser.getUid(), true, token);
                    } else {
                        QrMembershipLookupTask task = new QrMembershipLookupTask(Home.this);
                        task.execute(params.split("\\&")[1], currentUser.getUid(), false, token);
                    }
                }

                @Override
                public void onError() {
                    findViewById(R.id.loadingLinearLayout).setVisibility(View.VISIBLE);

                    if (isNetworkAvailable()) {
                        QrMembershipLookupTask task = new QrMembershipLookupTask(Home.this);
                        task.execute(params.split("\\&")[1], currentUser.getUid(), true, "");
                    } else {
                        QrMembershipLookupTask task = new QrMembershipLookupTask(Home.this);
                        task.execute(params.split("\\&")[1], currentUser.getUid(), false, "");
                    }
                }
            });


        } else if (url != null && (url.contains("stampcard") && url.contains("?"))) {
            // Only the part between the first and second '?' is parsed, and values are used
            // without URL decoding.
            Map<String, String> params = parseQueryParams(url.split("\\?")[1]);

            // The keys are tried in the order i, c, p, so a link carrying more than one is handled
            // as the first one found.
            if (params.containsKey("i")) {
                // this looks like a QR Transaction
                final String qrString = params.get("i");
                // The dash layout starts at position 0. "42-abc-7-2-ref" passes and gives business
                // 42, QR id abc, number 7, count 2 and reference ref; a fifth field is required.
                if (!isTransactionQrValid(qrString.split("-"), 0)) {
                    UserPreferences.getInstance().clearProcessingQr();
                    Toast.makeText(this, getResources().getString(R.string.wrong_qr), Toast.LENGTH_SHORT).show();
                    return;
                }
                AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                    @Override
                    public void onToken(String token) {
                        findViewById(R.id.loadingLinearLayout).setVisibility(View.VISIBLE);
                        if (isNetworkAvailable()) {
                            QrTransactionTask task = new QrTransactionTask(Home.this);
                            // Same parameter order as the '&' form, with each field shifted down
                            // by one because no leading marker field exists.
                            task.execute(Long.valueOf(qrString.split("-")[0]), "-", qrString.split("-")[1], qrString.split("-")[4], "STAMPCARDQR", currentUser.getUid(), Long.valueOf(qrString.split("-")[2]), Integer.valueOf(qrString.split("-")[3]), true, token);
                        } else {
                            QrTransactionTask task = new QrTransactionTask(Home.this);
                            task.execute(Long.valueOf(qrString.split("-")[0]), "-", qrString.split("-")[1], qrString.split("-")[4], "STAMPCARDQR", currentUser.getUid(), Long.valueOf(qrString.split("-")[2]), Integer.valueOf(qrString.split("-")[3]), false, token);
                        }
                    }

                    @Override
                    public void onError() {
                        findViewById(R.id.loadingLinearLayout).setVisibility(View.VISIBLE);
                        if (isNetworkAvailable()) {
                            QrTransactionTask task = new QrTransactionTask(Home.this);
                            task.execute(Long.valueOf(qrString.split("-")[0]), "-", qrString.split("-")[1], qrString.split("-")[4], "STAMPCARDQR", currentUser.getUid(), Long.valueOf(qrString.split("-")[2]), Integer.valueOf(qrString.split("-")[3]), true, "");
                        } else {
                            QrTransactionTask task = new QrTransactionTask(Home.this);
                            task.execute(Long.valueOf(qrString.split("-")[0]), "-", qrString.split("-")[1], qrString.split("-")[4], "STAMPCARDQR", currentUser.getUid(), Long.valueOf(qrString.split("-")[2]), Integer.valueOf(qrString.split("-")[3]), false, "");
                        }
                    }
                });


            } else if (params.containsKey("c")) {
                // this looks like a Business Code
                final String businessCode = params.get("c");

                // Business codes go through handleBusinessCode, which needs both a network and a
                // token and otherwise shows a technical-issue toast.
                handleBusinessCode(businessCode);

            } else if (params.containsKey("p")) {
                // this looks like a QR Store Activation
                final String privateMemberId = params.get("p");
                // Same flow as the prefix-2 form, with the member id taken from the p value
                // instead of a positional field.
                AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                    @Override
                    public void onToken(String token) {
                        findViewById(R.id.loadingLinearLayout).setVisibility(View.VISIBLE);

                        if (isNetworkAvailable()) {
                            QrMembershipLookupTask task = new QrMembershipLookupTask(Home.this);
                            task.execute(privateMemberId, currentUser.getUid(), true, token);
                        } else {
                            QrMembershipLookupTask task = new QrMembershipLookupTask(Home.this);
                            task.execute(privateMemberId, currentUser.getUid(), false, token);
                        }
                    }

                    @Override
                    public void onError() {
                        findViewById(R.id.loadingLinearLayout).setVisibility(View.VISIBLE);

                        if (isNetworkAvailable()) {
                            QrMembershipLookupTask task = new QrMembershipLookupTask(Home.this);
                            task.execute(privateMemberId, currentUser.getUid(), true, "");
                        } else {
                            QrMembershipLookupTask task = new QrMembershipLookupTask(Home.this);
                            task.execute(privateMemberId, currentUser.getUid(), false, "");
                        }
                    }
                });


            } else {
                // unrecognised link parameters
                UserPreferences.getInstance().clearProcessingQr();
                // Hidden before the field is replaced, because okClickListener and the other
                // shared listeners dismiss whatever the field points to when they are clicked.
                if (dialog != null) {
                    dialog.hide();
                }
                // Uses the layout's own default texts, unlike the task dialogs that overwrite the
                // title and message.
                dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                dialog.setContentView(R.layout.telsarel_wrong_qr);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setCanceledOnTouchOutside(true);


                dialog.findViewById(R.id.ok).setOnClickListener(okClickListener);


                dialog.show();
            }
        } else {
            // not a link of this app
            UserPreferences.getInstance().clearProcessingQr();
            // Also reached for a null URL, for example a scanner result that returned no string.
            if (dialog != null) {
                dialog.hide();
            }
            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialog.setContentView(R.layout.telsarel_wrong_qr);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCanceledOnTouchOutside(true);


            dialog.findViewById(R.id.ok).setOnClickListener(okClickListener);


            dialog.show();
        }
    }

    /**
     * Checks that a split transaction QR has numeric business id, QR number and count at first,
     * first+2 and first+3, and a fifth field at first+4. first+1 is the free-form QR id and is not
     * checked. With first 0, "42-abc-7-x-ref" fails on the count, and "42-abc-7-2" fails the
     * length test.
     */
    private boolean isTransactionQrValid(String[] parts, int first) {
        try {
            // The values are parsed only to test them; the callers parse them again when they
            // build the task parameters.
            Long.valueOf(parts[first]);
            Long.valueOf(parts[first + 2]);
            Integer.valueOf(parts[first + 3]);
            // The reference field at first+4 is needed because the callers read it; parsing
            // succeeds without it, so length has to be checked separately.
            return parts.length > first + 4;
        } catch (RuntimeException ex) {
            // RuntimeException covers both NumberFormatException and
            // ArrayIndexOutOfBoundsException from a field that is too short.
            return false;
        }
    }

    /**
     * Closes whatever dialog the shared field holds when clicked, which is the wrong-QR dialog
     * that set it as long as no other dialog replaced the field first.
     */
    final View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dialog.dismiss();
        }
    };


    /**
     * Called from onPause with the same callback instance that onResume registered.
     */
    private void stopLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback);
    }


    /**
     * Claims a promotion by private member id. It is online only, and on success the returned
     * membership is saved and read back before a screen opens. Result codes 2 and 3 both mean
     * expired, and 7 or any unknown code falls into technical issue.
     */
    private static class QrMembershipLookupTask extends AsyncTask<Object, Void, QrMembershipResult> {

        private final WeakReference<Home> homeRef;

        public QrMembershipLookupTask(Home activity) {
            super();
            this.homeRef = new WeakReference<>(activity);
        }

        @Override
        protected QrMembershipResult doInBackground(Object... params) {
            // params = [Private member ID, local UID, network available, auth token]
            if (!((Boolean) params[2]) || ((String) params[3]).equals("")) {
                // A missing network or an empty token gives NO_NETWORK, which onPostExecute shows
                // with the no-internet-for-QR text.
                return new QrMembershipResult(QrMembershipResult.Status.NO_NETWORK, null, null);
            }
            // Built only after the network check, so an offline claim makes no request at all.
            ApiClient apiClient = new ApiClient.ApiClientBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest request) {
                    request.getHeaders().setAuthorization((String) params[3]);

                }
            }).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();

            app.loyalty.MembershipResponse response;
            StampCard membership;
            try {
                // Only IOException is caught around this call; each result code below maps to
                // exactly one status.
                response = apiClient.claimPromotion((String) params[0]).execute();
                if (response != null && response.getResultCode() == 1) {
                    // Saved with a mapper argument of 1, where the other two tasks pass 0.
                    MembershipDatabase.saveMembership(EntityMapper.toStampCardFromEntity(response.getMembership(), 1));

                    // Read back by the local UID and the business id from the response; a null row
                    // reaches onPostExecute as success with no card, which shows the wrong-QR
                    // toast.
                    membership = MembershipDatabase.getMembership((String) params[1], response.getMembership().getBusinessDTO().getId());
                    return new QrMembershipResult(QrMembershipResult.Status.SUCCESS, null, membership);
                } else if (response != null && (response.getResultCode() == 2 || response.getResultCode() == 3)) {
                    // Codes 2 and 3 share one status and one dialog.
                    return new QrMembershipResult(QrMembershipResult.Status.EXPIRED, null, null);
                } else if (response != null && response.getResultCode() == 4) {
                    return new QrMembershipResult(QrMembershipResult.Status.ALREADY_USED, null, null);
                } else if (response != null && response.getResultCode() == 5) {
                    return new QrMembershipResult(QrMembershipResult.Status.BUSINESS_MEMBERS_LIMIT_REACHED, null, null);
                } else if (response != null && response.getResultCode() == 6) {
                    return new QrMembershipResult(QrMembershipResult.Status.BUSINESS_BLOCKED, null, null);
                } else if (response != null && response.getResultCode() == 8) {
                    return new QrMembershipResult(QrMembershipResult.Status.PERSONAL_DATA_REQUIRED, response.getMembership().getBusinessDTO().getId(), null);
                } else {
                    // Also covers a null response and code 7, which has no branch of its own.
                    return new QrMembershipResult(QrMembershipResult.Status.TECHNICAL_ISSUE, null, null);
                }
            } catch (IOException ex) {
                // A network failure during the claim leaves nothing saved locally.
                return new QrMembershipResult(QrMembershipResult.Status.TECHNICAL_ISSUE, null, null);
            }
        }

        /**
         * Same structure as the other two result handlers, but with promotion-specific dialogs for
         * expired and already-used claims.
         */
        @Override
        protected void onPostExecute(QrMembershipResult result) {
            Home activity = homeRef.get();
            if (activity == null) {
                return;
            }

            // Hides the overlay shown by handleScannedLink before this task started.
            activity.findViewById(R.id.loadingLinearLayout).setVisibility(View.GONE);
            if (result.getStatus() == QrMembershipResult.Status.SUCCESS) {
                StampCard businessDetails = result.getStampCard();

                if (businessDetails != null) {


                    // Other card types open Membership2, as in the other code tasks.
                    Intent intent = new Intent(activity, Membership2.class);
                    // Only stamp and points cards get type-specific extras; every other type keeps
                    // the Membership2 intent created above with just the shared extras below.
                    if (businessDetails.getType().equals("Stamps_QR")) {
                        intent = new Intent(activity, StampSystemMembershipActivity.class);
                        intent.putExtra("business_stamp_description", businessDetails.getBusinessStampDescription());
                        intent.putExtra("bonus_reward_position", businessDetails.getBonusRewardPosition());
                        intent.putExtra("bonus_membership_reward_stamps_description", businessDetails.getBonusMembershipRewardStampsDescription());
                        intent.putExtra("bonus_membership_reward_stamps_id", businessDetails.getBonusMembershipRewardStampsId());
                        intent.putExtra("membership_reward_stamps_description", businessDetails.getMembershipRewardStampsDescription());
                        intent.putExtra("membership_reward_stamps_id", businessDetails.getMembershipRewardStampsId());
                        intent.putExtra("number_of_stamps_on_card", businessDetails.getNumberOfStampsOnCard());
                        intent.putExtra("card_expiry_date", businessDetails.getCardExpiryDate());
                        intent.putExtra("rewards_balance", businessDetails.getRewardsBalance());
                        intent.putExtra("business_feedback_max_stamps", businessDetails.getBusinessFeedbackMaxStamps());
                        intent.putExtra("business_feedback_stamps", businessDetails.getBusinessFeedbackStamps());
                        intent.putExtra("stamps_received", businessDetails.getStampsReceived());
                        intent.putExtra("feedback_stamps_received", businessDetails.getFeedbackStampsReceived());
                        intent.putExtra("stamp_last_date", businessDetails.getStampLastDate());
                        intent.putExtra("business_number_of_stamps_on_card", businessDetails.getBusinessNumberOfStampsOnCard());
                        intent.putExtra("business_stamp_frequency", businessDetails.getBusinessStampFrequency());
                        intent.putExtra("local_stamps_not_synced", businessDetails.getLocalStampsNotSynced());
                        intent.putExtra("local_reward_expired_notification_date", businessDetails.getLocalRewardExpiredNotificationDate());
                        intent.putExtra("business_stamps_to_collect_for_referral", businessDetails.getBusinessStampsToCollectForReferral());
                        intent.putExtra("business_membership_reward_referral_description", businessDetails.getBusinessMembershipRewardReferralDescription());
                    } else if (businessDetails.getType().equals("Points_QR")) {
                        // trigger a pull to get business rewards
                        Intent serviceIntent6 = new Intent(activity, TaskUIService.class);
                        serviceIntent6.putExtra("PullBusinessRewards", true);
                        activity.startService(serviceIntent6);

                        intent = new Intent(activity, PointSystemMembershipActivity.class);
                        intent.putExtra("business_when_points_are_collected", businessDetails.getBusinessWhenPointsAreCollected());
                        intent.putExtra("business_points_per_currency", businessDetails.getBusinessPointsPerCurrency());
                        intent.putExtra("business_feedback_reactivation_points", businessDetails.getBusinessFeedbackReactivationPoints());
                        intent.putExtra("business_feedback_points", businessDetails.getBusinessFeedbackPoints());
                        intent.putExtra("points_balance", businessDetails.getPointsBalance());
                        intent.putExtra("points_received_after_last_feedback", businessDetails.getPointsReceivedAfterLastFeedback());
                        intent.putExtra("business_points_per_currency", businessDetails.getBusinessPointsPerCurrency());
                        intent.putExtra("local_points_not_synced", businessDetails.getLocalPointsNotSynced());
                        intent.putExtra("business_points_to_collect_for_referral", businessDetails.getBusinessPointsToCollectForReferral());
                        intent.putExtra("business_membership_reward_referral_description", businessDetails.getBusinessMembershipRewardReferralDescription());
                    }

                    // Started after every successful claim, as in QrTransactionTask, even though
                    // this path saved no local transaction.
                    Intent serviceIntent7 = new Intent(activity, TaskUIService.class);
                    serviceIntent7.putExtra("MembershipTransaction", true);


                    activity.startService(serviceIntent7);

                    intent.putExtra("_id", businessDetails.getId());

                    intent.putExtra("type", businessDetails.getType());
                    intent.putExtra("end_user_id", businessDetails.getEndUserId());
                    intent.putExtra("business_id", businessDetails.getBusinessId());

                    intent.putExtra("business_business_name", businessDetails.getBusinessName());

                    intent.putExtra("business_business_description", businessDetails.getBusinessDescription());

                    intent.putExtra("business_business_logo_url", businessDetails.getBusinessLogoUrl());

                    intent.putExtra("business_business_background_url", businessDetails.getBusinessBackgroundUrl());
                    if (businessDetails.getLocalBusinessBackgroundBlob() != null && businessDetails.getLocalBusinessBackgroundBlob().length <= 300000) {
                        intent.putExtra("local_business_background_blob", businessDetails.getLocalBusinessBackgroundBlob());
                    }
                    if (businessDetails.getLocalBusinessLogoBlob() != null && businessDetails.getLocalBusinessLogoBlob().length <= 300000) {
                        intent.putExtra("local_business_logo_blob", businessDetails.getLocalBusinessLogoBlob());
                    }
                    intent.putExtra("business_business_category_id", businessDetails.getBusinessCategoryId());
                    intent.putExtra("notifications_limit", businessDetails.getNotificationsLimit());
                    intent.putExtra("local_synced_status", businessDetails.getLocalSyncedStatus());

                    intent.putExtra("business_activate_facebook", businessDetails.getBusinessActivateFacebook());

                    intent.putExtra("business_activate_instagram", businessDetails.getBusinessActivateInstagram());

                    intent.putExtra("business_feedback_frequency", businessDetails.getBusinessFeedbackFrequency());

                    intent.putExtra("feedback_last_date", businessDetails.getFeedbackLastDate());


                    intent.putExtra("business_booking_url", businessDetails.getBusinessBookingUrl());

                    intent.putExtra("business_business_group_id", businessDetails.getBusinessGroupId());

                    if (businessDetails.getLocalGroupButtonImgBlob() != null && businessDetails.getLocalGroupButtonImgBlob().length <= 300000) {
                        intent.putExtra("local_group_button_img_blob", businessDetails.getLocalGroupButtonImgBlob());
                    }

                    intent.putExtra("group_button_img_url", businessDetails.getGroupButtonImgUrl());

                    intent.putExtra("business_background_color", businessDetails.getBusinessBackgroundColor() != null ? businessDetails.getBusinessBackgroundColor() : "#00242d");

                    intent.putExtra("business_main_text_color", businessDetails.getBusinessMainTextColor());

                    intent.putExtra("business_secondary_color", businessDetails.getBusinessSecondaryColor());

                    intent.putExtra("business_business_logo_url", businessDetails.getBusinessLogoUrl());


                    intent.putExtra("private_member_id", businessDetails.getPrivateMemberId());


                    // Same request code as the other tasks; its result is not handled by
                    // onActivityResult here.
                    activity.startActivityForResult(intent, 1055);
                } else {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("There was an issue, we haven't manage to process this QR code."));
                    Toast.makeText(activity, activity.getResources().getString(R.string.wrong_qr), Toast.LENGTH_SHORT).show();
                }
            } else if (result.getStatus() == QrMembershipResult.Status.EXPIRED) {
                // Expired and already-used share the promotion_issue title and differ only in the
                // message text.
                final Dialog messageDialog = new Dialog(activity);
                messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                messageDialog.setContentView(R.layout.telsarel_wrong_qr);
                messageDialog.setCanceledOnTouchOutside(true);

                TextView messageTitle = (TextView) messageDialog.findViewById(R.id.message_title);
                messageTitle.setText(activity.getResources().getString(R.string.promotion_issue));
                TextView message = (TextView) messageDialog.findViewById(R.id.telsarel_message);
                message.setText(activity.getResources().getString(R.string.promotion_missed));
                messageDialog.setCanceledOnTouchOutside(false);
                messageDialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        messageDialog.dismiss();
                    }
                });
                messageDialog.show();
            } else if (result.getStatus() == QrMembershipResult.Status.TECHNICAL_ISSUE) {
                Toast.makeText(activity, activity.getResources().getString(R.string.technical_issue), Toast.LENGTH_SHORT).show();
            } else if (result.getStatus() == QrMembershipResult.Status.NO_NETWORK) {
                // Reached both when offline and when the token fetch failed, since both give
                // NO_NETWORK.
                final Dialog messageDialog = new Dialog(activity);
                messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                messageDialog.setContentView(R.layout.telsarel_wrong_qr);
                messageDialog.setCanceledOnTouchOutside(true);

                TextView messageTitle = (TextView) messageDialog.findViewById(R.id.message_title);
                messageTitle.setText(activity.getResources().getString(R.string.no_network));
                TextView message = (TextView) messageDialog.findViewById(R.id.telsarel_message);
                message.setText(activity.getResources().getString(R.string.not_internet_for_qr));
                messageDialog.setCanceledOnTouchOutside(false);
                messageDialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        messageDialog.dismiss();
                    }
                });
                messageDialog.show();
            } else if (result.getStatus() == QrMembershipResult.Status.ALREADY_USED) {
                final Dialog messageDialog = new Dialog(activity);
                messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                messageDialog.setContentView(R.layout.telsarel_wrong_qr);
                messageDialog.setCanceledOnTouchOutside(true);

                TextView messageTitle = (TextView) messageDialog.findViewById(R.id.message_title);
                messageTitle.setText(activity.getResources().getString(R.string.promotion_issue));
                TextView message = (TextView) messageDialog.findViewById(R.id.telsarel_message);
                message.setText(activity.getResources().getString(R.string.promotion_used));
                messageDialog.setCanceledOnTouchOutside(false);
                messageDialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        messageDialog.dismiss();
                    }
                });
                messageDialog.show();
            } else if (result.getStatus() == QrMembershipResult.Status.BUSINESS_MEMBERS_LIMIT_REACHED) {
                final Dialog messageDialog = new Dialog(activity);
                messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                messageDialog.setContentView(R.layout.telsarel_wrong_qr);
                messageDialog.setCanceledOnTouchOutside(true);

                TextView messageTitle = (TextView) messageDialog.findViewById(R.id.message_title);
                messageTitle.setText(activity.getResources().getString(R.string.business_reached_members_title));
                TextView message = (TextView) messageDialog.findViewById(R.id.telsarel_message);
                message.setText(activity.getResources().getString(R.string.business_reached_members));
                messageDialog.setCanceledOnTouchOutside(false);
                messageDialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        messageDialog.dismiss();
                    }
                });
                messageDialog.show();
            } else if (result.getStatus() == QrMembershipResult.Status.BUSINESS_BLOCKED) {
                final Dialog messageDialog = new Dialog(activity);
                messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                messageDialog.setContentView(R.layout.telsarel_wrong_qr);
                messageDialog.setCanceledOnTouchOutside(true);

                TextView messageTitle = (TextView) messageDialog.findViewById(R.id.message_title);
                messageTitle.setText(activity.getResources().getString(R.string.business_blocked_title));
                TextView message = (TextView) messageDialog.findViewById(R.id.telsarel_message);
                message.setText(activity.getResources().getString(R.string.business_blocked));
                messageDialog.setCanceledOnTouchOutside(false);
                messageDialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        messageDialog.dismiss();
                    }
                });
                messageDialog.show();
            } else if (result.getStatus() == QrMembershipResult.Status.PERSONAL_DATA_REQUIRED) {
                activity.requestPersonalData(result.getBusinessId());
            }
        }
    }

    /**
     * Builds and launches the FirebaseUI sign-in. A non-null businessID means sign-in was needed
     * before sharing personal data with that business: it is stored as the processing business, a
     * dedicated picker layout is used, and the result goes to onBusinessSignInResult. A null id
     * launches the normal picker through signInLauncher.
     */
    public void startAuthFlow(Long businessID) {

        AuthUI.SignInIntentBuilder authUIBuilder = AuthUI.getInstance().createSignInIntentBuilder();


        // Offers Google, email, Facebook and Apple; the picker layouts below must contain a button
        // id for each of these providers.
        authUIBuilder.setAvailableProviders(Arrays.asList(
                new AuthUI.IdpConfig.GoogleBuilder().build(),
                new AuthUI.IdpConfig.EmailBuilder().build(),
                new AuthUI.IdpConfig.FacebookBuilder().build(),
                new AuthUI.IdpConfig.AppleBuilder().build()
        ));
        authUIBuilder.setTosAndPrivacyPolicyUrls(
                "https://stampcard.example/legal/terms-conditions",
                "https://stampcard.example/legal/privacy-policy");
        authUIBuilder.setTheme(R.style.FullscreenTheme);
        // Smart Lock is disabled, so FirebaseUI does not save or auto-fill credentials for this
        // sign-in.
        authUIBuilder.setIsSmartLockEnabled(false);
        // The anonymous user is upgraded in place, keeping its UID. When the chosen account
        // already exists, FirebaseUI reports ANONYMOUS_UPGRADE_MERGE_CONFLICT, which
        // handleSignInResponse resolves by merging.
        authUIBuilder.enableAnonymousUsersAutoUpgrade();


        // The business id cannot travel through the FirebaseUI intent, so it is kept in
        // preferences and read back in handleSignInResponse.
        if (businessID != null) {

            // Cleared again in handleSignInResponse on success or merge, and by logout; a
            // cancelled sign-in leaves it stored.
            UserPreferences.getInstance().setProcessingBusiness(businessID);
            authUIBuilder.setAuthMethodPickerLayout(
                    new AuthMethodPickerLayout
                            .Builder(R.layout.auth_required_picker)
                            .setGoogleButtonId(R.id.google_button)
                            .setEmailButtonId(R.id.email_button)
                            .setFacebookButtonId(R.id.facebook_button)
                            .setAppleButtonId(R.id.apple_button)
                            .setTosAndPrivacyPolicyId((R.id.main_tos_and_pp))
                            .build());
            // The launcher chosen here decides the requestPersonalData flag that
            // handleSignInResponse receives.
            signInRequiredLauncher.launch(authUIBuilder.build());
        } else {

            authUIBuilder.setAuthMethodPickerLayout(
                    new AuthMethodPickerLayout
                            .Builder(R.layout.auth_picker)
                            .setGoogleButtonId(R.id.google_button)
                            .setEmailButtonId(R.id.email_button)
                            .setFacebookButtonId(R.id.facebook_button)
                            .setAppleButtonId(R.id.apple_button)
                            .setTosAndPrivacyPolicyId((R.id.main_tos_and_pp))
                            .build());
            // The general flow, started from the profile page or the logout popup, passes false,
            // so PersonalDataRequest opens without a business id.
            signInLauncher.launch(authUIBuilder.build());
        }

    }


    /**
     * Plain sign-ins open PersonalDataRequest without a business id.
     */
    private void onSignInResult(FirebaseAuthUIAuthenticationResult result) {


        handleSignInResponse(result, false);

    }

    /**
     * Opens the app's store page for the update dialogs.
     */
    final View.OnClickListener updateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final String appPackageName = getPackageName();
            try {
                // The market: scheme opens the store app directly when one is installed.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                // With no activity for the market: scheme, the same store page opens over https in
                // a browser.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
    };

    /**
     * Business-bound sign-ins forward the stored processing-business id to PersonalDataRequest.
     */
    private void onBusinessSignInResult(FirebaseAuthUIAuthenticationResult result) {


        handleSignInResponse(result, true);

    }

    /**
     * Shared by the update dialogs and the logout popup; it dismisses whatever the dialog field
     * holds when clicked.
     */
    final View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dialog.dismiss();
        }
    };
    /**
     * Starts the general sign-in before dismissing, and the dismiss reaches the popup as long as
     * nothing replaced the dialog field in between.
     */
    final View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onLoginRequested();

            dialog.dismiss();
        }
    };


    /**
     * Redeems a business code only with a network and a token. Either failure clears the
     * processing QR and shows a technical-issue toast, so a personal-data round trip cannot replay
     * it.
     */
    private void handleBusinessCode(String businessCode) {
        AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
            @Override
            public void onToken(String token) {
                // Checked inside the token callback, so the network state is read just before the
                // request starts.
                if (isNetworkAvailable()) {
                    BusinessCodeTask task = new BusinessCodeTask(Home.this);
                    // A new UUID per attempt lets the server tell separate redemption requests
                    // apart.
                    task.execute(token, businessCode, UUID.randomUUID().toString());
                } else {
                    UserPreferences.getInstance().clearProcessingQr();
                    Toast.makeText(Home.this, getResources().getString(R.string.technical_issue), Toast.LENGTH_SHORT).show();

                }
            }

            @Override
            public void onError() {
                // Without a token the backend call could not be authorized, so nothing is started.
                UserPreferences.getInstance().clearProcessingQr();
                Toast.makeText(Home.this, getResources().getString(R.string.technical_issue), Toast.LENGTH_SHORT).show();

            }
        });

    }

    /**
     * Sends any non-null token to TaskUIService without comparing it to the stored id; used after
     * FirebaseUI sign-in, when the account has changed.
     */
    private void registerGcmToken(Task<String> task) {


        if (!task.isSuccessful()) {
            FirebaseCrashlytics.getInstance().recordException(task.getException());

            return;
        }

        // Get new FCM registration token
        String token = task.getResult();
        if (token != null) {

            Intent intent = new Intent(getApplicationContext(), TaskUIService.class);
            intent.putExtra("RegisterGCMToken", true);
            intent.putExtra("Token", token);
            startService(intent);
        }


    }

    /**
     * Opens the scanner only with camera permission. Without it, the rationale dialog or the
     * system prompt with request code 418 is shown, and onRequestPermissionsResult reopens the
     * scanner once access is granted.
     */
    public void startQrScan() {


        // On every tap the permission is checked again, since the user can revoke it in settings
        // at any time.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // True after an earlier denial, so the app explains before asking again; false on the
            // first request, or after the user chose not to be asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {

                showCameraPermissionDialog();

            } else {
                // 418 is the request code that onRequestPermissionsResult looks for.
                ActivityCompat.requestPermissions(
                        this, new String[]
                                {Manifest.permission.CAMERA}, 418);
            }
        } else {
            // 100 is the request code that onActivityResult matches for scanner results.
            Intent intent = new Intent(getApplicationContext(), QRCodeScanner.class);
            startActivityForResult(intent, 100);

        }

    }

    /**
     * Only scanner results with request code 100 and RESULT_OK are handled; membership screen
     * results and cancelled scans reach just the superclass call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The scanner can return its result in either of two extras, checked in this order.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                // An HmsScan parcelable is the scan object itself; its original value is the raw
                // decoded text passed to handleScannedLink.
                if (intent.hasExtra("SCAN_RESULT")) {
                    HmsScan scan = intent.getParcelableExtra("SCAN_RESULT");
                    if (scan != null) {
                        handleScannedLink(scan.getOriginalValue(), false);
                    }
                } else if (intent.hasExtra("qrURL")) {
                    // A plain URL string is used when the scanner returns the result as text
                    // rather than as a scan object.
                    handleScannedLink(intent.getStringExtra("qrURL"), false);

                }

            }
        }
    }


    /**
     * Explains why camera access is needed and asks again through the system prompt with the same
     * code 418.
     */
    private void showCameraPermissionDialog() {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.camera_permission_popup);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_black_thirty_opacity)));
        // Tapping outside closes the dialog without asking, which leaves the scan not started.
        dialog.setCanceledOnTouchOutside(true);


        // Dismisses first so the system prompt does not appear over this dialog.
        dialog.findViewById(R.id.camera_allow_access).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();


                ActivityCompat.requestPermissions(
                        Home.this, new String[]
                                {Manifest.permission.CAMERA}, 418);

            }
        });


        dialog.show();
    }

    /**
     * Shown when the system will no longer prompt for the camera, so the only way to grant access
     * is the app's page in system settings.
     */
    private void showCameraSettingsDialog() {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.camera_settings_popup);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_black_thirty_opacity)));
        dialog.setCanceledOnTouchOutside(true);


        dialog.findViewById(R.id.camera_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();


                // Opens this package's details page in system settings, where the user can switch
                // the camera permission on.
                Intent openSettings = new Intent();
                openSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                openSettings.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(openSettings);

            }
        });


        dialog.show();
    }

    /**
     * Anonymous users must sign in first: the business id goes through startAuthFlow and comes
     * back through the stored processing business. Signed-in users go straight to
     * PersonalDataRequest, whose result is handled by personalDataLauncher.
     */
    public void requestPersonalData(Long businessID) {
        // Requires a current Firebase user; callers reach this only after sign-in has produced
        // one, anonymous or not.
        if (firebaseAuth.getCurrentUser().isAnonymous()) {
            startAuthFlow(businessID);


        } else {
            // When reached from onCreate or onNewIntent, a missing businessID extra gives 0L, and
            // that value is passed on as the id.
            Intent intent = new Intent(Home.this, PersonalDataRequest.class);
            intent.putExtra("businessID", businessID);
            // triggers the handle personal data result
            personalDataLauncher.launch(intent);
        }

    }

    /**
     * Handles both sign-in launchers. Success upgrades the anonymous account in place. A merge
     * conflict signs in to the existing account and merges the old anonymous data into it. Network
     * and unknown errors show a retry toast, and a cancelled sign-in, which has no response, does
     * nothing. Both success paths end by opening PersonalDataRequest.
     */
    private void handleSignInResponse(FirebaseAuthUIAuthenticationResult result, Boolean requestPersonalData) {
        IdpResponse response = result.getIdpResponse();

        // After an in-place upgrade the UID is unchanged, so local data remains valid and only the
        // email is sent to the server.
        if (result.getResultCode() == Activity.RESULT_OK) {
            currentUser = firebaseAuth.getCurrentUser();

            // Retrieve token and update server (async)
            final Boolean pushPersonalInfo = requestPersonalData;
            // The email merge needs the upgraded account's token; a token error skips it silently.
            AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                @Override
                public void onToken(String token) {

                    MergeEmailAccountTask task = new MergeEmailAccountTask(Home.this);
                    task.execute(token, currentUser.getEmail());
                }

                @Override
                public void onError() {

                }
            });

            // Refresh settings fragment UI
            ProfileFragment settingsFragment = (ProfileFragment) getSupportFragmentManager().findFragmentByTag(
                    pagerAdapter.makeFragmentTag(R.id.container, 3));
            // Both fragments are looked up by tag and used without a null check, so these calls
            // rely on the pager pages having been added before sign-in finishes.
            settingsFragment.refreshAccountView();

            // Show spinning loader
            MembershipsFragment membershipsFragment = (MembershipsFragment) getSupportFragmentManager().findFragmentByTag(
                    pagerAdapter.makeFragmentTag(R.id.container, 1));
            // The loading state stays until the pulls restarted by the merge task deliver data.
            membershipsFragment.showLoadingState();

            FirebaseCrashlytics.getInstance().setUserId(firebaseAuth.getCurrentUser().getUid());

            // The account changed, so the current token is registered again without comparing it
            // to the stored id.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> registerGcmToken(task));


            // start personal data activity
            Intent intent = new Intent(Home.this, PersonalDataRequest.class);
            // Only business-bound sign-ins forward the processing-business id; plain sign-ins open
            // the form without it.
            if (pushPersonalInfo) {
                intent.putExtra("businessID", UserPreferences.getInstance().getProcessingBusiness());
            }
            // Cleared in both cases, so a later plain sign-in cannot pick up a business id left
            // over from an earlier request.
            UserPreferences.getInstance().clearProcessingBusiness();

            // triggers the handle personal data result
            personalDataLauncher.launch(intent);

        } else if (response != null && response.getError().getErrorCode() == ErrorCodes.ANONYMOUS_UPGRADE_MERGE_CONFLICT) {


            // The credential for the existing account comes from FirebaseUI's conflict response.
            // Signing in with it replaces the anonymous session, whose UID is still in prefs.
            final AuthCredential authCredential = response.getCredentialForLinking();
            // Only a success listener is attached, so a failed credential sign-in leaves the
            // anonymous session as it was with no message.
            FirebaseAuth.getInstance()
                    .signInWithCredential(authCredential)
                    .addOnSuccessListener(authResult -> {
                        currentUser = firebaseAuth.getCurrentUser();
                        // Status 0 marks the merge as pending. MergeAnonymousAccountTask sets it
                        // back to 1 only when the merge succeeds, and onCreate retries on every
                        // launch until then.
                        prefs.setAccountStatus(0);


                        AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                            @Override
                            public void onToken(String token) {
                                // Sends the stored anonymous UID, so the backend merges the old
                                // anonymous data into the account just signed in.
                                MergeAnonymousAccountTask task = new MergeAnonymousAccountTask(Home.this);

                                task.execute(token, prefs.getAnonymousUid());
                            }

                            @Override
                            public void onError() {

                            }
                        });

                        // Refresh settings fragment UI
                        ProfileFragment settingsFragment = (ProfileFragment) getSupportFragmentManager().findFragmentByTag(
                                pagerAdapter.makeFragmentTag(R.id.container, 3));
                        settingsFragment.refreshAccountView();


                        MembershipsFragment membershipsFragment = (MembershipsFragment) getSupportFragmentManager().findFragmentByTag(
                                pagerAdapter.makeFragmentTag(R.id.container, 1));
                        membershipsFragment.showLoadingState();

                        FirebaseCrashlytics.getInstance().setUserId(firebaseAuth.getCurrentUser().getUid());

                        FirebaseMessaging.getInstance().getToken()
                                .addOnCompleteListener(new OnCompleteListener<String>() {
                                    @Override
                                    public void onComplete(Task<String> task) {
                                        if (!task.isSuccessful()) {
                                            FirebaseCrashlytics.getInstance().recordException(task.getException());

                                            return;
                                        }

                                        // Get new FCM registration token
                                        String token = task.getResult();
                                        if (token != null) {

                                            Intent intent = new Intent(getApplicationContext(), TaskUIService.class);
                                            intent.putExtra("RegisterGCMToken", true);
                                            intent.putExtra("Token", token);
                                            startService(intent);
                                        }
                                    }
                                });

                        // start personal data activity
                        Intent intent = new Intent(Home.this, PersonalDataRequest.class);
                        // Same rule as the success branch: the stored business id is forwarded
                        // only for business-bound sign-ins.
                        if (requestPersonalData) {
                            intent.putExtra("businessID", UserPreferences.getInstance().getProcessingBusiness());
                        }
                        UserPreferences.getInstance().clearProcessingBusiness();

                        // triggers the handle personal data result
                        personalDataLauncher.launch(intent);


                    });

        } else if (response != null && response.getError().getErrorCode() == ErrorCodes.NO_NETWORK) {
            // No network and unknown errors both show the connect-and-retry toast; other error
            // codes show nothing.
            Toast.makeText(this, getResources().getString(R.string.no_internet_connect_and_retry), Toast.LENGTH_LONG).show();
        } else if (response != null && response.getError().getErrorCode() == ErrorCodes.UNKNOWN_ERROR) {
            Toast.makeText(this, getResources().getString(R.string.no_internet_connect_and_retry), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the splash layout first, then either builds the home screen for an existing user or
     * signs in anonymously and builds it afterwards. Order matters: prefs and fusedLocationClient
     * must exist before setupHomeScreen, and locationCallback must be set before the first
     * onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is fixed for every screen built by this activity.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The splash stays visible until setupHomeScreen replaces it; if sign-in fails, it stays
        // under the retry dialog.
        setContentView(R.layout.activity_loading_splash);
        firebaseAuth = FirebaseAuth.getInstance();
        createLocationRequest();
        MembershipDatabase.getInstance().open();
        // Registered with priority 10, so this subscriber receives events such as
        // SessionTimeoutEvent before subscribers with lower priority; onDestroy unregisters it.
        EventBus.getDefault().register(this, 10);
        // Built from the application context, so the stored values do not depend on this activity
        // instance.
        prefs = new LocalStore(getApplicationContext());
        // Created before setupHomeScreen below, which reads the last known location from it.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // An existing user, anonymous or signed in, skips anonymous sign-in and goes straight to
        // the home screen.
        if (firebaseAuth.getCurrentUser() != null) {
            // Runs before currentUser is assigned on the next line. The QR handlers read
            // currentUser only inside their token callbacks.
            setupHomeScreen();
            currentUser = firebaseAuth.getCurrentUser();
            // Status 0 means a merge conflict's merge has not completed yet, so it is retried on
            // each launch with the stored anonymous UID.
            if (prefs.getAccountStatus() == 0) {
                AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                    @Override
                    public void onToken(String token) {
                        MergeAnonymousAccountTask task = new MergeAnonymousAccountTask(Home.this);
                        task.execute(token, prefs.getAnonymousUid());
                    }

                    @Override
                    public void onError() {

                    }
                });
            }
            // A link opened from outside is handled directly when it names stampcard.example but
            // not the app. subdomain; other links are left to Branch in onStart.
            Uri data = getIntent().getData();
            if (data != null && data.toString().contains("stampcard.example") && !data.toString().contains("app.stampcard.example")) {
                handleScannedLink(data.toString(), false);
            }
            // Another screen can ask this activity to sign in if needed and then collect personal
            // data for a business.
            if (getIntent().getBooleanExtra("loginAndRequestData", false)) {
                requestPersonalData(getIntent().getLongExtra("businessID", 0L));
            }
        } else {
            resetAndSignInAnonymously();
        }

        // A force-update code stored by AppVersionCheckTask keeps the blocking dialog on screen at
        // each launch without calling the version endpoint. At 13 or below, the endpoint is
        // checked instead.
        if (prefs.getForceUpdateVersion() > 13) {
            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialog.setContentView(R.layout.app_update_aler);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCanceledOnTouchOutside(false);
            dialog.findViewById(R.id.update).setOnClickListener(updateClickListener);
            dialog.findViewById(R.id.later).setVisibility(View.GONE);
            dialog.show();
        } else {
            // THREAD_POOL_EXECUTOR lets the version check run in parallel with the tasks started
            // through execute(), which share a single serial executor.
            new AppVersionCheckTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Compares each fix with the stored coordinates and, after a move of more than 100 m,
        // stores the new point and posts DataChangedEvent so location-dependent data reloads.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                if (locationResult.getLastLocation() != null) {
                    Location currentLocation = new Location("Last Known Location");
                    currentLocation.setLatitude(UserPreferences.getInstance().getLatitude());
                    currentLocation.setLongitude(UserPreferences.getInstance().getLongitude());
                    // Example: with the stored point 120 m from the new fix, both coordinates are
                    // replaced and one event is posted; at 60 m nothing changes.
                    if (locationResult.getLastLocation().distanceTo(currentLocation) > 100) {
                        UserPreferences.getInstance().setLongitude(locationResult.getLastLocation().getLongitude());
                        UserPreferences.getInstance().setLatitude(locationResult.getLastLocation().getLatitude());
                        EventBus.getDefault().post(new DataChangedEvent());
                    }
                }
            }
        };
    }

    /**
     * Undoes onCreate's registration and database open; a task that finishes after this still
     * writes to MembershipDatabase from its worker thread.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Paired with MembershipDatabase.getInstance().open() in onCreate.
        MembershipDatabase.getInstance().close();
    }

    /**
     * Starts a Branch session for each start with the current intent's data, so branchCallback
     * sees the link that opened or resumed the activity.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // getIntent is never null for a started activity, but the check keeps withData from being
        // called on null.
        Branch.sessionBuilder(this).withCallback(branchCallback).withData(getIntent() != null ? getIntent().getData() : null).init();
        // A ReferralSuccess extra of "true" pulls memberships, rewards, referral rewards and
        // business rewards so the reward earned by the referral shows at once.
        if (getIntent().getStringExtra("ReferralSuccess") != null
                && getIntent().getStringExtra("ReferralSuccess").equals("true")) {
            Intent serviceIntent = new Intent(this, TaskUIService.class);
            serviceIntent.putExtra("PullMembershipRewards", true);
            startService(serviceIntent);

            Intent serviceIntent2 = new Intent(this, TaskUIService.class);
            serviceIntent2.putExtra("PullMemberships", true);
            startService(serviceIntent2);

            Intent serviceIntent3 = new Intent(this, TaskUIService.class);
            serviceIntent3.putExtra("PullMembershipReferralRewards", true);
            startService(serviceIntent3);

            Intent serviceIntent4 = new Intent(this, TaskUIService.class);
            serviceIntent4.putExtra("PullBusinessRewards", true);
            startService(serviceIntent4);
        }
    }

    /**
     * Location updates run only while the screen is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        startLocationUpdates();
    }

    /**
     * Removes the callback so no location work continues while the screen is hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopLocationUpdates();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Handles the camera request started with code 418: a grant opens the scanner right away, and
     * a denial shows either the settings dialog or the explanation again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes pass through to the superclass only.
        if (requestCode == 418) {
            // An empty result array, which a cancelled request produces, is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(new Intent(this, QRCodeScanner.class), 100);
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                // After a denial, a false rationale means the user chose not to be asked again, so
                // only system settings can grant access.
                showCameraSettingsDialog();
            } else {
                showCameraPermissionDialog();
            }
        }
    }

    /**
     * Handles a new intent delivered to this existing activity; Branch and the direct link check
     * see the new data, as they would in onStart and onCreate.
     */
    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // This extra is read by the Branch SDK, which starts a new session for this intent instead
        // of reusing the current one.
        intent.putExtra("branch_force_new_session", true);
        // getIntent returns this intent from now on, which the reInit below and later onStart
        // calls depend on.
        setIntent(intent);
        // Re-initialises the Branch session with the same callback, so links in the new intent
        // reach branchCallback.
        Branch.sessionBuilder(this).withCallback(branchCallback).reInit();
        Uri data = intent.getData();
        // Same host test as in onCreate, so a direct link opened while the app is running is
        // handled without waiting for Branch.
        if(data != null &&  data.toString().contains("stampcard.example") && !data.toString().contains("app.stampcard.example")){
            handleScannedLink(data.toString(), false);
        }
        if(getIntent().getBooleanExtra("loginAndRequestData", false)){
            requestPersonalData(getIntent().getLongExtra("businessID", 0L));
        }
    }

    /**
     * Back first closes an open search on the current page and leaves the activity only when
     * nothing is left to close. Page 0 clears the rewards filter and slides its bar up by 45 dp,
     * page 1 clears the memberships text, page 2 clears messages and slides by the action bar
     * size, and page 3 goes straight to the superclass.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onBackPressed() {
        // Example: on page 0 with empty text but rewardSearchActive true, the first press only
        // hides the bar and the second press leaves.
        if (viewPager != null && viewPager.getCurrentItem() == 0) {
            if (findViewById(R.id.reward_search_filter_editText) != null) {
                EditText editText = (EditText) findViewById(R.id.reward_search_filter_editText);

                // Either typed text or an open bar with no text counts as an active search on the
                // rewards page.
                if (!editText.getText().toString().equals("") || rewardSearchActive) {


                    editText.setText("");

                    // Hide search filter bar
                    if (findViewById(R.id.reward_search_bar_linearLayout) != null) {
                        // The bar moves up by its 45 dp height over 500 ms, which takes it off
                        // screen; the flag is cleared only when the bar view exists.
                        findViewById(R.id.reward_search_bar_linearLayout).animate().translationY(-TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics())).setDuration(500).setInterpolator(new DecelerateInterpolator());

                        rewardSearchActive = false;

                    }

                    editText.clearFocus();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);


                } else {

                    super.onBackPressed();

                }
            } else {
                super.onBackPressed();
            }
        } else {

            // Page 1 checks the text only, since no flag records the memberships search; clearing
            // also hides the cancel icon.
            if (viewPager != null && viewPager.getCurrentItem() == 1) {
                if (findViewById(R.id.memberships_search_filter_editText) != null) {
                    EditText editText = (EditText) findViewById(R.id.memberships_search_filter_editText);

                    // With empty text back leaves the activity; with text it only clears the
                    // search.
                    if (!editText.getText().toString().equals("")) {

                        editText.setText("");


                        editText.clearFocus();

                        findViewById(R.id.cancel_search_imageView).setVisibility(View.INVISIBLE);


                        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);


                    } else {

                        super.onBackPressed();

                    }

                }
            } else {

                // Page 2 follows the rewards logic, but the slide distance comes from the theme's
                // action bar size.
                if (viewPager != null && viewPager.getCurrentItem() == 2) {
                    if (findViewById(R.id.messages_search_filter_editText) != null) {
                        EditText editText = (EditText) findViewById(R.id.messages_search_filter_editText);

                        // Same rule as page 0: text or the open-bar flag keeps the press inside
                        // the page.
                        if (!editText.getText().toString().equals("") || messagesSearchActive) {


                            editText.setText("");

                            // Stays 0 when the theme defines no action bar size, and then the bar
                            // does not move.
                            int actionBarSize = 0;
                            final TypedValue tv = new TypedValue();
                            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                                actionBarSize = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());


                            // Hide search filter bar
                            if (findViewById(R.id.messages_search_bar_linearLayout) != null) {
                                findViewById(R.id.messages_search_bar_linearLayout).animate().translationY(-TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, actionBarSize, getResources().getDisplayMetrics())).setDuration(500).setInterpolator(new DecelerateInterpolator());

                                messagesSearchActive = false;

                            }

                            editText.clearFocus();

                            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);


                        } else {

                            super.onBackPressed();

                        }
                    }
                } else {
                    super.onBackPressed();
                }
            }
        }

    }

    /**
     * greenrobot EventBus finds this handler by its onEvent name and parameter type. It is
     * rate-limited: after one logout, further timeout events in the next 20 s are ignored. An
     * event 5 s later does nothing, while one 25 s later logs out again.
     */
    @SuppressWarnings("ConstantConditions")
    public void onEvent(SessionTimeoutEvent e) {


        // The time is stored before the work starts, so events that arrive while logging out fall
        // inside the 20 s window.
        if (UserPreferences.getInstance().getForcedLogoutTime() + 20000L <= new Date().getTime()) {
            UserPreferences.getInstance().setForcedLogoutTime(new Date().getTime());

            // Same wipe as signOut, minus the intro, profile and name, and the forced-logout flag
            // is kept. After the restart resetAndSignInAnonymously therefore wipes again and shows
            // the logout popup.
            firebaseAuth.signOut();
            Branch.getInstance().logout();
            prefs.clearAnonymousUid();
            prefs.clearMembershipCache();
            prefs.clearStampCache();
            prefs.clearRewardCache();
            UserPreferences.getInstance().clearPhotoStored();
            UserPreferences.getInstance().clearEmail();
            UserPreferences.getInstance().clearPointSystemMembershipRewardsSyncedTimestamp();
            UserPreferences.getInstance().clearApprovedPointsTotal();
            UserPreferences.getInstance().clearPhotoUrl();
            UserPreferences.getInstance().clearAskBle();
            UserPreferences.getInstance().clearClaimSyncedTimestamp();
            UserPreferences.getInstance().clearEngagementSyncedTimestamp();
            UserPreferences.getInstance().clearLatitude();
            UserPreferences.getInstance().clearLongitude();
            UserPreferences.getInstance().clearMembershipsLastMembershipRewardId();
            UserPreferences.getInstance().clearMembershipBalanceSyncedTimestamp();
            UserPreferences.getInstance().clearMembershipStampSyncedTimestamp();
            UserPreferences.getInstance().clearMembershipRewardsSyncedTimestamp();
            UserPreferences.getInstance().clearMembershipReferralRewardsSyncedTimestamp();
            UserPreferences.getInstance().clearMembershipReferralRewardsSyncedId();
            UserPreferences.getInstance().clearMembershipReferralPointSystemRewardsSyncedTimestamp();
            UserPreferences.getInstance().clearMembershipSyncedTimestamp();
            UserPreferences.getInstance().clearMembershipStoreSyncedTimestamp();
            UserPreferences.getInstance().clearMessagesLastMessageId();
            UserPreferences.getInstance().clearRewardSyncedTimestamp();
            UserPreferences.getInstance().clearPointSystemMembershipRewardsSyncedId();
            UserPreferences.getInstance().clearMembershipTransactionSyncedTimestamp();
            UserPreferences.getInstance().clearMembershipStampSyncedId();
            UserPreferences.getInstance().clearMembershipStoreSyncedId();
            UserPreferences.getInstance().clearMembershipSyncedId();
            UserPreferences.getInstance().clearFirebaseMessagingId();
            UserPreferences.getInstance().clearMembershipRewardsReceivedSyncedId();
            UserPreferences.getInstance().clearProcessingBusiness();
            UserPreferences.getInstance().clearProcessingQr();
            // An empty user id detaches later crash reports from the account that was just logged
            // out.
            FirebaseCrashlytics.getInstance().setUserId("");

            LoginManager.getInstance().logOut();
            deleteFile("profile_picture");
            MembershipDatabase.clearAll();
            // restart activity to set forced logout popup
            Intent intent = getIntent();
            // Finishing and then starting the same intent rebuilds the activity; with no Firebase
            // user it goes through anonymous sign-in.
            finish();
            startActivity(intent);
        }

    }

    /**
     * Called by the profile page and the logout popup; it never carries a business id, so the
     * general picker is used.
     */
    @Override
    public void onLoginRequested() {

        startAuthFlow(null);

    }

    /**
     * Another callback name for the same general sign-in.
     */
    @Override
    public void onLogin() {
        onLoginRequested();
    }

    /**
     * Signs out on purpose: it clears everything the timeout wipe clears, plus the intro, profile,
     * name and forced-logout flag, and then restarts. Because the flag is gone, the restarted
     * activity signs in anonymously without a second wipe or the logout popup.
     */
    @Override
    public void signOut() {

        firebaseAuth.signOut();
        Branch.getInstance().logout();
        prefs.clearAnonymousUid();
        prefs.clearMembershipCache();
        prefs.clearStampCache();
        prefs.clearRewardCache();
        UserPreferences.getInstance().clearPhotoStored();
        UserPreferences.getInstance().clearEmail();
        UserPreferences.getInstance().clearPointSystemMembershipRewardsSyncedTimestamp();
        UserPreferences.getInstance().clearApprovedPointsTotal();
        UserPreferences.getInstance().clearPhotoUrl();
        UserPreferences.getInstance().clearAskBle();
        UserPreferences.getInstance().clearClaimSyncedTimestamp();
        UserPreferences.getInstance().clearEngagementSyncedTimestamp();
        UserPreferences.getInstance().clearLatitude();
        UserPreferences.getInstance().clearLongitude();
        UserPreferences.getInstance().clearMembershipsLastMembershipRewardId();
        UserPreferences.getInstance().clearMembershipBalanceSyncedTimestamp();
        UserPreferences.getInstance().clearMembershipStampSyncedTimestamp();
        UserPreferences.getInstance().clearMembershipRewardsSyncedTimestamp();
        UserPreferences.getInstance().clearMembershipReferralRewardsSyncedTimestamp();
        UserPreferences.getInstance().clearMembershipReferralRewardsSyncedId();
        UserPreferences.getInstance().clearMembershipReferralPointSystemRewardsSyncedTimestamp();
        UserPreferences.getInstance().clearMembershipSyncedTimestamp();
        UserPreferences.getInstance().clearMembershipStoreSyncedTimestamp();
        UserPreferences.getInstance().clearMessagesLastMessageId();
        UserPreferences.getInstance().clearRewardSyncedTimestamp();
        UserPreferences.getInstance().clearPointSystemMembershipRewardsSyncedId();
        // Clearing the intro preference resets whether setupHomeScreen sends the user to Intro on
        // the restart.
        UserPreferences.getInstance().clearShowIntro();
        UserPreferences.getInstance().clearUserProfile();
        UserPreferences.getInstance().clearName();
        // Clearing this is the difference from a timeout: the next resetAndSignInAnonymously call
        // skips its wipe and the logout popup.
        UserPreferences.getInstance().clearForcedLogout();
        UserPreferences.getInstance().clearMembershipTransactionSyncedTimestamp();
        UserPreferences.getInstance().clearMembershipStampSyncedId();
        UserPreferences.getInstance().clearMembershipStoreSyncedId();
        UserPreferences.getInstance().clearMembershipSyncedId();
        UserPreferences.getInstance().clearFirebaseMessagingId();
        UserPreferences.getInstance().clearMembershipRewardsReceivedSyncedId();
        UserPreferences.getInstance().clearProcessingQr();
        UserPreferences.getInstance().clearProcessingBusiness();
        FirebaseCrashlytics.getInstance().setUserId("");

        LoginManager.getInstance().logOut();
        deleteFile("profile_picture");
        MembershipDatabase.clearAll();
        // restart the activity
        Intent intent = getIntent();
        // Same restart as the timeout path, using the intent that opened this activity.
        finish();
        startActivity(intent);
    }

    /**
     * Called by a page when it opens its search bar so that back can close it; position 1 and any
     * other value are ignored.
     */
    @Override
    public void setSearchMode(int position) {
        if (position == 0) {
            rewardSearchActive = true;
        }
        else if (position == 2) {
            messagesSearchActive = true;
        }
    }

    /**
     * Null until setupHomeScreen builds the pager. The token callbacks check it before looking up
     * fragments, but handleSignInResponse uses it directly.
     */
    private HomePagerAdapter pagerAdapter;
    /**
     * Null while the splash or intro is showing; onBackPressed and ReferralCheckTask check it
     * before use.
     */
    private ViewPager viewPager;
    /**
     * One shared reference for the logout, retry, update, camera and wrong-QR dialogs. The shared
     * click listeners dismiss whatever it holds when clicked, so opening a new dialog changes
     * which one an older listener would close.
     */
    Dialog dialog;


}
