/*
 * Runs background sync jobs for a signed-in user: each intent carries one boolean extra that picks
 * a job, which either pulls changes from the backend into MembershipDatabase or pushes local
 * changes out. Each job asks AuthTokenHelper for a token, builds an API client that sends that
 * token as the Authorization header, and does the network and database work inside
 * AsyncTask.execute. Pull jobs page through results from a timestamp-and-id checkpoint kept in
 * UserPreferences, saving each record, advancing the checkpoint and posting EventBus events so
 * listeners refresh. When the device is offline, the token fails, or most calls fail, the same
 * extras go to a WorkManager one-time request for MyListenableWorker under a unique name per job,
 * using REPLACE, a connected-network constraint and exponential backoff. The FirebaseAuth and
 * GoogleApiAvailability fields are set in onCreate and read by onHandleIntent.
 */
package com.telsarel.telsarel.utilities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.loyalty.RewardItem;
import app.loyalty.RewardListResponse;
import app.data.MembershipDatabase;
import device.UserDeviceInfoApi;
import devicemodel.UserDeviceInfo;
import event.ApprovedStampEvent;
import event.ApprovedTransactionEvent;
import events.BusinessChangedEvent;
import event.ExpiredStampEvent;
import event.ExpiredTransactionEvent;
import events.LoginStateEvent;
import events.MembershipChangedEvent;
import event.PendingTransactionEvent;
import events.NewRewardEvent;
import event.RejectedTransactionEvent;
import event.StampChangedEvent;
import event.StoreChangedEvent;
import events.SyncFinishedEvent;
import event.TransactionsSentEvent;
import events.PointsChangedEvent;
import mapper.BundleMapper;
import app.mapper.EntityMapper;
import app.mapper.ImageByteDecoder;
import app.mapper.UserPreferences;
import api.MembershipApi;
import app.api.model.MembershipDetails;
import app.api.model.MembershipDetailsList;
import app.api.model.StampCalibration;
import app.api.model.StampCalibrationList;
import app.loyalty.StoreEntity;
import app.loyalty.StoreListResponse;
import app.api.model.Voucher;
import app.api.model.VoucherList;
import app.membership.ApiClient;
import app.model.EchossData;
import app.model.MembershipTransaction;
import app.model.OtqrStampRequest;
import app.model.PointsRequest;
import app.model.StampRequest;
import app.model.TransactionResponse;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.gson.GsonFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.telsarel.telsarel.Telsarel;
import com.telsarel.telsarel.fcm.MyListenableWorker;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

/**
 * Service whose constructor passes a fixed name to UIIntentService and whose onHandleIntent does
 * all the work. Sync progress is not kept in this object: checkpoints live in UserPreferences and
 * records in MembershipDatabase. The only instance state is the two fields set in onCreate.
 */
public class TaskUIService extends UIIntentService {

    /**
     * Assigned only in onCreate. onHandleIntent dereferences it at once, so onCreate must have run
     * before any intent is handled.
     */
    private FirebaseAuth auth;

    /**
     * Package-private and set only in onCreate. It is checked before most WorkManager retries are
     * scheduled. When Play services is not reported as ConnectionResult.SUCCESS, the offline paths
     * log PlayServices_Not_Available, and the token-failure paths drop the job without logging.
     */
    GoogleApiAvailability availability;

    /**
     * Runs only the first true boolean extra, in this fixed order: PullMemberships,
     * PullMembershipStores, PullMembershipStamps, PullMembershipRewards,
     * PullMembershipReferralRewards, PullBusinessRewards, RegisterGCMToken, MembershipTransaction,
     * SendMembershipChanges. An intent with two flags runs only the earlier one, and an intent
     * with none does nothing. Each branch has three outcomes: run now with a token, queue for
     * later when offline, or queue or drop when the token request fails. The network work may
     * still be running after this method returns.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // With no signed-in user the intent is dropped, with no analytics event and no retry.
        if (auth.getCurrentUser() != null) {
            final Bundle extras = intent.getExtras();
            // An intent without extras cannot name a job, so only its toString is logged to
            // analytics and nothing runs.
            if (extras == null) {
                Bundle bundle = new Bundle();
                bundle.putString("intent", intent.toString());
                Telsarel.analytics.logEvent("TaskUIService_Null_Data", bundle);
            } else {
                // Membership pull: fetches memberships changed since the stored checkpoint and
                // saves them. For each membership that has a URL, it also downloads the business
                // background, logo and group button images.
                if(extras.getBoolean("PullMemberships",false)){
                    // An offline device skips the token request and goes straight to the
                    // scheduling branch further down. There WorkManager holds the job until a
                    // network is connected.
                    if (CheckInternetUtility.isConnected(this)) {
                        //Get authentication token to be used as bearer in all requests to the endpoints
                        AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                            // Runs once a token is available. The token is final so the anonymous
                            // initializer below can attach it to every request of this job.
                            @Override
                            public void onToken(final String token) {
                                // The HTTP calls, database writes and image downloads run inside
                                // AsyncTask.execute, which uses AsyncTask's default executor
                                // instead of the thread that delivered the token.
                                AsyncTask.execute(new Runnable() {
                                    public void run() {
                                        //Call the endpoint that should contain the new memberships since our last update.
                                        MembershipApi.MembershipApiBuilder builder = new MembershipApi.MembershipApiBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                                            // The HTTP library calls this for each request built
                                            // from this client, so every page request carries the
                                            // token as the Authorization value. No scheme prefix
                                            // is added here; the token is used exactly as
                                            // AuthTokenHelper returned it.
                                            @Override
                                            public void initialize(HttpRequest httpRequest) throws IOException {
                                                httpRequest.getHeaders().setAuthorization(token);
                                            }
                                        });

                                        // A new client is built against BackendSettings.rootUrl on
                                        // each run, so a fresh token is used by the next intent.
                                        MembershipApi api = builder
                                                .setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl)
                                                .build();

                                        // One try covers the LoginStateEvent post and the whole
                                        // paging loop. Any IOException, whether from the network
                                        // or from a thrown database-write failure, abandons the
                                        // remaining pages and goes to the retry handling below.
                                        // The checkpoint stays at the last membership saved.
                                        try {
                                            // Call the endpoint to get the membership since the last modified timestamp
                                            EventBus.getDefault().post(new LoginStateEvent());
                                            // Declared outside the loop so the do-while condition
                                            // can read the size of the latest page.
                                            MembershipDetailsList memberships;
                                            // Pages until a response holds fewer than 10 items. If
                                            // the server returns 10, 10 and then 3 items, three
                                            // requests are made. If it returns exactly 10 and then
                                            // an empty list, the size test ends the loop; a null
                                            // list ends it through the break. Only the checkpoint
                                            // that the loop body writes changes the request
                                            // between passes.
                                            do {
                                                // Reads the checkpoint fresh from UserPreferences on
                                                // every pass, timestamp first and id second, so each
                                                // request starts after the last membership this
                                                // device saved.
                                                memberships = api.listMembershipRewardsCollection(UserPreferences.getInstance().getMembershipSyncedTimestamp(),UserPreferences.getInstance().getMembershipSyncedId()).execute();
                                                // A null response or item list means nothing new.
                                                // The break skips this pass's MembershipChangedEvent
                                                // but still reaches the SyncFinishedEvent after the
                                                // loop.
                                                if (memberships == null || memberships.getItems() == null) {
                                                    // Pull request is done, no more new data
                                                    break;
                                                }

                                                // Items are handled in server order and the
                                                // checkpoint is written after each one, so the last
                                                // item saved decides where the next request starts.
                                                for (MembershipDetails membership : memberships.getItems()) {
                                                    long membershipID = MembershipDatabase.saveMembership(EntityMapper.toStampCardFromDetails(membership, 1));
                                                    // saveMembership returns -1 on a failed write.
                                                    // Turning that into an IOException sends control to
                                                    // the outer catch, which reschedules the pull. The
                                                    // checkpoint lines below are never reached for the
                                                    // unsaved record.
                                                    if (membershipID == -1) {
                                                        throw new IOException("Did not manage to write update in the database");
                                                    }
                                                    //Save the timestamp checkpoint from the response.
                                                    UserPreferences.getInstance().setMembershipSyncedTimestamp(Math.max(membership.getUpdateDate(), membership.getBusinessDTO().getUpdateDate()));
                                                    // The checkpoint timestamp is the later of the
                                                    // membership's and its business's update dates, so a
                                                    // business change newer than the membership is
                                                    // counted. For example, dates 1000 and 1500 store
                                                    // 1500. The membership id is stored right after and
                                                    // is sent with the timestamp on the next request.
                                                    UserPreferences.getInstance().setMembershipSyncedId(membership.getId());

                                                    //Download the business images and store them locally; on failure schedule a retry.
                                                    if(membership.getBusinessDTO().getBusinessBackgroundURL()!=null) {
                                                        // Image work comes after the checkpoint is saved, so
                                                        // a failed download does not stop the pull. The
                                                        // failure gets its own WorkManager retry below, and
                                                        // the loop moves on to the next image and
                                                        // membership.
                                                        try {
                                                            byte[] myImage = ImageByteDecoder.downloadBytes(membership.getBusinessDTO().getBusinessBackgroundURL());
                                                            // The bytes are kept only if BitmapFactory can
                                                            // decode them. decodeByteArray returns null for
                                                            // non-image or empty data, so such a body is not
                                                            // saved as a picture.
                                                            if (myImage != null && BitmapFactory.decodeByteArray(myImage, 0, myImage.length) != null) {
                                                                MembershipDatabase.setBackgroundImage(String.valueOf(membership.getBusinessDTO().getId()), myImage);
                                                            } else {
                                                                // A null or undecodable download writes null as this
                                                                // business's background instead of keeping bytes
                                                                // that cannot be shown.
                                                                MembershipDatabase.setBackgroundImage(String.valueOf(membership.getBusinessDTO().getId()), null);
                                                            }
                                                        } catch (IOException e) {
                                                            // Only an IOException from the download lands here.
                                                            // It is logged as HttpUtils_Issue with its message
                                                            // before a retry is considered.
                                                            Bundle bundle = new Bundle();
                                                            bundle.putString("IOException", e.getLocalizedMessage());
                                                            Telsarel.analytics.logEvent("HttpUtils_Issue", bundle);
                                                            // A retry is queued only when Play services reports
                                                            // SUCCESS. Otherwise the failure is logged under
                                                            // PlayServices_Not_Available with the image kind as
                                                            // Function.
                                                            if (availability.isGooglePlayServicesAvailable(TaskUIService.this) == ConnectionResult.SUCCESS) {
                                                                // Unlike the job-level retries, which pass the whole
                                                                // intent extras, this input describes one image: the
                                                                // user id, the business id, the image URL, and a
                                                                // flag naming the image kind.
                                                                Data data = new Data.Builder()
                                                                        .putString("User", FirebaseAuth.getInstance().getCurrentUser().getUid())
                                                                        .putLong("business_id", membership.getBusinessDTO().getId())
                                                                        .putString("imageUrl", membership.getBusinessDTO().getBusinessBackgroundURL())
                                                                        .putBoolean("UpdateMembershipImage", true)
                                                                        .build();

                                                                // The work may start only while a network is
                                                                // connected.
                                                                Constraints constraints = new Constraints.Builder()
                                                                        .setRequiredNetworkType(NetworkType.CONNECTED)
                                                                        .build();

                                                                // Starts with no extra delay once the constraint
                                                                // holds. If the worker asks for a retry, WorkManager
                                                                // waits 30 s, then 60 s, then 120 s, doubling each
                                                                // time up to its maximum backoff.
                                                                OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(MyListenableWorker.class)
                                                                        .setInputData(data)
                                                                        .setInitialDelay(0, TimeUnit.SECONDS)
                                                                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                                                                        .setConstraints(constraints)
                                                                        .build();

                                                                // One unique name per image kind and business with
                                                                // REPLACE, so each failed business keeps one retry.
                                                                WorkManager
                                                                        .getInstance(TaskUIService.this)
                                                                        .enqueueUniqueWork("updatePictureMembershipException:" + membership.getBusinessDTO().getId(), ExistingWorkPolicy.REPLACE, myWorkRequest);
                                                            } else {
                                                                // With Play services missing no retry is queued, so
                                                                // nothing is written for this background image on
                                                                // this pass.
                                                                Bundle bundle1 = new Bundle();
                                                                bundle1.putString("Function", "UpdateMembershipImage");
                                                                Telsarel.analytics.logEvent("PlayServices_Not_Available", bundle1);
                                                            }
                                                        }
                                                    }
                                                    // The logo goes through the same steps as the
                                                    // background: decode check, store or null, and on
                                                    // IOException a per-business retry. That retry uses
                                                    // its own unique name, so it never replaces a
                                                    // pending background retry for the same business.
                                                    if(membership.getBusinessDTO().getBusinessLogoURL()!=null){
                                                        try {
                                                            byte[] myImage = ImageByteDecoder.downloadBytes(membership.getBusinessDTO().getBusinessLogoURL());
                                                            if (myImage != null && BitmapFactory.decodeByteArray(myImage, 0, myImage.length) != null) {
                                                                MembershipDatabase.setLogoImage(String.valueOf(membership.getBusinessDTO().getId()), myImage);
                                                            } else {
                                                                MembershipDatabase.setLogoImage(String.valueOf(membership.getBusinessDTO().getId()), null);
                                                            }
                                                        } catch (IOException e) {
                                                            Bundle bundle = new Bundle();
                                                            bundle.putString("IOException", e.getLocalizedMessage());
                                                            Telsarel.analytics.logEvent("HttpUtils_Issue", bundle);
                                                            if (availability.isGooglePlayServicesAvailable(TaskUIService.this) == ConnectionResult.SUCCESS) {

                                                                // Same keys as the background retry, with the logo
                                                                // URL and the UpdateMembershipImageLogo flag.
                                                                Data data = new Data.Builder()
                                                                        .putString("User", FirebaseAuth.getInstance().getCurrentUser().getUid())
                                                                        .putLong("business_id", membership.getBusinessDTO().getId())
                                                                        .putString("imageUrl", membership.getBusinessDTO().getBusinessLogoURL())
                                                                        .putBoolean("UpdateMembershipImageLogo", true)
                                                                        .build();

                                                                Constraints constraints = new Constraints.Builder()
                                                                        .setRequiredNetworkType(NetworkType.CONNECTED)
                                                                        .build();

                                                                OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(MyListenableWorker.class)
                                                                        .setInputData(data)
                                                                        .setInitialDelay(0, TimeUnit.SECONDS)
                                                                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                                                                        .setConstraints(constraints)
                                                                        .build();

                                                                // Same REPLACE rule as the background image.
                                                                WorkManager
                                                                        .getInstance(TaskUIService.this)
                                                                        .enqueueUniqueWork("updatePictureMembershipLogoException:" + membership.getBusinessDTO().getId(), ExistingWorkPolicy.REPLACE, myWorkRequest);

                                                            } else {
                                                                Bundle bundle1 = new Bundle();
                                                                bundle1.putString("Function", "UpdateMembershipImageLogo");
                                                                Telsarel.analytics.logEvent("PlayServices_Not_Available", bundle1);
                                                            }
                                                        }
                                                    }
                                                    // The group button image is handled like the other
                                                    // two, using setGroupButtonImage and the
                                                    // updatePictureGroupButtonException name.
                                                    if(membership.getBusinessDTO().getBusinessGroupImageUrl()!=null){
                                                        try {
                                                            byte[] myImage = ImageByteDecoder.downloadBytes(membership.getBusinessDTO().getBusinessGroupImageUrl());
                                                            if (myImage != null && BitmapFactory.decodeByteArray(myImage, 0, myImage.length) != null) {
                                                                MembershipDatabase.setGroupButtonImage(String.valueOf(membership.getBusinessDTO().getId()), myImage);
                                                            } else {
                                                                MembershipDatabase.setGroupButtonImage(String.valueOf(membership.getBusinessDTO().getId()), null);
                                                            }
                                                        } catch (IOException e) {
                                                            Bundle bundle = new Bundle();
                                                            bundle.putString("IOException", e.getLocalizedMessage());
                                                            Telsarel.analytics.logEvent("HttpUtils_Issue", bundle);
                                                            if (availability.isGooglePlayServicesAvailable(TaskUIService.this) == ConnectionResult.SUCCESS) {
                                                                // Apart from the URL, UpdateGroupImageButton is the
                                                                // only key here that differs from the other two
                                                                // image retries, which share the User, business_id
                                                                // and imageUrl keys.
                                                                Data data = new Data.Builder()
                                                                        .putString("User", FirebaseAuth.getInstance().getCurrentUser().getUid())
                                                                        .putLong("business_id", membership.getBusinessDTO().getId())
                                                                        .putString("imageUrl", membership.getBusinessDTO().getBusinessGroupImageUrl())
                                                                        .putBoolean("UpdateGroupImageButton", true)
                                                                        .build();

                                                                Constraints constraints = new Constraints.Builder()
                                                                        .setRequiredNetworkType(NetworkType.CONNECTED)
                                                                        .build();

                                                                OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(MyListenableWorker.class)
                                                                        .setInputData(data)
                                                                        .setInitialDelay(0, TimeUnit.SECONDS)
                                                                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                                                                        .setConstraints(constraints)
                                                                        .build();

                                                                // Same REPLACE rule as the background image.
                                                                WorkManager
                                                                        .getInstance(TaskUIService.this)
                                                                        .enqueueUniqueWork("updatePictureGroupButtonException:" + membership.getBusinessDTO().getId(), ExistingWorkPolicy.REPLACE, myWorkRequest);

                                                            } else {
                                                                Bundle bundle1 = new Bundle();
                                                                bundle1.putString("Function", "UpdateGroupImageButton");
                                                                Telsarel.analytics.logEvent("PlayServices_Not_Available", bundle1);
                                                            }
                                                        }
                                                    }
                                                }
                                                // Posted once per non-empty page, after all of its
                                                // memberships and images are handled, so listeners
                                                // can refresh while later pages are still loading.
                                                EventBus.getDefault().post(new MembershipChangedEvent(null));

                                            } while (memberships.getItems().size() == 10);

                                            // Request is done update receivers
                                            EventBus.getDefault().post(new SyncFinishedEvent());
                                        } catch (IOException e) {
                                            // Errors whose message starts with 404 or 401 are
                                            // dropped, with no logging and no retry. Any other
                                            // message, or a null message, is logged and the job is
                                            // rescheduled. A database-write failure carries the
                                            // message "Did not manage to write update in the
                                            // database", so it always takes the retry path.
                                            if (e.getMessage() == null || (!e.getMessage().startsWith("404") && !e.getMessage().startsWith("401"))) {
                                                Bundle bundle = new Bundle();
                                                bundle.putString("API", "MembershipApi");
                                                bundle.putString("Exception", e.getLocalizedMessage());
                                                bundle.putString("Function", "getTenMembershipsFromUserAndTimestamp");
                                                Telsarel.analytics.logEvent("Endpoint_Timeout_or_LocalDB_Issue", bundle);
                                                // This retry is queued without the Play services
                                                // check used on the offline and token-failure paths.
                                                Constraints constraints = new Constraints.Builder()
                                                        .setRequiredNetworkType(NetworkType.CONNECTED)
                                                        .build();

                                                // The original extras, converted by
                                                // BundleMapper.toData, become the worker input, so
                                                // the retry carries the same PullMemberships flag
                                                // this intent had.
                                                OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(MyListenableWorker.class)
                                                        .setInputData(BundleMapper.toData(extras))
                                                        .setInitialDelay(0, TimeUnit.SECONDS)
                                                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                                                        .setConstraints(constraints)
                                                        .build();

                                                // REPLACE under the fixed name PullMemberships keeps
                                                // at most one queued retry for this job. A newer
                                                // failure cancels and supersedes any earlier one
                                                // still pending.
                                                WorkManager
                                                        .getInstance(TaskUIService.this)
                                                        .enqueueUniqueWork("PullMemberships", ExistingWorkPolicy.REPLACE, myWorkRequest);
                                            }
                                        }
                                    }
                                });
                            }

                            // Token failure: nothing is fetched. The job is queued for WorkManager
                            // only when Play services is available; otherwise it is dropped
                            // without the analytics event the offline path logs.
                            @Override
                            public void onError() {
                                if (ConnectionResult.SUCCESS == availability.isGooglePlayServicesAvailable(TaskUIService.this)) {
                                    Constraints constraints = new Constraints.Builder()
                                            .setRequiredNetworkType(NetworkType.CONNECTED)
                                            .build();

                                    OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(MyListenableWorker.class)
                                            .setInputData(BundleMapper.toData(extras))
                                            .setInitialDelay(0, TimeUnit.SECONDS)
                                            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                                            .setConstraints(constraints)
                                            .build();

                                    WorkManager
                                            .getInstance(TaskUIService.this)
                                            .enqueueUniqueWork("PullMemberships", ExistingWorkPolicy.REPLACE, myWorkRequest);
                                }
                            }
                        });
                    } else {
                        // Offline path: the job goes straight to WorkManager, and its CONNECTED
                        // constraint holds it until a network returns.
                        if (ConnectionResult.SUCCESS == availability.isGooglePlayServicesAvailable(this)) {
                            Constraints constraints = new Constraints.Builder()
                                    .setRequiredNetworkType(NetworkType.CONNECTED)
                                    .build();

                            OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(MyListenableWorker.class)
                                    .setInputData(BundleMapper.toData(extras))
                                    .setInitialDelay(0, TimeUnit.SECONDS)
                                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                                    .setConstraints(constraints)
                                    .build();

                            WorkManager
                                    .getInstance(TaskUIService.this)
                                    .enqueueUniqueWork("PullMemberships", ExistingWorkPolicy.REPLACE, myWorkRequest);
                        } else {
                            // Logged with the job name as Function, so missing Play services can
                            // be told apart per job.
                            Bundle bundle1 = new Bundle();
                            bundle1.putString("Function", "PullMemberships");
                            Telsarel.analytics.logEvent("PlayServices_Not_Available", bundle1);
                        }
                    }
                }else if(extras.getBoolean("PullMembershipStores",false)){
                    // Store pull: uses the same token, client and checkpoint paging as the
                    // membership pull, but its retries are capped by the RetryCount and
                    // MinutesBeforeCancel extras.
                    if (CheckInternetUtility.isConnected(this)) {
                        //Get authentication token to be used as bearer in the endpoints
                        AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                            @Override
                            public void onToken(final String token) {

                                AsyncTask.execute(new Runnable() {
                                    public void run() {
                                        //Call the endpoint that contains the new store changes in the memberships since our last update.
                                        MembershipApi.MembershipApiBuilder builder = new MembershipApi.MembershipApiBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                                            @Override
                                            public void initialize(HttpRequest httpRequest) throws IOException {
                                                httpRequest.getHeaders().setAuthorization(token);
                                            }
                                        });

                                        MembershipApi api = builder
                                                .setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl)
                                                .build();

                                        // The try wraps the whole paging loop, so a failure stops
                                        // at the last saved store and the retry starts from that
                                        // checkpoint.
                                        try {
                                            // Call the endpoint to get stores changes for the membership records registered in the device for this user
                                            StoreListResponse store;
                                            // Same 10-item rule as the membership pull: a page of
                                            // exactly 10 asks for the next one, and each pass
                                            // re-reads the store checkpoint.
                                            do {
                                                // Here the id comes first and the timestamp second,
                                                // the reverse of the membership pull. Keep this
                                                // order matched to listStores.
                                                store = api.listStores(UserPreferences.getInstance().getMembershipStoreSyncedId(), UserPreferences.getInstance().getMembershipStoreSyncedTimestamp()).execute();
                                                // A null result posts StoreChangedEvent so listeners
                                                // refresh even when nothing changed. The return then
                                                // leaves run itself, not just the loop.
                                                if (store == null || store.getItems() == null) {
                                                    // Pull request is done, no more new data
                                                    EventBus.getDefault().post(new StoreChangedEvent(null));
                                                    return;
                                                }

                                                for (StoreEntity storeDetails : store.getItems()) {
                                                    // The store's server id is passed to the save
                                                    // separately from the mapped record.
                                                    long storeID = MembershipDatabase.saveStore(EntityMapper.toStoreFromEntity(storeDetails),storeDetails.getId());
                                                    // A -1 from saveStore becomes an IOException, so the
                                                    // checkpoint never moves past an unsaved store and
                                                    // the job is retried.
                                                    if (storeID == -1) {
                                                        throw new IOException("Did not manage to write update in the database");
                                                    }
                                                    // Each saved store sets the checkpoint to its own
                                                    // update date and id as the server sent them, with
                                                    // no Math.max against the previous value.
                                                    UserPreferences.getInstance().setMembershipStoreSyncedTimestamp(storeDetails.getUpdateDate());
                                                    UserPreferences.getInstance().setMembershipStoreSyncedId(storeDetails.getId());
                                                }
                                                // Posted after each non-empty page, and again from
                                                // the null-result exit when the last request returns
                                                // nothing. A long sync can therefore post
                                                // StoreChangedEvent several times.
                                                EventBus.getDefault().post(new StoreChangedEvent(null));

                                            } while (store.getItems().size()==10);
                                        } catch (IOException e) {
                                            // Same 404/401 filter as the membership pull. The
                                            // Function value logged here is
                                            // getTenMembershipStoresFromUserAndTimestamp.
                                            if (e.getMessage() == null || (!e.getMessage().startsWith("404") && !e.getMessage().startsWith("401"))) {
                                                Bundle bundle = new Bundle();
                                                bundle.putString("API", "MembershipApi");
                                                bundle.putString("Exception", e.getLocalizedMessage());
                                                bundle.putString("Function", "getTenMembershipStoresFromUserAndTimestamp");
                                                Telsarel.analytics.logEvent("Endpoint_Timeout_or_LocalDB_Issue", bundle);
                                                // Retry cap: the job is queued again only while
                                                // RetryCount is at most MinutesBeforeCancel times
                                                // 60. With neither extra set, the defaults give 1 <=
                                                // 10080 * 60 = 604800, so it retries. With
                                                // MinutesBeforeCancel 1 and RetryCount 61, 61 <= 60
                                                // fails and the job is given up.
                                                if (extras.getInt("RetryCount", 1) <= extras.getInt("MinutesBeforeCancel", 10080) * 60) {
                                                    Constraints constraints = new Constraints.Builder()
                                                            .setRequiredNetworkType(NetworkType.CONNECTED)
                                                            .build();

                                                    OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(MyListenableWorker.class)
                                                            .setInputData(BundleMapper.toData(extras))
                                                            .setInitialDelay(0, TimeUnit.SECONDS)
                                                            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                                                            .setConstraints(constraints)
                                                            .build();

                                                    // Queued with REPLACE under PullMembershipStores. As
                                                    // in the other pull catches, Play services is not
                                                    // checked first.
                                                    WorkManager
                                                            .getInstance(TaskUIService.this)
                                                            .enqueueUniqueWork("PullMembershipStores", ExistingWorkPolicy.REPLACE, myWorkRequest);

                                                } else {
                                                    // Reuses the bundle built above: Function is
                                                    // overwritten with the job name while API and
                                                    // Exception stay. The bundle is then logged a second
                                                    // time, as Too_Long_Retrying, instead of scheduling
                                                    // a retry.
                                                    bundle.putString("Function", "PullMembershipStores");
                                                    Telsarel.analytics.logEvent("Too_Long_Retrying", bundle);
                                                }
                                            }
                                        }
                                    }
                                });
                            }

                            // Here a token failure needs both Play services and the same
                            // RetryCount cap before queueing. If either check fails, the job is
                            // dropped without logging.
                            @Override
                            public void onError() {
                                if (ConnectionResult.SUCCESS == availability.isGooglePlayServicesAvailable(TaskUIService.this) && extras.getInt("RetryCount", 1) <= extras.getInt("MinutesBeforeCancel", 10080) * 60) {
                                    Constraints constraints = new Constraints.Builder()
                                            .setRequiredNetworkType(NetworkType.CONNECTED)
                                            .build();

                                    OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(MyListenableWorker.class)
                                            .setInputData(BundleMapper.toData(extras))
                                            .setInitialDelay(0, TimeUnit.SECONDS)
                                            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                                            .setConstraints(constraints)
                                            .build();

                                    WorkManager
                                            .getInstance(TaskUIService.this)
                                            .enqueueUniqueWork("PullMembershipStores", ExistingWorkPolicy.REPLACE, myWorkRequest);
                                }
                            }

                        });

                    } else {
                        // The offline path has no retry cap: the job is queued whenever Play
                        // services is available.
                        if (ConnectionResult.SUCCESS == availability.isGooglePlayServicesAvailable(this)) {
                            Constraints constraints = new Constraints.Builder()
                                    .setRequiredNetworkType(NetworkType.CONNECTED)
                                    .build();

                            OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(MyListenableWorker.class)
                                    .setInputData(BundleMapper.toData(extras))
                                    .setInitialDelay(0, TimeUnit.SECONDS)
                                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                                    .setConstraints(constraints)
                                    .build();

                            WorkManager
                                    .getInstance(this)
                                    .enqueueUniqueWork("PullMembershipStores", ExistingWorkPolicy.REPLACE, myWorkRequest);
                        } else {
                            Bundle bundle1 = new Bundle();
                            bundle1.putString("Function", "PullMembershipStores");
                            Telsarel.analytics.logEvent("PlayServices_Not_Available", bundle1);

                        }
                    }
                }else if(extras.getBoolean("PullMembershipStamps",false)){
                    // Stamp pull: the same paging and checkpoint pattern, applied to stamp
                    // calibrations. StampChangedEvent is the refresh signal, and there is no retry
                    // cap.
                    if (CheckInternetUtility.isConnected(this)) {
                        //Get authentication token to be used as bearer to call membership endpoints
                        AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                            @Override
                            public void onToken(final String token) {

                                AsyncTask.execute(new Runnable() {
                                    public void run() {
                                        //Call the endpoint that returns the stamp changes in the memberships since our last update.
                                        MembershipApi.MembershipApiBuilder builder = new MembershipApi.MembershipApiBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                                            @Override
                                            public void initialize(HttpRequest httpRequest) throws IOException {
                                                httpRequest.getHeaders().setAuthorization(token);
                                            }
                                        });

                                        MembershipApi api = builder
                                                .setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl)
                                                .build();

                                        try {
                                            // Call the endpoint to get the stamps changes for the membership records registered in the device for this user
                                            StampCalibrationList stamp;
                                            // Loops while a page holds exactly 10 items. It reads
                                            // and writes only the stamp checkpoint keys, so it
                                            // never moves the membership or store checkpoints.
                                            do {
                                                // Id first, then timestamp, as in the store pull.
                                                stamp = api.listStamps(UserPreferences.getInstance().getMembershipStampSyncedId(), UserPreferences.getInstance().getMembershipStampSyncedTimestamp()).execute();
                                                // An empty result posts StampChangedEvent and
                                                // returns from run.
                                                if (stamp == null || stamp.getItems() == null) {
                                                    // Pull request is done, no more new data
                                                    EventBus.getDefault().post(new StampChangedEvent(null));
                                                    return;
                                                }
                                                for (StampCalibration stampDetails : stamp.getItems()) {
                                                    // The stamp's server id is passed alongside the
                                                    // mapped record.
                                                    long stampID = MembershipDatabase.saveStamp(EntityMapper.toStampFromCalibration(stampDetails), stampDetails.getId());
                                                    // saveStamp receives the server id separately from
                                                    // the mapped record. A -1 result is turned into an
                                                    // IOException for the retry path.
                                                    if (stampID == -1) {
                                                        throw new IOException("Did not manage to write update in the database");
                                                    }
                                                    // The checkpoint advances after each saved stamp, so
                                                    // after a failure partway through a page the next
                                                    // run starts just after the last stamp written.
                                                    UserPreferences.getInstance().setMembershipStampSyncedTimestamp(stampDetails.getUpdateDate());
                                                    UserPreferences.getInstance().setMembershipStampSyncedId(stampDetails.getId());
                                                }
                                                // Posted after every page that had items, full or
                                                // partial.
                                                EventBus.getDefault().post(new StampChangedEvent(null));
                                            } while (stamp.getItems().size()==10);
                                        } catch (IOException e) {
                                            // Messages starting with 404 or 401 skip the retry.
                                            // Other failures are logged as
                                            // getTenMembershipStampsFromUserAndTimestamp and
                                            // queued again.
                                            if (e.getMessage() == null || (!e.getMessage().startsWith("404") && !e.getMessage().startsWith("401"))) {
                                                Bundle bundle = new Bundle();
                                                bundle.putString("API", "MembershipApi");
                                                bundle.putString("Exception", e.getLocalizedMessage());
                                                bundle.putString("Function", "getTenMembershipStampsFromUserAndTimestamp");
                                                Telsarel.analytics.logEvent("Endpoint_Timeout_or_LocalDB_Issue", bundle);
                                                Constraints constraints = new Constraints.Builder()
                                                        .setRequiredNetworkType(NetworkType.CONNECTED)
                                                        .build();

                                                OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(MyListenableWorker.class)
                                                        .setInputData(BundleMapper.toData(extras))
                                                        .setInitialDelay(0, TimeUnit.SECONDS)
                                                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                                                        .setConstraints(constraints)
                                                        .build();

                                                // Queued with REPLACE under PullMembershipStamps, so
                                                // it never replaces a pending store or membership
                                                // pull.
                                                WorkManager
                                                        .getInstance(TaskUIService.this)
                                                        .enqueueUniqueWork("PullMembershipStamps", ExistingWorkPolicy.REPLACE, myWorkRequest);
                                            }
                                        }
                                    }
                                });
                            }

                            // Token failure: queued only when Play services is available, with no
                            // cap.
                            @Override
                            public void onError() {
                                if (ConnectionResult.SUCCESS == availability.isGooglePlayServicesAvailable(TaskUIService.this)) {
                                    Constraints constraints = new Constraints.Builder()
                                            .setRequiredNetworkType(NetworkType.CONNECTED)
                                            .build();

                                    OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(MyListenableWorker.class)
                                            .setInputData(BundleMapper.toData(extras))
                                            .setInitialDelay(0, TimeUnit.SECONDS)
                                            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                                            .setConstraints(constraints)
                                            .build();

                                    WorkManager
                                            .getInstance(TaskUIService.this)
                                            .enqueueUniqueWork("PullMembershipStamps", ExistingWorkPolicy.REPLACE, myWorkRequest);
                                }
                            }
                        });
                    } else {
                        // Offline: queued until a network connects, or logged as
                        // PlayServices_Not_Available when Play services is missing.
                        if (ConnectionResult.SUCCESS == availability.isGooglePlayServicesAvailable(this)) {
                            Constraints constraints = new Constraints.Builder()
                                    .setRequiredNetworkType(NetworkType.CONNECTED)
                                    .build();

                            OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(MyListenableWorker.class)
                                    .setInputData(BundleMapper.toData(extras))
                                    .setInitialDelay(0, TimeUnit.SECONDS)
                                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                                    .setConstraints(constraints)
                                    .build();

                            WorkManager
                                    .getInstance(this)
                                    .enqueueUniqueWork("PullMembershipStamps", ExistingWorkPolicy.REPLACE, myWorkRequest);
                        } else {
                            Bundle bundle1 = new Bundle();
                            bundle1.putString("Function", "PullMembershipStamps");
                            Telsarel.analytics.logEvent("PlayServices_Not_Available", bundle1);
                        }
                    }
                }else if(extras.getBoolean("PullMembershipRewards",false)){
                    // Received-rewards pull: vouchers are saved through saveRewardReceived, and
                    // BusinessChangedEvent with an empty string is posted as the refresh signal.
                    if (CheckInternetUtility.isConnected(this)) {
                        //Get authentication token to be used as bearer in the endpoints
                        AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                            @Override
                            public void onToken(final String token) {

                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        //Call the endpoint that returns the rewards received in the memberships since our last update.

                                        MembershipApi.MembershipApiBuilder builder = new MembershipApi.MembershipApiBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                                            @Override
                                            public void initialize(HttpRequest httpRequest) throws IOException {
                                                httpRequest.getHeaders().setAuthorization(token);
                                            }
                                        });

                                        // Built in one expression, with the same root URL and
                                        // Authorization header as the other membership clients.
                                        MembershipApi api = builder.setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();

                                        try {
                                            VoucherList voucherList;
                                            // Pages of 10 as before, driven by the
                                            // received-rewards checkpoint keys.
                                            do {
                                                // The two getter names differ: the id key is
                                                // RewardsReceivedSyncedId and the timestamp key is
                                                // RewardsSyncedTimestamp. They form one checkpoint
                                                // and must advance together, as the loop below does.
                                                voucherList = api.getMembershipRewards(UserPreferences.getInstance().getMembershipRewardsReceivedSyncedId(), UserPreferences.getInstance().getMembershipRewardsSyncedTimestamp()).execute();
                                                // No new vouchers: post BusinessChangedEvent and
                                                // return from run.
                                                if (voucherList == null || voucherList.getItems() == null) {
                                                    // Pull request is done, no more new data
                                                    EventBus.getDefault().post(new BusinessChangedEvent(""));
                                                    return;
                                                }
                                                for (Voucher voucher : voucherList.getItems()) {
                                                    // Each voucher is mapped with EntityMapper and
                                                    // saved. A -1 result means the write failed, and the
                                                    // IOException ends this run.
                                                    long couponID = MembershipDatabase.saveRewardReceived(EntityMapper.toRewardReceivedFromVoucher(voucher));
                                                    if (couponID == -1) {
                                                        throw new IOException("Did not manage to write update in the database");
                                                    }
                                                    // Timestamp and id come from the voucher itself, so
                                                    // the next request asks for vouchers after this one.
                                                    UserPreferences.getInstance().setMembershipRewardsSyncedTimestamp(voucher.getUpdateDate());
                                                    UserPreferences.getInstance().setMembershipRewardsReceivedSyncedId(voucher.getId());
                                                }
                                            // One BusinessChangedEvent per page that had items.
                                            EventBus.getDefault().post(new BusinessChangedEvent(""));
                                            } while (voucherList.getItems().size()==10);

                                        } catch (IOException e) {
                                            // Failures other than 404/401 are logged as
                                            // getTenMembershipRewardsReceivedFromUserAndTimestamp
                                            // and the job is queued under PullMembershipRewards.
                                            if (e.getMessage() == null || (!e.getMessage().startsWith("404") && !e.getMessage().startsWith("401"))) {
                                                Bundle bundle = new Bundle();
                                                bundle.putString("API", "MembershipApi");
                                                bundle.putString("Exception", e.getLocalizedMessage());
                                                bundle.putString("Function", "getTenMembershipRewardsReceivedFromUserAndTimestamp");
                                                Telsarel.analytics.logEvent("Endpoint_Timeout_or_LocalDB_Issue", bundle);
                                                Constraints constraints = new Constraints.Builder()
                                                        .setRequiredNetworkType(NetworkType.CONNECTED)
                                                        .build();

                                                OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(MyListenableWorker.class)
                                                        .setInputData(BundleMapper.toData(extras))
                                                        .setInitialDelay(0, TimeUnit.SECONDS)
                                                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                                                        .setConstraints(constraints)
                                                        .build();

                                                WorkManager
                                                        .getInstance(TaskUIService.this)
                                                        .enqueueUniqueWork("PullMembershipRewards", ExistingWorkPolicy.REPLACE, myWorkRequest);
                                            }
                                        }
                                    }
                                });
                            }

                            // Token failure path, queued only when Play services is available.
                            @Override
                            public void onError() {
                                if (ConnectionResult.SUCCESS == availability.isGooglePlayServicesAvailable(TaskUIService.this)) {
                                    Constraints constraints = new Constraints.Builder()
                                            .setRequiredNetworkType(NetworkType.CONNECTED)
                                            .build();

                                    OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(MyListenableWorker.class)
                                            .setInputData(BundleMapper.toData(extras))
                                            .setInitialDelay(0, TimeUnit.SECONDS)
                                            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                                            .setConstraints(constraints)
                                            .build();

                                    WorkManager
                                            .getInstance(TaskUIService.this)
                                            .enqueueUniqueWork("PullMembershipRewards", ExistingWorkPolicy.REPLACE, myWorkRequest);
                                }
                            }
                        });
                    } else {
                        // Offline path for the received-rewards pull.
                        if (ConnectionResult.SUCCESS == availability.isGooglePlayServicesAvailable(this)) {
                            Constraints constraints = new Constraints.Builder()
                                    .setRequiredNetworkType(NetworkType.CONNECTED)
                                    .build();

                            OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(MyListenableWorker.class)
                                    .setInputData(BundleMapper.toData(extras))
                                    .setInitialDelay(0, TimeUnit.SECONDS)
                                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                                    .setConstraints(constraints)
                                    .build();

                            WorkManager
                                    .getInstance(this)
                                    .enqueueUniqueWork("PullMembershipRewards", ExistingWorkPolicy.REPLACE, myWorkRequest);
                        } else {
                            Bundle bundle1 = new Bundle();
                            bundle1.putString("Function", "PullMembershipRewards");
                            Telsarel.analytics.logEvent("PlayServices_Not_Available", bundle1);
                        }
                    }
                }else if(extras.getBoolean("PullMembershipReferralRewards",false)){
                    // Referral-rewards pull: same voucher handling as the received-rewards pull,
                    // but it calls getReferralMembershipRewards and keeps its own checkpoint keys,
                    // so the two pulls page independently.
                    if (CheckInternetUtility.isConnected(this)) {
                        //Get authentication token to be used as bearer in the endpoints
                        AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                            @Override
                            public void onToken(final String token) {

                                AsyncTask.execute(new Runnable() {
                                    public void run() {
                                        //Call the endpoint that returns the referral rewards received since our last update.

                                        MembershipApi.MembershipApiBuilder builder = new MembershipApi.MembershipApiBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                                            @Override
                                            public void initialize(HttpRequest httpRequest) throws IOException {
                                                httpRequest.getHeaders().setAuthorization(token);
                                            }
                                        });

                                        MembershipApi api = builder.setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();

                                        try {
                                            VoucherList voucherList;
                                            do {
                                                // Reads the referral checkpoint, id first and
                                                // timestamp second.
                                                voucherList = api.getReferralMembershipRewards(UserPreferences.getInstance().getMembershipReferralRewardsSyncedId(), UserPreferences.getInstance().getMembershipReferralRewardsSyncedTimestamp()).execute();
                                                // A null page ends the job after a
                                                // BusinessChangedEvent.
                                                if (voucherList == null || voucherList.getItems() == null) {
                                                    // Pull request is done, no more new data
                                                    EventBus.getDefault().post(new BusinessChangedEvent(""));
                                                    return;
                                                }
                                                for (Voucher voucher : voucherList.getItems()) {
                                                    // Referral vouchers go through the same
                                                    // saveRewardReceived call as ordinary received
                                                    // rewards. In this code, only the separate
                                                    // checkpoint keys keep the two streams apart.
                                                    long couponID = MembershipDatabase.saveRewardReceived(EntityMapper.toRewardReceivedFromVoucher(voucher));
                                                    if (couponID == -1) {
                                                        throw new IOException("Did not manage to write update in the database");
                                                    }
                                                    // Advances only the referral checkpoint; the
                                                    // received-rewards checkpoint is untouched.
                                                    UserPreferences.getInstance().setMembershipReferralRewardsSyncedTimestamp(voucher.getUpdateDate());
                                                    UserPreferences.getInstance().setMembershipReferralRewardsSyncedId(voucher.getId());
                                                }
                                                EventBus.getDefault().post(new BusinessChangedEvent(""));
                                            } while (voucherList.getItems().size()==10);

                                        } catch (IOException e) {
                                            // Same 404/401 filter, logged as
                                            // getTenReferralMembershipRewardsReceivedFromUserAndTimestamp.
                                            if (e.getMessage() == null || (!e.getMessage().startsWith("404") && !e.getMessage().startsWith("401"))) {
                                                Bundle bundle = new Bundle();
                                                bundle.putString("API", "MembershipApi");
                                                bundle.putString("Exception", e.getLocalizedMessage());
                                                bundle.putString("Function", "getTenReferralMembershipRewardsReceivedFromUserAndTimestamp");
                                                Telsarel.analytics.logEvent("Endpoint_Timeout_or_LocalDB_Issue", bundle);
                                                Constraints constraints = new Constraints.Builder()
                                                        .setRequiredNetworkType(NetworkType.CONNECTED)
                                                        .build();

                                                OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(MyListenableWorker.class)
                                                        .setInputData(BundleMapper.toData(extras))
                                                        .setInitialDelay(0, TimeUnit.SECONDS)
                                                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                                                        .setConstraints(constraints)
                                                        .build();

                                                // Queued under PullMembershipReferralRewards, a
                                                // different name from PullMembershipRewards, so
                                                // neither retry replaces the other.
                                                WorkManager
                                                        .getInstance(TaskUIService.this)
                                                        .enqueueUniqueWork("PullMembershipReferralRewards", ExistingWorkPolicy.REPLACE, myWorkRequest);
                                            }
                                        }
                                    }
                                });
                            }

                            // Token failure path, queued only when Play services is available.
                            @Override
                            public void onError() {
                                if (ConnectionResult.SUCCESS == availability.isGooglePlayServicesAvailable(TaskUIService.this)) {
                                    Constraints constraints = new Constraints.Builder()
                                            .setRequiredNetworkType(NetworkType.CONNECTED)
                                            .build();

                                    OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(MyListenableWorker.class)
                                            .setInputData(BundleMapper.toData(extras))
                                            .setInitialDelay(0, TimeUnit.SECONDS)
                                            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                                            .setConstraints(constraints)
                                            .build();

                                    WorkManager
                                            .getInstance(TaskUIService.this)
                                            .enqueueUniqueWork("PullMembershipReferralRewards", ExistingWorkPolicy.REPLACE, myWorkRequest);
                                }
                            }
                        });
                    } else {
                        // Offline path for the referral pull.
                        if (ConnectionResult.SUCCESS == availability.isGooglePlayServicesAvailable(this)) {
                            Constraints constraints = new Constraints.Builder()
                                    .setRequiredNetworkType(NetworkType.CONNECTED)
                                    .build();

                            OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(MyListenableWorker.class)
                                    .setInputData(BundleMapper.toData(extras))
                                    .setInitialDelay(0, TimeUnit.SECONDS)
                                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                                    .setConstraints(constraints)
                                    .build();

                            WorkManager
                                    .getInstance(this)
                                    .enqueueUniqueWork("PullMembershipReferralRewards", ExistingWorkPolicy.REPLACE, myWorkRequest);
                        } else {
                            Bundle bundle1 = new Bundle();
                            bundle1.putString("Function", "PullMembershipReferralRewards");
                            Telsarel.analytics.logEvent("PlayServices_Not_Available", bundle1);
                        }
                    }
                }else if(extras.getBoolean("PullBusinessRewards",false)){
                    // Business rewards pull: uses the business ApiClient and saveReward. Unlike
                    // the other pulls, it retries on every IOException, including 404 and 401.
                    if (CheckInternetUtility.isConnected(this)) {
                        //Get authentication token to be used as bearer in the endpoints
                        AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                            @Override
                            public void onToken(final String token) {

                                AsyncTask.execute(new Runnable() {
                                    public void run() {
                                        //Call the endpoint that returns the business rewards since our last update.

                                        app.businessapi.ApiClient.ApiClientBuilder builder = new app.businessapi.ApiClient.ApiClientBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                                            // The same bearer-token initializer, attached to a
                                            // different client class.
                                            @Override
                                            public void initialize(HttpRequest httpRequest) throws IOException {
                                                httpRequest.getHeaders().setAuthorization(token);
                                            }
                                        });

                                        // Client from the business API package, built against the
                                        // same root URL as the membership clients.
                                        app.businessapi.ApiClient api = builder.setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();

                                        try {
                                            RewardListResponse rewardListResponse;
                                            do {
                                                // Paged by the point-system rewards checkpoint, id
                                                // first and timestamp second.
                                                rewardListResponse = api.membershipRewardPointsBySynced(UserPreferences.getInstance().getPointSystemMembershipRewardsSyncedId(), UserPreferences.getInstance().getPointSystemMembershipRewardsSyncedTimestamp()).execute();
                                                // A null page posts BusinessChangedEvent and returns
                                                // from run.
                                                if (rewardListResponse == null || rewardListResponse.getItems() == null) {
                                                    // Pull request is done, no more new data
                                                    EventBus.getDefault().post(new BusinessChangedEvent(""));
                                                    return;
                                                }
                                                for (RewardItem rewardItem : rewardListResponse.getItems()) {
                                                    // saveReward returns -1 on failure, which is raised
                                                    // as an IOException.
                                                    long linkID = MembershipDatabase.saveReward(EntityMapper.toRewardFromItem(rewardItem));
                                                    if (linkID == -1) {
                                                        throw new IOException("Did not manage to write update in the database");
                                                    }
                                                    // The checkpoint follows the last reward item saved.
                                                    UserPreferences.getInstance().setPointSystemMembershipRewardsSyncedTimestamp(rewardItem.getUpdateDate());
                                                    UserPreferences.getInstance().setPointSystemMembershipRewardsSyncedId(rewardItem.getId());
                                                }
                                                EventBus.getDefault().post(new BusinessChangedEvent(""));
                                            } while (rewardListResponse.getItems().size() == 10);
                                        } catch (IOException e) {
                                            // No 404/401 filter here: every failure is logged with
                                            // API BusinessApi and the job is queued again.
                                            Bundle bundle = new Bundle();
                                            bundle.putString("API", "BusinessApi");
                                            bundle.putString("Exception", e.getLocalizedMessage());
                                            bundle.putString("Function", "getBusinessRewardsForBusiness");
                                            Telsarel.analytics.logEvent("Endpoint_Timeout_or_LocalDB_Issue", bundle);
                                            Constraints constraints = new Constraints.Builder()
                                                    .setRequiredNetworkType(NetworkType.CONNECTED)
                                                    .build();

                                            OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(MyListenableWorker.class)
                                                    .setInputData(BundleMapper.toData(extras))
                                                    .setInitialDelay(0, TimeUnit.SECONDS)
                                                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                                                    .setConstraints(constraints)
                                                    .build();

                                            // Queued with REPLACE under PullBusinessRewards.
                                            WorkManager
                                                    .getInstance(TaskUIService.this)
                                                    .enqueueUniqueWork("PullBusinessRewards", ExistingWorkPolicy.REPLACE, myWorkRequest);
                                        }
                                    }
                                });
                            }

                            // Token failure path, queued only when Play services is available.
                            @Override
                            public void onError() {
                                if (ConnectionResult.SUCCESS == availability.isGooglePlayServicesAvailable(TaskUIService.this)) {
                                    Constraints constraints = new Constraints.Builder()
                                            .setRequiredNetworkType(NetworkType.CONNECTED)
                                            .build();

                                    OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(MyListenableWorker.class)
                                            .setInputData(BundleMapper.toData(extras))
                                            .setInitialDelay(0, TimeUnit.SECONDS)
                                            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                                            .setConstraints(constraints)
                                            .build();

                                    WorkManager
                                            .getInstance(TaskUIService.this)
                                            .enqueueUniqueWork("PullBusinessRewards", ExistingWorkPolicy.REPLACE, myWorkRequest);
                                }
                            }
                        });
                    } else {
                        // Offline path for the business rewards pull.
                        if (ConnectionResult.SUCCESS == availability.isGooglePlayServicesAvailable(this)) {
                            Constraints constraints = new Constraints.Builder()
                                    .setRequiredNetworkType(NetworkType.CONNECTED)
                                    .build();

                            OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(MyListenableWorker.class)
                                    .setInputData(BundleMapper.toData(extras))
                                    .setInitialDelay(0, TimeUnit.SECONDS)
                                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                                    .setConstraints(constraints)
                                    .build();

                            WorkManager
                                    .getInstance(this)
                                    .enqueueUniqueWork("PullBusinessRewards", ExistingWorkPolicy.REPLACE, myWorkRequest);
                        } else {
                            Bundle bundle1 = new Bundle();
                            bundle1.putString("Function", "PullBusinessRewards");
                            Telsarel.analytics.logEvent("PlayServices_Not_Available", bundle1);
                        }
                    }
                }else if(extras.getBoolean("RegisterGCMToken",false)){
                    // Device registration: sends the messaging token from the Token extra to the
                    // device-info endpoint and stores the token the backend returns.
                    if (CheckInternetUtility.isConnected(this)) {
                        //Get authentication token to be used as bearer in the Endpoints requests
                        AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                            @Override
                            public void onToken(final String token) {
                                AsyncTask.execute(new Runnable() {
                                    public void run() {

                                        // Device-info client, using the same Authorization
                                        // handling as the membership clients.
                                        UserDeviceInfoApi.UserDeviceInfoApiBuilder builder = new UserDeviceInfoApi.UserDeviceInfoApiBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                                            @Override
                                            public void initialize(HttpRequest httpRequest) throws IOException {
                                                httpRequest.getHeaders().setAuthorization(token);
                                            }
                                        });

                                        UserDeviceInfoApi api = builder
                                                .setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl)
                                                .build();
                                        // Pass appropriate values to UserDeviceInfo:
                                        UserDeviceInfo device = new UserDeviceInfo();
                                        // URLEncoder.encode can throw
                                        // UnsupportedEncodingException, a subtype of IOException,
                                        // so the catch below handles it like a network failure.
                                        try {
                                            // The device name is the manufacturer and product
                                            // joined by a space and URL-encoded, so the space
                                            // becomes a plus: MAKER and model42 are sent as
                                            // MAKER+model42. Platform is the constant 0, and the
                                            // token is taken unchanged from the Token extra.
                                            UserDeviceInfo response = api.insertUserDeviceInfo(device.setToken(extras.getString("Token"))
                                                    .setPlatform(0)
                                                    .setDeviceName(URLEncoder.encode(Build.MANUFACTURER + " " + Build.PRODUCT, "UTF-8"))).execute();
                                            // On success remember the token registered in the backend.
                                            if (response != null) {
                                                // A null response leaves the stored id unchanged.
                                                // Otherwise the token from the response, not the one
                                                // sent, is saved.
                                                UserPreferences.getInstance().setFirebaseMessagingId(response.getToken());
                                            }

                                        } catch (IOException e) {
                                            // Messages starting with 404 or 401 end the job. Other
                                            // failures are logged under Endpoint_Timeout and
                                            // queued with the same Token extra.
                                            if (e.getMessage() == null || (!e.getMessage().startsWith("404") && !e.getMessage().startsWith("401"))) {
                                                Bundle bundle = new Bundle();
                                                bundle.putString("API", "UserDeviceInfoApi");
                                                bundle.putString("Exception", e.getLocalizedMessage());
                                                bundle.putString("Function", "insertUserDeviceInfo");
                                                Telsarel.analytics.logEvent("Endpoint_Timeout", bundle);
                                                Constraints constraints = new Constraints.Builder()
                                                        .setRequiredNetworkType(NetworkType.CONNECTED)
                                                        .build();

                                                OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(MyListenableWorker.class)
                                                        .setInputData(BundleMapper.toData(extras))
                                                        .setInitialDelay(0, TimeUnit.SECONDS)
                                                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                                                        .setConstraints(constraints)
                                                        .build();

                                                // REPLACE keeps only the newest pending
                                                // registration, and its extras carry the most recent
                                                // Token.
                                                WorkManager
                                                        .getInstance(TaskUIService.this)
                                                        .enqueueUniqueWork("RegisterGCMToken", ExistingWorkPolicy.REPLACE, myWorkRequest);
                                            }
                                        }
                                    }
                                });
                            }

                            // Token failure path, queued only when Play services is available.
                            @Override
                            public void onError() {
                                if (ConnectionResult.SUCCESS == availability.isGooglePlayServicesAvailable(TaskUIService.this)) {
                                    Constraints constraints = new Constraints.Builder()
                                            .setRequiredNetworkType(NetworkType.CONNECTED)
                                            .build();

                                    OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(MyListenableWorker.class)
                                            .setInputData(BundleMapper.toData(extras))
                                            .setInitialDelay(0, TimeUnit.SECONDS)
                                            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                                            .setConstraints(constraints)
                                            .build();

                                    WorkManager
                                            .getInstance(TaskUIService.this)
                                            .enqueueUniqueWork("RegisterGCMToken", ExistingWorkPolicy.REPLACE, myWorkRequest);
                                }
                            }
                        });
                    } else {
                        // Offline path for registration; the Token extra travels with the queued
                        // work.
                        if (ConnectionResult.SUCCESS == availability.isGooglePlayServicesAvailable(this)) {
                            Constraints constraints = new Constraints.Builder()
                                    .setRequiredNetworkType(NetworkType.CONNECTED)
                                    .build();

                            OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(MyListenableWorker.class)
                                    .setInputData(BundleMapper.toData(extras))
                                    .setInitialDelay(0, TimeUnit.SECONDS)
                                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                                    .setConstraints(constraints)
                                    .build();

                            WorkManager
                                    .getInstance(this)
                                    .enqueueUniqueWork("RegisterGCMToken", ExistingWorkPolicy.REPLACE, myWorkRequest);
                        } else {
                            Bundle bundle1 = new Bundle();
                            bundle1.putString("Function", "RegisterGCMToken");
                            Telsarel.analytics.logEvent("PlayServices_Not_Available", bundle1);
                        }
                    }
                }else if(extras.getBoolean("MembershipTransaction",false)){
                    // Transaction push: sends each locally dirty transaction to the backend one
                    // row at a time and updates the local membership from each response. After the
                    // loop it starts three reward pulls.
                    if (CheckInternetUtility.isConnected(this)) {
                        //Get authentication token to be used as bearer in the Endpoints requests
                        AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                            @Override
                            public void onToken(final String token) {
                                AsyncTask.execute(new Runnable() {
                                    public void run() {
                                        // Dirty rows are selected by the current user's uid.
                                        String currentUser=FirebaseAuth.getInstance().getCurrentUser().getUid();
                                        // The cursor is closed at the end of run on both the empty
                                        // and the non-empty path.
                                        final Cursor cursor = MembershipDatabase.getDirtyTransactions(currentUser);
                                        // With no dirty rows, nothing is sent, no events are
                                        // posted and the reward pulls are not started.
                                        if (cursor.getCount() > 0) {
                                            // One client is shared by all rows of this run.
                                            ApiClient.ApiClientBuilder builder = new ApiClient.ApiClientBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                                                @Override
                                                public void initialize(HttpRequest httpRequest) throws IOException {
                                                    httpRequest.getHeaders().setAuthorization(token);
                                                }
                                            });

                                            ApiClient api = builder
                                                    .setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl)
                                                    .build();

                                            // Send every dirty transaction; status 1 pending, 2 approved, 3 rejected, 4 expired.
                                            while (cursor.moveToNext()) {
                                                // Each row has its own try, so a failed row is
                                                // logged and requeued while the loop moves on to the
                                                // next row.
                                                try {
                                                    // All four request objects are created for every
                                                    // row, but only those that match the row's type are
                                                    // filled and sent.
                                                    PointsRequest body = new PointsRequest();
                                                    OtqrStampRequest stampRequest = new OtqrStampRequest();
                                                    EchossData echossData = new EchossData();
                                                    StampRequest requestStampsByStore = new StampRequest();
                                                    // Column 10 holds the transaction type. Points_QR
                                                    // and Stamps_QR select the QR endpoints, and any
                                                    // other value is sent as a physical stamp with
                                                    // Echoss data.
                                                    if (cursor.getString(10).equals("Points_QR")) {
                                                        // Points request fields come from fixed columns: 2
                                                        // business id, 1 transaction UUID, 6 points, 16
                                                        // device id, 17 counter, 18 hmac.
                                                        body.setBusinessID(cursor.getLong(2));
                                                        body.setMemTransactionUUID(cursor.getString(1));
                                                        body.setPoints(cursor.getLong(6));
                                                        body.setOtqrDeviceID(cursor.getLong(16));
                                                        body.setCounter(cursor.getString(17));
                                                        body.setHmac(cursor.getString(18));

                                                        // insertPointsQr returns the updated membership
                                                        // transaction.
                                                        MembershipTransaction response = api.insertPointsQr(body).execute();
                                                        // A null response writes nothing locally and posts
                                                        // no event for this row.
                                                        if (response != null) {

                                                            // updateMembership receives the response, the
                                                            // business id as a string and column 3. A false
                                                            // result is raised as an exception so the row takes
                                                            // the retry path.
                                                            if (MembershipDatabase.updateMembership(response, String.valueOf(cursor.getLong(2)), cursor.getString(3))) {
                                                                if (response.getStatus() == 1) {
                                                                    EventBus.getDefault().post(new PendingTransactionEvent(cursor.getLong(2)));
                                                                } else if (response.getStatus() == 2) {
                                                                    EventBus.getDefault().post(new ApprovedTransactionEvent(cursor.getLong(2)));
                                                                } else if (response.getStatus() == 3) {
                                                                    EventBus.getDefault().post(new RejectedTransactionEvent(cursor.getLong(2)));
                                                                } else if (response.getStatus() == 4) {
                                                                    EventBus.getDefault().post(new ExpiredTransactionEvent(cursor.getLong(2)));
                                                                }
                                                            } else {
                                                                // Thrown inside the row's try, so the catch below
                                                                // logs it and queues MembershipTransaction.
                                                                throw new Exception("Did not manage to update local transactions");
                                                            }

                                                        }
                                                    } else if (cursor.getString(10).equals("Stamps_QR")) {
                                                        // The stamp QR request uses the same columns as
                                                        // points, except that the count is read as an int
                                                        // from column 5.
                                                        stampRequest.setBusinessID(cursor.getLong(2));
                                                        stampRequest.setMemTransactionUUID(cursor.getString(1));
                                                        stampRequest.setStamps(cursor.getInt(5));
                                                        stampRequest.setOtqrDeviceID(cursor.getLong(16));
                                                        stampRequest.setCounter(cursor.getString(17));
                                                        stampRequest.setHmac(cursor.getString(18));

                                                        // insertStampsQr returns a TransactionResponse,
                                                        // which carries the reward count and the nested
                                                        // membership transaction.
                                                        TransactionResponse response = api.insertStampsQr(stampRequest).execute();
                                                        if (response != null) {
                                                            // NewRewardEvent is posted whenever the
                                                            // response reports a reward above zero, before and
                                                            // independent of the local update.
                                                            if(response.getRewarded()>0){
                                                                EventBus.getDefault().post(new NewRewardEvent(cursor.getLong(2)));
                                                            }
                                                            // updateMembershipWithRewards receives the full
                                                            // response, including its reward data. A false
                                                            // result is raised as an exception.
                                                            if (MembershipDatabase.updateMembershipWithRewards(response, String.valueOf(cursor.getLong(2)), cursor.getString(3))) {
                                                                // For QR stamps, status 1 posts
                                                                // PendingTransactionEvent, 2 posts
                                                                // ApprovedStampEvent and 4 posts ExpiredStampEvent,
                                                                // rather than the approved and expired events used
                                                                // for points.
                                                                if (response.getStatus() == 1) {
                                                                    EventBus.getDefault().post(new PendingTransactionEvent(cursor.getLong(2)));
                                                                } else if (response.getStatus() == 2) {
                                                                    EventBus.getDefault().post(new ApprovedStampEvent(cursor.getLong(2)));
                                                                } else if (response.getStatus() == 4) {
                                                                    EventBus.getDefault().post(new ExpiredStampEvent(cursor.getLong(2)));
                                                                } else if (response.getMembershipTransaction().getStatus() == 3 && response.getStatus() == 3) {
                                                                    // Rejection is reported only when both the response
                                                                    // status and its nested transaction status are 3.
                                                                    // Other combinations post no status event.
                                                                    EventBus.getDefault().post(new RejectedTransactionEvent(cursor.getLong(2)));

                                                                }
                                                            } else {
                                                                throw new Exception("Did not manage to update local transactions");
                                                            }

                                                        }
                                                    } else {
                                                        // Physical stamp: the Echoss fields come from
                                                        // columns 12 to 15, in the order s, p, c, version.
                                                        echossData.setS(cursor.getString(12));
                                                        echossData.setP(cursor.getString(13));
                                                        echossData.setC(cursor.getString(14));
                                                        echossData.setUid("AA");
                                                        echossData.setVersion(cursor.getString(15));
                                                        // Business id, UUID and stamp count use the same
                                                        // columns as the QR requests.
                                                        requestStampsByStore.setBusinessID(cursor.getLong(2));
                                                        requestStampsByStore.setMemTransactionUUID(cursor.getString(1));
                                                        requestStampsByStore.setStamps(cursor.getInt(5));
                                                        requestStampsByStore.setEchossData(echossData);
                                                        // Store id from column 9 is sent only on the
                                                        // physical request.
                                                        requestStampsByStore.setStoreID(cursor.getLong(9));

                                                        // Physical stamps go to insertStampsPhysical.
                                                        TransactionResponse response = api.insertStampsPhysical(requestStampsByStore).execute();

                                                        if (response != null) {
                                                            // Reward event, posted before the local update, as
                                                            // for QR stamps.
                                                            if(response.getRewarded()>0){
                                                                EventBus.getDefault().post(new NewRewardEvent(cursor.getLong(2)));
                                                            }
                                                            if (MembershipDatabase.updateMembershipWithRewards(response, String.valueOf(cursor.getLong(2)), cursor.getString(3))) {
                                                                // Only rejection is signalled here, read from the
                                                                // nested transaction status. Pending, approved or
                                                                // expired physical stamps post no status event.
                                                                if (response.getMembershipTransaction().getStatus() == 3) {
                                                                    EventBus.getDefault().post(new RejectedTransactionEvent(cursor.getLong(2)));

                                                                }
                                                            } else {
                                                                throw new Exception("Did not manage to update local transactions");
                                                            }
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    // Catches Exception, not just IOException, so a
                                                    // failed local update or a runtime error on one row
                                                    // is also logged and requeued, unless its message
                                                    // starts with 404 or 401.
                                                    if (e.getMessage() == null || (!e.getMessage().startsWith("404") && !e.getMessage().startsWith("401"))) {
                                                        Bundle bundle = new Bundle();
                                                        bundle.putString("API", "MembershipTransactionApi");
                                                        bundle.putString("Exception", e.getLocalizedMessage());
                                                        bundle.putString("Function", "insertTransaction");
                                                        Telsarel.analytics.logEvent("Endpoint_Timeout_or_LocalDB_Issue", bundle);
                                                        Constraints constraints = new Constraints.Builder()
                                                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                                                .build();

                                                        OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(MyListenableWorker.class)
                                                                .setInputData(BundleMapper.toData(extras))
                                                                .setInitialDelay(0, TimeUnit.SECONDS)
                                                                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                                                                .setConstraints(constraints)
                                                                .build();

                                                        // With REPLACE under MembershipTransaction, several
                                                        // failing rows in one run leave a single queued
                                                        // retry.
                                                        WorkManager
                                                                .getInstance(TaskUIService.this)
                                                                .enqueueUniqueWork("MembershipTransaction", ExistingWorkPolicy.REPLACE, myWorkRequest);
                                                    }
                                                }
                                            }
                                            // Posted once after all rows, whatever their outcome.
                                            EventBus.getDefault().post(new PointsChangedEvent());
                                            // Pull the rewards that the sent transactions may have granted.
                                            Intent intent1 = new Intent(TaskUIService.this, TaskUIService.class);
                                            // Each reward pull is started as a separate intent
                                            // carrying one flag, because onHandleIntent runs only
                                            // the first flag it finds.
                                            intent1.putExtra("PullMembershipRewards", true);
                                            startService(intent1);

                                            Intent intent2 = new Intent(TaskUIService.this, TaskUIService.class);
                                            intent2.putExtra("PullMembershipReferralRewards", true);
                                            // Second intent, for the referral pull, which keeps
                                            // its own checkpoint.
                                            startService(intent2);

                                            Intent intent3 = new Intent(TaskUIService.this, TaskUIService.class);
                                            intent3.putExtra("PullBusinessRewards", true);
                                            // Third intent, for the business rewards pull. The
                                            // order here is only the order in which the intents
                                            // are started.
                                            startService(intent3);

                                        }
                                        // Reached on both the empty and the non-empty path. The
                                        // isClosed check avoids closing twice.
                                        if(!cursor.isClosed()){
                                            cursor.close();
                                        }
                                    }
                                });
                            }

                            // Token failure path: the whole push is queued only when Play services
                            // is available.
                            @Override
                            public void onError() {
                                if (ConnectionResult.SUCCESS == availability.isGooglePlayServicesAvailable(TaskUIService.this)) {
                                    Constraints constraints = new Constraints.Builder()
                                            .setRequiredNetworkType(NetworkType.CONNECTED)
                                            .build();

                                    OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(MyListenableWorker.class)
                                            .setInputData(BundleMapper.toData(extras))
                                            .setInitialDelay(0, TimeUnit.SECONDS)
                                            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                                            .setConstraints(constraints)
                                            .build();

                                    WorkManager
                                            .getInstance(TaskUIService.this)
                                            .enqueueUniqueWork("MembershipTransaction", ExistingWorkPolicy.REPLACE, myWorkRequest);
                                }
                            }
                        });
                    } else {
                        // Offline path for the transaction push; the dirty rows stay in the
                        // database for the queued run.
                        if (ConnectionResult.SUCCESS == availability.isGooglePlayServicesAvailable(this)) {
                            Constraints constraints = new Constraints.Builder()
                                    .setRequiredNetworkType(NetworkType.CONNECTED)
                                    .build();

                            OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(MyListenableWorker.class)
                                    .setInputData(BundleMapper.toData(extras))
                                    .setInitialDelay(0, TimeUnit.SECONDS)
                                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                                    .setConstraints(constraints)
                                    .build();

                            WorkManager
                                    .getInstance(this)
                                    .enqueueUniqueWork("MembershipTransaction", ExistingWorkPolicy.REPLACE, myWorkRequest);
                        } else {
                            Bundle bundle1 = new Bundle();
                            bundle1.putString("Function", "MembershipTransaction");
                            Telsarel.analytics.logEvent("PlayServices_Not_Available", bundle1);
                        }
                    }
                }else if(extras.getBoolean("SendMembershipChanges",false)){
                    // Membership push: reports each locally unsynced membership to the backend and
                    // marks it synced from the response.
                    if (CheckInternetUtility.isConnected(this)) {
                        //Get authentication token to be used as bearer in membership endpoint requests
                        AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                            @Override
                            public void onToken(final String token) {
                                AsyncTask.execute(new Runnable() {
                                    public void run() {
                                        // Uid used to select the unsynced rows. It is read again
                                        // for each row when the status is marked.
                                        String currentUser=FirebaseAuth.getInstance().getCurrentUser().getUid();

                                        // Rows come from getUnsyncedMemberships for this uid, and
                                        // the cursor is closed at the end of run.
                                        final Cursor cursor = MembershipDatabase.getUnsyncedMemberships(currentUser);
                                        // With nothing to send, no client is built, no request is
                                        // made and no event is posted.
                                        if (cursor.getCount() > 0) {
                                            MembershipApi.MembershipApiBuilder builder = new MembershipApi.MembershipApiBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), new HttpRequestInitializer() {
                                                @Override
                                                public void initialize(HttpRequest httpRequest) throws IOException {
                                                    httpRequest.getHeaders().setAuthorization(token);
                                                }
                                            });

                                            MembershipApi api = builder
                                                    .setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl)
                                                    .build();

                                                // Rows are sent one at a time; a failure on one row
                                                // does not stop the later rows.
                                                while (cursor.moveToNext()) {
                                                    try{
                                                        // Sends column 17 as a long and column 2 as an int
                                                        // to addOrReactivateMembership. The local status is
                                                        // then set to 1 for the current user, using the
                                                        // business id from the returned membership rather
                                                        // than from the cursor.
                                                        MembershipDatabase.updateMembershipStatus(api.addOrReactivateMembership(cursor.getLong(17), cursor.getInt(2)).execute().getMembership().getBusinessDTO().getId(),FirebaseAuth.getInstance().getCurrentUser().getUid(),1);
                                                    }catch (IOException e) {
                                                        // Messages starting with 404 or 401 are skipped.
                                                        // Other IOExceptions are logged as
                                                        // insertOrUpdateMembership and queue
                                                        // SendMembershipChanges again.
                                                        if (e.getMessage() == null || (!e.getMessage().startsWith("404") && !e.getMessage().startsWith("401"))) {
                                                            Bundle bundle = new Bundle();
                                                            bundle.putString("API", "MembershipApi");
                                                            bundle.putString("Exception", e.getLocalizedMessage());
                                                            bundle.putString("Function", "insertOrUpdateMembership");
                                                            Telsarel.analytics.logEvent("Endpoint_Timeout_or_LocalDB_Issue", bundle);
                                                            Constraints constraints = new Constraints.Builder()
                                                                    .setRequiredNetworkType(NetworkType.CONNECTED)
                                                                    .build();

                                                            OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(MyListenableWorker.class)
                                                                    .setInputData(BundleMapper.toData(extras))
                                                                    .setInitialDelay(0, TimeUnit.SECONDS)
                                                                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                                                                    .setConstraints(constraints)
                                                                    .build();

                                                            WorkManager
                                                                    .getInstance(TaskUIService.this)
                                                                    .enqueueUniqueWork("SendMembershipChanges", ExistingWorkPolicy.REPLACE, myWorkRequest);
                                                        }
                                                    }
                                                }
                                            // Posted once after the loop, with a null argument.
                                            EventBus.getDefault().post(new MembershipChangedEvent(null));
                                        }
                                        // Closed on both the empty and the non-empty path.
                                        if(!cursor.isClosed()){
                                            cursor.close();
                                        }
                                    }
                                });
                            }

                            // Token failure path, queued only when Play services is available.
                            @Override
                            public void onError() {
                                if (ConnectionResult.SUCCESS == availability.isGooglePlayServicesAvailable(TaskUIService.this)) {
                                    Constraints constraints = new Constraints.Builder()
                                            .setRequiredNetworkType(NetworkType.CONNECTED)
                                            .build();

                                    OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(MyListenableWorker.class)
                                            .setInputData(BundleMapper.toData(extras))
                                            .setInitialDelay(0, TimeUnit.SECONDS)
                                            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                                            .setConstraints(constraints)
                                            .build();

                                    WorkManager
                                            .getInstance(TaskUIService.this)
                                            .enqueueUniqueWork("SendMembershipChanges", ExistingWorkPolicy.REPLACE, myWorkRequest);
                                }
                            }
                        });
                    } else {
                        // Offline path for the membership push.
                        if (ConnectionResult.SUCCESS == availability.isGooglePlayServicesAvailable(this)) {
                            Constraints constraints = new Constraints.Builder()
                                    .setRequiredNetworkType(NetworkType.CONNECTED)
                                    .build();

                            OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(MyListenableWorker.class)
                                    .setInputData(BundleMapper.toData(extras))
                                    .setInitialDelay(0, TimeUnit.SECONDS)
                                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                                    .setConstraints(constraints)
                                    .build();

                            WorkManager
                                    .getInstance(this)
                                    .enqueueUniqueWork("SendMembershipChanges", ExistingWorkPolicy.REPLACE, myWorkRequest);
                        } else {
                            Bundle bundle1 = new Bundle();
                            bundle1.putString("Function", "SendMembershipChanges");
                            Telsarel.analytics.logEvent("PlayServices_Not_Available", bundle1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the two fields onHandleIntent reads, after the superclass setup.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        auth = FirebaseAuth.getInstance();
        availability = GoogleApiAvailability.getInstance();
    }

    /**
     * Passes the fixed name TaskUIService to the UIIntentService constructor.
     */
    public TaskUIService() {
        super("TaskUIService");
    }

    /**
     * Only calls the superclass; no fields are cleared here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
