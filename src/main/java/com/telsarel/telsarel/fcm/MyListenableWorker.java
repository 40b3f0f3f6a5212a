/*
 * Runs the app's background sync jobs for WorkManager. Each job's input Data carries one boolean
 * flag that picks a branch: downloading a business image, registering a push token, paging
 * memberships, rewards, stores or stamps down from the backend into the local membership database,
 * or sending local transactions and memberships up. startWork hands the input to a SyncTask, whose
 * doInBackground makes the blocking network and database calls and returns true to ask for a retry
 * or false for success; onPostExecute turns that into the Result that completes the worker's
 * future. Pull branches resume from a (timestamp, id) checkpoint kept in UserPreferences and post
 * EventBus events so screens can reload. Some branches enqueue more one-time work of this same
 * class, either for image downloads that failed or to pull rewards after transactions are sent.
 */
package com.telsarel.telsarel.fcm;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import de.greenrobot.event.EventBus;
import app.businessapi.ApiClient;
import app.loyalty.RewardItem;
import app.loyalty.RewardListResponse;
import app.data.MembershipDatabase;
import device.UserDeviceInfoApi;
import devicemodel.UserDeviceInfo;
import events.BusinessChangedEvent;
import events.MembershipChangedEvent;
import events.PointsChangedEvent;
import event.StampChangedEvent;
import events.NewRewardEvent;
import event.StoreChangedEvent;
import event.RejectedTransactionEvent;
import event.PendingTransactionEvent;
import app.mapper.EntityMapper;
import app.mapper.ImageByteDecoder;
import app.mapper.UserPreferences;
import api.MembershipApi;
import app.api.model.MembershipDetails;
import app.api.model.MembershipDetailsList;
import app.loyalty.StoreEntity;
import app.loyalty.StoreListResponse;
import app.api.model.StampCalibration;
import app.api.model.StampCalibrationList;
import app.api.model.Voucher;
import app.api.model.VoucherList;
import app.model.EchossData;
import app.model.MembershipTransaction;
import app.model.OtqrStampRequest;
import app.model.PointsRequest;
import app.model.StampRequest;
import app.model.TransactionResponse;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.gson.GsonFactory;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.telsarel.telsarel.Telsarel;
import com.telsarel.telsarel.utilities.AuthTokenHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * WorkManager creates an instance for each run of a request, and the run counts as ongoing until
 * resultFuture is set, which only SyncTask.onPostExecute does.
 */
public class MyListenableWorker extends ListenableWorker {

    /**
     * Returned from startWork while still unset, and later completed with retry or success from
     * onPostExecute.
     */
    private SettableFuture<Result> resultFuture = SettableFuture.create();
    /**
     * Kept so onStopped can cancel the task that startWork started; it stays null until startWork
     * runs.
     */
    SyncTask syncTask;

    public MyListenableWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    /**
     * Called by WorkManager on the main thread; it only starts the task and returns, and the
     * outcome arrives later through resultFuture.
     */
    @Override
    public ListenableFuture<Result> startWork() {
        // Do something in the background and call set will return the live status of background task
        syncTask = new SyncTask(this);
        // AsyncTask.execute queues tasks on one shared serial executor, so several workers of this
        // class run their doInBackground one after another, not in parallel.
        syncTask.execute(getInputData());
        // Still unset here; WorkManager waits on it until onPostExecute completes it.
        return resultFuture;
    }

    @Override
    public void onStopped() {
        // cancel(true) interrupts the background thread, but the branches below never check
        // isCancelled, so a loop may still run to completion or to its next failing call. A work
        // stopped (cancelled or replaced) before startWork ran has no task.
        if (syncTask != null) {
            // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so after this call
            // the task itself does not set resultFuture.
            syncTask.cancel(true);
        }
    }

    /**
     * Static, so it holds no hidden reference to the worker; the worker is reached only through
     * workerRef, and once it has been collected both doInBackground and onPostExecute return
     * without doing work.
     */
    private static class SyncTask extends AsyncTask<Data, Void, Boolean> {

        private WeakReference<MyListenableWorker> workerRef;

        SyncTask(MyListenableWorker worker) {
            workerRef = new WeakReference<>(worker);
        }

        @Override
        protected Boolean doInBackground(Data...workData) {
            // Runs on the AsyncTask background thread, where the blocking token fetch, HTTP calls
            // and database writes below are allowed. The returned Boolean means retry when true
            // and success when false; onPostExecute does that mapping.
            MyListenableWorker worker = workerRef.get();
            if(worker != null){
                Context context = worker.getApplicationContext();
                // Opens the shared database before the chosen branch runs; the branches release it
                // through getInstance().close() on their way out.
                MembershipDatabase.getInstance().getDatabase();
                // Only the first flag in this if/else chain that is true runs, so input that
                // carries two flags runs just the earlier branch. This branch fetches a business
                // background image for the given business_id.
                if (workData[0].getBoolean("UpdateMembershipImage", false)){
                    // The job only applies if it was queued for the user who is signed in now. A
                    // job left by a previous account skips the download and reports success.
                    // A job run while no user is signed in is skipped the same way.
                    if (FirebaseAuth.getInstance().getCurrentUser() != null && workData[0].getString("User").equals(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
                        byte[] backgroundImageArray;
                        try {
                            // Downloads the raw bytes from imageUrl. decodeByteArray only serves
                            // as a check that they form an image, and the decoded bitmap is
                            // dropped.
                            backgroundImageArray = ImageByteDecoder.downloadBytes(workData[0].getString("imageUrl"));
                            if (backgroundImageArray != null && BitmapFactory.decodeByteArray(backgroundImageArray, 0, backgroundImageArray.length) != null) {
                                // The business id is stored as text: business_id 42 becomes the
                                // key "42", and a missing business_id gives "0". The event lets
                                // open screens reload the membership.
                                MembershipDatabase.setBackgroundImage(String.valueOf(workData[0].getLong("business_id", 0L)), backgroundImageArray);
                                //Notification
                                EventBus.getDefault().post(new MembershipChangedEvent(null));
                            } else {
                                // Bytes that are null or that do not decode as an image are stored
                                // as null, and no event is posted for that case.
                                MembershipDatabase.setBackgroundImage(String.valueOf(workData[0].getLong("business_id", 0L)), null);
                            }
                        } catch (Exception e) {
                            Bundle bundle = new Bundle();
                            bundle.putString("IOException", e.getLocalizedMessage());
                            Telsarel.analytics.logEvent("HttpUtils_Issue", bundle);
                            MembershipDatabase.getInstance().close();
                            return true;
                        }
                    }
                    // Reached after an image was stored or cleared, or after the job was skipped
                    // for another user; the branch then falls through to the final return of
                    // false, which means success.
                    MembershipDatabase.getInstance().close();
                } else if (workData[0].getBoolean("RegisterGCMToken", false)) {
                    // Blocks until an auth token is fetched. A null token skips the request and
                    // asks for a retry.
                    String fetchedtoken = AuthTokenHelper.fetchTokenBlocking();
                    UserDeviceInfo builtDeviceRequest;
                    if(fetchedtoken != null) {
                        final String token = fetchedtoken;

                        // Every request from this client carries the fetched token as its
                        // Authorization header; each API client built below follows the same
                        // pattern.
                        UserDeviceInfoApi deviceService = new UserDeviceInfoApi.UserDeviceInfoApiBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                            @Override
                            public void initialize(com.google.api.client.http.HttpRequest request) {
                                request.getHeaders().setAuthorization(token);
                            }
                        }).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();

                        // A fresh request object for each run. Its setters chain, so the filled
                        // object goes straight into insertUserDeviceInfo.
                        UserDeviceInfo deviceRequest = new UserDeviceInfo();
                        try {
                            // Platform 0 and a URL-encoded device name go with the token. For
                            // example, MANUFACTURER "maker" and PRODUCT "model" give "maker
                            // model", which is sent as "maker+model" because URLEncoder turns the
                            // space into a plus.
                            builtDeviceRequest = deviceService.insertUserDeviceInfo(deviceRequest.setToken(workData[0].getString("Token")).setPlatform(0).
                                    setDeviceName(URLEncoder.encode(Build.MANUFACTURER + " " + Build.PRODUCT, "UTF-8"))).execute();
                            if (builtDeviceRequest != null) {
                                // The token echoed by the server is the one saved, so the stored
                                // id matches what the backend registered rather than the input
                                // value.
                                UserPreferences.getInstance().setFirebaseMessagingId(builtDeviceRequest.getToken());
                            }
                        } catch (IOException e) {
                            // A message starting with 404 or 401 is not retried and falls through
                            // to return false. For example, "401 Unauthorized" ends as success,
                            // while "503 Service Unavailable" or a null message asks for a retry.
                            if (e.getMessage() == null || (!e.getMessage().startsWith("404") && !e.getMessage().startsWith("401"))) {
                                return true;
                            }
                        }
                        // Success after a token was registered, after a null response, or after a
                        // 404 or 401 error.
                        return false;
                    } else {
                        // No auth token could be fetched, so the registration is retried later.
                        return true;
                    }
                } else if (workData[0].getBoolean("UpdateMembershipImageLogo", false)){
                    // Same download, check and store steps as the background branch, but the logo
                    // is written through setLogoImage; MembershipChangedEvent is posted only when
                    // real image bytes were stored.
                    if (workData[0].getString("User").equals(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
                        byte[] backgroundImageArray;
                        try {
                            backgroundImageArray = ImageByteDecoder.downloadBytes(workData[0].getString("imageUrl"));
                            if (backgroundImageArray != null && BitmapFactory.decodeByteArray(backgroundImageArray, 0, backgroundImageArray.length) != null) {
                                MembershipDatabase.setLogoImage(String.valueOf(workData[0].getLong("business_id", 0L)), backgroundImageArray);
                                //Notification
                                EventBus.getDefault().post(new MembershipChangedEvent(null));
                            } else {
                                MembershipDatabase.setLogoImage(String.valueOf(workData[0].getLong("business_id", 0L)), null);
                            }
                        } catch (Exception e) {
                            Bundle bundle = new Bundle();
                            bundle.putString("IOException", e.getLocalizedMessage());
                            Telsarel.analytics.logEvent("HttpUtils_Issue", bundle);
                            MembershipDatabase.getInstance().close();
                            return true;
                        }
                    }
                    MembershipDatabase.getInstance().close();
                } else if (workData[0].getBoolean("UpdateGroupImageButton", false)) {
                    // Same steps for the group button image, written through setGroupButtonImage;
                    // unlike the other two image branches, this one posts no event after storing.
                    if (workData[0].getString("User").equals(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
                        byte[] backgroundImageArray;
                        try {
                            backgroundImageArray = ImageByteDecoder.downloadBytes(workData[0].getString("imageUrl"));
                            if (backgroundImageArray != null && BitmapFactory.decodeByteArray(backgroundImageArray, 0, backgroundImageArray.length) != null) {
                                MembershipDatabase.setGroupButtonImage(String.valueOf(workData[0].getLong("business_id", 0L)), backgroundImageArray);
                            } else {
                                MembershipDatabase.setGroupButtonImage(String.valueOf(workData[0].getLong("business_id", 0L)), null);
                            }
                        } catch (Exception e) {
                            Bundle bundle = new Bundle();
                            bundle.putString("IOException", e.getLocalizedMessage());
                            Telsarel.analytics.logEvent("HttpUtils_Issue", bundle);
                            MembershipDatabase.getInstance().close();
                            return true;
                        }
                    }
                    MembershipDatabase.getInstance().close();
                } else if (workData[0].getBoolean("PullMemberships", false)) {
                    String fetchedtoken = AuthTokenHelper.fetchTokenBlocking();
                    MembershipDetailsList membershipDetails;
                    MembershipDetails membershipDetail;
                    if(fetchedtoken != null) {
                        final String token = fetchedtoken;

                        MembershipApi membershipService = new MembershipApi.MembershipApiBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                            @Override
                            public void initialize(com.google.api.client.http.HttpRequest request) {
                                request.getHeaders().setAuthorization(token);
                            }
                        }).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();

                        // Each pass asks for the records after the saved (timestamp, id)
                        // checkpoint. The checkpoint moves after every saved item, so the next
                        // pass starts after the last one saved. Paging goes on while a page holds
                        // exactly 10 items: 23 waiting records come as pages of 10, 10 and 3, and
                        // the third page ends the loop.
                        do {
                            try {
                                membershipDetails = membershipService.listMembershipRewardsCollection(UserPreferences.getInstance().getMembershipSyncedTimestamp(),
                                        UserPreferences.getInstance().getMembershipSyncedId()).execute();
                                if (membershipDetails != null && membershipDetails.getItems() != null) {
                                    Iterator<MembershipDetails> items = membershipDetails.getItems().iterator();
                                    while (items.hasNext()){
                                        membershipDetail = items.next();
                                        // saveMembership returns -1 when the write fails. The
                                        // branch then returns a retry at once and the checkpoint
                                        // stays at the last item that was saved, so the retry asks
                                        // again from the item that failed.
                                        if (MembershipDatabase.saveMembership(EntityMapper.toStampCardFromDetails(membershipDetail, 1)) != -1) {
                                            // The checkpoint timestamp is the later of the
                                            // membership's and its business's update dates. For
                                            // example, 500 and 700 give 700, so a change to either
                                            // one moves the checkpoint forward.
                                            UserPreferences.getInstance().setMembershipSyncedTimestamp(Math.max(membershipDetail.getUpdateDate(),membershipDetail.getBusinessDTO().getUpdateDate()));
                                            UserPreferences.getInstance().setMembershipSyncedId(membershipDetail.getId());

                                            // A null URL skips the download. A failed download
                                            // does not fail the sync; it becomes a separate job
                                            // and the loop carries on with the next item.
                                            if (membershipDetail.getBusinessDTO().getBusinessBackgroundURL() != null) {
                                                byte[] backgroundImageArray;
                                                try {
                                                    backgroundImageArray = ImageByteDecoder.downloadBytes(membershipDetail.getBusinessDTO().getBusinessBackgroundURL());
                                                    if (backgroundImageArray != null && BitmapFactory.decodeByteArray(backgroundImageArray, 0, backgroundImageArray.length) != null) {
                                                        MembershipDatabase.setBackgroundImage(String.valueOf(membershipDetail.getBusinessDTO().getId()), backgroundImageArray);
                                                    } else {
                                                        MembershipDatabase.setBackgroundImage(String.valueOf(membershipDetail.getBusinessDTO().getId()), null);
                                                    }
                                                } catch (IOException e) {
                                                    // The failed download is handed to an
                                                    // UpdateMembershipImage job whose input carries the
                                                    // keys that branch reads: User, business_id and
                                                    // imageUrl.
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("IOException", e.getLocalizedMessage());
                                                    Telsarel.analytics.logEvent("HttpUtils_Issue", bundle);
                                                    Data myData = new Data.Builder()
                                                            .putString("User", FirebaseAuth.getInstance().getCurrentUser().getUid())
                                                            .putLong("business_id", membershipDetail.getBusinessDTO().getId())
                                                            .putString("imageUrl", membershipDetail.getBusinessDTO().getBusinessBackgroundURL())
                                                            .putBoolean("UpdateMembershipImage", true)
                                                            .build();
                                                    // Create a Constraints object that defines when the task should run
                                                    Constraints constraints = new Constraints.Builder()
                                                            .setRequiredNetworkType(NetworkType.CONNECTED)
                                                            .build();
                                                    // The job waits for a connected network and starts
                                                    // with no extra delay. When it returns retry it
                                                    // backs off exponentially from 30 seconds, roughly
                                                    // 30, 60, then 120 seconds.
                                                    OneTimeWorkRequest remindWorkRequest =
                                                            new OneTimeWorkRequest.Builder(MyListenableWorker.class)
                                                                    .setInputData(myData)
                                                                    .setInitialDelay(0, TimeUnit.SECONDS)
                                                                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                                                                    .setConstraints(constraints)
                                                                    .build();
                                                    // The unique name joins the kind and the business
                                                    // id, as in "UpdateMembershipImage:42". REPLACE
                                                    // cancels any pending job with that name and queues
                                                    // this one, so each business has at most one pending
                                                    // background download.
                                                    WorkManager.getInstance(context)
                                                            .enqueueUniqueWork(
                                                                    "UpdateMembershipImage:" + membershipDetail.getBusinessDTO().getId(),
                                                                    ExistingWorkPolicy.REPLACE,
                                                                    remindWorkRequest);
                                                }
                                            }

                                            // The logo follows the same pattern, and its failures
                                            // are queued as UpdateMembershipImageLogo work under a
                                            // name of their own.
                                            if (membershipDetail.getBusinessDTO().getBusinessLogoURL() != null) {
                                                byte[] backgroundImageArray;
                                                try {
                                                    backgroundImageArray = ImageByteDecoder.downloadBytes(membershipDetail.getBusinessDTO().getBusinessLogoURL());
                                                    if (backgroundImageArray != null && BitmapFactory.decodeByteArray(backgroundImageArray, 0, backgroundImageArray.length) != null) {
                                                        MembershipDatabase.setLogoImage(String.valueOf(membershipDetail.getBusinessDTO().getId()), backgroundImageArray);
                                                    } else {
                                                        MembershipDatabase.setLogoImage(String.valueOf(membershipDetail.getBusinessDTO().getId()), null);
                                                    }
                                                } catch (IOException e) {
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("IOException", e.getLocalizedMessage());
                                                    Telsarel.analytics.logEvent("HttpUtils_Issue", bundle);
                                                    // Carries the same keys as the background job, so
                                                    // the UpdateMembershipImageLogo branch reads this
                                                    // input the same way.
                                                    Data myData = new Data.Builder()
                                                            .putString("User", FirebaseAuth.getInstance().getCurrentUser().getUid())
                                                            .putLong("business_id", membershipDetail.getBusinessDTO().getId())
                                                            .putString("imageUrl", membershipDetail.getBusinessDTO().getBusinessLogoURL())
                                                            .putBoolean("UpdateMembershipImageLogo", true)
                                                            .build();
                                                    // Create a Constraints object that defines when the task should run
                                                    Constraints constraints = new Constraints.Builder()
                                                            .setRequiredNetworkType(NetworkType.CONNECTED)
                                                            .build();
                                                    OneTimeWorkRequest remindWorkRequest =
                                                            new OneTimeWorkRequest.Builder(MyListenableWorker.class)
                                                                    .setInputData(myData)
                                                                    .setInitialDelay(0, TimeUnit.SECONDS)
                                                                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                                                                    .setConstraints(constraints)
                                                                    .build();
                                                    WorkManager.getInstance(context)
                                                            .enqueueUniqueWork(
                                                                    "UpdateMembershipImageLogo:" + membershipDetail.getBusinessDTO().getId(),
                                                                    ExistingWorkPolicy.REPLACE,
                                                                    remindWorkRequest);
                                                }
                                            }
                                        } else {
                                            // The failed save ends both the page and the paging;
                                            // WorkManager later retries from the checkpoint saved
                                            // before this item.
                                            MembershipDatabase.getInstance().close();
                                            return true; //this stops the While loop if something goes wrong inserting the received transactions
                                        }
                                    }
                                    // One MembershipChangedEvent per page, posted after all of its
                                    // items have been saved.
                                    EventBus.getDefault().post(new MembershipChangedEvent(null));
                                } else {
                                    // A null response or a null item list ends paging, and the
                                    // branch then reports success.
                                    break;
                                }

                            } catch (IOException e) {
                                // 404 and 401 end paging and report success. Any other message, or
                                // none at all, is logged and retried. Items saved before the error
                                // keep their checkpoint either way.
                                if(e.getMessage() == null || (!e.getMessage().startsWith("404") && !e.getMessage().startsWith("401"))){
                                    Bundle bundle = new Bundle();
                                    bundle.putString("API", "MembershipApi");
                                    bundle.putString("Exception", e.getLocalizedMessage());
                                    bundle.putString("Function", "getTenMembershipsFromUserAndTimestamp");
                                    Telsarel.analytics.logEvent("Endpoint_Timeout_or_LocalDB_Issue", bundle);
                                    MembershipDatabase.getInstance().close();
                                    return true;
                                } else {
                                    break;
                                }
                            }
                        } while (membershipDetails.getItems().size() == 10);
                        MembershipDatabase.getInstance().close();
                    }
                    // Also reached when no auth token could be fetched; nothing is fetched in that
                    // case and the branch still reports success.
                    return false;
                }
                else if (workData[0].getBoolean("MembershipTransaction", false)) {
                    String fetchedtoken = AuthTokenHelper.fetchTokenBlocking();
                    if(fetchedtoken != null) {
                        final String token = fetchedtoken;
                        // Only rows for the signed-in user are read. The cursor is closed further
                        // down, after the rows have been sent.
                        Cursor dirtyStamp = MembershipDatabase.getDirtyTransactions(FirebaseAuth.getInstance().getCurrentUser().getUid());
                        // With no dirty rows, no client is built, no event is posted and no
                        // rewards pull is queued.
                        if (dirtyStamp.getCount() > 0) {
                            app.membership.ApiClient stampService = new app.membership.ApiClient.ApiClientBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                                @Override
                                public void initialize(com.google.api.client.http.HttpRequest request) {
                                    request.getHeaders().setAuthorization(token);
                                }
                            }).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();
                            // Rows are sent in cursor order. A row that fails with 404 or 401 is
                            // skipped and the loop moves on; any other failure stops the loop and
                            // retries the whole job, which leaves the remaining rows dirty.
                            while (dirtyStamp.moveToNext()) {

                                try {
                                    PointsRequest pointsRequest = new PointsRequest();
                                    OtqrStampRequest otqrStampRequest = new OtqrStampRequest();
                                    EchossData cloudStamp = new EchossData();
                                    StampRequest postedTransaction = new StampRequest();
                                    // Column 10 holds the transaction kind. "Points_QR" and
                                    // "Stamps_QR" go to the QR endpoints, and any other value is
                                    // sent as a physical stamp. Column 2 is the business id used
                                    // for every request and event below.
                                    if (dirtyStamp.getString(10).equals("Points_QR")) {
                                        pointsRequest.setBusinessID(dirtyStamp.getLong(2));
                                        pointsRequest.setMemTransactionUUID(dirtyStamp.getString(1));
                                        pointsRequest.setPoints(dirtyStamp.getLong(6));
                                        // Columns 16, 17 and 18 fill the device id, counter and
                                        // hmac fields and are sent as stored.
                                        pointsRequest.setOtqrDeviceID(dirtyStamp.getLong(16));
                                        pointsRequest.setCounter(dirtyStamp.getString(17));
                                        pointsRequest.setHmac(dirtyStamp.getString(18));

                                        // A null response leaves the row alone locally: no update
                                        // and no event follow.
                                        MembershipTransaction receivedTransaction = stampService.insertPointsQr(pointsRequest).execute();
                                        if (receivedTransaction != null) {
                                            // The business id is passed as text along with column
                                            // 3. A false result is turned into an exception so
                                            // that the catch below logs it and asks for a retry.
                                            if (!MembershipDatabase.updateMembership(receivedTransaction, String.valueOf(dirtyStamp.getLong(2)), dirtyStamp.getString(3))) {
                                                throw new Exception("Did not manage to update local transactions");
                                            } else {
                                                // Status 3 is the value these branches treat as
                                                // rejected when posting RejectedTransactionEvent.
                                                if (receivedTransaction.getStatus() == 3) {
                                                    EventBus.getDefault().post(new RejectedTransactionEvent(dirtyStamp.getLong(2)));
                                                }
                                            }
                                        }
                                    } else if (dirtyStamp.getString(10).equals("Stamps_QR")) {
                                        otqrStampRequest.setBusinessID(dirtyStamp.getLong(2));
                                        otqrStampRequest.setMemTransactionUUID(dirtyStamp.getString(1));
                                        // The stamp count comes from column 5, while points come
                                        // from column 6, so the two QR kinds read different
                                        // columns.
                                        otqrStampRequest.setStamps(dirtyStamp.getInt(5));
                                        otqrStampRequest.setOtqrDeviceID(dirtyStamp.getLong(16));
                                        otqrStampRequest.setCounter(dirtyStamp.getString(17));
                                        otqrStampRequest.setHmac(dirtyStamp.getString(18));

                                        TransactionResponse stampCardResponse = stampService.insertStampsQr(otqrStampRequest).execute();
                                        if (stampCardResponse != null) {
                                            // NewRewardEvent is posted as soon as the response
                                            // reports at least one reward. That happens before the
                                            // local update is tried, so the event goes out even
                                            // when that update then fails.
                                            if (stampCardResponse.getRewarded() > 0) {
                                                EventBus.getDefault().post(new NewRewardEvent(dirtyStamp.getLong(2)));
                                            }

                                            // updateMembershipWithRewards receives the whole
                                            // response, reward data included, not only the
                                            // transaction.
                                            if (!MembershipDatabase.updateMembershipWithRewards(stampCardResponse, String.valueOf(dirtyStamp.getLong(2)), dirtyStamp.getString(3))) {
                                                throw new Exception("Did not manage to update local transactions");
                                            } else {
                                                // With a completed transaction,
                                                // RejectedTransactionEvent is posted unless the
                                                // response status is 1, in which case
                                                // PendingTransactionEvent is posted instead.
                                                if (stampCardResponse.getMembershipTransaction().getStatus() == 3 && stampCardResponse.getStatus() != 1) {
                                                    EventBus.getDefault().post(new RejectedTransactionEvent(dirtyStamp.getLong(2)));
                                                } else if (stampCardResponse.getMembershipTransaction().getStatus() == 3) {
                                                    EventBus.getDefault().post(new PendingTransactionEvent(dirtyStamp.getLong(2)));
                                                }
                                            }
                                        }
                                    } else {
                                        // Columns 12 to 15 fill the EchossData fields; uid is set
                                        // to a constant rather than read from the row.
                                        cloudStamp.setS(dirtyStamp.getString(12));
                                        cloudStamp.setP(dirtyStamp.getString(13));
                                        cloudStamp.setC(dirtyStamp.getString(14));
                                        cloudStamp.setUid("AA");
                                        cloudStamp.setVersion(dirtyStamp.getString(15));

                                        postedTransaction.setBusinessID(dirtyStamp.getLong(2));
                                        postedTransaction.setMemTransactionUUID(dirtyStamp.getString(1));
                                        postedTransaction.setStamps(dirtyStamp.getInt(5));
                                        postedTransaction.setEchossData(cloudStamp);
                                        // Column 9 supplies the store id; only the physical stamp
                                        // request carries one.
                                        postedTransaction.setStoreID(dirtyStamp.getLong(9));

                                        TransactionResponse stampCardResponse = stampService.insertStampsPhysical(postedTransaction).execute();
                                        if (stampCardResponse != null) {
                                            if (stampCardResponse.getRewarded() > 0) {
                                                EventBus.getDefault().post(new NewRewardEvent(dirtyStamp.getLong(2)));
                                            }
                                            if (!MembershipDatabase.updateMembershipWithRewards(stampCardResponse, String.valueOf(dirtyStamp.getLong(2)), dirtyStamp.getString(3))) {
                                                throw new Exception("Did not manage to update local transactions");
                                            } else {
                                                // Unlike the QR stamp branch, status 3 here always
                                                // posts RejectedTransactionEvent, without looking at
                                                // the response's own status.
                                                if (stampCardResponse.getMembershipTransaction().getStatus() == 3) {
                                                    EventBus.getDefault().post(new RejectedTransactionEvent(dirtyStamp.getLong(2)));
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {

                                    // The catch handles every Exception here, including the
                                    // local-update failures thrown above; one with no message is
                                    // logged and retried like any other error.
                                    if (e.getMessage() == null || (!e.getMessage().startsWith("404") && !e.getMessage().startsWith("401"))) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("API", "MembershipTransactionApi");
                                        bundle.putString("Exception", e.getLocalizedMessage());
                                        bundle.putString("Function", "insertStampTransaction");
                                        Telsarel.analytics.logEvent("Endpoint_Timeout_or_LocalDB_Issue", bundle);
                                        MembershipDatabase.getInstance().close();
                                        return true; //this stops the While loop if something goes wrong inserting the received transactions
                                    }
                                }
                            }

                            // Reached once every row has been sent or skipped for 404 or 401.
                            // PointsChangedEvent lets point totals reload, and a
                            // PullMembershipRewards job is queued to fetch rewards from the
                            // backend after the upload.
                            EventBus.getDefault().post(new PointsChangedEvent());
                            Data myData = new Data.Builder()
                                    .putBoolean("PullMembershipRewards", true)
                                    .build();
                            // Create a Constraints object that defines when the task should run
                            Constraints constraints = new Constraints.Builder()
                                    .setRequiredNetworkType(NetworkType.CONNECTED)
                                    .build();
                            OneTimeWorkRequest pullMembershipRewards =
                                    new OneTimeWorkRequest.Builder(MyListenableWorker.class)
                                            .setInputData(myData)
                                            .setInitialDelay(0, TimeUnit.SECONDS)
                                            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                                            .setConstraints(constraints)
                                            .build();
                            // REPLACE keeps a single pending PullMembershipRewards job, so several
                            // uploads in a row lead to one pull.
                            WorkManager.getInstance(context)
                                    .enqueueUniqueWork(
                                            "PullMembershipRewards",
                                            ExistingWorkPolicy.REPLACE,
                                            pullMembershipRewards);
                        }
                        // Closes the cursor whether or not it had any rows.
                        if (!dirtyStamp.isClosed()) {
                            dirtyStamp.close();
                        }
                    }
                    MembershipDatabase.getInstance().close();
                } else if (workData[0].getBoolean("PullMembershipRewards", false)) {
                    String fetchedtoken = AuthTokenHelper.fetchTokenBlocking();
                    VoucherList stampCards;
                    if(fetchedtoken != null) {
                        final String token = fetchedtoken;

                        MembershipApi membershipService = new MembershipApi.MembershipApiBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                            @Override
                            public void initialize(com.google.api.client.http.HttpRequest request) {
                                request.getHeaders().setAuthorization(token);
                            }
                        }).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();
                        do {
                            try {
                                // This call takes the checkpoint id first and the timestamp
                                // second, which is the reverse of the order
                                // listMembershipRewardsCollection takes.
                                stampCards = membershipService.getMembershipRewards(UserPreferences.getInstance().getMembershipRewardsReceivedSyncedId(), UserPreferences.getInstance().getMembershipRewardsSyncedTimestamp()).execute();
                                if (stampCards != null && stampCards.getItems() != null) {
                                    Iterator<Voucher> items = stampCards.getItems().iterator();
                                    while (items.hasNext()) {
                                        Voucher stampCard = items.next();
                                        if (MembershipDatabase.saveRewardReceived(EntityMapper.toRewardReceivedFromVoucher(stampCard)) != -1) {
                                            // Timestamp and id advance together after each saved
                                            // voucher, so a later failure resumes after that
                                            // voucher.
                                            UserPreferences.getInstance().setMembershipRewardsSyncedTimestamp(stampCard.getUpdateDate());
                                            UserPreferences.getInstance().setMembershipRewardsReceivedSyncedId(stampCard.getId());
                                        } else {
                                            //this stops the While loop if something goes wrong inserting the received transactions
                                            throw new IOException("Did not manage to write update in the database");
                                        }
                                    }
                                    // Posted once per page. It is also posted before the break on
                                    // an empty response, so listeners reload even when nothing new
                                    // arrived.
                                    EventBus.getDefault().post(new BusinessChangedEvent(""));
                                } else {
                                    EventBus.getDefault().post(new BusinessChangedEvent(""));
                                    break;
                                }
                            } catch (IOException e) {
                                // A failed database write throws an IOException whose message
                                // starts with neither 404 nor 401, so it always takes this retry
                                // path.
                                if(e.getMessage() == null || (!e.getMessage().startsWith("404") && !e.getMessage().startsWith("401"))){
                                    Bundle bundle = new Bundle();
                                    bundle.putString("API", "MembershipApi");
                                    bundle.putString("Exception", e.getLocalizedMessage());
                                    bundle.putString("Function", "getTenMembershipRewardsReceivedFromUserAndTimestamp");
                                    Telsarel.analytics.logEvent("Endpoint_Timeout_or_LocalDB_Issue", bundle);
                                    MembershipDatabase.getInstance().close();
                                    return true;
                                } else {
                                    break;
                                }
                            }
                        } while (stampCards.getItems().size() == 10);
                    }
                    MembershipDatabase.getInstance().close();
                } else if (workData[0].getBoolean("PullBusinessRewards", false)) {
                    String fetchedtoken = AuthTokenHelper.fetchTokenBlocking();
                    RewardListResponse pointRewards;
                    if(fetchedtoken != null) {
                        final String token = fetchedtoken;

                        ApiClient businessService = new ApiClient.ApiClientBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                            @Override
                            public void initialize(com.google.api.client.http.HttpRequest request) {
                                request.getHeaders().setAuthorization(token);
                            }
                        }).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();
                        do {
                            try {
                                // The checkpoint id goes first and the timestamp second, as in the
                                // rewards call.
                                pointRewards = businessService.membershipRewardPointsBySynced(UserPreferences.getInstance().getPointSystemMembershipRewardsSyncedId(), UserPreferences.getInstance().getPointSystemMembershipRewardsSyncedTimestamp()).execute();
                                if (pointRewards != null && pointRewards.getItems() != null) {
                                    Iterator<RewardItem> items = pointRewards.getItems().iterator();
                                    while (items.hasNext()) {
                                        RewardItem pointReward = items.next();
                                        if (MembershipDatabase.saveReward(EntityMapper.toRewardFromItem(pointReward)) != -1) {
                                            UserPreferences.getInstance().setPointSystemMembershipRewardsSyncedTimestamp(pointReward.getUpdateDate());
                                            UserPreferences.getInstance().setPointSystemMembershipRewardsSyncedId(pointReward.getId());
                                        } else {
                                            //this stops the While loop if something goes wrong inserting the received transactions
                                            throw new IOException("Did not manage to write update in the database");
                                        }
                                    }
                                    EventBus.getDefault().post(new BusinessChangedEvent(""));
                                } else {
                                    EventBus.getDefault().post(new BusinessChangedEvent(""));
                                    break;
                                }
                            } catch (IOException e) {
                                // Every IOException here is logged and retried; unlike the other
                                // pull branches, 404 and 401 get no special handling.
                                Bundle bundle = new Bundle();
                                bundle.putString("API", "BusinessApi");
                                bundle.putString("Exception", e.getLocalizedMessage());
                                bundle.putString("Function", "getBusinessRewardsForBusiness");
                                Telsarel.analytics.logEvent("Endpoint_Timeout_or_LocalDB_Issue", bundle);
                                MembershipDatabase.getInstance().close();
                                return true;
                            }
                        } while (pointRewards.getItems().size() == 10);
                    }
                    MembershipDatabase.getInstance().close();
                } else if (workData[0].getBoolean("PullMembershipStores", false)) {
                    String fetchedtoken = AuthTokenHelper.fetchTokenBlocking();
                    StoreListResponse userStores;
                    if(fetchedtoken != null) {
                        final String token = fetchedtoken;

                        MembershipApi membershipService = new MembershipApi.MembershipApiBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                            @Override
                            public void initialize(com.google.api.client.http.HttpRequest request) {
                                request.getHeaders().setAuthorization(token);
                            }
                        }).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();
                        do {
                            try {
                                // Id first and timestamp second, the same order as the rewards
                                // pulls.
                                userStores = membershipService.listStores(UserPreferences.getInstance().getMembershipStoreSyncedId(),
                                        UserPreferences.getInstance().getMembershipStoreSyncedTimestamp()).execute();
                                if (userStores != null && userStores.getItems() != null) {
                                    Iterator<StoreEntity> items = userStores.getItems().iterator();
                                    while (items.hasNext()) {
                                        StoreEntity userStore = items.next();
                                        // The store's server id is passed along with the record.
                                        if (MembershipDatabase.saveStore(EntityMapper.toStoreFromEntity(userStore), userStore.getId()) != -1) {
                                            UserPreferences.getInstance().setMembershipStoreSyncedTimestamp(userStore.getUpdateDate());
                                            UserPreferences.getInstance().setMembershipStoreSyncedId(userStore.getId());
                                        } else {
                                            //this stops the While loop if something goes wrong inserting the received transactions
                                            throw new IOException("Did not manage to write update in the database");
                                        }
                                    }
                                    EventBus.getDefault().post(new StoreChangedEvent(null));
                                } else {
                                    EventBus.getDefault().post(new StoreChangedEvent(null));
                                    break;
                                }
                            } catch (IOException e) {
                                if(e.getMessage() == null || (!e.getMessage().startsWith("404") && !e.getMessage().startsWith("401"))){
                                    Bundle bundle = new Bundle();
                                    bundle.putString("API", "MembershipApi");
                                    bundle.putString("Exception", e.getLocalizedMessage());
                                    bundle.putString("Function", "getTenMembershipStoresFromUserAndTimestamp");
                                    Telsarel.analytics.logEvent("Endpoint_Timeout_or_LocalDB_Issue", bundle);
                                    MembershipDatabase.getInstance().close();
                                    return true;
                                } else {
                                    break;
                                }
                            }
                        } while (userStores.getItems().size() == 10);
                    }
                    MembershipDatabase.getInstance().close();
                } else if (workData[0].getBoolean("PullMembershipStamps", false)) {
                    String fetchedtoken = AuthTokenHelper.fetchTokenBlocking();
                    StampCalibrationList stampMasters;
                    if(fetchedtoken != null) {
                        final String token = fetchedtoken;

                        MembershipApi membershipService = new MembershipApi.MembershipApiBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                            @Override
                            public void initialize(com.google.api.client.http.HttpRequest request) {
                                request.getHeaders().setAuthorization(token);
                            }
                        }).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();
                        do {
                            try {
                                stampMasters = membershipService.listStamps(UserPreferences.getInstance().getMembershipStampSyncedId(),
                                        UserPreferences.getInstance().getMembershipStampSyncedTimestamp()).execute();
                                if (stampMasters != null && stampMasters.getItems() != null) {
                                    Iterator<StampCalibration> items = stampMasters.getItems().iterator();
                                    while (items.hasNext()) {
                                        StampCalibration stampMaster = items.next();
                                        if (MembershipDatabase.saveStamp(EntityMapper.toStampFromCalibration(stampMaster), stampMaster.getId()) != -1) {
                                            UserPreferences.getInstance().setMembershipStampSyncedTimestamp(stampMaster.getUpdateDate());
                                            UserPreferences.getInstance().setMembershipStampSyncedId(stampMaster.getId());
                                        } else {
                                            //this stops the While loop if something goes wrong inserting the received transactions
                                            throw new IOException("Did not manage to write update in the database");
                                        }
                                    }
                                    EventBus.getDefault().post(new StampChangedEvent(null));
                                } else {
                                    EventBus.getDefault().post(new StampChangedEvent(null));
                                    break;
                                }
                            } catch (IOException e) {
                                if(e.getMessage() == null || (!e.getMessage().startsWith("404") && !e.getMessage().startsWith("401"))){
                                    Bundle bundle = new Bundle();
                                    bundle.putString("API", "MembershipApi");
                                    bundle.putString("Exception", e.getLocalizedMessage());
                                    bundle.putString("Function", "getTenMembershipStampsFromUserAndTimestamp");
                                    Telsarel.analytics.logEvent("Endpoint_Timeout_or_LocalDB_Issue", bundle);
                                    MembershipDatabase.getInstance().close();
                                    return true;
                                } else {
                                    break;
                                }
                            }
                        } while (stampMasters.getItems().size() == 10);
                    }
                    MembershipDatabase.getInstance().close();
                } else if (workData[0].getBoolean("PullMembershipReferralRewards", false)) {
                    String fetchedtoken = AuthTokenHelper.fetchTokenBlocking();
                    VoucherList referralVouchers;
                    if(fetchedtoken != null) {
                        final String token = fetchedtoken;

                        MembershipApi membershipService = new MembershipApi.MembershipApiBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                            @Override
                            public void initialize(com.google.api.client.http.HttpRequest request) {
                                request.getHeaders().setAuthorization(token);
                            }
                        }).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();
                        do {
                            try {
                                // Same paging as PullMembershipRewards, with the referral checkpoint pair.
                                referralVouchers = membershipService.getReferralMembershipRewards(UserPreferences.getInstance().getMembershipReferralRewardsSyncedId(), UserPreferences.getInstance().getMembershipReferralRewardsSyncedTimestamp()).execute();
                                // Posted right after each fetch and before the null check, so it
                                // fires for empty and full pages alike, before the page has been
                                // saved.
                                EventBus.getDefault().post(new BusinessChangedEvent(""));
                                if (referralVouchers == null || referralVouchers.getItems() == null) {
                                    break;
                                }
                                for (Voucher referralVoucher : referralVouchers.getItems()) {
                                    // The checkpoint moves only after a successful save. A failed
                                    // save throws before that, which leaves the checkpoint at the
                                    // previous voucher.
                                    if (MembershipDatabase.saveRewardReceived(EntityMapper.toRewardReceivedFromVoucher(referralVoucher)) == -1) {
                                        throw new IOException("Did not manage to write update in the database");
                                    }
                                    UserPreferences.getInstance().setMembershipReferralRewardsSyncedTimestamp(referralVoucher.getUpdateDate());
                                    UserPreferences.getInstance().setMembershipReferralRewardsSyncedId(referralVoucher.getId());
                                }
                            } catch (IOException e) {
                                if(e.getMessage() == null || (!e.getMessage().startsWith("404") && !e.getMessage().startsWith("401"))){
                                    Bundle bundle = new Bundle();
                                    bundle.putString("API", "MembershipApi");
                                    bundle.putString("Exception", e.getLocalizedMessage());
                                    bundle.putString("Function", "getTenReferralMembershipRewardsFromUserAndTimestamp");
                                    Telsarel.analytics.logEvent("Endpoint_Timeout_or_LocalDB_Issue", bundle);
                                    MembershipDatabase.getInstance().close();
                                    return true;
                                } else {
                                    break;
                                }
                            }
                        } while (referralVouchers.getItems().size() == 10);
                    }
                    MembershipDatabase.getInstance().close();
                } else if (workData[0].getBoolean("SendMembershipChanges", false)) {
                    String fetchedtoken = AuthTokenHelper.fetchTokenBlocking();
                    if(fetchedtoken != null) {
                        final String token = fetchedtoken;

                        MembershipApi membershipService = new MembershipApi.MembershipApiBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                            @Override
                            public void initialize(com.google.api.client.http.HttpRequest request) {
                                request.getHeaders().setAuthorization(token);
                            }
                        }).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();
                        // The signed-in user's uid is read once; it selects the unsynced rows and
                        // is passed to every status update.
                        String user = FirebaseAuth.getInstance().getCurrentUser().getUid();
                        // Columns 17 (business_id) and 2 (notifications_limit) of the unsynced
                        // membership rows, as in TaskUIService.
                        Cursor unsynced = MembershipDatabase.getUnsyncedMemberships(user);
                        try {
                            while (unsynced.moveToNext()) {
                                // Sends the business id from column 17 and the limit from column
                                // 2, then sets status 1 for the business id the server returns, so
                                // a row is marked only after its request succeeded.
                                MembershipDatabase.updateMembershipStatus(membershipService.addOrReactivateMembership(unsynced.getLong(17), unsynced.getInt(2)).execute().getMembership().getBusinessDTO().getId(), user, 1);
                            }
                        } catch (IOException e) {
                            // The catch sits outside the loop, so a 404 or 401 ends it. The
                            // remaining rows stay unsynced, and the branch then closes the cursor,
                            // posts the event and reports success. Any other error closes the
                            // cursor and the database and asks for a retry.
                            if(e.getMessage() == null || (!e.getMessage().startsWith("404") && !e.getMessage().startsWith("401"))){
                                unsynced.close();
                                MembershipDatabase.getInstance().close();
                                return true;
                            }
                        }
                        unsynced.close();
                        // Posted after all rows have been sent, or after a 404 or 401 ended the
                        // loop early.
                        EventBus.getDefault().post(new MembershipChangedEvent(null));
                    }
                    MembershipDatabase.getInstance().close();
                } else {
                    //Something went wrong this should never happen, because these are the only TASK scheduled
                    FirebaseCrashlytics.getInstance().log("We have triggered the Job Scheduler task but with an unknown bundle. This should never occur");
                    MembershipDatabase.getInstance().close();
                }
            }

            // The default result is success; it is reached by branches that finished and also when
            // the worker had already been collected.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean finished) {

            // Runs on the main thread with the value doInBackground returned. If the worker has
            // been collected, the future is not set here.
            MyListenableWorker worker = workerRef.get();
            if (worker == null) {
                return;
            }

            // true maps to retry, so WorkManager runs this work again after the request's backoff;
            // false maps to success and ends the work.
            if(finished) {
                worker.resultFuture.set(Result.retry());
            } else {
                worker.resultFuture.set(Result.success());
            }

        }
    }
}
