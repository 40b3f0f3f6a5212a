/*
 * Shows one business's stamp card and lets the user earn a stamp by pressing a five-point physical
 * stamp on the screen, then animates the slots, the gift button and the extras panel around that.
 * The extras Bundle from the launching intent acts as the shared card model: CardRefreshTask
 * rewrites it from the database and redraws, while onStampSubmitted raises its unsynced count
 * before StampSubmitTask saves the transaction. A press is normalized by computeStampPoints,
 * turned by rotateStamps and compared by matchesStamps against each loaded pattern. onCreate must
 * assign the views before the bind methods run, and StampsLoadTask must have filled stamps before
 * a press can be matched. EventBus events and fragment callbacks trigger card reloads and open or
 * close the panel through constraint-set transitions.
 */
package com.telsarel.telsarel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.transition.ArcMotion;
import androidx.transition.AutoTransition;
import androidx.transition.Scene;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import app.data.MembershipDatabase;
import app.data.Stamp;
import app.data.StampCard;
import app.data.StampTransaction;
import app.mapper.Coordinates;

import events.BusinessChangedEvent;
import events.PointsChangedEvent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;
import com.telsarel.telsarel.stampLib.ErrorCode;
import com.telsarel.telsarel.stampLib.TelsarelStampView;
import com.telsarel.telsarel.utilities.TaskUIService;

import listeners.NotificationListener;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Every listener interface is implemented here, so the panel fragments and the stamp view call
 * straight back into this activity, which keeps the card state in extras.
 */
public class Membership2 extends AppCompatActivity implements BusinessExtrasFragment.FragmentListener, StampScanCallbacks.ScanListener, TelsarelStampView.TelsarelStampListener, NotificationSettingsFragment.OnLimitChangedListener, ClaimRewardFragment.OnClaimListener, NotificationListener {
    /**
     * Card model for the whole screen, read by nearly every method; CardRefreshTask and
     * onStampSubmitted write into it, so its keys must match the ones the bind methods read.
     */
    public Bundle extras;
    TelsarelStampView stampView;
    /**
     * Stamp patterns for this business, null until StampsLoadTask succeeds; onStampSubmitted walks
     * them in order and stops at the first pattern that matches.
     */
    List<Stamp> stamps;
    /**
     * The dialog most recently created by any show method; dismissListener dismisses whatever this
     * field holds at click time.
     */
    Dialog dialog;
    /**
     * Overlay that the circular reveal in updateStampAnimation shrinks onto the slot that just
     * changed.
     */
    ImageView revealImage;
    ImageView extrasButton;
    ImageView giftButton;
    ImageView groupButton;
    TextView extrasHeader;
    ConstraintLayout actionsCard;
    /**
     * Set on each matched stamp to feedback_last_date plus business_feedback_frequency; the
     * feedback prompt appears only once currentTime is after it.
     */
    private Calendar feedbackDeadline;
    /**
     * Time of the latest matched stamp, compared with feedbackDeadline.
     */
    private Calendar currentTime;
    boolean expiredGiftShown = false;
    /**
     * Cross-fades the extras button between the plus and close drawables; startTransition runs
     * when the panel opens and reverseTransition when it closes, so the two calls must stay paired
     * or the icon shows the wrong state.
     */
    TransitionDrawable plusCloseIcon;
    /**
     * Start radius of the reveal, set in updateStampAnimation to the overlay's diagonal; for a
     * 1080 by 1920 overlay that is about 2203 px, so the circle begins by covering the whole view.
     */
    int revealRadius = 0;
    /**
     * End radius of the reveal; at 0 the circle closes to a point at the slot centre.
     */
    int revealStartRadius = 0;
    /**
     * True while the extras or claim fragment fills the panel; the gift, extras and back handlers
     * all branch on it.
     */
    Boolean extrasOpen = false;
    /**
     * Result of the availability check in bindGiftButton; the gift click opens the claim fragment
     * only when true and shows a toast otherwise.
     */
    Boolean giftAvailable = false;
    /**
     * Back mode, set by popBackStack; while true the gift button acts as a back arrow that pops
     * the fragment stacked inside the panel.
     */
    Boolean showingBack = false;
    /**
     * Set by bindGroupButton; the open and close animations touch groupButton only when true.
     */
    Boolean hasGroup = false;
    /**
     * Set only by showStampLimit; while true onStampSubmitted rejects every press with a toast and
     * no matching is done.
     */
    Boolean stampLimitReached = false;
    /**
     * Stamps matched on this screen, compared with pointsChangedCount so a slot keeps its loading
     * spinner until as many PointsChangedEvents have arrived; two local stamps against one event
     * still count as unconfirmed.
     */
    int localStampsAdded = 0;
    /**
     * Number of PointsChangedEvents received since onCreate, each treated as one confirmed stamp.
     */
    int pointsChangedCount = 0;
    /**
     * The five points of the pattern currently tested, reloaded for each pattern in
     * onStampSubmitted and read from the field by rotateStamps and matchesStamps.
     */
    List<Coordinates> targetCoords = new ArrayList<>(5);
    /**
     * Pattern scale plus the running centroid of the press; computeStampPoints adds into the
     * centroid fields, so both must be 0 before each call.
     */
    private Double scaleLength = 0d, centroidX = 0d, centroidY = 0d;
    /**
     * Per-point and summed distance limits of the current pattern, scaled in matchesStamps by
     * scale and density.
     */
    private Double pointTolerance = 0d, totalTolerance = 0d;
    /**
     * Set when a rotation of the press matches a pattern; it ends the pattern loop and is reset
     * after the transaction is submitted.
     */
    boolean stamped = false;
    /**
     * Store id of the pattern being tried, which after a match is the matched one; it becomes the
     * last StampSubmitTask parameter, and is -1 before any pattern is tried.
     */
    Long rewardId = -1L;
    /**
     * Screen density from onCreate; above 3 it widens the tolerances in matchesStamps.
     */
    float displayDensity = 1;
    /**
     * Created with the activity on the main thread, so posted runnables run where views may be
     * changed; it drives the alternating stamp animation, and its queue is cleared before each
     * press and in onDestroy.
     */
    Handler handler = new Handler();
    /**
     * Reads the stamp patterns of the business id passed as the only parameter off the main
     * thread. Only a weak reference to the activity is held, so a closed activity can be collected
     * and the result is then dropped.
     */
    private static class StampsLoadTask extends AsyncTask<Long, Void, List<Stamp>> {

        private final WeakReference<Membership2> c;

        public StampsLoadTask(Membership2 c) {
            this.c = new WeakReference<>(c);
        }

        @Override
        protected List<Stamp> doInBackground(Long... params) {
            return MembershipDatabase.getStamps(params[0]);
        }

        @Override
        protected void onPostExecute(List<Stamp> stamps) {
            // Null once the activity has been collected; nothing is updated then.
            Membership2 membership2 = c.get();
            if (membership2 != null) {
                // A null or empty list means no press could ever match, so the stamp area switches
                // to the issue icon instead.
                if (stamps != null && stamps.size() > 0) {
                    membership2.stamps = stamps;
                    System.out.println("stamps "+ stamps.get(0).getStoreId());
                    // The type extra must be present or equals throws; only the physical stamp
                    // type sets up the stamp view, and only after the patterns are in memory.
                    if (membership2.extras.getString("type").equals("Stamps_Physical")){

                        membership2.stampView.initPlatform("ECHOSS_APP_KEY_PLACEHOLDER", 4, 1, "A");

                    }
                } else {
                    membership2.showStampIssue();
                }

            }
        }
    }
    /**
     * Rereads the card for params[0], the end user id, and params[1], the business id as a decimal
     * string parsed by Long.valueOf, then copies every card field into extras and redraws the
     * slots and gift button. Started after events, a claim or saved feedback.
     */
    private static class CardRefreshTask extends AsyncTask<String, Void, StampCard> {

        private final WeakReference<Membership2> c;

        public CardRefreshTask(Membership2 c) {
            this.c = new WeakReference<>(c);
        }

        @Override
        protected StampCard doInBackground(String... params) {
            return MembershipDatabase.getMembership(params[0],Long.valueOf(params[1]));
        }

        @Override
        protected void onPostExecute(StampCard stampInfo) {
            Membership2 membership2 = c.get();
            if (membership2 != null) {
                // A null card leaves extras and the screen as they were.
                if (stampInfo != null) {


                    // Each put overwrites a key that bindStamps, bindGiftButton or the dialogs
                    // read, so a new card field reaches the UI only if it is copied here.
                    membership2.extras.putString("business_stamp_description", stampInfo.getBusinessStampDescription());
                    membership2.extras.putInt("bonus_reward_position", stampInfo.getBonusRewardPosition());
                    membership2.extras.putString("bonus_membership_reward_stamps_description", stampInfo.getBonusMembershipRewardStampsDescription());
                    membership2.extras.putLong("bonus_membership_reward_stamps_id", stampInfo.getBonusMembershipRewardStampsId());
                    membership2.extras.putString("membership_reward_stamps_description", stampInfo.getMembershipRewardStampsDescription());
                    membership2.extras.putLong("membership_reward_stamps_id", stampInfo.getMembershipRewardStampsId());
                    membership2.extras.putInt("number_of_stamps_on_card", stampInfo.getNumberOfStampsOnCard());
                    membership2.extras.putLong("card_expiry_date", stampInfo.getCardExpiryDate());
                    membership2.extras.putInt("rewards_balance", stampInfo.getRewardsBalance());
                    membership2.extras.putInt("stamps_received", stampInfo.getStampsReceived());
                    membership2.extras.putInt("local_stamps_not_synced", stampInfo.getLocalStampsNotSynced());
                    membership2.extras.putInt("feedback_stamps_received",stampInfo.getFeedbackStampsReceived());
                    membership2.extras.putLong("feedback_last_date",stampInfo.getFeedbackLastDate());
                    membership2.extras.putInt("business_stamps_to_collect_for_referral",stampInfo.getBusinessStampsToCollectForReferral());
                    // bindGiftButton also reruns ExpiredGiftTask, so any refresh can raise the
                    // expired-gift dialog.
                    membership2.bindStamps();
                    membership2.bindGiftButton();
                }

            }
        }
    }
    /**
     * Marks expired rewards for the end user id, business id and last expiry-notification date,
     * all passed as strings, and returns how many rows changed; the dialog appears only when at
     * least one did.
     */
    private static class ExpiredGiftTask extends AsyncTask<String ,Void,Integer> {

        private final WeakReference<Membership2> c;

        public ExpiredGiftTask(Membership2 c) {
            this.c = new WeakReference<>(c);
        }

        @Override
        protected Integer doInBackground(String... params) {

            return MembershipDatabase.markExpiredRewards(params[0],params[1],params[2]);
        }

        @Override
        protected void onPostExecute(Integer updatedRows) {
            Membership2 membership2 = c.get();
            // Zero updated rows or a collected activity shows nothing.
            if (membership2 != null && updatedRows > 0){
                membership2.dialog = new Dialog(membership2);
                membership2.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                membership2.dialog.setContentView(R.layout.telsarel_expired_gift);
                membership2.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                membership2.dialog.setCanceledOnTouchOutside(true);
                // The OK button uses dismissListener, which dismisses the dialog field, so this
                // dialog is stored in that field first.
                membership2.dialog.findViewById(R.id.ok).setOnClickListener(membership2.dismissListener);
                membership2.dialog.show();
                membership2.expiredGiftShown = true;
            }
        }
    }

    /**
     * Stores one locally created stamp transaction and returns the refreshed card, or null when
     * saving failed. Param order is fixed: 0 business id (Long), 1–4 four strings, 5 end user id
     * (String), 6 store id of the matched stamp (Long). A wrong type at any position throws a ClassCastException.
     */
    private static class StampSubmitTask extends AsyncTask<Object, Void, StampCard> {

        private final WeakReference<Membership2> c;

        public StampSubmitTask(Membership2 c) {
            this.c = new WeakReference<>(c);
        }

        @Override
        protected StampCard doInBackground(Object... params) {
            // Creation time in epoch milliseconds, taken on the worker thread when the task runs.
            Long timestamp = new Date().getTime();
            StampTransaction stampTransaction = new StampTransaction();
            // Each transaction gets a fresh random UUID as its id.
            stampTransaction.setId(UUID.randomUUID().toString());
            stampTransaction.setBusinessId((Long) params[0]);
            // One transaction always records exactly one stamp; several stamps mean several
            // submissions.
            stampTransaction.setStampsCount(1);
            // The casts follow the parameter order in the class comment; params[6] is rewardId
            // from onStampSubmitted.
            stampTransaction.setStoreId((Long) params[6]);
            stampTransaction.setValue1((String) params[1]);
            stampTransaction.setValue2((String) params[2]);
            stampTransaction.setValue3((String) params[3]);
            stampTransaction.setValue4((String) params[4]);
            stampTransaction.setCreatedAt(timestamp);
            // Status and synced values are the same for every new local row, and the type is
            // always the physical stamp type whatever the card's type extra says.
            stampTransaction.setStatus(1);
            stampTransaction.setSynced(0);
            stampTransaction.setType("Stamps_Physical");
            stampTransaction.setEndUserId((String) params[5]);
            // Returns the card after saving, or null on failure; onPostExecute branches on that.
            return MembershipDatabase.saveTransaction(stampTransaction);
        }

        @Override
        protected void onPostExecute(StampCard card) {
            Membership2 membership2 = c.get();
            if (membership2 != null) {
                // The service is started with the transaction flag on every completed run, whether
                // or not saving succeeded.
                Intent intent = new Intent(membership2, TaskUIService.class);
                intent.putExtra("MembershipTransaction", true);
                membership2.startService(intent);
                // On success the slots animate from the unsynced count onStampSubmitted already
                // raised; the returned card is not copied into extras.
                if (card != null) {

                    membership2.updateStampAnimation();
                    // A frequency of -1, the default when absent, means no waiting time between
                    // stamps, so the idle animation restarts; any set frequency locks the stamp
                    // area until the next allowed time.
                    if (membership2.extras.getLong("business_stamp_frequency",-1) == -1) {
                        membership2.showStampingAnimation();
                    } else {
                        membership2.showStampLimit();
                    }
                } else {
                    // On failure the idle animation restarts and the error is recorded in
                    // Crashlytics before the retry toast.
                    membership2.showStampingAnimation();
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Stamp was recognized but did not manage to store it in local DB"));
                    Toast.makeText(membership2, membership2.getResources().getString(R.string.retry_stamping), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    /**
     * Formats epoch milliseconds as day/month/year in the device time zone, using English locale
     * rules.
     */
    private String formatDate(long timestamp){
        Calendar expiryCalender = Calendar.getInstance(Locale.ENGLISH);
        expiryCalender.setTimeInMillis(timestamp);

        return DateFormat.format("dd/MM/yyyy",expiryCalender).toString();
    }
    /**
     * Sets the business name and background, preferring locally stored image bytes over
     * downloading the URL with Picasso, then draws the stamp slots.
     */
    private void bindHeader(){
        TextView header = (TextView)findViewById(R.id.header);
        header.setText(extras.getString("business_business_name"));
        ImageView backgroundImageView = (ImageView)findViewById(R.id.background_imageView);

        byte[] backgroundBlob = extras.getByteArray("local_business_background_blob");
        // A null blob falls back to Picasso, which shows the progress drawable until the image
        // arrives.
        if (backgroundBlob != null) {
            backgroundImageView.setImageBitmap(BitmapFactory.decodeByteArray(backgroundBlob, 0, backgroundBlob.length));
        }
        else {
            Picasso.get().load(extras.getString("business_business_background_url"))
                    .placeholder(R.drawable.progress_animation)
                    .into(backgroundImageView);
        }
        bindStamps();
    }
    /**
     * Draws the stamp slots from extras, using received plus unsynced stamps as the effective
     * count. Below six stamps one row is used; from six on, the first row holds slots 1 to total/2
     * and the second row the rest, with unused views hidden. Each slot is filled when confirmed,
     * spinning while a local stamp is pending, outlined when empty, or a gift outline that opens
     * the reward dialog. It also locks stamping while the wait time runs and shows the expired
     * dialog for an expired card.
     */
    private void bindStamps(){
        Calendar currentTime = Calendar.getInstance(Locale.ENGLISH);
        Calendar cardExpiry = Calendar.getInstance(Locale.ENGLISH);
        // A stored expiry of 0 becomes the largest time, so the before and after checks below
        // treat the card as never expiring.
        cardExpiry.setTimeInMillis(extras.getLong("card_expiry_date",0) == 0 ? Long.MAX_VALUE : extras.getLong("card_expiry_date"));
        Calendar lastStampExpiry = Calendar.getInstance(Locale.ENGLISH);
        // Earliest time of the next stamp; absent keys read as 0 here, so a missing frequency
        // gives the last stamp date itself.
        lastStampExpiry.setTimeInMillis(extras.getLong("stamp_last_date") + extras.getLong("business_stamp_frequency"));

        //check if it is allowed to stamp


        if (currentTime.before(lastStampExpiry) && extras.getLong("business_stamp_frequency",-1) != -1){
            showStampLimit();
        }
        // An expiry of 0 means the card never expires.
        if (currentTime.after(cardExpiry) && extras.getLong("card_expiry_date",0) != 0){
            ((TextView)findViewById(R.id.validity_date_textView)).setVisibility(View.INVISIBLE);
            // An expired card hides the validity line and shows the expired dialog; the slots
            // below still render, in their expired style.
            showExpiredCardDialog();
        }
        else{
            ((TextView)findViewById(R.id.validity_date_textView)).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.validity_date_textView)).setText(String.format(getResources().getString(R.string.validity_date), formatDate(extras.getLong("card_expiry_date"))));
        }
        // Effective progress below is stampsReceived plus localPointsNotSynced; a bonus position
        // of 0 never equals a slot number, since slots start at 1, so no bonus slot is drawn.
        int totalNumberOfStamps = extras.getInt("number_of_stamps_on_card");
        int numberOfStampsReceived = extras.getInt("stamps_received");
        int localPointsNotSynced = extras.getInt("local_stamps_not_synced");
        int bonusReward = extras.getInt("bonus_reward_position",0);
        // The views for slot i sit at index i-1; the f arrays hold the first row and the s arrays
        // the second, six each.
        ImageButton[] startLayoutImageButtons = new ImageButton[] {(ImageButton)findViewById(R.id.f1_stamp_ImageButton),
                (ImageButton)findViewById(R.id.f2_stamp_ImageButton),(ImageButton)findViewById(R.id.f3_stamp_ImageButton),
                (ImageButton)findViewById(R.id.f4_stamp_ImageButton),(ImageButton)findViewById(R.id.f5_stamp_ImageButton),
                (ImageButton)findViewById(R.id.f6_stamp_ImageButton)};
        TextView[] startLayoutTextViews = new TextView[] {(TextView)findViewById(R.id.f1_stamp_TextView),
                (TextView)findViewById(R.id.f2_stamp_TextView),(TextView)findViewById(R.id.f3_stamp_TextView),
                (TextView)findViewById(R.id.f4_stamp_TextView),(TextView)findViewById(R.id.f5_stamp_TextView),
                (TextView)findViewById(R.id.f6_stamp_TextView)};
        ImageButton[] endLayoutImageButtons = new ImageButton[] {(ImageButton)findViewById(R.id.s1_stamp_ImageButton),
                (ImageButton)findViewById(R.id.s2_stamp_ImageButton),(ImageButton)findViewById(R.id.s3_stamp_ImageButton),
                (ImageButton)findViewById(R.id.s4_stamp_ImageButton),(ImageButton)findViewById(R.id.s5_stamp_ImageButton),
                (ImageButton)findViewById(R.id.s6_stamp_ImageButton)};
        TextView[] endLayoutTextViews = new TextView[] {(TextView)findViewById(R.id.s1_stamp_TextView),
                (TextView)findViewById(R.id.s2_stamp_TextView),(TextView)findViewById(R.id.s3_stamp_TextView),
                (TextView)findViewById(R.id.s4_stamp_TextView),(TextView)findViewById(R.id.s5_stamp_TextView),
                (TextView)findViewById(R.id.s6_stamp_TextView)};
        RelativeLayout[] startLayoutRelativeLayout = new RelativeLayout[6];
        startLayoutRelativeLayout[0] = (RelativeLayout) findViewById(R.id.f1_stamp_RelativeLayout);
        startLayoutRelativeLayout[1] = (RelativeLayout) findViewById(R.id.f2_stamp_RelativeLayout);
        startLayoutRelativeLayout[2] = (RelativeLayout) findViewById(R.id.f3_stamp_RelativeLayout);
        startLayoutRelativeLayout[3] = (RelativeLayout) findViewById(R.id.f4_stamp_RelativeLayout);
        startLayoutRelativeLayout[4] = (RelativeLayout) findViewById(R.id.f5_stamp_RelativeLayout);
        startLayoutRelativeLayout[5] = (RelativeLayout) findViewById(R.id.f6_stamp_RelativeLayout);
        RelativeLayout[] endLayoutRelativeLayout = new RelativeLayout[6];
        endLayoutRelativeLayout[0] = (RelativeLayout) findViewById(R.id.s1_stamp_RelativeLayout);
        endLayoutRelativeLayout[1] = (RelativeLayout) findViewById(R.id.s2_stamp_RelativeLayout);
        endLayoutRelativeLayout[2] = (RelativeLayout) findViewById(R.id.s3_stamp_RelativeLayout);
        endLayoutRelativeLayout[3] = (RelativeLayout) findViewById(R.id.s4_stamp_RelativeLayout);
        endLayoutRelativeLayout[4] = (RelativeLayout) findViewById(R.id.s5_stamp_RelativeLayout);
        endLayoutRelativeLayout[5] = (RelativeLayout) findViewById(R.id.s6_stamp_RelativeLayout);
        // Cards with fewer than six stamps use only the first row, so the second row is removed
        // from layout.
        if (totalNumberOfStamps < 6){
            findViewById(R.id.second_row_linearLayout).setVisibility(View.GONE);
            for (int i = 1; i <= 6; i++){
            // The bonus slot is tested before the ordinary slot rule, so it takes precedence when
            // bonusReward is below the total.
            if (i == bonusReward){
                if (currentTime.before(cardExpiry)) {
                    // Bonus not yet reached: the slot is a gift outline whose tap explains the
                    // bonus reward.
                    if (numberOfStampsReceived + localPointsNotSynced < bonusReward) {
                        startLayoutImageButtons[i - 1].clearAnimation();
                        startLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel_outline_with_gift);

                        startLayoutImageButtons[i - 1].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showGiftDialog(v, true);
                            }
                        });
                        startLayoutTextViews[i - 1].setText(String.valueOf(i));
                        startLayoutTextViews[i - 1].setVisibility(View.GONE);
                    } else if (numberOfStampsReceived + localPointsNotSynced == bonusReward) {
                        // Bonus reached exactly: the slot fills when every stamp is confirmed and
                        // spins while any is still unsynced.
                        if (localPointsNotSynced == 0) {
                            startLayoutImageButtons[i - 1].clearAnimation();
                            startLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel);
                            startLayoutTextViews[i - 1].setText(String.valueOf(i));
                            startLayoutTextViews[i - 1].setTextColor(getResources().getColor(R.color.white));
                            startLayoutTextViews[i - 1].setVisibility(View.VISIBLE);
                        } else {
                            startLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel_loading);
                            Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotation);
                            startLayoutImageButtons[i - 1].startAnimation(anim);
                            startLayoutTextViews[i - 1].setText(String.valueOf(i));
                            startLayoutTextViews[i - 1].setTextColor(getResources().getColor(R.color.telsarel));
                            startLayoutTextViews[i - 1].setVisibility(View.VISIBLE);
                        }

                    } else if (numberOfStampsReceived + localPointsNotSynced < totalNumberOfStamps) {
                        // Past the bonus on an unfinished card: the bonus slot fills only when
                        // confirmed stamps alone reach it, otherwise it spins.
                        if (numberOfStampsReceived >= bonusReward) {
                            startLayoutImageButtons[i - 1].clearAnimation();
                            startLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel);

                            startLayoutTextViews[i - 1].setTextColor(getResources().getColor(R.color.white));
                            startLayoutTextViews[i - 1].setText(String.valueOf(i));
                            startLayoutTextViews[i - 1].setVisibility(View.VISIBLE);
                        } else {
                            startLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel_loading);
                            Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotation);
                            startLayoutImageButtons[i - 1].startAnimation(anim);
                            startLayoutTextViews[i - 1].setText(String.valueOf(i));
                            startLayoutTextViews[i - 1].setTextColor(getResources().getColor(R.color.telsarel));
                            startLayoutTextViews[i - 1].setVisibility(View.VISIBLE);

                        }
                    } else {
                        // The count has passed a full card and runs into the next round; that
                        // round's bonus is still pending while the overflow is below its position.
                        // With total 5, bonus 3 and a count of 6 the overflow is 1, so the gift
                        // outline shows again.
                        if ((numberOfStampsReceived + localPointsNotSynced) - totalNumberOfStamps < bonusReward) {
                            startLayoutImageButtons[i - 1].clearAnimation();
                            startLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel_outline_with_gift);
                            startLayoutImageButtons[i - 1].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    showGiftDialog(v, true);

                                }
                            });
                            startLayoutTextViews[i - 1].setText(String.valueOf(i));
                            startLayoutTextViews[i - 1].setVisibility(View.GONE);
                        } else {
                            startLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel_loading);
                            Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotation);
                            startLayoutImageButtons[i - 1].startAnimation(anim);
                            startLayoutTextViews[i - 1].setText(String.valueOf(i));
                            startLayoutTextViews[i - 1].setTextColor(getResources().getColor(R.color.telsarel));
                            startLayoutTextViews[i - 1].setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // Expired card: the bonus slot stays a gift outline whatever the progress.
                    startLayoutImageButtons[i - 1].clearAnimation();
                    startLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel_outline_with_gift);
                    startLayoutImageButtons[i - 1].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showGiftDialog(v, true);
                        }
                    });
                    startLayoutTextViews[i - 1].setText(String.valueOf(i));
                    startLayoutTextViews[i - 1].setVisibility(View.GONE);
                }

            } else if (i < totalNumberOfStamps){
                //check card expiry
                if (currentTime.before(cardExpiry)) {
                    // Ordinary slots on an unfinished card fill up to stampsReceived, spin up to
                    // the effective count and are outlined after. With total 5, no bonus, 2
                    // received and 1 unsynced, slots 1 and 2 fill, slot 3 spins, slot 4 is
                    // outlined and slot 5 is the reward gift.
                    if (numberOfStampsReceived + localPointsNotSynced < totalNumberOfStamps) {
                        if (i <= numberOfStampsReceived) {
                            startLayoutImageButtons[i - 1].clearAnimation();
                            startLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel);

                            startLayoutTextViews[i - 1].setTextColor(getResources().getColor(R.color.white));
                            startLayoutTextViews[i - 1].setText(String.valueOf(i));
                            startLayoutTextViews[i - 1].setVisibility(View.VISIBLE);
                        }
                        else if (i <= numberOfStampsReceived+localPointsNotSynced){
                            startLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel_loading);
                            Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotation);
                            startLayoutImageButtons[i - 1].startAnimation(anim);
                            startLayoutTextViews[i - 1].setText(String.valueOf(i));
                            startLayoutTextViews[i - 1].setTextColor(getResources().getColor(R.color.telsarel));
                            startLayoutTextViews[i - 1].setVisibility(View.VISIBLE);
                        }else{
                            startLayoutImageButtons[i - 1].clearAnimation();
                            startLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel_outline);
                            startLayoutTextViews[i - 1].setText(String.valueOf(i));
                            startLayoutTextViews[i - 1].setVisibility(View.GONE);
                        }
                    } else {
                        // A count exactly equal to the total shows an empty card, ready for the
                        // next round.
                        if (numberOfStampsReceived + localPointsNotSynced == totalNumberOfStamps){
                            startLayoutImageButtons[i - 1].clearAnimation();
                            startLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel_outline);

                            startLayoutTextViews[i - 1].setText(String.valueOf(i));
                            startLayoutTextViews[i - 1].setVisibility(View.GONE);
                        }else if (i <= (numberOfStampsReceived + localPointsNotSynced) - totalNumberOfStamps) {
                            // Stamps beyond a full card count toward the next round and all spin,
                            // since none of them is shown as confirmed here.
                            startLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel_loading);
                            Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotation);
                            startLayoutImageButtons[i - 1].startAnimation(anim);
                            startLayoutTextViews[i - 1].setText(String.valueOf(i));
                            startLayoutTextViews[i - 1].setTextColor(getResources().getColor(R.color.telsarel));
                            startLayoutTextViews[i - 1].setVisibility(View.VISIBLE);
                        } else {
                            startLayoutImageButtons[i - 1].clearAnimation();
                            startLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel_outline);
                            startLayoutTextViews[i - 1].setText(String.valueOf(i));
                            startLayoutTextViews[i - 1].setVisibility(View.GONE);
                        }
                    }
                } else{
                    // Expired card: every ordinary slot is outlined.
                    startLayoutImageButtons[i-1].clearAnimation();
                    startLayoutImageButtons[i-1].setImageResource(R.drawable.circle_telsarel_outline);
                    startLayoutTextViews[i-1].setText(String.valueOf(i));
                    startLayoutTextViews[i - 1].setVisibility(View.GONE);

                }
            } else if (i == totalNumberOfStamps){
                    // The last slot is always the full-card gift; its dialog uses the card size
                    // and the main reward text.
                    startLayoutImageButtons[i - 1].clearAnimation();
                    startLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel_outline_with_gift);
                    startLayoutImageButtons[i - 1].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            showGiftDialog(v, false);

                        }
                    });
                    startLayoutTextViews[i - 1].setText(String.valueOf(i));
                    startLayoutTextViews[i - 1].setVisibility(View.GONE);
                }else{
                // Views numbered above the total are hidden.
                startLayoutRelativeLayout[i - 1].setVisibility(View.GONE);
            }
        }
        }
        else {
            for (int i = 1; i <= 6; i++){
                // Two-row layout: this loop draws slots 1 to total/2, so a bonus beyond that is
                // drawn by the second loop. With total 10 slots 1 to 5 are here and the sixth view
                // is hidden.
                if (i == bonusReward && i <= totalNumberOfStamps / 2){
                    if (currentTime.before(cardExpiry)) {
                        if (numberOfStampsReceived + localPointsNotSynced < bonusReward) {
                            startLayoutImageButtons[i - 1].clearAnimation();
                            startLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel_outline_with_gift);

                            startLayoutImageButtons[i - 1].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showGiftDialog(v, true);
                                }
                            });
                            startLayoutTextViews[i - 1].setText(String.valueOf(i));
                            startLayoutTextViews[i - 1].setVisibility(View.GONE);
                        } else if (numberOfStampsReceived + localPointsNotSynced == bonusReward) {
                            if (localPointsNotSynced == 0) {
                                startLayoutImageButtons[i - 1].clearAnimation();
                                startLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel);
                                startLayoutTextViews[i - 1].setText(String.valueOf(i));
                                startLayoutTextViews[i - 1].setTextColor(getResources().getColor(R.color.white));
                                startLayoutTextViews[i - 1].setVisibility(View.VISIBLE);
                            } else {
                                startLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel_loading);
                                Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotation);
                                startLayoutImageButtons[i - 1].startAnimation(anim);
                                startLayoutTextViews[i - 1].setText(String.valueOf(i));
                                startLayoutTextViews[i - 1].setTextColor(getResources().getColor(R.color.telsarel));
                                startLayoutTextViews[i - 1].setVisibility(View.VISIBLE);
                            }

                        } else if (numberOfStampsReceived + localPointsNotSynced < totalNumberOfStamps) {
                            if (numberOfStampsReceived >= bonusReward) {
                                startLayoutImageButtons[i - 1].clearAnimation();
                                startLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel);

                                startLayoutTextViews[i - 1].setText(String.valueOf(i));
                                startLayoutTextViews[i - 1].setTextColor(getResources().getColor(R.color.white));
                                startLayoutTextViews[i - 1].setVisibility(View.VISIBLE);
                            } else {
                                startLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel_loading);
                                Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotation);
                                startLayoutImageButtons[i - 1].startAnimation(anim);
                                startLayoutTextViews[i - 1].setText(String.valueOf(i));
                                startLayoutTextViews[i - 1].setTextColor(getResources().getColor(R.color.telsarel));
                                startLayoutTextViews[i - 1].setVisibility(View.VISIBLE);

                            }
                        } else {
                            if ((numberOfStampsReceived + localPointsNotSynced) - totalNumberOfStamps < bonusReward) {
                                startLayoutImageButtons[i - 1].clearAnimation();
                                startLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel_outline_with_gift);
                                startLayoutImageButtons[i - 1].setOnClickListener(new View.OnClickListener() {
                                                                                      @Override
                                                                                      public void onClick(View v) {

                                                                                          showGiftDialog(v, true);

                                                                                      }
                                                                                  }
                                );
                                startLayoutTextViews[i - 1].setText(String.valueOf(i));
                                startLayoutTextViews[i - 1].setVisibility(View.GONE);
                            } else {
                                startLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel_loading);
                                Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotation);
                                startLayoutImageButtons[i - 1].startAnimation(anim);
                                startLayoutTextViews[i - 1].setText(String.valueOf(i));
                                startLayoutTextViews[i - 1].setTextColor(getResources().getColor(R.color.telsarel));
                                startLayoutTextViews[i - 1].setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        startLayoutImageButtons[i - 1].clearAnimation();
                        startLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel_outline_with_gift);
                        startLayoutImageButtons[i - 1].setOnClickListener(new View.OnClickListener() {
                                                                              @Override
                                                                              public void onClick(View v) {
                                                                                  showGiftDialog(v, true);
                                                                              }
                                                                          }
                        );
                        startLayoutTextViews[i - 1].setText(String.valueOf(i));
                        startLayoutTextViews[i - 1].setVisibility(View.GONE);
                    }

                }
                else if (i <= totalNumberOfStamps / 2){
                    //check card expiry
                    if (currentTime.before(cardExpiry)) {
                        // Same rules as the single-row loop; the full-card gift never lands in
                        // this row, because total/2 is below total for six or more stamps.
                        if (numberOfStampsReceived + localPointsNotSynced < totalNumberOfStamps) {
                            if (i <= numberOfStampsReceived) {
                                startLayoutImageButtons[i - 1].clearAnimation();
                                startLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel);

                                startLayoutTextViews[i - 1].setText(String.valueOf(i));
                                startLayoutTextViews[i - 1].setTextColor(getResources().getColor(R.color.white));
                                startLayoutTextViews[i - 1].setVisibility(View.VISIBLE);
                            }
                            else if (i <= numberOfStampsReceived+localPointsNotSynced){
                                startLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel_loading);
                                Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotation);
                                startLayoutImageButtons[i - 1].startAnimation(anim);
                                startLayoutTextViews[i - 1].setText(String.valueOf(i));
                                startLayoutTextViews[i - 1].setTextColor(getResources().getColor(R.color.telsarel));
                                startLayoutTextViews[i - 1].setVisibility(View.VISIBLE);
                            }else{
                                startLayoutImageButtons[i - 1].clearAnimation();
                                startLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel_outline);
                                startLayoutTextViews[i - 1].setText(String.valueOf(i));
                                startLayoutTextViews[i - 1].setVisibility(View.GONE);
                            }
                        } else {
                            if (numberOfStampsReceived + localPointsNotSynced == totalNumberOfStamps){
                                startLayoutImageButtons[i - 1].clearAnimation();
                                startLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel_outline);

                                startLayoutTextViews[i - 1].setText(String.valueOf(i));
                                startLayoutTextViews[i - 1].setVisibility(View.GONE);
                            }else if (i <= (numberOfStampsReceived + localPointsNotSynced) - totalNumberOfStamps) {
                                startLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel_loading);
                                Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotation);
                                startLayoutImageButtons[i - 1].startAnimation(anim);
                                startLayoutTextViews[i - 1].setText(String.valueOf(i));
                                startLayoutTextViews[i - 1].setTextColor(getResources().getColor(R.color.telsarel));
                                startLayoutTextViews[i - 1].setVisibility(View.VISIBLE);
                            } else {
                                startLayoutImageButtons[i - 1].clearAnimation();
                                startLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel_outline);
                                startLayoutTextViews[i - 1].setText(String.valueOf(i));
                                startLayoutTextViews[i - 1].setVisibility(View.GONE);
                            }
                        }
                    } else{
                        startLayoutImageButtons[i-1].clearAnimation();
                        startLayoutImageButtons[i-1].setImageResource(R.drawable.circle_telsarel_outline);
                        startLayoutTextViews[i-1].setText(String.valueOf(i));
                        startLayoutTextViews[i - 1].setVisibility(View.GONE);
                    }
                }else {
                    // First-row views past total/2 are hidden.
                    startLayoutRelativeLayout[i - 1].setVisibility(View.GONE);
                }
            }
            // Second row: view i shows slot number i + total/2. With total 7, total/2 is 3, so
            // views 1 to 4 show slots 4 to 7 and views 5 and 6 are hidden.
            for (int i = 1; i <= 6; i++){
                // Bonus slot in the second row, drawn with the same branches as in the first row.
                if (i + totalNumberOfStamps / 2 == bonusReward){
                    if (currentTime.before(cardExpiry)) {
                        if (numberOfStampsReceived + localPointsNotSynced < bonusReward) {
                            endLayoutImageButtons[i - 1].clearAnimation();
                            endLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel_outline_with_gift);

                            endLayoutImageButtons[i - 1].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    showGiftDialog(v, true);

                                }
                            });
                            endLayoutTextViews[i - 1].setText(String.valueOf(i + totalNumberOfStamps / 2));
                            endLayoutTextViews[i - 1].setVisibility(View.GONE);
                        } else if (numberOfStampsReceived + localPointsNotSynced == bonusReward) {
                            if (localPointsNotSynced == 0) {
                                endLayoutImageButtons[i - 1].clearAnimation();
                                endLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel);

                                endLayoutTextViews[i - 1].setText(String.valueOf(i + totalNumberOfStamps / 2));
                                endLayoutTextViews[i - 1].setTextColor(getResources().getColor(R.color.white));
                                endLayoutTextViews[i - 1].setVisibility(View.VISIBLE);
                            } else {
                                endLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel_loading);
                                Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotation);
                                endLayoutImageButtons[i - 1].startAnimation(anim);
                                endLayoutTextViews[i - 1].setText(String.valueOf(i + totalNumberOfStamps / 2));
                                endLayoutTextViews[i - 1].setTextColor(getResources().getColor(R.color.telsarel));
                                endLayoutTextViews[i - 1].setVisibility(View.VISIBLE);
                            }

                        } else if (numberOfStampsReceived + localPointsNotSynced < totalNumberOfStamps) {
                            if (numberOfStampsReceived >= bonusReward) {
                                endLayoutImageButtons[i - 1].clearAnimation();
                                endLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel);

                                endLayoutTextViews[i - 1].setTextColor(getResources().getColor(R.color.white));
                                endLayoutTextViews[i - 1].setText(String.valueOf(i + totalNumberOfStamps / 2));
                                endLayoutTextViews[i - 1].setVisibility(View.VISIBLE);
                            } else {
                                endLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel_loading);
                                Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotation);
                                endLayoutImageButtons[i - 1].startAnimation(anim);
                                endLayoutTextViews[i - 1].setText(String.valueOf(i + totalNumberOfStamps / 2));
                                endLayoutTextViews[i - 1].setTextColor(getResources().getColor(R.color.telsarel));
                                endLayoutTextViews[i - 1].setVisibility(View.VISIBLE);

                            }
                        } else {
                            if ((numberOfStampsReceived + localPointsNotSynced) - totalNumberOfStamps < bonusReward) {
                                endLayoutImageButtons[i - 1].clearAnimation();
                                endLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel_outline_with_gift);
                                endLayoutImageButtons[i - 1].setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        showGiftDialog(v, true);

                                    }
                                });
                                endLayoutTextViews[i - 1].setText(String.valueOf(i + totalNumberOfStamps / 2));
                                endLayoutTextViews[i - 1].setVisibility(View.GONE);
                            } else {
                                endLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel_loading);
                                Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotation);
                                endLayoutImageButtons[i - 1].startAnimation(anim);
                                endLayoutTextViews[i - 1].setText(String.valueOf(i + totalNumberOfStamps / 2));
                                endLayoutTextViews[i - 1].setTextColor(getResources().getColor(R.color.telsarel));
                                endLayoutTextViews[i - 1].setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        endLayoutImageButtons[i - 1].clearAnimation();
                        endLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel_outline_with_gift);
                        endLayoutImageButtons[i - 1].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                showGiftDialog(v, true);

                            }
                        });
                        endLayoutTextViews[i - 1].setText(String.valueOf(i + totalNumberOfStamps / 2));
                        endLayoutTextViews[i - 1].setVisibility(View.GONE);
                    }

                }
                else if (i + totalNumberOfStamps / 2 < totalNumberOfStamps){
                    //check card expiry
                    if (currentTime.before(cardExpiry)) {
                        if (numberOfStampsReceived + localPointsNotSynced < totalNumberOfStamps) {
                            // Slot numbers, not view indexes, are compared with the counts.
                            if (i +totalNumberOfStamps / 2 <= numberOfStampsReceived) {
                                endLayoutImageButtons[i - 1].clearAnimation();
                                endLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel);

                                endLayoutTextViews[i - 1].setTextColor(getResources().getColor(R.color.white));
                                endLayoutTextViews[i - 1].setText(String.valueOf(i + totalNumberOfStamps / 2));
                                endLayoutTextViews[i - 1].setVisibility(View.VISIBLE);
                            }
                            else if (i +totalNumberOfStamps / 2<= numberOfStampsReceived+localPointsNotSynced){
                                endLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel_loading);
                                Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotation);
                                endLayoutImageButtons[i - 1].startAnimation(anim);
                                endLayoutTextViews[i - 1].setText(String.valueOf(i + totalNumberOfStamps / 2));
                                endLayoutTextViews[i - 1].setTextColor(getResources().getColor(R.color.telsarel));
                                endLayoutTextViews[i - 1].setVisibility(View.VISIBLE);
                            }else{
                                endLayoutImageButtons[i - 1].clearAnimation();
                                endLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel_outline);
                                endLayoutTextViews[i - 1].setText(String.valueOf(i + totalNumberOfStamps / 2));
                                endLayoutTextViews[i - 1].setVisibility(View.GONE);
                            }
                        } else {
                            if (numberOfStampsReceived + localPointsNotSynced == totalNumberOfStamps){
                                endLayoutImageButtons[i - 1].clearAnimation();
                                endLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel_outline);

                                endLayoutTextViews[i - 1].setText(String.valueOf(i + totalNumberOfStamps / 2));
                                endLayoutTextViews[i - 1].setVisibility(View.GONE);
                            }else if (i +totalNumberOfStamps / 2 <= (numberOfStampsReceived + localPointsNotSynced) - totalNumberOfStamps) {
                                endLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel_loading);
                                Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotation);
                                endLayoutImageButtons[i - 1].startAnimation(anim);
                                endLayoutTextViews[i - 1].setText(String.valueOf(i + totalNumberOfStamps / 2));
                                endLayoutTextViews[i - 1].setTextColor(getResources().getColor(R.color.telsarel));
                                endLayoutTextViews[i - 1].setVisibility(View.VISIBLE);
                            } else {
                                endLayoutImageButtons[i - 1].clearAnimation();
                                endLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel_outline);
                                endLayoutTextViews[i - 1].setText(String.valueOf(i + totalNumberOfStamps / 2));
                                endLayoutTextViews[i - 1].setVisibility(View.GONE);
                            }
                        }
                    } else{
                        endLayoutImageButtons[i-1].clearAnimation();
                        endLayoutImageButtons[i-1].setImageResource(R.drawable.circle_telsarel_outline);
                        endLayoutTextViews[i-1].setText(String.valueOf(i + totalNumberOfStamps / 2));
                        endLayoutTextViews[i - 1].setVisibility(View.GONE);

                    }
                } else if (i + totalNumberOfStamps / 2 == totalNumberOfStamps){
                    // The view whose slot number equals the total is the full-card gift.
                    endLayoutImageButtons[i - 1].clearAnimation();
                    endLayoutImageButtons[i - 1].setImageResource(R.drawable.circle_telsarel_outline_with_gift);
                    endLayoutImageButtons[i - 1].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            showGiftDialog(v, false);

                        }
                    });
                    endLayoutTextViews[i - 1].setText(String.valueOf(i + totalNumberOfStamps / 2));
                    endLayoutTextViews[i - 1].setVisibility(View.GONE);
                }else{
                    // Views whose slot number passes the total are hidden.
                    endLayoutRelativeLayout[i - 1].setVisibility(View.GONE);
                }
            }
        }

    }
    /**
     * Sets the gift button's icon and click action for the panel state, then starts
     * ExpiredGiftTask. With the panel closed the gift is available when the rewards balance is
     * positive or when the bonus or full-card threshold was reached only through unsynced stamps;
     * with the panel open the button becomes a back arrow in back mode and is hidden otherwise.
     */
    private void bindGiftButton(){
        int totalNumberOfStamps = extras.getInt("number_of_stamps_on_card");
        int numberOfStampsReceived = extras.getInt("stamps_received");
        int localPointsNotSynced = extras.getInt("local_stamps_not_synced");
        int bonusReward = extras.getInt("bonus_reward_position",0);

        if (extrasOpen == false) {
            // A threshold clause is false only when confirmed stamps are below the threshold but
            // received plus unsynced reaches it. With balance 0, bonus 3, 2 received and 1
            // unsynced the bonus clause is false, so the gift icon turns on; a bonus of 0 always
            // passes its clause.
            if (extras.getInt("rewards_balance", 0) <= 0 && (numberOfStampsReceived >= bonusReward || numberOfStampsReceived + localPointsNotSynced < bonusReward) && (numberOfStampsReceived >= totalNumberOfStamps || numberOfStampsReceived + localPointsNotSynced < totalNumberOfStamps)){
                giftButton.setImageResource(R.drawable.ic_gift_off);
                giftAvailable = false;
            }
            else{
                giftButton.setImageResource(R.drawable.ic_gift_on);
                giftAvailable=true;
            }
        } else{
            if (showingBack){
                giftButton.setImageResource(R.drawable.ic_back);
                giftButton.setAlpha(1f);
                giftButton.setVisibility(View.VISIBLE);
            } else{
                giftButton.setVisibility(View.INVISIBLE);
            }
        }
        // The listener is replaced on every call, so only the handler for the latest state stays
        // attached.
        giftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In back mode the superclass back press pops the fragment stacked in the panel,
                // skipping this class's onBackPressed override.
                if (extrasOpen && showingBack){
                    giftButton.setVisibility(View.GONE);
                    extrasHeader.setVisibility(View.GONE);
                    Membership2.super.onBackPressed();
                    showingBack = false;
                } else if (!extrasOpen) {
                    if (giftAvailable) {
                        // The stamp view is put in pass-through mode while the panel covers it;
                        // closing the panel in bindExtrasButton sets it back.
                        stampView.setPassThrough(true);
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        Fragment newFragment = ClaimRewardFragment.newInstance();
                        transaction.replace(R.id.extrasFragment, newFragment, newFragment.toString());
                        // commitNow attaches the claim fragment synchronously, before the layout
                        // animation starts.
                        transaction.commitNow();
                        if (hasGroup == true) {
                            groupButton.setAlpha(0f);
                            groupButton.setVisibility(View.VISIBLE);
                        }
                        // Opening ties the back button's end to the parent's start, moving it off
                        // the left edge, and collapses the actions card to zero height.
                        ConstraintSet constraintSet = new ConstraintSet();
                        constraintSet.clone((ConstraintLayout) findViewById(R.id.membership_main_ConstraintLayout));
                        constraintSet.clear(R.id.back_imageButton, ConstraintSet.START);
                        constraintSet.connect(R.id.back_imageButton, ConstraintSet.END, 0, ConstraintSet.START);
                        constraintSet.constrainHeight(R.id.actionsCard, 0);

                        TransitionSet set = new AutoTransition();
                        set.setDuration(500);

                        // TransitionManager.go records the current layout first, so the constraint
                        // changes applied afterwards are animated over 500 ms; applying them
                        // before this call would make them jump.
                        TransitionManager.go(new Scene((ConstraintLayout) findViewById(R.id.membership_main_ConstraintLayout)), set);

                        AnimationSet animSet = new AnimationSet(true);
                        RotateAnimation rotate = new RotateAnimation(0f, -45, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        rotate.setDuration(500);
                        animSet.addAnimation(rotate);
                        // fillAfter keeps the extras button at -45 degrees once the rotation ends;
                        // closing rotates it back from -45 to 0.
                        animSet.setFillAfter(true);

                        constraintSet.applyTo((ConstraintLayout) findViewById(R.id.membership_main_ConstraintLayout));
                        plusCloseIcon.startTransition(500);
                        extrasButton.startAnimation(animSet);


                        // The gift button fades out and is removed from layout only when the fade
                        // ends.
                        giftButton.animate().alpha(0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                giftButton.setVisibility(View.GONE);
                            }
                        });
                        if (hasGroup == true)
                            groupButton.animate().alpha(1f).setDuration(500);
                        // From here the panel counts as open, so the next extras click or back
                        // press closes it.
                        extrasOpen = true;
                    } else {
                        Toast.makeText(Membership2.this, getResources().getString(R.string.no_gifts_membership), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Runs on every bind with the end user id, business id and last expired-notification date
        // as strings, so any refresh may raise the expired-gift dialog.
        new ExpiredGiftTask(this).execute(new String[]{extras.getString("end_user_id"),String.valueOf(extras.getLong("business_id")),String.valueOf(extras.getLong("local_reward_expired_notification_date"))});
    }

    /**
     * Shows a non-cancelable alert with a custom bold, centred title and a single OK button that
     * dismisses it.
     */
    private void showFeedbackPrompt(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        TextView title = new TextView(this);
        title.setTextColor(ContextCompat.getColor(this,android.R.color.black));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(0,40,0,0);
        title.setText(getResources().getText(R.string.suggest_extras_title));
        title.setGravity(Gravity.CENTER);
        builder.setCustomTitle(title);

        builder.setCancelable(false).setMessage(getResources().getText(R.string.suggest_extras_descriptionStamp))
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
        // The message view exists only after show(), so its text size is set after showing.
        TextView message = alert.findViewById(android.R.id.message);
        message.setTextSize(16);
    }
    /**
     * Puts the requested fragment into the panel on the back stack, so a later pop returns to the
     * previous panel content, and sets the header from the tag; any unknown tag hides the header.
     * tag must not be null.
     */
    @Override
    public void showFragment(Fragment newFragment,String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.extrasFragment, newFragment, newFragment.toString());
        transaction.addToBackStack(newFragment.toString());
        transaction.commit();
        if (tag.equals("feedback")){
            extrasHeader.setText(getResources().getText(R.string.feedback_header));
            extrasHeader.setVisibility(View.VISIBLE);
        } else if (tag.equals("info")){
            extrasHeader.setText("Info");
            extrasHeader.setVisibility(View.VISIBLE);
        } else if (tag.equals("notifications")){
            extrasHeader.setText("Notifications");
            extrasHeader.setVisibility(View.VISIBLE);
        }else if (tag.equals("invite_friends")){
            extrasHeader.setText(getResources().getText(R.string.invite_friends));
            extrasHeader.setVisibility(View.VISIBLE);
        }else {
            extrasHeader.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the expired-card dialog on a transparent window; OK or a tap outside closes it.
     */
    public void showExpiredCardDialog(){
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.telsarel_expired_card);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.findViewById(R.id.ok).setOnClickListener(dismissListener);
        dialog.show();
    }
    /**
     * Turns the first five pointers of the press into a shape free of position and size: points
     * move so their centroid is the origin, then scale so their distances from it add up to
     * scaleLength. The event must carry at least five pointers, and centroidX and centroidY must
     * be 0 on entry since they are summed into. Distances adding up to 250 px with scaleLength
     * 1000 scale each point by 4.
     */
    public List<Coordinates> computeStampPoints(MotionEvent event){
        List<Coordinates> tempCoords = new ArrayList<>(5);
        for (int i = 0; i < 5; i++){
            // Coordinates holds x as latitude and y as longitude throughout this class.
            Coordinates tempCoordinates = new Coordinates(Double.valueOf(event.getX(i)), Double.valueOf(event.getY(i)));
            centroidX = centroidX + event.getX(i);
            centroidY = centroidY + event.getY(i);
            tempCoords.add(tempCoordinates);
        }
        centroidX = centroidX / 5;
        centroidY = centroidY / 5;
        Double lineElem = Double.valueOf(0);
        for (int i =0; i < 5; i++){
            // Recentring on the centroid makes the shape independent of where on the screen the
            // stamp was pressed.
            tempCoords.get(i).setLatitude(tempCoords.get(i).getLatitude() - centroidX);
            tempCoords.get(i).setLongitude(tempCoords.get(i).getLongitude() - centroidY);

            lineElem = lineElem + Math.sqrt(Math.pow(Math.abs(tempCoords.get(i).getLatitude()), 2) + Math.pow(Math.abs(tempCoords.get(i).getLongitude()), 2));
        }
        // scaleLength over the summed distances gives the factor that makes the shape independent
        // of how large the stamp appears in pixels.
        Double scaleFactor = scaleLength / lineElem;
        List<Coordinates> objectCoordinates = new ArrayList<>(5);
        for (int i = 0; i < 5; i++){
            // Points are scaled in place; the returned list holds the same objects as tempCoords.
            tempCoords.get(i).setLatitude(tempCoords.get(i).getLatitude() * scaleFactor);
            tempCoords.get(i).setLongitude(tempCoords.get(i).getLongitude() * scaleFactor);
            objectCoordinates.add(tempCoords.get(i));
        }
        return objectCoordinates;
    }

    /**
     * Loads the patterns only when stamping is allowed now, that is when no frequency is set or
     * the last stamp date plus the frequency has passed; otherwise the stamp area is locked and
     * the patterns stay unloaded. A frequency of 3600000 ms loads patterns only once an hour has
     * passed since the last stamp.
     */
    public void loadStamps(){
        Calendar currentTime = Calendar.getInstance(Locale.ENGLISH);
        Calendar lastStampExpiry = Calendar.getInstance(Locale.ENGLISH);
        lastStampExpiry.setTimeInMillis(extras.getLong("stamp_last_date") + extras.getLong("business_stamp_frequency"));
        if (currentTime.after(lastStampExpiry) || extras.getLong("business_stamp_frequency",-1) == -1) {
            //load the stamps
            new StampsLoadTask(this).execute(new Long[]{extras.getLong("business_id")});
        }else{
            showStampLimit();
        }
    }
    /**
     * Shows the group button only when a group image URL is present, using stored bytes when there
     * are any and Picasso otherwise; a tap opens GroupBusinesses with the group id, -1 when
     * absent, and the end user id. hasGroup records the outcome for the panel animations.
     */
    public void bindGroupButton(){
        if (extras.getString("group_button_img_url") != null) {
            groupButton.setVisibility(View.VISIBLE);
            byte[] groupBlob = extras.getByteArray("local_group_button_img_blob");
            if (groupBlob != null)
                groupButton.setImageBitmap(BitmapFactory.decodeByteArray(groupBlob, 0, groupBlob.length));
            else {
                Picasso.get().load(extras.getString("group_button_img_url"))
                        .placeholder(R.drawable.group_button)
                        .into(groupButton);
            }
            groupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Membership2.this,GroupBusinesses.class);
                    intent.putExtra("business_business_group_id",extras.getLong("business_business_group_id",-1));
                    intent.putExtra("end_user_id",extras.getString("end_user_id"));
                    startActivity(intent);

                }
            });
            hasGroup = true;
        }
        else {
            hasGroup = false;
            groupButton.setVisibility(View.GONE);
        }

    }
    /**
     * Compares the normalized press with targetCoords: each target point takes the nearest of the
     * five press points, the check fails as soon as one distance passes the point tolerance or the
     * running sum passes the total tolerance, and it passes when all five targets stay within.
     * Pairing is nearest-point per target, so one press point can serve several targets.
     */
    public boolean matchesStamps(List<Coordinates> stampCoords){
        Double lineTotal = Double.valueOf(0);
        for (int i = 0; i < 5; i++){
            Double lineElem = Math.sqrt(Math.pow(Math.abs(targetCoords.get(i).getLatitude() - stampCoords.get(0).getLatitude()), 2) + Math.pow(Math.abs(targetCoords.get(i).getLongitude() - stampCoords.get(0).getLongitude()), 2));
            for (int j = 1; j < 5; j++) {
                Double tempLineElem =  Math.sqrt(Math.pow(Math.abs(targetCoords.get(i).getLatitude() - stampCoords.get(j).getLatitude()), 2) + Math.pow(Math.abs(targetCoords.get(i).getLongitude() - stampCoords.get(j).getLongitude()), 2));
                if (lineElem > tempLineElem) {
                    lineElem = Math.sqrt(Math.pow(Math.abs(targetCoords.get(i).getLatitude() - stampCoords.get(j).getLatitude()), 2) + Math.pow(Math.abs(targetCoords.get(i).getLongitude() - stampCoords.get(j).getLongitude()), 2));
                }
            }
            lineTotal = lineTotal + lineElem;
            // Patterns with scaleLength below 1000 get a fifth of each tolerance; larger ones get
            // the full tolerance, widened by density/3 on screens denser than 3. Density 4
            // multiplies both tolerances by about 1.33.
            if (scaleLength < 1000) {
                if (lineElem > pointTolerance / 5 || lineTotal > totalTolerance / 5)
                    return false;
            } else{
                if (displayDensity > 3) {
                    if (lineElem > pointTolerance * (displayDensity/3) || lineTotal > totalTolerance * (displayDensity/3))
                        return false;
                }else{
                    if (lineElem > pointTolerance || lineTotal > totalTolerance)
                        return false;
                }
            }
        }
        return true;
    }
    /**
     * Handles a press: unless stamping is locked, stops the idle animation, shows loading and
     * tries each loaded pattern with each of five rotations until one matches. A match raises the
     * unsynced count in extras, may show the feedback prompt and submits one transaction built
     * from the image string; no match restarts the idle animation with a retry toast. stamps must
     * already hold the patterns.
     */
    @Override
    public void onStampSubmitted(String originalImage, MotionEvent event){
        int totalNumberOfStamps = extras.getInt("number_of_stamps_on_card");
        int numberOfStampsReceived = extras.getInt("stamps_received",0);
        if (!stampLimitReached) {
            // Pending animation steps are cleared so the loop cannot overwrite the loading icon.
            handler.removeCallbacksAndMessages(null);
            showStampLoading();
            for (int k = 0; k < stamps.size(); k++){
                // targetCoords and the tolerances are reloaded for each pattern because
                // rotateStamps and matchesStamps read them from fields.
                targetCoords.clear();
                targetCoords.add(new Coordinates(stamps.get(k).getFirstX(), stamps.get(k).getFirstY()));
                targetCoords.add(new Coordinates(stamps.get(k).getSecondX(), stamps.get(k).getSecondY()));
                targetCoords.add(new Coordinates(stamps.get(k).getThirdX(), stamps.get(k).getThirdY()));
                targetCoords.add(new Coordinates(stamps.get(k).getFourthX(), stamps.get(k).getFourthY()));
                targetCoords.add(new Coordinates(stamps.get(k).getFifthX(), stamps.get(k).getFifthY()));
                pointTolerance = stamps.get(k).getPointTolerance();
                totalTolerance = stamps.get(k).getTotalTolerance();
                scaleLength = stamps.get(k).getScaleLength();
                rewardId = stamps.get(k).getStoreId();
                // computeStampPoints sums into the centroid fields, so they are cleared before
                // each pattern.
                centroidX = 0d;
                centroidY = 0d;
                List<Coordinates> objectCoordinates = computeStampPoints(event);
                // Rotation i turns the press so press point i lies on the ray of the first target
                // point, trying each press point as its partner.
                for (int i = 0; i < 5; i++) {
                    List<Coordinates> rotCoordinates = rotateStamps(objectCoordinates, i);
                    if (matchesStamps(rotCoordinates)) {
                        //valid stamp
                        stamped = true;
                        localStampsAdded = localStampsAdded + 1;
                        // The unsynced count rises before saving, so the following
                        // updateStampAnimation and bindStamps already include this stamp.
                        extras.putInt("local_stamps_not_synced", extras.getInt("local_stamps_not_synced",0) + 1);
                        break;
                    }
                }
                if (!stamped) {
                    continue;
                }else{
                    // Feedback is offered only for non-QR cards when confirmed stamps are 0 or the
                    // whole card, and only after feedback_last_date plus
                    // business_feedback_frequency has passed.
                    if (!extras.getString("type").equals("Stamps_QR") && (numberOfStampsReceived == totalNumberOfStamps || numberOfStampsReceived == 0)) {
                        currentTime = Calendar.getInstance(Locale.ENGLISH);
                        feedbackDeadline = Calendar.getInstance(Locale.ENGLISH);
                        feedbackDeadline.setTimeInMillis(extras.getLong("feedback_last_date") + extras.getLong("business_feedback_frequency"));
                        if (currentTime.after(feedbackDeadline))
                            showFeedbackPrompt();
                    }
                    // The first matching pattern wins, and its store id stays in rewardId.
                    break;

                }
            }

            if (!stamped) {
                showStampingAnimation();
                Toast.makeText(this, getResources().getString(R.string.retry_stamping), Toast.LENGTH_SHORT).show();
            } else {

                // The image string is split on & into at least four parts; the first three drop
                // their first two characters and the fourth its first eight, and a shorter part
                // throws. A null image sends dashes in those four places instead.
                if (originalImage != null) {
                    new StampSubmitTask(Membership2.this).execute(extras.getLong("business_id"),
                            originalImage.split("&")[0].substring(2),
                            originalImage.split("&")[1].substring(2),
                            originalImage.split("&")[2].substring(2),
                            originalImage.split("&")[3].substring(8),
                            extras.getString("end_user_id"),
                            rewardId
                    );
                }else{
                    new StampSubmitTask(Membership2.this).execute(extras.getLong("business_id"),
                            "-",
                            "-",
                            "-",
                            "-",
                            extras.getString("end_user_id"),
                            rewardId
                    );
                }
                //reset stamped variable
                stamped = false;
            }
        } else{
            // A locked stamp area rejects the press without any matching.
            Toast.makeText(this,getResources().getString(R.string.stamp_frequency_issue),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a reward message from the same format string for both gifts: firstGift selects the
     * bonus position and bonus description, otherwise the card size and main reward description.
     * The dialog is created on the clicked view's context.
     */
    public void showGiftDialog(View view, Boolean firstGift){
        dialog = new Dialog(view.getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.telsarel_message);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        if (firstGift)
            ((TextView)dialog.findViewById(R.id.telsarel_message)).setText(String.format(getResources().getString(R.string.first_gift_message),extras.getInt("bonus_reward_position",0),extras.getString("bonus_membership_reward_stamps_description")));
        else
            ((TextView)dialog.findViewById(R.id.telsarel_message)).setText(String.format(getResources().getString(R.string.first_gift_message),extras.getInt("number_of_stamps_on_card",0),extras.getString("membership_reward_stamps_description")));

        dialog.findViewById(R.id.ok).setOnClickListener(dismissListener);
        dialog.show();
    }
    /**
     * Called when feedback is stored: writes the returned count to both stamps_received and
     * feedback_stamps_received, closes the panel at once with zero-length animations, animates the
     * newest slot and reloads the card.
     */
    @Override
    public void onFeedbackSaved(Integer stampsReceived) {
        extras.putInt("stamps_received", stampsReceived);
        extras.putInt("feedback_stamps_received",stampsReceived);
        giftButton.setAlpha(0f);
        giftButton.setImageResource(R.drawable.ic_gift_on);
        giftButton.setVisibility(View.VISIBLE);

        if (hasGroup == true) {
            groupButton.setAlpha(1f);
            groupButton.setVisibility(View.VISIBLE);
        }
        extrasHeader.setVisibility(View.GONE);

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone((ConstraintLayout) findViewById(R.id.membership_main_ConstraintLayout));
        // The actions card returns to 70 dp converted to pixels, 210 px at density 3, and the back
        // button is reattached to the parent's start edge.
        constraintSet.constrainHeight(R.id.actionsCard, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70,
                getResources().getDisplayMetrics())));
        constraintSet.clear(R.id.back_imageButton, ConstraintSet.END);
        constraintSet.connect(R.id.back_imageButton, ConstraintSet.START, 0, ConstraintSet.START);

        TransitionSet set = new AutoTransition();
        set.setDuration(0);

        TransitionManager.go(new Scene((ConstraintLayout) findViewById(R.id.membership_main_ConstraintLayout)), set);

        AnimationSet animSet = new AnimationSet(true);
        RotateAnimation rotate = new RotateAnimation(-45, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(0);
        animSet.addAnimation(rotate);
        animSet.setFillAfter(true);

        // When the fade ends in back mode, the fragment stacked in the panel is popped as well.
        giftButton.animate().alpha(1f).setDuration(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (showingBack) {
                    Membership2.super.onBackPressed();
                    showingBack = false;
                }
            }
        });

        constraintSet.applyTo((ConstraintLayout) findViewById(R.id.membership_main_ConstraintLayout));
        // A zero-length reverse puts the plus icon back in step with the closed panel.
        plusCloseIcon.reverseTransition(0);
        extrasButton.startAnimation(animSet);
        // Cleared before updateStampAnimation, whose transition end calls bindGiftButton, so that
        // rebind takes the closed-panel branch.
        extrasOpen = false;
        updateStampAnimation();
        new CardRefreshTask(this).execute(new String[]{extras.getString("end_user_id"),String.valueOf(extras.getLong("business_id"))});
    }
    /**
     * Switches the stamp area to its loading icon, progress bar and text while a press is matched
     * and saved.
     */
    public void showStampLoading(){

        ((ImageView)findViewById(R.id.membershipStampPlaceImageView)).setImageResource(R.drawable.ic_stamp_loading);
        findViewById(R.id.stamp_loading_progressBar).setVisibility(View.VISIBLE);
        findViewById(R.id.stampText).setVisibility(View.VISIBLE);

    }
    /**
     * Starts the idle stamp animation and posts showStampComplete after 1900 ms; showStampComplete
     * posts this method back after 1500 ms, so the two alternate every 3400 ms until the handler's
     * queue is cleared.
     */
    public void showStampingAnimation(){

        ImageView stampImageView = (ImageView)findViewById(R.id.membershipStampPlaceImageView);
        // The drawable must be an AnimationDrawable for the cast that starts it.
        stampImageView.setImageResource(R.drawable.ic_telsarel_stamp_animation);

        ((AnimationDrawable)stampImageView.getDrawable()).start();
        findViewById(R.id.stamp_loading_progressBar).setVisibility(View.GONE);
        findViewById(R.id.stampText).setVisibility(View.GONE);
        findViewById(R.id.whenStamped).setVisibility(View.GONE);
        // To execute when animation is complete
        Runnable writeRecord = new Runnable() {
            @Override
            public void run() {
                showStampComplete();
            }
        };

        //handler to execute runnable after x seconds
        handler.postDelayed(writeRecord, 1900);
    }
    /**
     * Logs an analytics event with an empty bundle and asks the user to try again.
     */
    @Override
    public void onStampFailed(String errorCode, String errorMessage) {
        Bundle errorBundle = new Bundle();
        Telsarel.analytics.logEvent("Echoss_Stamp_Error", errorBundle);
        Toast.makeText(this, getResources().getString(R.string.didnt_got_that), Toast.LENGTH_SHORT).show();
    }

   /**
    * Locks stamping and shows the limit icon; onStampSubmitted rejects presses while the flag is
    * set.
    */
   public void showStampLimit(){
        stampLimitReached = true;
        ((ImageView)findViewById(R.id.membershipStampPlaceImageView)).setImageResource(R.drawable.ic_stamp_limit);
        findViewById(R.id.stamp_loading_progressBar).setVisibility(View.GONE);
        findViewById(R.id.stampText).setVisibility(View.GONE);
    }
    /**
     * Shows the issue icon when no patterns were loaded or the stamp view reported an error
     * result.
     */
    public void showStampIssue(){
        ((ImageView)findViewById(R.id.membershipStampPlaceImageView)).setImageResource(R.drawable.ic_stamp_issue);
        findViewById(R.id.stamp_loading_progressBar).setVisibility(View.GONE);
        findViewById(R.id.stampText).setVisibility(View.GONE);
    }
    /**
     * Shows the stamped state with the stamp description, then posts showStampingAnimation after
     * 1500 ms to continue the loop.
     */
    public void showStampComplete(){
        ((ImageView)findViewById(R.id.membershipStampPlaceImageView)).setImageResource(R.drawable.ic_stamp_background_blue);
        findViewById(R.id.stamp_loading_progressBar).setVisibility(View.GONE);
        findViewById(R.id.stampText).setVisibility(View.GONE);
        findViewById(R.id.whenStamped).setVisibility(View.VISIBLE);

        // To execute when animation is complete
        Runnable writeRecord = new Runnable() {
            public void run() {
                showStampingAnimation();
            }
        };

        //handler to execute runnable after x seconds
        handler.postDelayed(writeRecord, 1500);
    }
    /**
     * Shared by each dialog's OK button; it dismisses the dialog held in the dialog field when
     * clicked, so each show method stores its dialog there before wiring the button.
     */
    final View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dialog.dismiss();
        }
    };
    /**
     * Returns new points, leaving the input untouched, rotated about the origin by the angle from
     * point k to the first target point, both angles taken with atan2 and moved into 0 to 2π. A
     * target angle of π/2 and a point-k angle of π/4 rotate each point by +π/4 with the standard
     * rotation formula, so point k ends on the target's ray.
     */
    public List<Coordinates> rotateStamps(List<Coordinates> coordinates, int k){
        Double referenceAngle = Math.atan2(targetCoords.get(0).getLongitude(), targetCoords.get(0).getLatitude());
        if (referenceAngle < 0)
            referenceAngle = referenceAngle + 2 * Math.PI;
        Double currentAngle = Math.atan2(coordinates.get(k).getLongitude(), coordinates.get(k).getLatitude());
        if (currentAngle < 0)
            currentAngle = currentAngle + 2 * Math.PI;
        // The difference may be negative or larger than π; rotating by it still lands point k on
        // the target's ray.
        Double absoluteAngle = referenceAngle - currentAngle;
        List<Coordinates> rotatedCoordinates = new ArrayList<>(5);
        for (int i = 0; i < 5; i++){
            Coordinates tempCoordinates = new Coordinates(coordinates.get(i).getLatitude(),coordinates.get(i).getLongitude());
            Double xyComponent = tempCoordinates.getLatitude() * Math.cos(absoluteAngle) - tempCoordinates.getLongitude() * Math.sin(absoluteAngle);
            Double yxComponent = tempCoordinates.getLatitude() * Math.sin(absoluteAngle) + tempCoordinates.getLongitude() * Math.cos(absoluteAngle);
            tempCoordinates.setLatitude(xyComponent);
            tempCoordinates.setLongitude(yxComponent);
            rotatedCoordinates.add(tempCoordinates);
        }
        return rotatedCoordinates;
    }

    /**
     * Animates the slot holding the newest stamp: picks its view from the effective count, shrinks
     * a circular reveal onto it and, when a bonus or full card was just reached, flies a gift
     * image from that slot to the gift button before rebinding the button. A slot keeps a spinner
     * while localStampsAdded exceeds pointsChangedCount. number_of_stamps_on_card must be above 0
     * for the modulo.
     */
    public void updateStampAnimation(){
        Calendar currentTime = Calendar.getInstance(Locale.ENGLISH);
        Calendar cardExpiry = Calendar.getInstance(Locale.ENGLISH);
        cardExpiry.setTimeInMillis(extras.getLong("card_expiry_date",0) == 0 ? Long.MAX_VALUE : extras.getLong("card_expiry_date"));
        int totalNumberOfStamps = extras.getInt("number_of_stamps_on_card");
        int numberOfStampsReceived = extras.getInt("stamps_received",0);
        int localPointsNotSynced = extras.getInt("local_stamps_not_synced",0);
        int bonusReward = extras.getInt("bonus_reward_position",0);
        revealRadius = (int) Math.hypot(revealImage.getWidth(), revealImage.getHeight());
        String endS = "";
        String stampLayout = "f";
        // An expired card always animates the first slot.
        if (currentTime.after(cardExpiry)) {
            endS = "1";
        }
        else{
            // The position in the current round is the count modulo the total, with 0 meaning a
            // card was just completed. With total 10, a count of 7 lies past 10/2, so the view is
            // s2, which shows slot 7.
            if ((numberOfStampsReceived + localPointsNotSynced) % totalNumberOfStamps != 0){
                if (totalNumberOfStamps < 6){
                    endS = String.valueOf((numberOfStampsReceived + localPointsNotSynced) % totalNumberOfStamps);
                }
                else{
                    if ((numberOfStampsReceived + localPointsNotSynced) % totalNumberOfStamps > totalNumberOfStamps / 2){
                        endS =  String.valueOf((numberOfStampsReceived + localPointsNotSynced) % totalNumberOfStamps - totalNumberOfStamps / 2);
                        stampLayout = "s";

                    }else{
                        endS =  String.valueOf((numberOfStampsReceived + localPointsNotSynced) % totalNumberOfStamps);
                    }
                }
            } else{
                // A completed card animates its last slot: f plus the total below six, otherwise
                // the second-row view total minus total/2, such as s5 for total 10 or s4 for total
                // 7.
                if (totalNumberOfStamps < 6){
                    endS = String.valueOf(totalNumberOfStamps);

                }
                else{
                    endS = String.valueOf(totalNumberOfStamps - totalNumberOfStamps/2);
                    stampLayout = "s";

                }
            }
        }
        int [] location = new int[2];
        // View ids are looked up by composed name, such as s2_stamp_ImageButton, so the layout ids
        // must keep this pattern.
        ImageButton stampButton = (ImageButton)findViewById(getResources().getIdentifier(stampLayout + endS + "_stamp_ImageButton", "id", getPackageName()));

        stampButton.getLocationInWindow(location);
        TextView stampNumber = (TextView) findViewById(getResources().getIdentifier(stampLayout+endS+"_stamp_TextView", "id", getPackageName()));
        // Centre of the slot in window coordinates, used as the reveal centre.
        int cx = Math.round(location[0]) + stampButton.getWidth()/2;
        int cy = Math.round(location[1]) + stampButton.getHeight()/2;
        // Card just completed: the gift overlay is sized and placed over the slot using its window
        // position as margins, which lines up only while the layout starts at the window origin.
        if (currentTime.before(cardExpiry) && ((numberOfStampsReceived + localPointsNotSynced) % totalNumberOfStamps == 0)) {
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone((ConstraintLayout) findViewById(R.id.membership_main_ConstraintLayout));
            constraintSet.constrainWidth(R.id.animationGiftImageView, stampButton.getWidth());
            constraintSet.constrainHeight(R.id.animationGiftImageView, stampButton.getHeight());
            constraintSet.setMargin(R.id.animationGiftImageView, ConstraintSet.START, location[0]);
            constraintSet.setMargin(R.id.animationGiftImageView, ConstraintSet.LEFT, location[0]);
            constraintSet.setMargin(R.id.animationGiftImageView, ConstraintSet.TOP, location[1]);

            constraintSet.applyTo((ConstraintLayout) findViewById(R.id.membership_main_ConstraintLayout));
            findViewById(R.id.animationGiftImageView).setVisibility(View.VISIBLE);
            // Circular reveal needs API 21; older devices go straight to the end state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                Animator rippleAnim = ViewAnimationUtils.createCircularReveal(revealImage, cx, cy, revealRadius, revealStartRadius);
                rippleAnim.setDuration(700);
                // Make it visible now
                revealImage.setVisibility(View.VISIBLE);
                rippleAnim.start();

                rippleAnim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);


                        // The slot spins only until the gift flight starts; it is then redrawn as
                        // the gift outline below.
                        stampButton.setImageResource(R.drawable.circle_telsarel_loading);
                        Animation anim = AnimationUtils.loadAnimation(Membership2.this, R.anim.rotation);
                        stampButton.startAnimation(anim);
                        stampNumber.setTextColor(getResources().getColor(R.color.telsarel));
                        stampNumber.setVisibility(View.VISIBLE);
                        revealImage.setVisibility(View.INVISIBLE);
                        //fade gift icon from start screen, and then follow up with another animation
                        int[] location2 = new int[2];
                        // The flying gift's destination is the gift button's window position.
                        findViewById(R.id.topLeftCardImageViewButton).getLocationInWindow(location2);
                        ConstraintSet constraintSet2 = new ConstraintSet();
                        constraintSet2.clone((ConstraintLayout) findViewById(R.id.membership_main_ConstraintLayout));
                        constraintSet2.setMargin(R.id.animationGiftImageView, ConstraintSet.START, location2[0]);
                        constraintSet2.setMargin(R.id.animationGiftImageView, ConstraintSet.LEFT, location2[0]);
                        constraintSet2.setMargin(R.id.animationGiftImageView, ConstraintSet.TOP, location2[1]);

                        TransitionSet set2 = new AutoTransition();
                        // ArcMotion makes the overlay travel on a curve over 1000 ms.
                        set2.setPathMotion(new ArcMotion());
                        set2.setDuration(1000);


                        set2.addListener(new Transition.TransitionListener() {
                            @Override
                            public void onTransitionStart(@NonNull Transition transition) {

                            }

                            @Override
                            public void onTransitionPause(@NonNull Transition transition) {

                            }

                            // End and cancel both hide the overlay and rebind the gift button, so
                            // an interrupted flight still leaves the button current.
                            @Override
                            public void onTransitionEnd(@NonNull Transition transition) {
                                findViewById(R.id.animationGiftImageView).setVisibility(View.GONE);
                                bindGiftButton();
                            }

                            @Override
                            public void onTransitionCancel(@NonNull Transition transition) {
                                findViewById(R.id.animationGiftImageView).setVisibility(View.GONE);
                                bindGiftButton();
                            }

                            @Override
                            public void onTransitionResume(@NonNull Transition transition) {

                            }
                        });
                        stampButton.clearAnimation();
                        stampButton.setImageResource(R.drawable.circle_telsarel_outline_with_gift);
                        // go records the layout before constraintSet2 moves the overlay, so the
                        // move is animated rather than instant.
                        TransitionManager.go(new Scene((ConstraintLayout) findViewById(R.id.membership_main_ConstraintLayout)), set2);
                        constraintSet2.applyTo((ConstraintLayout) findViewById(R.id.membership_main_ConstraintLayout));
                    }
                });
            } else {
                // Same sequence as above, without the reveal.
                stampButton.setImageResource(R.drawable.circle_telsarel_loading);
                Animation anim = AnimationUtils.loadAnimation(Membership2.this, R.anim.rotation);
                stampButton.startAnimation(anim);

                stampNumber.setTextColor(getResources().getColor(R.color.telsarel));
                stampNumber.setVisibility(View.VISIBLE);
                revealImage.setVisibility(View.INVISIBLE);
                //fade gift icon from start screen, and then follow up with another animation
                int[] location2 = new int[2];
                findViewById(R.id.topLeftCardImageViewButton).getLocationInWindow(location2);
                ConstraintSet constraintSet2 = new ConstraintSet();
                constraintSet2.clone((ConstraintLayout) findViewById(R.id.membership_main_ConstraintLayout));
                constraintSet2.setMargin(R.id.animationGiftImageView, ConstraintSet.START, location2[0]);
                constraintSet2.setMargin(R.id.animationGiftImageView, ConstraintSet.LEFT, location2[0]);
                constraintSet2.setMargin(R.id.animationGiftImageView, ConstraintSet.TOP, location2[1]);

                TransitionSet set2 = new AutoTransition();
                set2.setPathMotion(new ArcMotion());
                set2.setDuration(1000);


                set2.addListener(new Transition.TransitionListener() {
                    @Override
                    public void onTransitionStart(@NonNull Transition transition) {

                    }

                    @Override
                    public void onTransitionPause(@NonNull Transition transition) {

                    }

                    @Override
                    public void onTransitionEnd(@NonNull Transition transition) {
                        findViewById(R.id.animationGiftImageView).setVisibility(View.GONE);
                        bindGiftButton();
                    }

                    @Override
                    public void onTransitionCancel(@NonNull Transition transition) {
                        findViewById(R.id.animationGiftImageView).setVisibility(View.GONE);
                        bindGiftButton();
                    }

                    @Override
                    public void onTransitionResume(@NonNull Transition transition) {

                    }
                });
                stampButton.clearAnimation();
                stampButton.setImageResource(R.drawable.circle_telsarel_outline_with_gift);
                TransitionManager.go(new Scene((ConstraintLayout) findViewById(R.id.membership_main_ConstraintLayout)), set2);
                constraintSet2.applyTo((ConstraintLayout) findViewById(R.id.membership_main_ConstraintLayout));
            }
        } else if (currentTime.before(cardExpiry) && bonusReward != 0 && (numberOfStampsReceived + localPointsNotSynced) % totalNumberOfStamps == bonusReward){
            // Bonus slot just reached: same gift flight, but the slot spins only while a local
            // stamp is still unconfirmed.
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone((ConstraintLayout) findViewById(R.id.membership_main_ConstraintLayout));
            constraintSet.constrainWidth(R.id.animationGiftImageView, stampButton.getWidth());
            constraintSet.constrainHeight(R.id.animationGiftImageView, stampButton.getHeight());
            constraintSet.setMargin(R.id.animationGiftImageView, ConstraintSet.START, location[0]);
            constraintSet.setMargin(R.id.animationGiftImageView, ConstraintSet.LEFT, location[0]);
            constraintSet.setMargin(R.id.animationGiftImageView, ConstraintSet.TOP, location[1]);
            constraintSet.applyTo((ConstraintLayout) findViewById(R.id.membership_main_ConstraintLayout));
            findViewById(R.id.animationGiftImageView).setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                Animator rippleAnim = ViewAnimationUtils.createCircularReveal(revealImage, cx, cy, revealRadius, revealStartRadius);
                rippleAnim.setDuration(700);
                // Make it visible now
                revealImage.setVisibility(View.VISIBLE);
                rippleAnim.start();

                rippleAnim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (localStampsAdded > pointsChangedCount) {
                            stampButton.setImageResource(R.drawable.circle_telsarel_loading);
                            Animation anim = AnimationUtils.loadAnimation(Membership2.this, R.anim.rotation);
                            stampButton.startAnimation(anim);
                            stampNumber.setTextColor(getResources().getColor(R.color.telsarel));
                            stampNumber.setVisibility(View.VISIBLE);
                            revealImage.setVisibility(View.INVISIBLE);
                        } else {
                            revealImage.setVisibility(View.INVISIBLE);
                        }
                        //fade gift icon from start screen, and then follow up with another animation
                        int[] location2 = new int[2];
                        findViewById(R.id.topLeftCardImageViewButton).getLocationInWindow(location2);
                        ConstraintSet constraintSet2 = new ConstraintSet();
                        constraintSet2.clone((ConstraintLayout) findViewById(R.id.membership_main_ConstraintLayout));
                        constraintSet2.setMargin(R.id.animationGiftImageView, ConstraintSet.START, location2[0]);
                        constraintSet2.setMargin(R.id.animationGiftImageView, ConstraintSet.LEFT, location2[0]);
                        constraintSet2.setMargin(R.id.animationGiftImageView, ConstraintSet.TOP, location2[1]);

                        TransitionSet set2 = new AutoTransition();
                        set2.setPathMotion(new ArcMotion());
                        set2.setDuration(1000);


                        set2.addListener(new Transition.TransitionListener() {
                            @Override
                            public void onTransitionStart(@NonNull Transition transition) {

                            }

                            @Override
                            public void onTransitionPause(@NonNull Transition transition) {

                            }

                            @Override
                            public void onTransitionEnd(@NonNull Transition transition) {
                                findViewById(R.id.animationGiftImageView).setVisibility(View.GONE);
                                bindGiftButton();
                            }

                            @Override
                            public void onTransitionCancel(@NonNull Transition transition) {
                                findViewById(R.id.animationGiftImageView).setVisibility(View.GONE);
                                bindGiftButton();
                            }

                            @Override
                            public void onTransitionResume(@NonNull Transition transition) {

                            }
                        });
                        TransitionManager.go(new Scene((ConstraintLayout) findViewById(R.id.membership_main_ConstraintLayout)), set2);
                        constraintSet2.applyTo((ConstraintLayout) findViewById(R.id.membership_main_ConstraintLayout));

                    }
                });
            } else{
                if (localStampsAdded > pointsChangedCount) {
                    stampButton.setImageResource(R.drawable.circle_telsarel_loading);
                    Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotation);
                    stampButton.startAnimation(anim);
                    stampNumber.setTextColor(getResources().getColor(R.color.telsarel));
                    stampNumber.setVisibility(View.VISIBLE);
                    revealImage.setVisibility(View.INVISIBLE);
                } else {
                    revealImage.setVisibility(View.INVISIBLE);
                }
                int[] location2 = new int[2];
                findViewById(R.id.topLeftCardImageViewButton).getLocationInWindow(location2);
                ConstraintSet constraintSet2 = new ConstraintSet();
                constraintSet2.clone((ConstraintLayout) findViewById(R.id.membership_main_ConstraintLayout));
                constraintSet2.setMargin(R.id.animationGiftImageView, ConstraintSet.START, location2[0]);
                constraintSet2.setMargin(R.id.animationGiftImageView, ConstraintSet.LEFT, location2[0]);
                constraintSet2.setMargin(R.id.animationGiftImageView, ConstraintSet.TOP, location2[1]);

                TransitionSet set2 = new AutoTransition();
                set2.setPathMotion(new ArcMotion());
                set2.setDuration(1000);


                set2.addListener(new Transition.TransitionListener() {
                    @Override
                    public void onTransitionStart(@NonNull Transition transition) {

                    }

                    @Override
                    public void onTransitionPause(@NonNull Transition transition) {

                    }

                    @Override
                    public void onTransitionEnd(@NonNull Transition transition) {
                        findViewById(R.id.animationGiftImageView).setVisibility(View.GONE);
                        bindGiftButton();
                    }

                    @Override
                    public void onTransitionCancel(@NonNull Transition transition) {
                        findViewById(R.id.animationGiftImageView).setVisibility(View.GONE);
                        bindGiftButton();
                    }

                    @Override
                    public void onTransitionResume(@NonNull Transition transition) {

                    }
                });
                TransitionManager.go(new Scene((ConstraintLayout) findViewById(R.id.membership_main_ConstraintLayout)), set2);
                constraintSet2.applyTo((ConstraintLayout) findViewById(R.id.membership_main_ConstraintLayout));
            }
        } else {
            // Any other stamp gets only the reveal and, while unconfirmed, a spinner.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Animator rippleAnim = ViewAnimationUtils.createCircularReveal(revealImage, cx, cy, revealRadius, revealStartRadius);
                rippleAnim.setDuration(700);
                revealImage.setVisibility(View.VISIBLE);
                rippleAnim.start();

                rippleAnim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (localStampsAdded > pointsChangedCount) {
                            stampButton.setImageResource(R.drawable.circle_telsarel_loading);
                            Animation anim = AnimationUtils.loadAnimation(Membership2.this, R.anim.rotation);
                            stampButton.startAnimation(anim);
                            stampNumber.setTextColor(getResources().getColor(R.color.telsarel));
                            stampNumber.setVisibility(View.VISIBLE);
                            revealImage.setVisibility(View.INVISIBLE);
                        } else {
                            revealImage.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            } else {
                if (localStampsAdded > pointsChangedCount) {
                    stampButton.setImageResource(R.drawable.circle_telsarel_loading);
                    Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotation);
                    stampButton.startAnimation(anim);
                    stampNumber.setTextColor(getResources().getColor(R.color.telsarel));
                    stampNumber.setVisibility(View.VISIBLE);
                    revealImage.setVisibility(View.INVISIBLE);
                } else {
                    revealImage.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
    /**
     * Back first pops a fragment stacked in the panel, then closes an open panel through the
     * extras button's handler, and leaves the activity only when neither applies.
     */
    @Override
    public void onBackPressed (){
        if (showingBack){
            giftButton.setVisibility(View.GONE);
            extrasHeader.setVisibility(View.GONE);
            showingBack = false;
            super.onBackPressed();
        }else if (extrasOpen == true){
            extrasButton.callOnClick();

        } else
            super.onBackPressed();
    }

    /**
     * Window features are requested before setContentView, as Android requires, and the views are
     * looked up before the bind calls that use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Everything below reads this Bundle, so it is taken before the EventBus registration that
        // can start refreshes.
        extras = getIntent().getExtras();
        // Opens the membership database; onDestroy closes it.
        MembershipDatabase.getInstance().getDatabase();

        // Registers both onEvent methods with EventBus at priority 10; onDestroy unregisters.
        EventBus.getDefault().register(this, 10);
        setContentView(R.layout.activity_membership_new);
        stampView = findViewById(R.id.telsarel_stampView);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The stamp view gets the screen metrics, and the density kept here scales the tolerances
        // in matchesStamps.
        stampView.setDisplayMetrics(displayMetrics);
        displayDensity = displayMetrics.density;
        revealImage = (ImageView) findViewById(R.id.animationImageView);
        groupButton = findViewById(R.id.group_ImageView);
        actionsCard = findViewById(R.id.actionsCard);

        extrasButton = (ImageView) findViewById(R.id.extras);
        giftButton = (ImageView) findViewById(R.id.topLeftCardImageViewButton);
        extrasHeader = findViewById(R.id.extrasHeader);
        // This back arrow closes the activity outright, not the panel.
        findViewById(R.id.back_imageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView)findViewById(R.id.whenStamped)).setText(extras.getString("business_stamp_description"));

        // Layer 0 is the plus icon and layer 1 the close icon, cross-faded by the extras handlers.
        plusCloseIcon = new TransitionDrawable(new Drawable[] {getResources().getDrawable(R.drawable.ic_plus), getResources().getDrawable(R.drawable.ic_close90d)});
        plusCloseIcon.setCrossFadeEnabled(true);
        extrasButton.setImageDrawable(plusCloseIcon);

        // bindHeader also draws the slots and may lock stamping; loadStamps runs last and repeats
        // the wait-time check before fetching patterns.
        bindHeader();
        bindGiftButton();
        bindExtrasButton();
        bindGroupButton();
        loadStamps();
    }
    @Override
    protected void onDestroy(){
        // Clearing the queue stops the animation loop from posting into a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        MembershipDatabase.getInstance().close();
    }
    /**
     * Each points event counts as one confirmed stamp for the spinner check and reloads the card.
     */
    public void onEvent(PointsChangedEvent e2) {
        pointsChangedCount = pointsChangedCount + 1;
        new CardRefreshTask(this).execute(new String[]{extras.getString("end_user_id"),String.valueOf(extras.getLong("business_id"))});

    }

    /**
     * Toggles the extras panel. Closing restores the gift and group buttons, the 70 dp actions
     * card and the back button, rotates the extras button back and rebinds the gift button;
     * opening loads BusinessExtrasFragment with the card extras, collapses the actions card, moves
     * the back button off the edge and fades the gift and group buttons out, each over 500 ms.
     */
    public void bindExtrasButton() {
        extrasButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (extrasOpen) {
                    stampView.setPassThrough(false);
                    if (showingBack){
                        // In back mode the gift button starts its fade from 0 so it reappears as
                        // the gift icon, and the end of that fade pops the panel's stacked
                        // fragment.
                        giftButton.setAlpha(0f);
                        extrasHeader.setVisibility(View.GONE);
                    }
                    giftButton.setVisibility(View.VISIBLE);

                    // bindGiftButton at the end replaces this icon with the computed on or off
                    // state.
                    giftButton.setImageResource(R.drawable.ic_gift_on);
                    if (hasGroup == true) {
                        groupButton.setAlpha(0f);
                        groupButton.setVisibility(View.VISIBLE);
                    }
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone((ConstraintLayout) findViewById(R.id.membership_main_ConstraintLayout));
                    constraintSet.constrainHeight(R.id.actionsCard, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70,
                            getResources().getDisplayMetrics())));
                    constraintSet.clear(R.id.back_imageButton, ConstraintSet.END);
                    constraintSet.connect(R.id.back_imageButton, ConstraintSet.START, 0, ConstraintSet.START);

                    TransitionSet set = new AutoTransition();
                    set.setDuration(500);

                    TransitionManager.go(new Scene((ConstraintLayout) findViewById(R.id.membership_main_ConstraintLayout)), set);

                    AnimationSet animSet = new AnimationSet(false);
                    RotateAnimation rotate = new RotateAnimation(-45, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    rotate.setDuration(500);
                    animSet.addAnimation(rotate);
                    animSet.setFillAfter(true);
                    giftButton.animate().alpha(1f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            if (showingBack){
                                Membership2.super.onBackPressed();
                                showingBack = false;
                            }
                        }
                    });
                    if (hasGroup == true)
                        groupButton.animate().alpha(1f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                groupButton.setAlpha(1f);
                            }
                        });

                    constraintSet.applyTo((ConstraintLayout) findViewById(R.id.membership_main_ConstraintLayout));
                    plusCloseIcon.reverseTransition(500);
                    extrasButton.startAnimation(animSet);
                    extrasOpen = false;
                    // Runs after extrasOpen is false, so it takes the closed-panel branch.
                    bindGiftButton();
                } else {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    Fragment newFragment = BusinessExtrasFragment.newInstance(extras);
                    transaction.replace(R.id.extrasFragment, newFragment,newFragment.toString());
                    // commitNow attaches the fragment before the layout transition starts.
                    transaction.commitNow();
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone((ConstraintLayout) findViewById(R.id.membership_main_ConstraintLayout));
                    constraintSet.clear(R.id.back_imageButton, ConstraintSet.START);
                    constraintSet.connect(R.id.back_imageButton, ConstraintSet.END, 0, ConstraintSet.START);
                    constraintSet.constrainHeight(R.id.actionsCard, 0);


                    TransitionSet set = new AutoTransition();
                    set.setDuration(500);

                    TransitionManager.go(new Scene((ConstraintLayout) findViewById(R.id.membership_main_ConstraintLayout)), set);
                    AnimationSet animSet = new AnimationSet(true);
                    RotateAnimation rotate = new RotateAnimation(0, -45, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    rotate.setDuration(500);
                    animSet.addAnimation(rotate);
                    animSet.setFillAfter(true);

                    constraintSet.applyTo((ConstraintLayout) findViewById(R.id.membership_main_ConstraintLayout));
                    plusCloseIcon.startTransition(500);
                    extrasButton.startAnimation(animSet);
                    giftButton.animate().alpha(0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            giftButton.setVisibility(View.GONE);
                        }
                    });
                    if (hasGroup == true)
                        groupButton.animate().alpha(0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                groupButton.setVisibility(View.GONE);
                            }
                        });

                    extrasOpen = true;
                }
            }
        });
    }

    /**
     * Shows the loading layout at the stamp view's request; hideProgress removes it.
     */
    @Override
    public void showProgress() {
        findViewById(R.id.loadingLinearLayout).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        findViewById(R.id.loadingLinearLayout).setVisibility(View.GONE);
    }

    /**
     * Restarts the idle loop when the stamp view reports that a press has ended.
     */
    @Override
    public void onStampEnded() {
        showStampingAnimation();
    }

    @Override
    public void onError(ErrorCode errorCode) {
        Toast.makeText(this, getResources().getString(R.string.didnt_got_that), Toast.LENGTH_SHORT).show();
    }

    /**
     * The issue icon replaces the stamp area, and the code and message are logged as an
     * initialization error event.
     */
    @Override
    public void onStampResult(String errorCode, String errorMessage) {
        showStampIssue();
        Bundle errorBundle = new Bundle();
        errorBundle.putString("Code", errorCode);
        errorBundle.putString("Message", errorMessage);
        Telsarel.analytics.logEvent("Echoss_Init_Error", errorBundle);

    }
    /**
     * After a claim the card is reloaded so the balance and gift state update.
     */
    @Override
    public void onClaimComplete() {
        new CardRefreshTask(this).execute(new String[]{extras.getString("end_user_id"),String.valueOf(extras.getLong("business_id"))});
    }

    /**
     * Enters back mode and rebinds, so with the panel open the gift button shows the back arrow
     * that pops the stacked fragment.
     */
    @Override
    public void popBackStack() {
        showingBack = true;
        bindGiftButton();

    }
    /**
     * A business change reloads the card with the same parameters as the other refreshes.
     */
    public void onEvent(BusinessChangedEvent bce){
        new CardRefreshTask(this).execute(new String[]{extras.getString("end_user_id"),String.valueOf(extras.getLong("business_id"))});
    }

    /**
     * Stores the value in the shared extras and in the intent, which the notifications page reads.
     */
    @Override
    public void onLimitChanged(Integer sensitivity) {
        extras.putInt("notifications_limit",sensitivity);
        getIntent().putExtra("notifications_limit", sensitivity);
    }
}
