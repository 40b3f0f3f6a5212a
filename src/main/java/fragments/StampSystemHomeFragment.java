/*
 * Shows one business's stamp card and the actions around it. The card values live in a Bundle that
 * the hosting activity owns, and every section is drawn from that Bundle. onCreateView binds the
 * views, shows a loading state, applies the background colour, computes the feedback window and
 * then calls refreshStampCard. That method draws up to twelve stamp slots in two rows, starts the
 * map and rewards loads, and sets up the extra-stamp, booking, phone, directions and social
 * buttons. Background tasks read the local membership database and post results back on the main
 * thread. StampCardLoadTask writes fresh values into the shared Bundle and redraws, and EventBus
 * events and activity results trigger these reloads.
 */
package fragments;

import app.data.MembershipDatabase;
import app.data.Store;
import app.data.StampCard;
import events.BusinessChangedEvent;
import events.PointsChangedEvent;
import app.mapper.UserPreferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.telsarel.telsarel.MembershipQRReward;
import com.telsarel.telsarel.R;
import com.telsarel.telsarel.StampSystemFeedbackActivity;
import com.telsarel.telsarel.StampSystemMembershipActivity;
import com.telsarel.telsarel.StampSystemReferActivity;
import com.telsarel.telsarel.providers.WorkaroundMapFragment;
import com.telsarel.telsarel.utilities.AuthTokenHelper;
import com.telsarel.telsarel.utilities.CheckInternetUtility;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import de.greenrobot.event.EventBus;

/**
 * The main fragment class for the Stamp System
 */
public class StampSystemHomeFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Root of the inflated layout, set in onCreateView. refreshStampCard, the map code and
     * MapLoadTask look up their views through it, so none of them can run before onCreateView.
     */
    private View rootView;
    private NestedScrollView scrollView;
    private LinearLayout homeLayout;
    private FrameLayout messagesFrame;
    private TextView stampDescription;
    private ConstraintLayout rewardsLayout;
    private ConstraintLayout unlockedRewardLayout;
    private TextView unlockedRewardDescription;
    private LinearLayout referralLayout;
    private ConstraintLayout socialActionsLayout;
    private ConstraintLayout extraStampsLayout;
    private LinearLayout feedbackLayout;
    private RelativeLayout mainLoadingView;
    private TextView cardValidity;
    private TextView validityRewardStamps;
    /**
     * Time at which updateFeedbackWindow last ran, not the current time. refreshStampCard compares
     * it with feedbackEnd to decide whether feedback stamps can be offered, so both stay null
     * until updateFeedbackWindow has run at least once.
     */
    private Calendar now;
    /**
     * End of the feedback waiting period: the last feedback time plus the business's feedback
     * frequency, both in milliseconds and both read from cardData.
     */
    private Calendar feedbackEnd;
    /**
     * The gift dialog that showGiftDialog created most recently. dismissListener reads this field
     * when it is clicked, so it always acts on whichever dialog is current at that moment.
     */
    Dialog messageDialog;
    /**
     * The same Bundle object as the hosting activity's extras field, assigned by reference in
     * onCreateView. Every putX call in this class therefore also changes what the activity holds,
     * and every section of the screen is drawn from these keys.
     */
    Bundle cardData;
    private LinearLayout rewardsShowMoreLayout;
    private LinearLayout rewardsNoShowMoreLayout;
    private LinearLayout rewardsLoadingView;
    /**
     * Stores for the current business, set by MapLoadTask before the map is requested. onMapReady
     * and the marker click handler index into this list using the integer tag placed on each
     * marker.
     */
    List<Store> locations;

    private GoogleMap map;
    /**
     * Created once with the fragment and only ever added to. It collects each marker position, the
     * user's saved location when both of its coordinates are non-zero, and the two corner points
     * added in onMapLoaded.
     */
    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

    /**
     * Radius used by the metres-to-degrees helpers at the end of the class to turn a distance
     * along the ground into an angle.
     */
    private static final double EARTH_RADIUS_METERS = 6_366_198;

    /**
     * Shared by every gift dialog's OK button. Because it reads messageDialog only when clicked,
     * it never holds on to an older dialog.
     */
    final View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            messageDialog.dismiss();
        }
    };

    public StampSystemHomeFragment() {
        // Required empty public constructor
    }

    /**
     * Builds the contact details text for a tapped store.
     *
     * @param store The store to read contact details from.
     * @return Formatted contact details.
     */
    private String buildContactDetails(Store store) {
        // Builds one line for each of address, phone, email, website and opening times. A field is
        // skipped when it is null or equals the "-" placeholder, and a newline is added only
        // before a line that follows an earlier one, so the text never starts with a blank line.
        // Example: phone "555" and website "x" with everything else "-" give two lines, phone
        // first. With every field skipped the result is an empty string.
        String contactDetails = "";
        // An empty address string passes this check and is still formatted into the address line.
        // Only null and "-" count as missing here.
        if (store.getAddress() != null && !store.getAddress().equals("-")) {
            contactDetails = String.format(getResources().getString(R.string.address), store.getAddress());
        }

        // The same rule repeats for each later field: check the current text for content to choose
        // between adding a separator or starting the text, so the order of these blocks sets the
        // line order.
        if (store.getPhone() != null && !store.getPhone().equals("-")) {
            if (!contactDetails.equals("")) {
                contactDetails += "\n" + String.format(getResources().getString(R.string.phone), store.getPhone());
            } else {
                contactDetails += String.format(getResources().getString(R.string.phone), store.getPhone());
            }
        }

        if (store.getEmail() != null && !store.getEmail().equals("-")) {
            if (!contactDetails.equals("")) {
                contactDetails += "\n" + String.format(getResources().getString(R.string.email), store.getEmail());
            } else {
                contactDetails += String.format(getResources().getString(R.string.email), store.getEmail());
            }
        }

        if (store.getWebsite() != null && !store.getWebsite().equals("-")) {
            if (!contactDetails.equals("")) {
                contactDetails += "\n" + String.format(getResources().getString(R.string.website), store.getWebsite());
            } else {
                contactDetails += String.format(getResources().getString(R.string.website), store.getWebsite());
            }
        }

        if (store.getOpeningTimes() != null && !store.getOpeningTimes().equals("-")) {
            if (!contactDetails.equals("")) {
                contactDetails += "\n" + String.format(getResources().getString(R.string.openingtimes), store.getOpeningTimes());
            } else {
                contactDetails += String.format(getResources().getString(R.string.openingtimes), store.getOpeningTimes());
            }
        }

        return contactDetails;
    }

    /**
     * Opens the gift Dialog and set the appropriate message
     *
     * @param v         the button that was pressed, triggering this method
     * @param isBonus   true to show display a dialog about the bonus reward, false for
     *                  regular rewards stamps
     */
    public void showGiftDialog(View v, Boolean isBonus) {

        // hide() only takes an earlier dialog off screen, before the field is pointed at the new
        // one. The earlier dialog is not dismissed.
        if (messageDialog != null) {
            messageDialog.hide();
        }

        // The dialog is built on the tapped button's context, so it belongs to the window that
        // holds the stamp grid.
        messageDialog = new Dialog(v.getContext());
        messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        messageDialog.setContentView(R.layout.telsarel_message);

        // The window background is made transparent so that only the drawn content of the message
        // layout shows, without the default dialog frame.
        messageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        messageDialog.setCanceledOnTouchOutside(true);

        // Both branches fill the same format string with a number and a reward description. The
        // bonus branch passes the bonus slot position and the bonus reward text. The regular
        // branch passes the card size and the main reward text. Example: a 10-stamp card with the
        // bonus on slot 4 shows 4 for the bonus gift and 10 for the last slot.
        if (isBonus) {
            ((TextView) messageDialog.findViewById(R.id.telsarel_message)).setText(
                    String.format(getResources().getString(R.string.first_gift_message),
                            cardData.getInt("bonus_reward_position", 0),
                            cardData.getString("bonus_membership_reward_stamps_description")));
        } else {
            ((TextView) messageDialog.findViewById(R.id.telsarel_message)).setText(
                    String.format(getResources().getString(R.string.first_gift_message),
                            cardData.getInt("number_of_stamps_on_card", 0),
                            cardData.getString("membership_reward_stamps_description")));
        }

        // OK closes the dialog. setCanceledOnTouchOutside above also lets a tap outside the dialog
        // close it.
        messageDialog.findViewById(R.id.ok).setOnClickListener(dismissListener);
        messageDialog.show();

    }

    /**
     * Stores the awarded feedback stamps and reloads the stamp card.
     *
     * @param stampsEarned the number of stamps awarded by this transaction.
     */
    public void onStampsAwarded(Integer stampsEarned) {
        // The awarded stamps are added at once; the reload below then takes the stored values.
        cardData.putInt("stamps_received", cardData.getInt("stamps_received") + stampsEarned);
        // Raising this counter moves the user toward business_feedback_max_stamps.
        // refreshStampCard offers feedback only while this count stays below that maximum.
        cardData.putInt("feedback_stamps_received", cardData.getInt("feedback_stamps_received") + stampsEarned);
        // Setting the last feedback time to now means updateFeedbackWindow moves feedbackEnd a
        // full feedback frequency into the future. Until that time passes, refreshStampCard hides
        // the feedback row.
        cardData.putLong("feedback_last_date", System.currentTimeMillis());
        // Must run after the new feedback_last_date is stored, because it reads that key to
        // compute feedbackEnd.
        updateFeedbackWindow();
        // The end user id and the business id, as a decimal string, are what StampCardLoadTask
        // needs. When it finds a card, it overwrites stamps_received, feedback_stamps_received and
        // feedback_last_date with the database values and then calls refreshStampCard.
        new StampCardLoadTask(this).execute(cardData.getString("end_user_id"), String.valueOf(cardData.getLong("business_id")));
    }


    /**
     * Applies the business background color from the card data.
     */
    public void applyBusinessColors() {

        int secondaryColor = cardData.getInt("SecondaryTextColor", Color.BLACK);

        // business_background_color must be a string that Color.parseColor accepts, such as
        // "#RRGGBB". Otherwise parseColor throws and the view is never created.
        scrollView.setBackgroundColor(Color.parseColor(cardData.getString("business_background_color")));

    }

    /**
     * Gets currentDate and endDate of feedback window from the card data.
     */
    public void updateFeedbackWindow() {
        // Both calendars are taken at call time. Because now is not updated afterwards, the
        // feedback check in refreshStampCard compares against the moment this method last ran, not
        // the moment of drawing.
        now = Calendar.getInstance(Locale.ENGLISH);
        feedbackEnd = Calendar.getInstance(Locale.ENGLISH);
        // Missing keys read as 0. Example: a last date of 1,000,000 ms and a frequency of
        // 86,400,000 ms put the end at 87,400,000 ms, and feedback is offered only after that.
        // With both values 0 the end is the epoch, so the window is already open.
        feedbackEnd.setTimeInMillis(cardData.getLong("feedback_last_date") + cardData.getLong("business_feedback_frequency"));
    }

    /**
     * Shows a loading view at the beginning of the activity
     */
    public void showMainLoading() {
        // Hides the content and the reward card and shows only the spinner. refreshStampCard, and
        // RewardsLoadTask once it has a cursor, switch back to homeLayout.
        homeLayout.setVisibility(View.GONE);
        messagesFrame.setVisibility(View.GONE);
        mainLoadingView.setVisibility(View.VISIBLE);
        unlockedRewardLayout.setVisibility(View.GONE);
    }

    /**
     * Updates stamps and rewards
     */
    public void refreshStampCard() {

        // The stores are read again on every refresh. MapLoadTask then asks for the map again and
        // resets the contact text to the first store.
        new MapLoadTask(this).execute(cardData.getLong("business_id"));

        // This local now is used only for the expiry test below. The feedback test further down
        // uses the now field that updateFeedbackWindow set.
        Calendar now = Calendar.getInstance(Locale.ENGLISH);
        Calendar cardExpiry = Calendar.getInstance(Locale.ENGLISH);
        // An expiry of 0 means the card never expires.
        cardExpiry.setTimeInMillis(cardData.getLong("card_expiry_date") == 0 ? Long.MAX_VALUE : cardData.getLong("card_expiry_date"));
        Calendar stampLastDate = Calendar.getInstance(Locale.ENGLISH);
        stampLastDate.setTimeInMillis(cardData.getLong("stamp_last_date") + cardData.getLong("business_stamp_frequency"));

        stampDescription.setText(cardData.getString("business_stamp_description"));

        int stamps;

        // An expired card counts zero synced stamps, so only stamps still held locally and not yet
        // synced can fill slots.
        if (now.after(cardExpiry)) {
            cardValidity.setText(getResources().getString(R.string.card_expired));
            cardValidity.setTextColor(Color.RED);
            stamps = 0;
        } else {
            // The validity line shows the stored expiry date through formatDate and is coloured
            // with the primary colour, replacing any red from an earlier expired draw.
            cardValidity.setText(String.format(getResources().getString(R.string.validity_date),
                    formatDate(cardData.getLong("card_expiry_date"))));
            cardValidity.setTextColor(getResources().getColor(R.color.colorPrimary));
            stamps = cardData.getInt("stamps_received");
        }

        // number_of_stamps_on_card must be positive. The modulo below throws ArithmeticException
        // when it is zero.
        int stampCardSize = cardData.getInt("number_of_stamps_on_card");
        int localStamps = cardData.getInt("local_stamps_not_synced");

        // The total wraps around the card, so completed cards are not drawn again. Example: a
        // 10-stamp card with 13 stamps received and 0 local gives 3 filled slots.
        int mainStamps = (stamps + localStamps) % stampCardSize;

        // If all stamps are revealed and there are ones still not synced, they have to be refilled

        boolean cardRefilled = false;

        // A total that is an exact multiple of the card size would wrap to an empty card. When
        // some of those stamps are still local, the full card is shown instead. Example: card 8, 5
        // synced, 3 local gives 8 % 8 = 0, so mainStamps becomes 8 and cardRefilled is true, with
        // slots 1 to 5 solid and 6 to 8 spinning.
        if (mainStamps == 0 && localStamps > 0) {
            mainStamps = stampCardSize;
            cardRefilled = true;
        }

        // When the key is missing this is 0. No slot is ever numbered 0, because both loops start
        // at 1, so the card then has no bonus slot.
        int bonusStampIdx = cardData.getInt("bonus_reward_position", 0);

        // Each row has exactly six slot views, and array index i-1 holds slot i. The layout must
        // contain all twelve ids, which limits a card to twelve stamps: six on each row.
        ImageButton firstRowButtons[] = new ImageButton[]{
                rootView.findViewById(R.id.f1_stamp_ImageButton), rootView.findViewById(R.id.f2_stamp_ImageButton),
                rootView.findViewById(R.id.f3_stamp_ImageButton), rootView.findViewById(R.id.f4_stamp_ImageButton),
                rootView.findViewById(R.id.f5_stamp_ImageButton), rootView.findViewById(R.id.f6_stamp_ImageButton)
        };

        TextView firstRowLabels[] = new TextView[]{
                rootView.findViewById(R.id.f1_stamp_TextView), rootView.findViewById(R.id.f2_stamp_TextView),
                rootView.findViewById(R.id.f3_stamp_TextView), rootView.findViewById(R.id.f4_stamp_TextView),
                rootView.findViewById(R.id.f5_stamp_TextView), rootView.findViewById(R.id.f6_stamp_TextView)
        };

        ImageButton secondRowButtons[] = new ImageButton[]{
                rootView.findViewById(R.id.s1_stamp_ImageButton), rootView.findViewById(R.id.s2_stamp_ImageButton),
                rootView.findViewById(R.id.s3_stamp_ImageButton), rootView.findViewById(R.id.s4_stamp_ImageButton),
                rootView.findViewById(R.id.s5_stamp_ImageButton), rootView.findViewById(R.id.s6_stamp_ImageButton)
        };

        TextView secondRowLabels[] = new TextView[]{
                rootView.findViewById(R.id.s1_stamp_TextView), rootView.findViewById(R.id.s2_stamp_TextView),
                rootView.findViewById(R.id.s3_stamp_TextView), rootView.findViewById(R.id.s4_stamp_TextView),
                rootView.findViewById(R.id.s5_stamp_TextView), rootView.findViewById(R.id.s6_stamp_TextView)
        };

        RelativeLayout firstRowLayouts[] = new RelativeLayout[]{
                rootView.findViewById(R.id.f1_stamp_RelativeLayout), rootView.findViewById(R.id.f2_stamp_RelativeLayout),
                rootView.findViewById(R.id.f3_stamp_RelativeLayout), rootView.findViewById(R.id.f4_stamp_RelativeLayout),
                rootView.findViewById(R.id.f5_stamp_RelativeLayout), rootView.findViewById(R.id.f6_stamp_RelativeLayout)
        };

        RelativeLayout secondRowLayouts[] = new RelativeLayout[]{
                rootView.findViewById(R.id.s1_stamp_RelativeLayout), rootView.findViewById(R.id.s2_stamp_RelativeLayout),
                rootView.findViewById(R.id.s3_stamp_RelativeLayout), rootView.findViewById(R.id.s4_stamp_RelativeLayout),
                rootView.findViewById(R.id.s5_stamp_RelativeLayout), rootView.findViewById(R.id.s6_stamp_RelativeLayout)
        };

        // Cards with fewer than six stamps use the first row only. A card of exactly six takes the
        // two-row branch and is split three and three.
        if (stampCardSize < 6) {

            rootView.findViewById(R.id.second_row_linearLayout).setVisibility(View.GONE);

            // Every one of the six first-row positions is visited, so positions past the card size
            // are hidden explicitly rather than left as they were.
            for (int i = 1; i <= 6; i++) {
                // Without a refill, each slot falls into exactly one case, checked in this order:
                // bonus slot, last slot, ordinary slot inside the card, or position past the card.
                if (!cardRefilled) {
                    // The bonus test comes before the last-slot test. If the bonus position equals
                    // the card size, that slot is drawn and tapped as the bonus.
                    if (i == bonusStampIdx) {
                        // Not yet reached: the slot shows a gift outline and opens the bonus
                        // message when tapped, and its number is hidden.
                        if (mainStamps < bonusStampIdx) {
                            // Inactive
                            firstRowButtons[i - 1].clearAnimation();
                            firstRowButtons[i - 1].setImageResource(R.drawable.circle_telsarel_outline_with_gift);
                            firstRowButtons[i - 1].setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    showGiftDialog(v, true);
                                }
                            });
                            firstRowLabels[i - 1].setText(String.valueOf(i));
                            firstRowLabels[i - 1].setVisibility(View.GONE);
                        } else {
                            // Synced stamps are mainStamps minus local stamps, never below zero. A
                            // slot at or below that count is solid with a white number; otherwise
                            // it was counted from local stamps and spins. Example: mainStamps 4
                            // and local 1 give 3 synced, so slot 4 spins.
                            if ((mainStamps - Math.min(localStamps, mainStamps)) >= bonusStampIdx) {
                                firstRowButtons[i - 1].clearAnimation();
                                firstRowButtons[i - 1].setImageResource(R.drawable.circle_telsarel);
                                firstRowLabels[i - 1].setText(String.valueOf(i));
                                firstRowLabels[i - 1].setTextColor(getResources().getColor(R.color.white));
                                firstRowLabels[i - 1].setVisibility(View.VISIBLE);
                            } else {
                                firstRowButtons[i - 1].setImageResource(R.drawable.circle_telsarel_loading);
                                // The rotation is loaded fresh for each spinning slot. The other
                                // states call clearAnimation, so a spinner from an earlier draw
                                // stops once that stamp has synced.
                                Animation aniRotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
                                firstRowButtons[i - 1].startAnimation(aniRotate);
                                firstRowLabels[i - 1].setText(String.valueOf(i));
                                firstRowLabels[i - 1].setTextColor(getResources().getColor(R.color.black));
                                firstRowLabels[i - 1].setVisibility(View.VISIBLE);
                            }
                        }
                    } else if (i == stampCardSize) {
                        // Until the whole card is filled, the last slot shows the main reward's
                        // gift outline, and tapping it opens the regular reward message.
                        if (mainStamps < stampCardSize) {
                            // Inactive
                            firstRowButtons[i - 1].clearAnimation();
                            firstRowButtons[i - 1].setImageResource(R.drawable.circle_telsarel_outline_with_gift);
                            firstRowButtons[i - 1].setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    showGiftDialog(v, false);
                                }
                            });
                            firstRowLabels[i - 1].setText(String.valueOf(i));
                            firstRowLabels[i - 1].setVisibility(View.GONE);
                        } else if (mainStamps == stampCardSize) {
                            // Active
                            if (localStamps < stampCardSize) {
                                firstRowButtons[i - 1].clearAnimation();
                                firstRowButtons[i - 1].setImageResource(R.drawable.circle_telsarel);
                                firstRowLabels[i - 1].setText(String.valueOf(i));
                                firstRowLabels[i - 1].setTextColor(getResources().getColor(R.color.white));
                                firstRowLabels[i - 1].setVisibility(View.VISIBLE);
                            } else {
                                firstRowButtons[i - 1].setImageResource(R.drawable.circle_telsarel_loading);
                                Animation aniRotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
                                firstRowButtons[i - 1].startAnimation(aniRotate);
                                firstRowLabels[i - 1].setText(String.valueOf(i));
                                firstRowLabels[i - 1].setTextColor(getResources().getColor(R.color.black));
                                firstRowLabels[i - 1].setVisibility(View.VISIBLE);
                            }
                        }
                    } else if (i < stampCardSize) {
                        // Ordinary slots inside the card are filled or spinning up to mainStamps.
                        // Beyond that they show an empty outline with the number hidden.
                        if (i <= mainStamps) {
                            if ((mainStamps - Math.min(localStamps, mainStamps)) >= i) {
                                firstRowButtons[i - 1].clearAnimation();
                                firstRowButtons[i - 1].setImageResource(R.drawable.circle_telsarel);
                                firstRowLabels[i - 1].setText(String.valueOf(i));
                                firstRowLabels[i - 1].setTextColor(getResources().getColor(R.color.white));
                                firstRowLabels[i - 1].setVisibility(View.VISIBLE);
                            } else {
                                firstRowButtons[i - 1].setImageResource(R.drawable.circle_telsarel_loading);
                                Animation aniRotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
                                firstRowButtons[i - 1].startAnimation(aniRotate);
                                firstRowLabels[i - 1].setText(String.valueOf(i));
                                firstRowLabels[i - 1].setTextColor(getResources().getColor(R.color.black));
                                firstRowLabels[i - 1].setVisibility(View.VISIBLE);
                            }
                        } else {
                            // clearAnimation matters here because the same view may have been
                            // spinning in an earlier draw before the count wrapped around the
                            // card.
                            firstRowButtons[i - 1].clearAnimation();
                            firstRowButtons[i - 1].setImageResource(R.drawable.circle_telsarel_outline);
                            firstRowLabels[i - 1].setText(String.valueOf(i));
                            firstRowLabels[i - 1].setVisibility(View.GONE);
                        }
                    } else {
                        // Positions past the card size are hidden through their containing layout,
                        // not just their button.
                        firstRowLayouts[i - 1].setVisibility(View.GONE);
                    }

                } else {
                    // On a refilled card there are no gift outlines. Slots up to the synced count
                    // are solid, the rest up to the card size spin, and anything beyond the card
                    // size is hidden. This is the case traced at the refill check above.
                    if ((mainStamps - Math.min(localStamps, mainStamps)) >= i) {
                        firstRowButtons[i - 1].clearAnimation();
                        firstRowButtons[i - 1].setImageResource(R.drawable.circle_telsarel);
                        firstRowLabels[i - 1].setText(String.valueOf(i));
                        firstRowLabels[i - 1].setTextColor(getResources().getColor(R.color.white));
                        firstRowLabels[i - 1].setVisibility(View.VISIBLE);
                    } else {
                        if (i <= stampCardSize) {
                            firstRowButtons[i - 1].setImageResource(R.drawable.circle_telsarel_loading);
                            Animation aniRotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
                            firstRowButtons[i - 1].startAnimation(aniRotate);
                            firstRowLabels[i - 1].setText(String.valueOf(i));
                            firstRowLabels[i - 1].setTextColor(getResources().getColor(R.color.black));
                            firstRowLabels[i - 1].setVisibility(View.VISIBLE);
                        } else {
                            firstRowLayouts[i - 1].setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else {
            // With six or more stamps, the first row holds stampCardSize / 2 slots, using integer
            // division, and the second row holds the rest. Example: 9 stamps give 4 in the first
            // row and 5 in the second.
            for (int i = 1; i <= 6; i++) {
                if (!cardRefilled) {

                    // The bonus is drawn in the first row only when its position falls within that
                    // row. The first row has no last-slot case, because with six or more stamps
                    // the last stamp always lands in the second row.
                    if (i == bonusStampIdx && i <= stampCardSize / 2) {
                        if (mainStamps < bonusStampIdx) {
                            // Inactive
                            firstRowButtons[i - 1].clearAnimation();
                            firstRowButtons[i - 1].setImageResource(R.drawable.circle_telsarel_outline_with_gift);
                            firstRowButtons[i - 1].setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    showGiftDialog(v, true);
                                }
                            });
                            firstRowLabels[i - 1].setText(String.valueOf(i));
                            firstRowLabels[i - 1].setVisibility(View.GONE);
                        } else if (mainStamps >= bonusStampIdx) {
                            // Active
                            if ((mainStamps - Math.min(localStamps, mainStamps)) >= bonusStampIdx) {
                                firstRowButtons[i - 1].clearAnimation();
                                firstRowButtons[i - 1].setImageResource(R.drawable.circle_telsarel);
                                firstRowLabels[i - 1].setText(String.valueOf(i));
                                firstRowLabels[i - 1].setTextColor(getResources().getColor(R.color.white));
                                firstRowLabels[i - 1].setVisibility(View.VISIBLE);
                            } else {
                                firstRowButtons[i - 1].setImageResource(R.drawable.circle_telsarel_loading);
                                Animation aniRotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
                                firstRowButtons[i - 1].startAnimation(aniRotate);
                                firstRowLabels[i - 1].setText(String.valueOf(i));
                                firstRowLabels[i - 1].setTextColor(getResources().getColor(R.color.black));
                                firstRowLabels[i - 1].setVisibility(View.VISIBLE);
                            }
                        }
                    } else if (i <= stampCardSize / 2) {
                        // Ordinary first-row slots follow the same filled, spinning or empty rules
                        // as on the single-row card, bounded by half the card size.
                        if (i <= mainStamps) {
                            if ((mainStamps - Math.min(localStamps, mainStamps)) >= i) {
                                firstRowButtons[i - 1].clearAnimation();
                                firstRowButtons[i - 1].setImageResource(R.drawable.circle_telsarel);
                                firstRowLabels[i - 1].setText(String.valueOf(i));
                                firstRowLabels[i - 1].setTextColor(getResources().getColor(R.color.white));
                                firstRowLabels[i - 1].setVisibility(View.VISIBLE);
                            } else {
                                firstRowButtons[i - 1].setImageResource(R.drawable.circle_telsarel_loading);
                                Animation aniRotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
                                firstRowButtons[i - 1].startAnimation(aniRotate);
                                firstRowLabels[i - 1].setText(String.valueOf(i));
                                firstRowLabels[i - 1].setTextColor(getResources().getColor(R.color.black));
                                firstRowLabels[i - 1].setVisibility(View.VISIBLE);
                            }
                        } else {
                            firstRowButtons[i - 1].clearAnimation();
                            firstRowButtons[i - 1].setImageResource(R.drawable.circle_telsarel_outline);
                            firstRowLabels[i - 1].setText(String.valueOf(i));
                            firstRowLabels[i - 1].setVisibility(View.GONE);
                        }
                    } else {
                        firstRowLayouts[i - 1].setVisibility(View.GONE);
                    }
                } else {
                    // The refill rules again, with the first row's share of the card as the limit
                    // for spinning slots.
                    if ((mainStamps - Math.min(localStamps, mainStamps)) >= i) {
                        firstRowButtons[i - 1].clearAnimation();
                        firstRowButtons[i - 1].setImageResource(R.drawable.circle_telsarel);
                        firstRowLabels[i - 1].setText(String.valueOf(i));
                        firstRowLabels[i - 1].setTextColor(getResources().getColor(R.color.white));
                        firstRowLabels[i - 1].setVisibility(View.VISIBLE);
                    } else {
                        if (i <= stampCardSize / 2) {
                            firstRowButtons[i - 1].setImageResource(R.drawable.circle_telsarel_loading);
                            Animation aniRotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
                            firstRowButtons[i - 1].startAnimation(aniRotate);
                            firstRowLabels[i - 1].setText(String.valueOf(i));
                            firstRowLabels[i - 1].setTextColor(getResources().getColor(R.color.black));
                            firstRowLabels[i - 1].setVisibility(View.VISIBLE);
                        } else {
                            firstRowLayouts[i - 1].setVisibility(View.GONE);
                        }
                    }
                }
            }


            // Second-row slot j carries stamp number half the card plus j. Example: a 9-stamp card
            // numbers the second row 5 to 10, and number 10 falls past the card and is hidden.
            for (int j = 1; j <= 6; j++) {
                int stampNumber = stampCardSize / 2 + j;

                if (!cardRefilled) {
                    // A bonus position beyond the first half is drawn here, with the same gift
                    // outline and tap handler as in the first row.
                    if (stampNumber == bonusStampIdx) {
                        if (mainStamps < bonusStampIdx) {
                            // Inactive
                            secondRowButtons[j - 1].clearAnimation();
                            secondRowButtons[j - 1].setImageResource(R.drawable.circle_telsarel_outline_with_gift);
                            secondRowButtons[j - 1].setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    showGiftDialog(v, true);
                                }
                            });
                            secondRowLabels[j - 1].setText(String.valueOf(stampNumber));
                            secondRowLabels[j - 1].setVisibility(View.GONE);
                        } else {
                            if ((mainStamps - Math.min(localStamps, mainStamps)) >= bonusStampIdx) {
                                secondRowButtons[j - 1].clearAnimation();
                                secondRowButtons[j - 1].setImageResource(R.drawable.circle_telsarel);
                                secondRowLabels[j - 1].setText(String.valueOf(stampNumber));
                                secondRowLabels[j - 1].setTextColor(getResources().getColor(R.color.white));
                                secondRowLabels[j - 1].setVisibility(View.VISIBLE);
                            } else {
                                secondRowButtons[j - 1].setImageResource(R.drawable.circle_telsarel_loading);
                                Animation aniRotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
                                secondRowButtons[j - 1].startAnimation(aniRotate);
                                secondRowLabels[j - 1].setText(String.valueOf(stampNumber));
                                secondRowLabels[j - 1].setTextColor(getResources().getColor(R.color.black));
                                secondRowLabels[j - 1].setVisibility(View.VISIBLE);
                            }
                        }
                    } else if (stampNumber == stampCardSize) {
                        // The card's last stamp always sits in the second row. It shows the main
                        // reward gift until the whole card is filled.
                        if (mainStamps < stampCardSize) {
                            // Inactive
                            secondRowButtons[j - 1].clearAnimation();
                            secondRowButtons[j - 1].setImageResource(R.drawable.circle_telsarel_outline_with_gift);
                            secondRowButtons[j - 1].setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    showGiftDialog(v, false);
                                }
                            });
                            secondRowLabels[j - 1].setText(String.valueOf(stampNumber));
                            secondRowLabels[j - 1].setVisibility(View.GONE);
                        } else if (mainStamps == stampCardSize) {
                            // Active
                            if (localStamps < stampCardSize) {
                                secondRowButtons[j - 1].clearAnimation();
                                secondRowButtons[j - 1].setImageResource(R.drawable.circle_telsarel);
                                secondRowLabels[j - 1].setText(String.valueOf(stampNumber));
                                secondRowLabels[j - 1].setTextColor(getResources().getColor(R.color.white));
                                secondRowLabels[j - 1].setVisibility(View.VISIBLE);
                            } else {
                                secondRowButtons[j - 1].setImageResource(R.drawable.circle_telsarel_loading);
                                Animation aniRotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
                                secondRowButtons[j - 1].startAnimation(aniRotate);
                                secondRowLabels[j - 1].setText(String.valueOf(stampNumber));
                                secondRowLabels[j - 1].setTextColor(getResources().getColor(R.color.black));
                                secondRowLabels[j - 1].setVisibility(View.VISIBLE);
                            }
                        }
                    } else if (stampNumber < stampCardSize) {
                        // Ordinary second-row slots compare their stamp number, not their row
                        // position, with mainStamps and the synced count.
                        if (stampNumber <= mainStamps) {
                            if ((mainStamps - Math.min(localStamps, mainStamps)) >= stampNumber) {
                                secondRowButtons[j - 1].clearAnimation();
                                secondRowButtons[j - 1].setImageResource(R.drawable.circle_telsarel);
                                secondRowLabels[j - 1].setText(String.valueOf(stampNumber));
                                secondRowLabels[j - 1].setTextColor(getResources().getColor(R.color.white));
                                secondRowLabels[j - 1].setVisibility(View.VISIBLE);
                            } else {
                                secondRowButtons[j - 1].setImageResource(R.drawable.circle_telsarel_loading);
                                Animation aniRotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
                                secondRowButtons[j - 1].startAnimation(aniRotate);
                                secondRowLabels[j - 1].setText(String.valueOf(stampNumber));
                                secondRowLabels[j - 1].setTextColor(getResources().getColor(R.color.black));
                                secondRowLabels[j - 1].setVisibility(View.VISIBLE);
                            }
                        } else {
                            secondRowButtons[j - 1].clearAnimation();
                            secondRowButtons[j - 1].setImageResource(R.drawable.circle_telsarel_outline);
                            secondRowLabels[j - 1].setText(String.valueOf(stampNumber));
                            secondRowLabels[j - 1].setVisibility(View.GONE);
                        }
                    } else {
                        // Hidden when the stamp number is past the card size, for example numbers
                        // 10 to 12 on a 9-stamp card.
                        secondRowLayouts[j - 1].setVisibility(View.GONE);
                    }
                } else {
                    // The refill case for the second row, using the stamp number against the
                    // synced count and the card size.
                    if ((mainStamps - Math.min(localStamps, mainStamps)) >= stampNumber) {
                        secondRowButtons[j - 1].clearAnimation();
                        secondRowButtons[j - 1].setImageResource(R.drawable.circle_telsarel);
                        secondRowLabels[j - 1].setText(String.valueOf(stampNumber));
                        secondRowLabels[j - 1].setTextColor(getResources().getColor(R.color.white));
                        secondRowLabels[j - 1].setVisibility(View.VISIBLE);
                    } else {
                        if (stampNumber <= stampCardSize) {
                            secondRowButtons[j - 1].setImageResource(R.drawable.circle_telsarel_loading);
                            Animation aniRotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
                            secondRowButtons[j - 1].startAnimation(aniRotate);
                            secondRowLabels[j - 1].setText(String.valueOf(stampNumber));
                            secondRowLabels[j - 1].setTextColor(getResources().getColor(R.color.black));
                            secondRowLabels[j - 1].setVisibility(View.VISIBLE);
                        } else {
                            secondRowLayouts[j - 1].setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        // The stamp grid is ready, so the content replaces the loading view that showMainLoading
        // or a reward tap put up.
        homeLayout.setVisibility(View.VISIBLE);
        messagesFrame.setVisibility(View.GONE);
        mainLoadingView.setVisibility(View.GONE);
        if (cardData != null && rootView != null) {
            // A positive rewards balance shows the rewards section with its own spinner and starts
            // RewardsLoadTask. That task fills in the reward text and hides the spinner. With no
            // balance, the whole section is hidden.
            if (cardData.getInt("rewards_balance", 0) > 0) {
                rewardsLayout.setVisibility(View.VISIBLE);
                rewardsLoadingView.setVisibility(View.VISIBLE);
                unlockedRewardLayout.setVisibility(View.GONE);
                rewardsShowMoreLayout.setVisibility(View.GONE);

                new RewardsLoadTask(this).execute(cardData.getString("end_user_id"), String.valueOf(cardData.getLong("business_id")));
            } else {
                rewardsLayout.setVisibility(View.GONE);
            }

            // The extra-stamps section appears when either offer applies. Feedback applies when
            // the business gives feedback stamps, the user is below the feedback maximum, and the
            // feedback window has passed. Referral applies when the business sets a referral count
            // and the card type is "Stamps_QR". Example: 2 feedback stamps with 4 received and a
            // maximum of 4 means no feedback offer.
            if ((cardData.getInt("business_feedback_stamps", 0) > 0 &&
                    cardData.getInt("feedback_stamps_received", 0) <
                            cardData.getInt("business_feedback_max_stamps", 0) &&
                    now.after(feedbackEnd)) || (cardData.getInt("business_stamps_to_collect_for_referral", 0) > 0 &&
                    (cardData.getString("type", "").equals("Stamps_QR")))) {

                extraStampsLayout.setVisibility(View.VISIBLE);

                // The same feedback condition is checked again to decide which child row to show
                // inside the section.
                if (cardData.getInt("business_feedback_stamps", 0) > 0 &&
                        cardData.getInt("feedback_stamps_received", 0) <
                                cardData.getInt("business_feedback_max_stamps", 0) &&
                        now.after(feedbackEnd)) {
                    feedbackLayout.setVisibility(View.VISIBLE);
                    ((TextView) rootView.findViewById(R.id.feedback_stamps_textView)).setText("+" + cardData.getInt("business_feedback_stamps"));

                    // A tap resolves the business's stores in the background. FeedbackLoadTask
                    // then opens the feedback screen with request code 100, which onActivityResult
                    // handles.
                    feedbackLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new FeedbackLoadTask(StampSystemHomeFragment.this).execute(cardData.getLong("business_id", 0));
                        }
                    });
                } else {
                    feedbackLayout.setVisibility(View.GONE);
                }

                // The same referral condition decides the referral row. Its label shows the
                // referral stamp count with a leading plus sign.
                if (cardData.getInt("business_stamps_to_collect_for_referral", 0) > 0 &&
                        (cardData.getString("type", "").equals("Stamps_QR"))) {
                    referralLayout.setVisibility(View.VISIBLE);
                    ((TextView) rootView.findViewById(R.id.referral_stamps_textView)).setText("+" + cardData.getInt("business_stamps_to_collect_for_referral"));

                    referralLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The referral screen receives the business, user and card ids plus
                            // the colours and logo, so it can show the same business. The
                            // secondary colour falls back to black here, as it does elsewhere in
                            // this class.
                            final Intent intent = new Intent(getActivity(), StampSystemReferActivity.class);
                            intent.putExtra("business_membership_reward_referral_description", cardData.getString("business_membership_reward_referral_description"));
                            intent.putExtra("business_id", cardData.getLong("business_id"));
                            intent.putExtra("end_user_id", cardData.getString("end_user_id"));
                            intent.putExtra("business_business_name", cardData.getString("business_business_name"));
                            intent.putExtra("business_stamps_to_collect_for_referral", cardData.getInt("business_stamps_to_collect_for_referral"));
                            intent.putExtra("_id", cardData.getLong("_id"));
                            intent.putExtra("MainTextColor", cardData.getInt("MainTextColor"));
                            intent.putExtra("SecondaryTextColor", cardData.getInt("SecondaryTextColor", Color.BLACK));
                            intent.putExtra("business_background_color", cardData.getString("business_background_color"));
                            intent.putExtra("business_business_logo_url", cardData.getString("business_business_logo_url"));
                            startActivity(intent);
                        }
                    });
                } else {
                    referralLayout.setVisibility(View.GONE);
                }

            } else {
                extraStampsLayout.setVisibility(View.GONE);
            }

            // A booking link counts as present unless it is "-" or empty. A missing key reads as
            // "", so it counts as absent. When present, the button opens the link with
            // ACTION_VIEW.
            if (!cardData.getString("business_booking_url", "").equals("-") && !cardData.getString("business_booking_url", "").equals("")) {
                ImageView bookingButton = rootView.findViewById(R.id.booking_button_imageView);

                ((TextView) rootView.findViewById(R.id.book_sub_textView)).setTextColor(getActivity().getResources().getColor(R.color.telsarel_orange));
                bookingButton.setImageResource(R.drawable.ic_book);
                bookingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(cardData.getString("business_booking_url")));
                        startActivity(i);
                    }
                });
            } else {
                // The disabled state still sets a listener that does nothing. This replaces the
                // handler from an earlier draw, so a stale booking link cannot be opened after it
                // has been removed.
                ImageView bookingButton = rootView.findViewById(R.id.booking_button_imageView);
                ((TextView) rootView.findViewById(R.id.book_sub_textView)).setTextColor(getActivity().getResources().getColor(R.color.silver));
                bookingButton.setImageResource(R.drawable.ic_book_off);
                bookingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }

            // The phone and directions buttons are always active. Each tap reads the stores again,
            // so the numbers and coordinates come from storage at the time of the tap.
            ImageView phoneButton = rootView.findViewById(R.id.phone_button_imageView);
            phoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new PhoneLoadTask(StampSystemHomeFragment.this).execute(cardData.getLong("business_id", 0));
                }
            });

            ImageView directionsButton = rootView.findViewById(R.id.directions_button_imageView);
            directionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new DirectionsLoadTask(StampSystemHomeFragment.this).execute(cardData.getLong("business_id", 0));
                }
            });

            // The social row appears when either network flag is non-zero. Each button is then
            // switched on or off separately, and a switched-off button is greyed out.
            if (cardData.getInt("business_activate_instagram", 0) != 0 || cardData.getInt("business_activate_facebook", 0) != 0) {
                socialActionsLayout.setVisibility(View.VISIBLE);

                if (cardData.getInt("business_activate_facebook", 0) != 0) {
                    ImageView facebookButton = rootView.findViewById(R.id.facebook_button_imageView);
                    ((TextView) rootView.findViewById(R.id.facebook_sub_textView)).setTextColor(getActivity().getResources().getColor(R.color.lila));
                    facebookButton.setImageResource(R.drawable.ic_facebook);
                    facebookButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new FacebookLoadTask(StampSystemHomeFragment.this).execute(cardData.getLong("business_id", 0));
                        }
                    });
                } else {
                    // As with booking, an empty listener overwrites any earlier Facebook handler
                    // when the flag is off.
                    ImageView facebookButton = rootView.findViewById(R.id.facebook_button_imageView);
                    ((TextView) rootView.findViewById(R.id.facebook_sub_textView)).setTextColor(getActivity().getResources().getColor(R.color.silver));
                    facebookButton.setImageResource(R.drawable.ic_facebook_off);
                    facebookButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                }

                if (cardData.getInt("business_activate_instagram", 0) != 0) {
                    ImageView instagramButton = rootView.findViewById(R.id.instagram_button_imageView);
                    ((TextView) rootView.findViewById(R.id.instagram_sub_textView)).setTextColor(getActivity().getResources().getColor(R.color.lila));
                    instagramButton.setImageResource(R.drawable.ic_instagram);
                    instagramButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new InstagramLoadTask(StampSystemHomeFragment.this).execute(cardData.getLong("business_id", 0));
                        }
                    });
                } else {
                    // The disabled Instagram button gets an empty listener for the same reason.
                    ImageView instagramButton = rootView.findViewById(R.id.instagram_button_imageView);
                    ((TextView) rootView.findViewById(R.id.instagram_sub_textView)).setTextColor(getActivity().getResources().getColor(R.color.silver));
                    instagramButton.setImageResource(R.drawable.ic_instagram_off);
                    instagramButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                }
            } else {
                socialActionsLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Formats a date field to dd/MM/yyyy format.
     *
     * @param value Value should be milliseconds.
     * @return Returns a date in the format dd/MM/yyyy.
     */
    private String formatDate(long value) {
        // Calendar.getInstance uses the device's default time zone, so the same millisecond value
        // can fall on a different calendar day in another zone. Locale.ENGLISH only fixes the
        // calendar's locale. Example: 0 formats as 01/01/1970 in a UTC zone.
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(value);
        return DateFormat.format("dd/MM/yyyy", calendar).toString();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 100 comes from the feedback screen that FeedbackLoadTask opens. On success, the
        // feedback stamps are awarded locally, the card is redrawn, and a confirmation dialog
        // shows the stamp count with a plus sign.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                onStampsAwarded(cardData.getInt("business_feedback_stamps"));
                // This redraws right away with the counts that onStampsAwarded just raised, before
                // StampCardLoadTask returns and redraws again from storage.
                refreshStampCard();
                final Dialog dialog = new Dialog(getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.scan_successful);
                ((TextView) dialog.findViewById(R.id.title)).setText(getResources().getString(R.string.transaction_completed_title));
                ((TextView) dialog.findViewById(R.id.message)).setText("+" + String.valueOf(cardData.getInt("business_feedback_stamps")));
                ((TextView) dialog.findViewById(R.id.message2)).setText(String.format(getResources().getString(R.string.feedback_stamps_done_message), cardData.getInt("business_feedback_stamps")));
                Button dialogButton = (Button) dialog.findViewById(R.id.button);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                // The window is sized to full width and made transparent after show(), on the
                // window of the dialog that is now visible.
                dialog.show();

                Window window = dialog.getWindow();
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        } else if (requestCode == 1055) {
            if (resultCode == Activity.RESULT_OK) {
                refreshStampCard();
            }
        }
        // The event is posted for every result, including cancelled ones and other codes. This
        // fragment subscribes to it, so every return also reloads the card from storage, which
        // eventually replaces the loading view that a reward tap put up.
        PointsChangedEvent event = new PointsChangedEvent();
        EventBus.getDefault().post(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MembershipDatabase.getInstance().getDatabase();
        // Registered with priority 10, which EventBus uses to order delivery among subscribers of
        // the same event. Registration lasts from onCreate to onDestroy, so it survives the view
        // being recreated.
        EventBus.getDefault().register(this, 10);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The counterpart of the registration in onCreate. Without it the bus would keep calling a
        // destroyed fragment.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_stamp_system_home, container, false);

        // The host must be a StampSystemMembershipActivity, or the cast throws. Because this is
        // the activity's own Bundle, the values that StampCardLoadTask writes are visible to the
        // activity too.
        cardData = ((StampSystemMembershipActivity)getActivity()).extras;
        scrollView = rootView.findViewById(R.id.nestedScrollView);
        homeLayout = rootView.findViewById(R.id.home_linearLayout);
        messagesFrame = rootView.findViewById(R.id.messages_frameLayout);
        stampDescription = rootView.findViewById(R.id.stamp_description_textView);
        unlockedRewardLayout = rootView.findViewById(R.id.unlocked_reward_constraintLayout);
        rewardsLayout = rootView.findViewById(R.id.rewards_constraint_layout);
        unlockedRewardDescription = rootView.findViewById(R.id.unlocked_reward_description_textView);
        referralLayout = rootView.findViewById(R.id.referral_linearLayout);
        socialActionsLayout = rootView.findViewById(R.id.social_actions_constraint);
        extraStampsLayout = rootView.findViewById(R.id.get_extra_stamps_constraint);
        feedbackLayout = rootView.findViewById(R.id.feedback_linearLayout);
        mainLoadingView = rootView.findViewById(R.id.main_loading_view);
        cardValidity = rootView.findViewById(R.id.card_validity_textView);
        validityRewardStamps = rootView.findViewById(R.id.validity_reward_stamps_textView);
        ((TextView)rootView.findViewById(R.id.place_description)).setText(cardData.getString("business_business_description"));

        rewardsShowMoreLayout = rootView.findViewById(R.id.rewards_show_more_linearLayout);
        rewardsNoShowMoreLayout = rootView.findViewById(R.id.rewards_no_show_more_linearLayout);
        rewardsLoadingView = rootView.findViewById(R.id.rewards_loading_view);


        // The order matters. The views must be bound before any of these calls, and
        // updateFeedbackWindow must run before refreshStampCard because the feedback test there
        // reads now and feedbackEnd.
        showMainLoading();

        applyBusinessColors();
        updateFeedbackWindow();

        if (getActivity() != null) {
            // Drawing needs the activity for resources, animations and dialogs, so without one the
            // screen stays on the loading view.
            refreshStampCard();
        }
        return rootView;
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(PointsChangedEvent event){
        // A points change reloads the card from storage. StampCardLoadTask then copies the values
        // into cardData and redraws everything.
        if(getActivity() != null) {
            new StampCardLoadTask(this).execute(cardData.getString("end_user_id"), String.valueOf(cardData.getLong("business_id")));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Asynchronous task to load rewards from local storage.
     */
    private class RewardsLoadTask extends AsyncTask<String, Void, Cursor> {
        /**
         * Although the reference is weak, this is a non-static inner class, which lets the click
         * handler call the fragment's own formatDate and formatDateValue directly.
         */
        private final WeakReference<StampSystemHomeFragment> fragmentRef;

        public RewardsLoadTask(StampSystemHomeFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Cursor doInBackground(String... params) {
            // params[0] is the end user id and params[1] is the business id as a decimal string.
            // Long.valueOf throws NumberFormatException on anything else.
            return MembershipDatabase.getRewardsReceived(params[0], Long.valueOf(params[1]));
        }

        @Override
        protected void onPostExecute(final Cursor rewards) {
            final StampSystemHomeFragment fragment = fragmentRef.get();
            // Results are dropped when the fragment is gone, detached or has no context, because
            // every step below touches its views or resources.
            if (fragment == null || fragment.isDetached() || fragment.getContext() == null) {
                return;
            }

            // A null cursor hides the rewards section and leaves the main layout's visibility
            // unchanged.
            if (rewards != null) {
                if (rewards.getCount() > 0) {
                    // Only the first reward row is shown. When there is more than one row, the
                    // "show more" layout replaces the plain one.
                    rewards.moveToNext();

                    fragment.unlockedRewardLayout.setVisibility(View.VISIBLE);
                    fragment.rewardsLayout.setVisibility(View.VISIBLE);

                    fragment.rewardsLoadingView.setVisibility(View.GONE);
                    // The card text reads columns 6 and 5 by position. The click handler further
                    // down reads its values by column name.
                    fragment.unlockedRewardDescription.setText(rewards.getString(6));
                    fragment.validityRewardStamps.setText(String.format(fragment.getResources().getString(R.string.validity_date), formatDate(rewards.getLong(5))));

                    if (rewards.getCount() > 1) {
                        fragment.rewardsNoShowMoreLayout.setVisibility(View.GONE);
                        fragment.rewardsShowMoreLayout.setVisibility(View.VISIBLE);
                    } else {
                        fragment.rewardsShowMoreLayout.setVisibility(View.GONE);
                        fragment.rewardsNoShowMoreLayout.setVisibility(View.VISIBLE);
                    }

                    // The cursor is read again when the card is tapped, still positioned on the
                    // first row. A tap first checks the network and then requests a token. A token
                    // opens the reward screen with request code 1055, while a token error or no
                    // network shows the same alert.
                    fragment.unlockedRewardLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (CheckInternetUtility.isNetworkAvailable(fragment.getActivity().getApplication())) {
                                AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                                    @Override
                                    public void onToken(String token) {
                                        final Intent intent = new Intent(fragment.getContext(), MembershipQRReward.class);
                                        intent.putExtra("business_id", rewards.getLong(rewards.getColumnIndexOrThrow("business_id")));
                                        intent.putExtra("end_user_id", rewards.getString(rewards.getColumnIndexOrThrow("end_user_id")));
                                        intent.putExtra("server_id", rewards.getLong(rewards.getColumnIndexOrThrow("server_id")));
                                        intent.putExtra("reward_description", rewards.getString(rewards.getColumnIndexOrThrow("reward_description")));
                                        // The reward screen receives a ready-formatted validity
                                        // string built with the static formatDateValue, not the
                                        // raw expiry milliseconds.
                                        intent.putExtra("reward_expiry_date", String.format(fragment.getActivity().getResources().getString(R.string.validity_date), formatDateValue(rewards.getLong(rewards.getColumnIndexOrThrow("reward_expiry_date")))));
                                        intent.putExtra("business_name", rewards.getString(rewards.getColumnIndexOrThrow("business_name")));
                                        intent.putExtra("voucher_code", rewards.getString(rewards.getColumnIndexOrThrow("voucher_code")));
                                        // Code 1055 is matched in onActivityResult. Until the
                                        // result comes back, the content is replaced by the
                                        // loading view, and the refresh that follows the result
                                        // restores it.
                                        fragment.startActivityForResult(intent, 1055);
                                        fragment.homeLayout.setVisibility(View.GONE);
                                        fragment.mainLoadingView.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onError() {
                                        // The token-error dialog reuses the no-internet texts, so
                                        // a failed token request looks the same to the user as
                                        // having no connection.
                                        final Dialog dialog = new Dialog(fragment.getContext());
                                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        dialog.setContentView(R.layout.alert_popup);
                                        ((TextView) dialog.findViewById(R.id.title)).setText(fragment.getActivity().getResources().getString(R.string.no_internet_connect_and_retry));
                                        ((TextView) dialog.findViewById(R.id.message)).setText(fragment.getActivity().getResources().getString(R.string.no_internet_rewards_on_main_rewards_tab));
                                        Button dialogButton = (Button) dialog.findViewById(R.id.button);
                                        dialogButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.cancel();
                                            }
                                        });
                                        dialog.show();

                                        Window window = dialog.getWindow();
                                        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                    }
                                });
                            } else {
                                final Dialog dialog = new Dialog(fragment.getContext());
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.alert_popup);
                                ((TextView) dialog.findViewById(R.id.title)).setText(fragment.getActivity().getResources().getString(R.string.no_internet_connect_and_retry));
                                ((TextView) dialog.findViewById(R.id.message)).setText(fragment.getActivity().getResources().getString(R.string.no_internet_rewards_on_main_rewards_tab));
                                Button dialogButton = (Button) dialog.findViewById(R.id.button);
                                dialogButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                    }
                                });
                                dialog.show();

                                Window window = dialog.getWindow();
                                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            }
                        }
                    });
                } else {
                    fragment.rewardsLayout.setVisibility(View.GONE);
                }

                // Any non-null cursor, even an empty one, ends with the main content visible and
                // the loading view hidden.
                fragment.homeLayout.setVisibility(View.VISIBLE);
                fragment.messagesFrame.setVisibility(View.GONE);
                fragment.mainLoadingView.setVisibility(View.GONE);

            } else {
                fragment.rewardsLayout.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Asynchronous task to load the stamp card from local storage
     */
    private static class StampCardLoadTask extends AsyncTask<String, Void, StampCard> {


        /**
         * This class is static and holds only this weak reference, so a long database read does
         * not keep a closed fragment alive.
         */
        private final WeakReference<StampSystemHomeFragment> fragmentRef;

        public StampCardLoadTask(StampSystemHomeFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected StampCard doInBackground(String... params) {
            // params[0] is the end user id and params[1] is the business id as a decimal string,
            // as for RewardsLoadTask.
            return MembershipDatabase.getMembership(params[0], Long.valueOf(params[1]));
        }

        @Override
        protected void onPostExecute(StampCard stampCard) {

            StampSystemHomeFragment fragment = fragmentRef.get();

            // When no card is found, cardData and the screen stay as they were.
            if (fragment == null || stampCard == null) {
                return;
            }

            // Only these card keys are refreshed from storage. Colours, business settings and
            // feedback rules keep the values that the activity's extras brought in.
            fragment.cardData.putString("business_stamp_description", stampCard.getBusinessStampDescription());
            fragment.cardData.putInt("bonus_reward_position", stampCard.getBonusRewardPosition());
            fragment.cardData.putString("bonus_membership_reward_stamps_description", stampCard.getBonusMembershipRewardStampsDescription());
            fragment.cardData.putLong("bonus_membership_reward_stamps_id", stampCard.getBonusMembershipRewardStampsId());
            fragment.cardData.putString("membership_reward_stamps_description", stampCard.getMembershipRewardStampsDescription());
            fragment.cardData.putLong("membership_reward_stamps_id", stampCard.getMembershipRewardStampsId());
            fragment.cardData.putInt("number_of_stamps_on_card", stampCard.getNumberOfStampsOnCard());
            fragment.cardData.putLong("card_expiry_date", stampCard.getCardExpiryDate());
            fragment.cardData.putInt("rewards_balance", stampCard.getRewardsBalance());
            fragment.cardData.putInt("stamps_received", stampCard.getStampsReceived());
            fragment.cardData.putInt("local_stamps_not_synced", stampCard.getLocalStampsNotSynced());
            fragment.cardData.putInt("feedback_stamps_received", stampCard.getFeedbackStampsReceived());
            fragment.cardData.putLong("feedback_last_date", stampCard.getFeedbackLastDate());
            fragment.cardData.putInt("business_stamps_to_collect_for_referral", stampCard.getBusinessStampsToCollectForReferral());
            // The redraw also starts MapLoadTask again and, when the rewards balance is positive,
            // RewardsLoadTask.
            fragment.refreshStampCard();

        }

    }

    /**
     * Asynchronous task to load the feedback stores from local storage
     */
    private static class FeedbackLoadTask extends AsyncTask<Long, Void, List<Store>> {
        /**
         * FeedbackLoadTask, InstagramLoadTask, FacebookLoadTask, DirectionsLoadTask and
         * PhoneLoadTask all follow the same pattern: read the business's stores, act directly when
         * there is exactly one, and otherwise let the user pick one by name.
         */
        private final WeakReference<StampSystemHomeFragment> fragmentRef;

        public FeedbackLoadTask(StampSystemHomeFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<Store> doInBackground(Long... params) {
            // params[0] is the business id passed from the feedback row's click handler.
            return MembershipDatabase.getStores(params[0]);
        }

        @Override
        protected void onPostExecute(final List<Store> stores) {
            StampSystemHomeFragment fragment = fragmentRef.get();
            if (fragment == null || stores == null || fragment.isDetached() || fragment.getContext() == null) {
                return;
            }
            // Exactly one store opens the feedback screen directly. Any other count, including
            // zero, goes to the picker, which has no items when the list is empty.
            if (stores.size() == 1) {
                final Intent intent = new Intent(fragment.getContext(), StampSystemFeedbackActivity.class);
                intent.putExtra("storeID", stores.get(0).getStoreId());
                intent.putExtra("businessKey", stores.get(0).getBusinessKey());
                intent.putExtra("MainTextColor", fragment.cardData.getInt("MainTextColor"));
                intent.putExtra("SecondaryTextColor", fragment.cardData.getInt("SecondaryTextColor", Color.BLACK));
                intent.putExtra("feedbackStamps", fragment.cardData.getInt("business_feedback_stamps"));
                intent.putExtra("business_background_color", fragment.cardData.getString("business_background_color"));
                // Request code 100 is what onActivityResult checks before awarding the feedback
                // stamps.
                fragment.startActivityForResult(intent, 100);
            } else {
                CharSequence[] items = new CharSequence[stores.size()];
                for (int i = 0; i < stores.size(); i++) {
                    CharSequence store = stores.get(i).getName();
                    items[i] = store;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                builder.setTitle(fragment.getResources().getString(R.string.pick_location));
                // which is the index of the tapped item, and the items were built in list order,
                // so stores.get(which) is the store the user chose.
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Intent intent = new Intent(fragment.getContext(), StampSystemFeedbackActivity.class);
                        intent.putExtra("storeID", stores.get(which).getStoreId());
                        intent.putExtra("businessKey", stores.get(which).getBusinessKey());
                        intent.putExtra("feedbackStamps", fragment.cardData.getInt("business_feedback_stamps"));
                        intent.putExtra("MainTextColor", fragment.cardData.getInt("MainTextColor"));
                        intent.putExtra("SecondaryTextColor", fragment.cardData.getInt("SecondaryTextColor", Color.BLACK));
                        intent.putExtra("business_background_color", fragment.cardData.getString("business_background_color"));
                        fragment.startActivityForResult(intent, 100);
                    }
                });
                builder.show();
            }
        }

    }

    /**
     * Asynchronous task to load the instagram stores from local storage
     */
    private static class InstagramLoadTask extends AsyncTask<Long, Void, List<Store>> {
        private final WeakReference<StampSystemHomeFragment> fragmentRef;

        public InstagramLoadTask(StampSystemHomeFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<Store> doInBackground(Long... params) {
            return MembershipDatabase.getStores(params[0]);
        }

        @Override
        protected void onPostExecute(final List<Store> stores) {
            StampSystemHomeFragment fragment = fragmentRef.get();

            if (fragment == null || fragment.isDetached() || fragment.getContext() == null) {
                return;
            }
            // For a single store the Instagram profile opens directly. Other counts go to the name
            // picker below.
            if (stores.size() == 1) {
                if (fragment.getActivity() == null) {
                    return;
                }
                PackageManager pm = fragment.getActivity().getPackageManager();
                // A null launch intent means the Instagram app is not installed. The user is then
                // sent to its store listing with the market scheme, and to the web listing if
                // nothing handles that scheme.
                Intent appIntent = pm.getLaunchIntentForPackage("com.instagram.android");

                try {
                    if (appIntent == null) {
                        try {
                            fragment.getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.instagram.android")));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            fragment.getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.instagram.android")));
                        }

                    } else {
                        // The profile link is limited to the Instagram package. If that package
                        // cannot handle it, the outer catch falls back to the store listing in the
                        // same way.
                        Uri uri = Uri.parse("http://instagram.com/_u/" + stores.get(0).getInstagramUsername());
                        Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);

                        likeIng.setPackage("com.instagram.android");

                        fragment.getActivity().startActivity(likeIng);
                    }
                } catch (android.content.ActivityNotFoundException anfe2) {
                    try {
                        fragment.getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.instagram.android")));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        fragment.getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.instagram.android")));
                    }
                }
            } else {
                CharSequence[] items = new CharSequence[stores.size()];
                for (int i = 0; i < stores.size(); i++) {
                    CharSequence store = stores.get(i).getName();
                    items[i] = store;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                builder.setTitle(fragment.getResources().getString(R.string.pick_location));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // By the time the user picks an item the activity may be gone, so the
                        // check is made again inside the click handler.
                        if (fragment.getActivity() == null) {
                            return;
                        }
                        PackageManager pm = fragment.getActivity().getPackageManager();
                        Intent appIntent = pm.getLaunchIntentForPackage("com.instagram.android");

                        try {
                            if (appIntent == null) {
                                try {
                                    fragment.getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=com.instagram.android")));
                                } catch (android.content.ActivityNotFoundException anfe) {
                                    fragment.getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=com.instagram.android")));
                                }
                            } else {
                                // The chosen store's username goes into the profile link. The
                                // fallbacks are the same as for a single store.
                                Uri uri = Uri.parse("http://instagram.com/_u/" + stores.get(which).getInstagramUsername());
                                Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);

                                likeIng.setPackage("com.instagram.android");

                                fragment.getActivity().startActivity(likeIng);
                            }
                        } catch (android.content.ActivityNotFoundException anfe2) {
                            try {
                                fragment.getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=com.instagram.android")));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                fragment.getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=com.instagram.android")));
                            }
                        }

                    }
                });
                builder.show();
            }
        }

    }

    /**
     * Asynchronous task to load the facebook stores from local storage
     */
    private static class FacebookLoadTask extends AsyncTask<Long, Void, List<Store>> {
        private final WeakReference<StampSystemHomeFragment> fragmentRef;

        public FacebookLoadTask(StampSystemHomeFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<Store> doInBackground(Long... params) {
            return MembershipDatabase.getStores(params[0]);
        }

        @Override
        protected void onPostExecute(final List<Store> stores) {

            StampSystemHomeFragment fragment = fragmentRef.get();

            if (fragment == null || fragment.isDetached() || fragment.getContext() == null) {
                return;
            }

            // The share content links to the store's Facebook page built from its page id and
            // passes the same id as the place id. ShareDialog.show is given the fragment as its
            // host.
            if (stores.size() == 1) {
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse("https://www.facebook.com/" + stores.get(0).getFacebookPageId()))
                        .setPlaceId(stores.get(0).getFacebookPageId())
                        .build();
                ShareDialog.show(fragment, content);
            } else {
                CharSequence[] items = new CharSequence[stores.size()];
                for (int i = 0; i < stores.size(); i++) {
                    CharSequence store = stores.get(i).getName();
                    items[i] = store;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                builder.setTitle(fragment.getResources().getString(R.string.pick_location));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The picker builds the same share content from the chosen store.
                        ShareLinkContent content = new ShareLinkContent.Builder()
                                .setContentUrl(Uri.parse("https://www.facebook.com/" + stores.get(which).getFacebookPageId()))
                                .setPlaceId(stores.get(which).getFacebookPageId())
                                .build();
                        ShareDialog.show(fragment, content);

                    }
                });
                builder.show();
            }
        }

    }

    /**
     * Asynchronous task to load the directions stores from local storage
     */
    private static class DirectionsLoadTask extends AsyncTask<Long, Void, List<Store>> {
        private final WeakReference<StampSystemHomeFragment> fragmentRef;

        public DirectionsLoadTask(StampSystemHomeFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<Store> doInBackground(Long... params) {
            return MembershipDatabase.getStores(params[0]);
        }

        @Override
        protected void onPostExecute(final List<Store> stores) {

            StampSystemHomeFragment fragment = fragmentRef.get();

            if (fragment == null || fragment.isDetached() || fragment.getContext() == null) {
                return;
            }


            if (stores.size() == 1) {
                // A latitude or longitude of exactly 0 is treated as a missing location, and a
                // toast is shown instead of a route.
                if (stores.get(0).getLongitude().doubleValue() == 0 || stores.get(0).getLatitude().doubleValue() == 0) {
                    Toast.makeText(fragment.getActivity(), fragment.getResources().getString(R.string.invalid_location), Toast.LENGTH_SHORT).show();;
                } else {
                    // The daddr query asks for a route to the store's coordinates. resolveActivity
                    // prevents a crash when the maps app is absent, showing a toast instead.
                    final String uri = "http://maps.google.com/maps?daddr=" + stores.get(0).getLatitude() + "," + stores.get(0).getLongitude();
                    //Intent for showing the route from current location to destination location
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    //restrict the intent to the Google Maps app
                    intent.setPackage("com.google.android.apps.maps");
                    if (intent.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
                        fragment.startActivity(intent);
                    } else {
                        Toast.makeText(fragment.getActivity(), fragment.getResources().getString(R.string.technical_issue), Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                CharSequence[] items = new CharSequence[stores.size()];
                for (int i = 0; i < stores.size(); i++) {
                    CharSequence store = stores.get(i).getName();
                    items[i] = store;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                builder.setTitle(fragment.getResources().getString(R.string.pick_location));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen store gets the same zero-coordinate check and the same route
                        // intent as a single store.
                        if (stores.get(which).getLongitude().doubleValue() == 0 || stores.get(which).getLatitude().doubleValue() == 0) {
                            Toast.makeText(fragment.getActivity(), fragment.getResources().getString(R.string.invalid_location), Toast.LENGTH_SHORT).show();;
                        } else {
                        final String uri = "http://maps.google.com/maps?daddr=" + stores.get(which).getLatitude() + "," + stores.get(which).getLongitude();
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        intent.setPackage("com.google.android.apps.maps");
                        if (intent.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
                            fragment.startActivity(intent);
                        } else {
                            Toast.makeText(fragment.getActivity(), fragment.getResources().getString(R.string.technical_issue), Toast.LENGTH_SHORT).show();
                        }
                        }
                    }
                });
                builder.show();
            }
        }

    }

    /**
     * Asynchronous task to load the phone stores from local storage
     */
    private static class PhoneLoadTask extends AsyncTask<Long, Void, List<Store>> {
        private final WeakReference<StampSystemHomeFragment> fragmentRef;

        public PhoneLoadTask(StampSystemHomeFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<Store> doInBackground(Long... params) {
            return MembershipDatabase.getStores(params[0]);
        }

        @Override
        protected void onPostExecute(final List<Store> stores) {

            StampSystemHomeFragment fragment = fragmentRef.get();

            if (fragment == null || fragment.isDetached() || fragment.getContext() == null) {
                return;
            }


            if (stores.size() == 1) {
                // A phone that is null, "-" or empty counts as missing. Otherwise ACTION_DIAL with
                // a tel: URI opens the dialer with the number filled in, and the user still has to
                // place the call.
                if (stores.get(0).getPhone() == null || stores.get(0).getPhone().equals("-") || stores.get(0).getPhone().equals("")) {
                    Toast.makeText(fragment.getActivity(), fragment.getResources().getString(R.string.invalid_phone), Toast.LENGTH_SHORT).show();
                } else {
                    String url = "tel:" + stores.get(0).getPhone();
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(url));
                    fragment.startActivity(intent);
                }
            } else {
                CharSequence[] items = new CharSequence[stores.size()];
                for (int i = 0; i < stores.size(); i++) {
                    CharSequence store = stores.get(i).getName();
                    items[i] = store;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                builder.setTitle(fragment.getResources().getString(R.string.pick_location));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The picker applies the same phone check to the chosen store before
                        // opening the dialer.
                        if (stores.get(which).getPhone() == null || stores.get(which).getPhone().equals("-") || stores.get(which).getPhone().equals("")) {
                            Toast.makeText(fragment.getActivity(), fragment.getResources().getString(R.string.invalid_phone), Toast.LENGTH_SHORT).show();
                        } else {
                            String url = "tel:" + stores.get(which).getPhone();
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse(url));
                            fragment.startActivity(intent);
                        }
                    }
                });
                builder.show();
            }
        }

    }

    /**
     * Asynchronous task to load the stores for the map from local storage
     */
    private static class MapLoadTask extends AsyncTask<Long, Void, List<Store>> {
        private final WeakReference<StampSystemHomeFragment> fragmentRef;

        public MapLoadTask(StampSystemHomeFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<Store> doInBackground(Long... params) {
            return MembershipDatabase.getStores(params[0]);
        }

        @Override
        protected void onPostExecute(final List<Store> loadedStores) {
            final StampSystemHomeFragment fragment = fragmentRef.get();
            // A null or empty store list leaves the map unrequested and the contact text
            // unchanged. This also guarantees that onMapReady receives at least one store.
            if (fragment == null || fragment.isDetached() || fragment.getContext() == null || loadedStores == null
                    || loadedStores.size() <= 0) {
                return;
            }
            // locations must be set before getMapAsync, because onMapReady reads it. The contact
            // text below starts with the first store, and marker clicks replace it later.
            fragment.locations = loadedStores;
            // The child fragment with this id must be a WorkaroundMapFragment, or the cast throws.
            WorkaroundMapFragment mapFragment = (WorkaroundMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.business_map_fragment);
            mapFragment.getMapAsync(fragment);

            // Touching the map stops the scroll view from taking the gesture, so dragging pans the
            // map instead of scrolling the page.
            mapFragment.setTouchListener(new WorkaroundMapFragment.TouchListener() {
                @Override
                public void onTouch() {
                    fragment.scrollView.requestDisallowInterceptTouchEvent(true);
                }
            });

            ((TextView) fragment.rootView.findViewById(R.id.contact_details_textView)).
                    setText(fragment.buildContactDetails(loadedStores.get(0)));
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(BusinessChangedEvent event) {
        if (getActivity() != null) {
            // A business change reloads only the rewards section. The stamp grid stays as it is
            // until the next card reload.
            new RewardsLoadTask(this).execute(cardData.getString("end_user_id"), String.valueOf(cardData.getLong("business_id")));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        // Each marker's tag is its index in locations, set in the loop below, so a click shows
        // that store's contact details. Returning false keeps the map's default click behaviour of
        // opening the info window and moving to the marker.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                TextView contactDetails = rootView.findViewById(R.id.contact_details_textView);

                Store store = locations.get((Integer) marker.getTag());

                contactDetails.setText(buildContactDetails(store));

                // The scroll is posted so that it runs after the new contact text has been laid
                // out.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(130);
                    }
                });

                return false;
            }
        });

        int idx = 0;

        // Each store gets one marker titled with the business name, with the store name as the
        // snippet. Only the first marker opens its info window, and every position is added to the
        // bounds.
        for (Store location : locations) {
            Marker marker = map.addMarker(new MarkerOptions().position(new LatLng(location.getLatitude(), location.getLongitude()))
                    .title(cardData.getString("business_business_name"))
                    .snippet(location.getName()));

            marker.setTag(idx);

            if (idx == 0) {
                marker.showInfoWindow();
            }

            boundsBuilder.include(marker.getPosition());

            idx++;
        }

        // The camera is moved only once the map has loaded, because newLatLngBounds needs the map
        // to have been laid out.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // The user's saved position is included only when both of its coordinates are
                // non-zero, which extends the view to show it alongside the stores.
                if (UserPreferences.getInstance().getLatitude() != 0.0 && UserPreferences.getInstance().getLongitude() != 0.0) {
                    boundsBuilder.include(new LatLng(UserPreferences.getInstance().getLatitude(), UserPreferences.getInstance().getLongitude()));
                }

                // build() needs at least one point, and the store markers guarantee one. The
                // centre of these first bounds anchors the square that is added next.
                LatLngBounds bounds = boundsBuilder.build();

                LatLng center = bounds.getCenter();
                // Corners 709 m north-east and 709 m south-west of the centre are added, so the
                // view always spans at least about 1,418 m on each side, even for a single store.
                LatLng northEast = offsetLatLng(center, 709.0, 709.0);
                LatLng southWest = offsetLatLng(center, -709.0, -709.0);

                boundsBuilder.include(southWest);
                boundsBuilder.include(northEast);

                // The 50 dp padding is converted to pixels for the current screen. Example: at
                // density 2 it becomes 100 px.
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        50, getResources().getDisplayMetrics());
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), padding);
                map.moveCamera(cu);

                // Turning on the my-location layer throws SecurityException without location
                // permission. The exception is caught, so the map still shows, just without the
                // user's position.
                try {
                    map.setMyLocationEnabled(true);
                } catch (SecurityException se) {
                }
            }
        });

    }

    /**
     * Converts a distance to an angle by dividing by the radius. Example: 709 m / 6,366,198 m is
     * about 0.0001114 rad, or about 0.00638 degrees of latitude.
     */
    private static double metersToLatitudeDegrees(double meters) {
        return Math.toDegrees(meters / EARTH_RADIUS_METERS);
    }

    /**
     * Circles of latitude shrink toward the poles, so the angle is divided by cos(latitude).
     * Example: at 60 degrees, cos is 0.5 and 709 m becomes about 0.01276 degrees of longitude.
     * Near a pole the cosine approaches 0 and the result grows very large.
     */
    private static double metersToLongitudeDegrees(double meters, double latitude) {
        return Math.toDegrees(meters / (Math.cos(Math.toRadians(latitude)) * EARTH_RADIUS_METERS));
    }

    /**
     * Adds the north offset to the latitude and the east offset to the longitude. The longitude
     * offset is computed at the starting latitude, and negative distances move south and west.
     */
    private static LatLng offsetLatLng(LatLng latLng, double metersNorth, double metersEast) {
        double longitudeOffset = metersToLongitudeDegrees(metersEast, latLng.latitude);
        double latitudeOffset = metersToLatitudeDegrees(metersNorth);
        return new LatLng(latLng.latitude + latitudeOffset, latLng.longitude + longitudeOffset);
    }

    /**
     * Formats a date field to dd/MM/yyyy format.
     *
     * @param value Value should be milliseconds.
     * @return Returns a date in the format dd/MM/yyyy.
     */
    private static String formatDateValue(long value) {
        // A static copy of formatDate. The reward click handler uses it to format the expiry date
        // into the validity text passed to the reward screen.
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(value);
        return DateFormat.format("dd/MM/yyyy", calendar).toString();
    }
}
