package com.telsarel.telsarel.utilities;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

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
import com.telsarel.telsarel.fcm.MyListenableWorker;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import api.MembershipApi;
import backend.LoyaltyBackend;

/**
 * The sync tests' common setting: the backend stand-in, a signed-in (anonymous) user, WorkManager
 * on one background thread, and a device with Play services.
 */
public abstract class SyncTestSupport {
    protected Application app;
    protected LoyaltyBackend backend;
    protected String uid;
    protected ExecutorService work;

    @Before
    public void setUpSync() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = LoyaltyBackend.start();
        BackendSettings.rootUrl = backend.rootUrl();
        FirebaseAuth.getInstance().signInAnonymously();
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // work-testing is not served: WorkManager by hand, on a daemon thread never shut down.
        // WorkManager.initialize works once per JVM, so each test's application gets its own.
        work = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "work");
            t.setDaemon(true);
            return t;
        });
        Configuration config = new Configuration.Builder().setExecutor(work).setTaskExecutor(work).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(work)));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** The backend as one user, through the app's own client (for a test's setting). */
    protected static MembershipApi membershipApi(String user) {
        return new MembershipApi.MembershipApiBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(),
                request -> request.getHeaders().setAuthorization(user)).setRootUrl(BackendSettings.rootUrl).build();
    }

    protected void join(long... businesses) throws Exception {
        for (long business : businesses) {
            membershipApi(uid).addOrReactivateMembership(business, 4).execute();
        }
    }

    /** Starts TaskUIService with one flag (and extras), as the app does, on a device with Play services. */
    protected void sync(Intent extras) {
        TaskUIService service = Robolectric.buildService(TaskUIService.class, extras).create().get();
        service.availability = new GoogleApiAvailability() {
            @Override
            public int isGooglePlayServicesAvailable(Context context) {
                return ConnectionResult.SUCCESS;
            }
        };
        service.onStartCommand(extras, 0, 1);
    }

    protected void sync(String flag) {
        sync(new Intent().putExtra(flag, true));
    }

    /** Runs the main looper (token callbacks, WorkManager) until done holds. */
    protected static void await(String what, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** Runs MyListenableWorker through WorkManager with the input a retry carries; its final state. */
    protected WorkInfo.State runWorker(Data input) throws Exception {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MyListenableWorker.class).setInputData(input).build();
        WorkManager.getInstance(app).enqueue(request).getResult().get();
        WorkInfo[] info = new WorkInfo[1];
        await("worker finished", () -> {
            try {
                info[0] = WorkManager.getInstance(app).getWorkInfoById(request.getId()).get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return info[0].getState().isFinished() || info[0].getRunAttemptCount() > 1;
        });
        return info[0].getState();
    }

    /** The unique work queued under a name (TaskUIService names its retries after the flag). */
    protected List<WorkInfo> queued(String name) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
    }

    /** The input data of a queued work request. */
    protected Data inputOf(WorkInfo info) throws Exception {
        return work.submit(() -> WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao()
                .getWorkSpec(info.getId().toString()).input).get();
    }
}
