/*
 * Builds the shared setting for the sync tests and takes it down again. Before each test it resets
 * UserPreferences, starts a LoyaltyBackend and points BackendSettings.rootUrl at it, signs in an
 * anonymous user and keeps its uid, and installs a WorkManager driven by one daemon thread. After
 * each test it drains running syncs and only then stops the backend. The helpers seed the backend
 * through the app's own API clients and start TaskUIService with flags. They also poll the main
 * looper until a condition holds, run or inspect WorkManager work, and read the local database.
 */
package com.telsarel.telsarel.utilities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.AsyncTask;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.gson.GsonFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telsarel.telsarel.fcm.MyListenableWorker;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import api.MembershipApi;
import app.data.MembershipDatabase;
import app.data.StampTransaction;
import app.mapper.UserPreferences;
import app.model.PointsRequest;
import backend.LoyaltyBackend;

/**
 * The sync tests' common setting: the backend stand-in, a signed-in (anonymous) user, WorkManager
 * on one background thread, and a device with Play services.
 */
public abstract class SyncTestSupport {
    /**
     * The Robolectric application of the current test, which WorkManager, the started services and
     * the preferences are bound to.
     */
    protected Application app;
    protected LoyaltyBackend backend;
    /**
     * The anonymous user's uid. It is sent as the Authorization header by the API helpers and
     * matched against endUserID in backendMembership.
     */
    protected String uid;
    /**
     * The single thread behind both of WorkManager's executors; inputOf also submits its database
     * read here.
     */
    protected ExecutorService work;

    @Before
    public void setUpSync() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // UserPreferences keeps the first application's preferences for the process: each test's own
        Field preferences = UserPreferences.class.getDeclaredField("instance");
        preferences.setAccessible(true);
        // Nulling the static field first lets initialize build a new instance for this test's app
        // instead of keeping the one from an earlier test.
        preferences.set(null, null);
        UserPreferences.initialize(app);
        backend = LoyaltyBackend.start();
        // Set before any client is built, because membershipApi and transactionApi read rootUrl
        // when they build.
        BackendSettings.rootUrl = backend.rootUrl();
        FirebaseAuth.getInstance().signInAnonymously();
        // The uid is read straight after sign-in and reused for every request and row this test
        // makes.
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        work = startWorkManager(app);
    }

    @After
    public void stopSync() {
        // This order is required: the syncs must finish while the backend still answers.
        finishSyncs(app);
        backend.stop();
    }

    /**
     * WorkManager for the test's application (work-testing is not served): one daemon thread, never
     * shut down. WorkManager.initialize works once per JVM, so each test's application gets its own.
     * The device's network is validated, as the retries' CONNECTED constraint asks.
     */
    public static ExecutorService startWorkManager(Application app) {
        // A daemon thread, so the executor that is never shut down does not keep the JVM alive.
        ExecutorService work = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "work");
            t.setDaemon(true);
            return t;
        });
        // The same executor serves as both executor and task executor, so all WorkManager work
        // runs in order on the one "work" thread.
        Configuration config = new Configuration.Builder().setExecutor(work).setTaskExecutor(work)
                .setDefaultProcessName(Application.getProcessName()).build();
        // The delegate is what WorkManager.getInstance returns from now on. This replaces the
        // one-time initialize call.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(work)));
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The validated capability is attached to the active network, which is what the CONNECTED
        // constraint checks.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        return work;
    }

    /**
     * Lets the syncs still running end (on AsyncTask's serial executor) and drops the test's
     * WorkManager: call it before the backend stops, or a sync left running fails into the next test.
     */
    public static void finishSyncs(Application app) {
        try {
            // Waiting on the cancel operation's result ensures the cancellation is recorded before
            // draining continues.
            WorkManager.getInstance(app).cancelAllWork().getResult().get();
            CountDownLatch idle = new CountDownLatch(1);
            // AsyncTask.execute queues onto the serial executor behind any running syncs, so the
            // latch reaches zero only after they have all ended.
            AsyncTask.execute(idle::countDown);
            await("syncs ended", () -> idle.getCount() == 0);
        } catch (Exception e) {
            // Any failure while draining becomes a test failure that carries its cause.
            throw new AssertionError(e);
        }
        // A null delegate leaves no WorkManager bound to this app, so the next test's
        // startWorkManager installs a fresh one.
        WorkManagerImpl.setDelegate(null);
    }

    /** The backend as one user, through the app's own client (for a test's setting). */
    protected static MembershipApi membershipApi(String user) {
        // The Authorization header carries the given user string as it is, so "friend" in
        // issueVouchers acts as a second user.
        return new MembershipApi.MembershipApiBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(),
                request -> request.getHeaders().setAuthorization(user)).setRootUrl(BackendSettings.rootUrl).build();
    }

    protected void join(long... businesses) throws Exception {
        for (long business : businesses) {
            // Memberships are added one business at a time, synchronously, before the test syncs;
            // the 4 is passed as given.
            membershipApi(uid).addOrReactivateMembership(business, 4).execute();
        }
    }

    /** On the backend: a points voucher at 102 (100 points redeemed), a referral voucher at 101 (a friend joined). */
    protected void issueVouchers() throws Exception {
        // The points insert comes first, so the 100 points are on the 102 card when the reward is
        // received.
        transactionApi(uid).insertPointsQr(new PointsRequest().setBusinessID(102L).setMemTransactionUUID("p-0").setPoints(100L)).execute();
        membershipApi(uid).createPointSystemRewardReceived(102L, 211L).execute();
        membershipApi("friend").referral(101L, uid).execute();
    }

    /** Starts TaskUIService with one flag (and extras), as the app does, on a device with Play services. */
    protected void sync(Intent extras) {
        // create() runs before the availability field is replaced, and startCommand after it, so
        // the command sees Play services reported as available.
        ServiceController<TaskUIService> service = Robolectric.buildService(TaskUIService.class, extras).create();
        service.get().availability = new GoogleApiAvailability() {
            @Override
            public int isGooglePlayServicesAvailable(Context context) {
                return ConnectionResult.SUCCESS;
            }
        };
        // Flags 0 and start id 1, which is the first start of this service instance.
        service.startCommand(0, 1);
    }

    protected void sync(String flag) {
        // A flag is a single boolean extra set to true, keyed by the branch name.
        sync(new Intent().putExtra(flag, true));
    }

    /** Runs the main looper (token callbacks, WorkManager) until done holds. */
    protected static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Allows up to 20 seconds. Each pass idles the main looper and then sleeps 20 ms, so the
        // work thread and HTTP calls make progress between checks.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // The condition is checked once more, so a condition that becomes true right at the
        // deadline still passes, and the message names what never happened.
        assertTrue(what, done.getAsBoolean());
    }

    /** Runs MyListenableWorker through WorkManager with the input a retry carries; its final state. */
    protected WorkInfo.State runWorker(Data input) throws Exception {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MyListenableWorker.class).setInputData(input).build();
        // Waiting for the enqueue result ensures the work spec is stored before getWorkInfoById
        // polls it.
        WorkManager.getInstance(app).enqueue(request).getResult().get();
        // A one-element array carries the latest WorkInfo out of the lambda.
        WorkInfo[] info = new WorkInfo[1];
        await("worker finished", () -> {
            try {
                info[0] = WorkManager.getInstance(app).getWorkInfoById(request.getId()).get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // a retry goes back to ENQUEUED with one attempt counted
            return info[0].getState().isFinished()
                    || info[0].getState() == WorkInfo.State.ENQUEUED && info[0].getRunAttemptCount() > 0;
        });
        // Returns ENQUEUED for a retried run, otherwise the finished state: SUCCEEDED, FAILED or
        // CANCELLED.
        return info[0].getState();
    }

    /** The unique work queued under a name (TaskUIService names its retries after the flag). */
    protected List<WorkInfo> queued(String name) {
        try {
            // Returns an empty list when nothing is queued under that name, which the tests poll
            // with isEmpty.
            return WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The input data of a queued work request. */
    protected Data inputOf(WorkInfo info) throws Exception {
        // The work-spec DAO is queried on the work thread and the result is waited for. The
        // WorkSpec's input field holds the Data that was queued.
        return work.submit(() -> WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao()
                .getWorkSpec(info.getId().toString()).input).get();
    }

    protected static app.membership.ApiClient transactionApi(String user) {
        // Built the same way as membershipApi, but for the transaction client.
        return new app.membership.ApiClient.ApiClientBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(),
                request -> request.getHeaders().setAuthorization(user)).setRootUrl(BackendSettings.rootUrl).build();
    }

    protected StampTransaction transaction(String uuid, long business, String type) {
        // Sets only the fields every transaction type shares: id, business, this test's uid, type
        // and status 1. Callers add the counts and QR or store fields.
        StampTransaction t = new StampTransaction();
        t.setId(uuid);
        t.setBusinessId(business);
        t.setEndUserId(uid);
        t.setType(type);
        t.setStatus(1);
        return t;
    }

    protected JsonObject backendMembership(long business) {
        // Scans the backend's live memberships array for the row with this uid and business, so it
        // reflects what a sync has already sent.
        for (JsonElement m : backend.data().getAsJsonArray("memberships")) {
            if (uid.equals(m.getAsJsonObject().get("endUserID").getAsString()) && m.getAsJsonObject().get("_business").getAsLong() == business) {
                return m.getAsJsonObject();
            }
        }
        // Failing here means the backend has no membership for that business for this user.
        throw new AssertionError("no membership at " + business);
    }

    /** A count in the local database, which stays open (closing it would close it under the syncs). */
    protected static long count(String sql) {
        // Try-with-resources closes only the cursor. Reads the first column of the first row, so
        // the SQL must return a row, as COUNT(*) always does.
        try (Cursor c = MembershipDatabase.getInstance().getDatabase().rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }
}
