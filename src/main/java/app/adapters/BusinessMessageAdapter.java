/*
 * Turns each Message2 into a row of the row_messages layout and caches the row's child views in a
 * BusinessMessageHolder kept as the row's tag, so recycled rows skip the view lookups. getView
 * fills in the business name and a dd/MM/yyyy creation date. It also shows an optional picture and
 * logo loaded with Picasso, plus the title, the details and an optional link button, and hides
 * each part whose data is null. A click on the business details area fetches the signed-in user's
 * StampCard for that business from MembershipDatabase. It then opens one of three membership
 * screens, chosen by the card's type, and passes the card's fields as intent extras. Because rows
 * are reused, every branch sets visibility both ways, so no state leaks from the previous message.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.telsarel.telsarel.Membership2;
import com.telsarel.telsarel.PointSystemMembershipActivity;
import com.telsarel.telsarel.R;
import com.telsarel.telsarel.StampSystemMembershipActivity;

import app.data.MembershipDatabase;
import app.data.StampCard;
import models.Message2;

import java.util.Calendar;
import java.util.Collection;
import java.util.Locale;

public class BusinessMessageAdapter extends ArrayAdapter<Message2> {

    /**
     * Used to inflate rows and to start activities from click listeners; it is fixed at
     * construction.
     */
    private final Context context;
    /**
     * Overwritten with the current Firebase user at the start of every getView and read only
     * later, when a details click fires, so a click uses the user seen at the most recent bind of
     * any row.
     */
    FirebaseUser user;

    public BusinessMessageAdapter(Context context, int layoutResourceId){
        // The layout id and the text view id 0 matter only to ArrayAdapter's own view creation;
        // this class replaces getView and always inflates row_messages itself.
        super(context, layoutResourceId, 0);
        this.context = context;
    }

    /**
     * Reads dv as epoch milliseconds (multiplying by one leaves it unchanged) and formats it in
     * the device's default time zone; for example, dv = 0 gives 01/01/1970 where that zone is UTC.
     */
    private String formatDate(long dv) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH); // creates calendar
        cal.setTimeInMillis(dv * 1); // sets calendar time/date
        String data = DateFormat.format("dd/MM/yyyy", cal).toString(); // Output: 31/12/2016
        //returns data as text
        return data;
    }

    /**
     * Called for each visible position; convertView is either null, so a fresh row is needed, or a
     * row returned earlier whose tag already holds its BusinessMessageHolder.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // assign variables from BusinessMessageHolder
        final BusinessMessageHolder messageHolder;
        // Stored in the shared field rather than read inside the click listener, so the listener
        // uses whatever value the last bind left there.
        user = FirebaseAuth.getInstance().getCurrentUser();

        //view is null only when the adapter is called for the first time
        if (convertView == null){

            LayoutInflater inflater = LayoutInflater.from(context);

            //specify the layout to be inflated
            convertView = inflater.inflate(R.layout.row_messages, parent, false);

            //initialise the holder to assign the inflated view components to variables in the holder class
            messageHolder = new BusinessMessageHolder();
            messageHolder.businessLogo = convertView.findViewById(R.id.business_logo_imageView);
            messageHolder.businessTitle = convertView.findViewById(R.id.businessTitle_TextView);
            messageHolder.creationDate = convertView.findViewById(R.id.creationDate_TextView);
            messageHolder.imageUrl = convertView.findViewById(R.id.imageURL_ImageView);
            messageHolder.messageTitle = convertView.findViewById(R.id.messageTitle_TextView);
            messageHolder.messageDetails = convertView.findViewById(R.id.messageDetails_TextView);
            messageHolder.actionButton = convertView.findViewById(R.id.actionTypeButton);
            messageHolder.loadingView = convertView.findViewById(R.id.message_image_loading_view);
            messageHolder.detailsLayout = convertView.findViewById(R.id.business_details_layout);

            //use container to store the variables inside the holder
            convertView.setTag(messageHolder);
        }
        else {
            // A reused row already carries the holder set in the branch above, so the findViewById
            // calls are skipped; the cast holds only for rows this adapter created.
            messageHolder = (BusinessMessageHolder) convertView.getTag();
        }

        // get each message from getItem, which calls itemAt position within the arraylist object
        final Message2 message = getItem(position);

        // Set on every bind without a null check; a null name shows empty text rather than the
        // previous row's name.
        messageHolder.businessTitle.setText(message.getBusinessName());



        // Re-formatted on each bind through formatDate; for example, a creation time of 86400000
        // ms shows 02/01/1970 in a UTC zone.
        messageHolder.creationDate.setText(formatDate(message.getCreationDate()));

        //open the matching membership screen on business details click
        messageHolder.detailsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The lookup runs at click time, not at bind time, so it sees the card stored at
                // that moment for the user's id and this row's business id; the listener is
                // replaced on each bind, so it always refers to this row's message.
                StampCard card = MembershipDatabase.getMembership(user.getUid(), message.getBusinessId());

                // With no stored membership for this business, the click does nothing.
                if (card != null){
                    Intent membershipIntent;

                    // The type string picks the target screen: "Stamps_QR" opens the stamp screen,
                    // "Points_QR" opens the points screen, and any other value falls through to
                    // Membership2; each branch adds its own set of extras before the shared ones
                    // below.
                    if(card.getType().equals("Stamps_QR")){
                        membershipIntent = new Intent(context, StampSystemMembershipActivity.class);
                        membershipIntent.putExtra("business_stamp_description", card.getBusinessStampDescription());
                        membershipIntent.putExtra("bonus_reward_position", card.getBonusRewardPosition());
                        membershipIntent.putExtra("bonus_membership_reward_stamps_description", card.getBonusMembershipRewardStampsDescription());
                        membershipIntent.putExtra("bonus_membership_reward_stamps_id", card.getBonusMembershipRewardStampsId());
                        membershipIntent.putExtra("membership_reward_stamps_description", card.getMembershipRewardStampsDescription());
                        membershipIntent.putExtra("membership_reward_stamps_id", card.getMembershipRewardStampsId());
                        membershipIntent.putExtra("number_of_stamps_on_card", card.getNumberOfStampsOnCard());
                        membershipIntent.putExtra("card_expiry_date", card.getCardExpiryDate());
                        membershipIntent.putExtra("rewards_balance", card.getRewardsBalance());
                        membershipIntent.putExtra("business_feedback_max_stamps", card.getBusinessFeedbackMaxStamps());
                        membershipIntent.putExtra("business_feedback_stamps", card.getBusinessFeedbackStamps());
                        membershipIntent.putExtra("stamps_received", card.getStampsReceived());
                        membershipIntent.putExtra("feedback_stamps_received", card.getFeedbackStampsReceived());
                        membershipIntent.putExtra("stamp_last_date", card.getStampLastDate());
                        membershipIntent.putExtra("business_number_of_stamps_on_card", card.getBusinessNumberOfStampsOnCard());
                        membershipIntent.putExtra("business_stamp_frequency", card.getBusinessStampFrequency());
                        membershipIntent.putExtra("local_stamps_not_synced", card.getLocalStampsNotSynced());
                        membershipIntent.putExtra("local_reward_expired_notification_date", card.getLocalRewardExpiredNotificationDate());
                        membershipIntent.putExtra("business_stamps_to_collect_for_referral", card.getBusinessStampsToCollectForReferral());
                        membershipIntent.putExtra("business_membership_reward_referral_description", card.getBusinessMembershipRewardReferralDescription());
                    }
                    else if(card.getType().equals("Points_QR")){
                        // Points cards carry point balances, rates, feedback points and referral
                        // settings instead of the stamp fields.
                        membershipIntent = new Intent(context, PointSystemMembershipActivity.class);
                        membershipIntent.putExtra("business_when_points_are_collected", card.getBusinessWhenPointsAreCollected());
                        membershipIntent.putExtra("business_points_per_currency", card.getBusinessPointsPerCurrency());
                        membershipIntent.putExtra("business_feedback_reactivation_points", card.getBusinessFeedbackReactivationPoints());
                        membershipIntent.putExtra("business_feedback_points", card.getBusinessFeedbackPoints());
                        membershipIntent.putExtra("points_balance", card.getPointsBalance());
                        membershipIntent.putExtra("points_received_after_last_feedback", card.getPointsReceivedAfterLastFeedback());
                        membershipIntent.putExtra("business_points_per_currency", card.getBusinessPointsPerCurrency());
                        membershipIntent.putExtra("local_points_not_synced", card.getLocalPointsNotSynced());
                        membershipIntent.putExtra("business_points_to_collect_for_referral", card.getBusinessPointsToCollectForReferral());
                        membershipIntent.putExtra("business_membership_reward_referral_description", card.getBusinessMembershipRewardReferralDescription());
                    }
                    else {
                        // The fallback copies the same stamp extras as the Stamps_QR branch and
                        // adds a brand key, but leaves out the two referral extras.
                        membershipIntent = new Intent(context, Membership2.class);
                        membershipIntent.putExtra("business_stamp_description", card.getBusinessStampDescription());
                        membershipIntent.putExtra("bonus_reward_position", card.getBonusRewardPosition());
                        membershipIntent.putExtra("bonus_membership_reward_stamps_description", card.getBonusMembershipRewardStampsDescription());
                        membershipIntent.putExtra("bonus_membership_reward_stamps_id", card.getBonusMembershipRewardStampsId());
                        membershipIntent.putExtra("membership_reward_stamps_description", card.getMembershipRewardStampsDescription());
                        membershipIntent.putExtra("membership_reward_stamps_id", card.getMembershipRewardStampsId());
                        membershipIntent.putExtra("number_of_stamps_on_card", card.getNumberOfStampsOnCard());
                        membershipIntent.putExtra("card_expiry_date", card.getCardExpiryDate());
                        membershipIntent.putExtra("rewards_balance", card.getRewardsBalance());
                        membershipIntent.putExtra("business_feedback_max_stamps", card.getBusinessFeedbackMaxStamps());
                        membershipIntent.putExtra("business_feedback_stamps", card.getBusinessFeedbackStamps());
                        membershipIntent.putExtra("stamps_received", card.getStampsReceived());
                        membershipIntent.putExtra("feedback_stamps_received", card.getFeedbackStampsReceived());
                        membershipIntent.putExtra("stamp_last_date", card.getStampLastDate());
                        membershipIntent.putExtra("business_number_of_stamps_on_card", card.getBusinessNumberOfStampsOnCard());
                        membershipIntent.putExtra("business_stamp_frequency", card.getBusinessStampFrequency());
                        membershipIntent.putExtra("business_echoss_brand_key", card.getBusinessEchossBrandKey());
                        membershipIntent.putExtra("local_stamps_not_synced", card.getLocalStampsNotSynced());
                        membershipIntent.putExtra("local_reward_expired_notification_date", card.getLocalRewardExpiredNotificationDate());
                    }

                    // Added whichever branch ran, so every membership screen receives the card
                    // identity, business branding, feedback, booking and group settings.
                    membershipIntent.putExtra("_id", card.getId());
                    membershipIntent.putExtra("end_user_id", card.getEndUserId());
                    membershipIntent.putExtra("business_id", card.getBusinessId());
                    membershipIntent.putExtra("business_business_name", card.getBusinessName());
                    membershipIntent.putExtra("business_business_description", card.getBusinessDescription());
                    membershipIntent.putExtra("business_business_logo_url", card.getBusinessLogoUrl());
                    membershipIntent.putExtra("business_business_background_url", card.getBusinessBackgroundUrl());
                    // Each image blob is attached only when it is non-null and at most 300000 in
                    // length; otherwise that key is absent from the intent.
                    if(card.getLocalBusinessBackgroundBlob() != null && card.getLocalBusinessBackgroundBlob().length <= 300000) membershipIntent.putExtra("local_business_background_blob", card.getLocalBusinessBackgroundBlob());
                    if(card.getLocalBusinessLogoBlob() != null && card.getLocalBusinessLogoBlob().length <= 300000) membershipIntent.putExtra("local_business_logo_blob", card.getLocalBusinessLogoBlob());
                    membershipIntent.putExtra("business_business_category_id", card.getBusinessCategoryId());
                    membershipIntent.putExtra("notifications_limit", card.getNotificationsLimit());
                    membershipIntent.putExtra("local_synced_status", card.getLocalSyncedStatus());
                    membershipIntent.putExtra("business_activate_facebook", card.getBusinessActivateFacebook());
                    membershipIntent.putExtra("business_activate_instagram", card.getBusinessActivateInstagram());
                    membershipIntent.putExtra("business_feedback_frequency", card.getBusinessFeedbackFrequency());
                    membershipIntent.putExtra("feedback_last_date", card.getFeedbackLastDate());
                    membershipIntent.putExtra("business_booking_url", card.getBusinessBookingUrl());
                    membershipIntent.putExtra("business_business_group_id", card.getBusinessGroupId());
                    if(card.getLocalGroupButtonImgBlob() != null && card.getLocalGroupButtonImgBlob().length <= 300000) membershipIntent.putExtra("local_group_button_img_blob", card.getLocalGroupButtonImgBlob());
                    membershipIntent.putExtra("group_button_img_url", card.getGroupButtonImgUrl());
                    // A null background colour is replaced by the fixed "#00242d" string, so this
                    // extra is never null; the other colour extras are passed as stored, nulls
                    // included.
                    membershipIntent.putExtra("business_background_color", card.getBusinessBackgroundColor() != null ? card.getBusinessBackgroundColor() : "#00242d");
                    membershipIntent.putExtra("business_main_text_color", card.getBusinessMainTextColor());
                    membershipIntent.putExtra("business_secondary_color", card.getBusinessSecondaryColor());
                    membershipIntent.putExtra("business_business_logo_url", card.getBusinessLogoUrl());
                    membershipIntent.putExtra("private_member_id", card.getPrivateMemberId());

                    // Started from the constructor's context with no FLAG_ACTIVITY_NEW_TASK, so
                    // that context must be an Activity for this call to succeed.
                    context.startActivity(membershipIntent);
                }
            }
        });

        //create RequestCreator object for image loading, which uses the URL in each message
        if (message.getImageUrl() != null){

            //make it visible and not visible when progressbar is called
            messageHolder.imageUrl.setVisibility(View.VISIBLE);
            // The spinner is shown before each load and is hidden only by the success callback
            // below.
            messageHolder.loadingView.setVisibility(View.VISIBLE);
            final ProgressBar progressBar = messageHolder.loadingView; //have to create and then assign the progressBar to a final var so that the callback methods can access it within the scope

            // Cancels any load still pending on this recycled ImageView, so a picture requested
            // for the row's previous message cannot arrive after this one.
            Picasso.get().cancelRequest(messageHolder.imageUrl);
            Picasso.get().load(message.getImageUrl())
                    .placeholder(R.drawable.messages_progress_animation)
                    .into(messageHolder.imageUrl, new Callback() {
                        @Override
                        public void onSuccess() {
                            // Hides the spinner captured for this row once the picture is in
                            // place.
                            progressBar.setVisibility(View.GONE);
                        }

                        // Nothing happens on failure, so the spinner stays visible.
                        @Override
                        public void onError(Exception e) {

                        }
                    });
        }
        else {
            // Both views are hidden, so a reused row that showed a picture does not keep showing
            // it.
            messageHolder.imageUrl.setVisibility(View.GONE);
            messageHolder.loadingView.setVisibility(View.GONE);
        }

        //business logo
        if (message.getBusinessLogoUrl() != null){

            //make it visible
            messageHolder.businessLogo.setVisibility(View.VISIBLE);

            // The same cancellation as for the message picture, applied to the logo view.
            Picasso.get().cancelRequest(messageHolder.businessLogo);
            Picasso.get().load(message.getBusinessLogoUrl())
                    .placeholder(R.drawable.messages_progress_animation)
                    .into(messageHolder.businessLogo);
            // Starts transparent, so a missing or unparsable colour still overwrites the
            // background left by the previous message on a reused row.
            int logoBackground = Color.TRANSPARENT;
            if (message.getLogoBackgroundColor() != null) {
                try {
                    // Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" and some
                    // colour names, and throws IllegalArgumentException for anything else, such as
                    // "blue-ish", which the catch below swallows.
                    logoBackground = Color.parseColor(message.getLogoBackgroundColor());
                } catch (IllegalArgumentException e) {
                    // not a colour: the logo keeps no background
                }
            }
            messageHolder.businessLogo.setBackgroundColor(logoBackground);
        }
        else {
            messageHolder.businessLogo.setVisibility(View.GONE);
        }

        //set details TextView
        if (message.getDetails() != null){
            // Shown whenever the text is non-null, so an empty string still makes the view visible
            // but blank; the title below follows the same rule.
            messageHolder.messageDetails.setVisibility(View.VISIBLE);
            messageHolder.messageDetails.setText(message.getDetails());
        }
        else {
            messageHolder.messageDetails.setVisibility(View.GONE);
        }

        //set title TextView
        if (message.getTitle() != null){
            messageHolder.messageTitle.setVisibility(View.VISIBLE);
            messageHolder.messageTitle.setText(message.getTitle());
        }
        else {
            messageHolder.messageTitle.setVisibility(View.GONE);
        }

        //action button
        if (message.getActionType() != null && message.getActionType() > 0 && message.getActionUrl() != null){
            // The button shows only for action type 1 with a non-null URL, labelled with the
            // learn_more string; a null type, a type of zero or below, a missing URL, or any type
            // above 1 such as 2 hides it.
            if (message.getActionType() == 1){
                messageHolder.actionButton.setVisibility(View.VISIBLE);
                messageHolder.actionButton.setText(R.string.learn_more);
                messageHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Parses the URL at click time and asks the system for an app that can
                        // view it, using the message captured at this bind.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(message.getActionUrl())));
                    }
                });
            }
            else {
                messageHolder.actionButton.setVisibility(View.GONE);
            }
        }
        else { // no action type or no action url
            messageHolder.actionButton.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Only forwards to ArrayAdapter.addAll, which appends the items and, while notifyOnChange is
     * on (the default), refreshes the list.
     */
    @Override
    public void addAll(Collection<? extends Message2> collection) {
        super.addAll(collection);
    }

    /**
     * One instance per inflated row, kept as the row's tag; its fields are filled once in getView
     * and reused for every later message bound to that row.
     */
    public static class BusinessMessageHolder {
        ImageView businessLogo;
        public TextView businessTitle;
        public TextView creationDate;
        ImageView imageUrl;
        public TextView messageTitle;
        public TextView messageDetails;
        TextView actionButton;
        ProgressBar loadingView;
        LinearLayout detailsLayout;
    }
}
