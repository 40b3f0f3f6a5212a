/*
 * Builds the extras screen for one business in a stamp-based membership app, with buttons for
 * feedback, referral, booking, phone, directions, Facebook, Instagram, business details and
 * notification settings. The business data arrives as an argument Bundle. onCreate keeps that
 * Bundle and works out the next time feedback is allowed. onCreateView then inflates the layout
 * and calls bindButtons, which greys out or enables each button from those values and wires its
 * click handler. Navigation and the progress indicator go through the host activity, which must
 * implement FragmentListener and is held only between onAttach and onDetach. Buttons that need
 * store rows start a static AsyncTask that loads all stores of the business off the main thread,
 * then acts on the single store or lets the member pick one from a dialog.
 */
package com.telsarel.telsarel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.data.MembershipDatabase;
import app.data.Store;
import fragments.BusinessDetailsFragment;
import fragments.ReferralFragment;

/**
 * Fragment that hosts the extra services for a member:
 * - See business information
 * - Start referral program
 * - Book online
 * - Directions
 * - Phone
 * - Social Hyperlinks (Facebook, Instagram)
 * - Feedback program
 *
 */
@SuppressWarnings("unused")
public class BusinessExtrasFragment extends Fragment {

    /**
     * The Bundle given to newInstance, read back in onCreate. Most keys are read with a default of
     * 0 or "", so a missing key normally greys out a button instead of failing.
     */
    private Bundle args;

    /* All Listeners */
    public interface FragmentListener {
        /**
         * Puts the given fragment on screen under the tag. The referral, info, notifications and
         * feedback paths navigate through this.
         */
        void showFragment(Fragment fragment, String tag);

        /**
         * The info, notifications and referral handlers call this before showFragment, while the
         * feedback paths call it after showFragment.
         */
        void popBackStack();

        /**
         * The phone, directions, Facebook and Instagram handlers call this just before starting
         * their task, and that task's onPostExecute calls hideProgress once the stores are loaded.
         */
        void showProgress();

        void hideProgress();
    }

    /**
     * Host activity, cast in onAttach and set to null in onDetach. Every click handler and task
     * checks it for null before navigating or touching progress.
     */
    private FragmentListener listener;
    /**
     * Inflated layout used by bindButtons to find each button and label. bindButtons does nothing
     * while this is still null.
     */
    private View rootView;

    /**
     * Taken once in onCreate and not refreshed, so the feedback check compares against the time
     * the fragment was created.
     */
    private Calendar currentTime;
    /**
     * Earliest moment feedback may be given again: the last feedback date plus the feedback
     * frequency, both taken as milliseconds.
     */
    private Calendar nextFeedbackTime;

    /**
     * Public no-argument constructor, which Android requires to recreate fragments. Business data
     * goes in through newInstance instead.
     */
    public BusinessExtrasFragment() {
    }

    /**
     * Stores the business Bundle as the fragment arguments, so it is restored with the fragment
     * and read again in onCreate.
     */
    public static BusinessExtrasFragment newInstance(Bundle args) {
        BusinessExtrasFragment fragment = new BusinessExtrasFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Link all the buttons in the fragment's view
     */
    public void bindButtons() {

        // args is set in onCreate and rootView in onCreateView, which calls this method right
        // after inflating, so both are normally present here.
        if (args != null && rootView != null) {

            /*
             Feedback button only active if:
             - business gives feedback stamps and
             - not above max stamps for feedback activity and
             - the feedback frequency period since the last feedback has passed.
             */
            ImageView btnFeedback = (ImageView) rootView.findViewById(R.id.feedback_button_imageView);
            // Active only when all three hold: feedback earns stamps, the member is below the
            // maximum, and now is after the next allowed time. Example: stamps 2, received 1, max
            // 3, and a next time in the past gives the active button with the stamp count. With
            // received 3, the test 3<3 fails and the third branch runs instead.
            if (args.getInt("business_feedback_stamps",0) > 0 && args.getInt("feedback_stamps_received",0)<args.getInt("business_feedback_max_stamps",0) &&
                    (currentTime.after(nextFeedbackTime)) )
            {
                btnFeedback.setImageResource(R.drawable.ic_feedback);
                TextView txtInfo = (TextView) rootView.findViewById(R.id.feedback_sub_textView);
                // feedback_button is a format pattern, filled with the number of stamps one
                // feedback earns.
                txtInfo.setText(String.format(getResources().getString(R.string.feedback_button),args.getInt("business_feedback_stamps",0)));
                txtInfo.setTextColor(getResources().getColor(R.color.telsarel));
                btnFeedback.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Unlike phone and directions, this click does not call showProgress. It
                        // starts FeedbackTask with business_id, which defaults to 0 when the key
                        // is absent.
                        new FeedbackTask(BusinessExtrasFragment.this).execute(args.getLong("business_id",0));
                    }
                });
            } else if (args.getInt("business_feedback_stamps",0) > 0 && args.getInt("feedback_stamps_received",0)<args.getInt("business_feedback_max_stamps",0)) {
                    // Stamp conditions hold, but currentTime is not yet after nextFeedbackTime, so
                    // the waiting period is still running. The empty listener makes taps do
                    // nothing.
                    btnFeedback.setImageResource(R.drawable.ic_feedback_off);
                    TextView txtInfo = (TextView) rootView.findViewById(R.id.feedback_sub_textView);
                    txtInfo.setText(getResources().getString(R.string.na));
                    txtInfo.setTextColor(getResources().getColor(R.color.silver));
                    btnFeedback.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {}
                    });
            } else if (args.getInt("business_feedback_stamps",0) > 0) {
                // Feedback earns stamps, but the member already holds the maximum or more, e.g.
                // received 3 with max 3.
                btnFeedback.setImageResource(R.drawable.ic_feedback_off);
                TextView txtInfo = (TextView) rootView.findViewById(R.id.feedback_sub_textView);
                txtInfo.setText(getResources().getString(R.string.na));
                txtInfo.setTextColor(getResources().getColor(R.color.silver));
                btnFeedback.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {}
                });
            } else {
                // The business gives no feedback stamps: the value is 0, negative or missing.
                btnFeedback.setImageResource(R.drawable.ic_feedback_off);
                TextView txtInfo = (TextView) rootView.findViewById(R.id.feedback_sub_textView);
                txtInfo.setText(getResources().getString(R.string.na));
                txtInfo.setTextColor(getResources().getColor(R.color.silver));
                btnFeedback.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {}
                });
            }

            /*
             Referral Button (called Invite a Friend) can only shown if:
             - Stamps_QR is on and
             - business number of stamps to refer person is set in business profile (must be > 0).
             */
            if (args.getInt("business_stamps_to_collect_for_referral")>0 && args.getString("type","").equals("Stamps_QR")) {
                // Enabled only for type Stamps_QR with a positive count. getInt without a default
                // still returns 0 for a missing key, and type defaults to "", so either key
                // missing greys out referral.
                ImageView btnReferral = (ImageView) rootView.findViewById(R.id.referral_button_imageView);
                btnReferral.setImageResource(R.drawable.ic_referral);
                TextView txtInfo = (TextView) rootView.findViewById(R.id.referral_sub_textView);
                txtInfo.setTextColor(getResources().getColor(R.color.telsarel));
                txtInfo.setText(String.format(getResources().getString(R.string.referral_button),args.getInt("business_stamps_to_collect_for_referral")));
                btnReferral.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            ReferralFragment fragment = ReferralFragment.newInstance();
                            // Pops first, then shows ReferralFragment under the "invite_friends"
                            // tag. Nothing happens while the fragment is detached and listener is
                            // null.
                            listener.popBackStack();
                            listener.showFragment(fragment, "invite_friends");
                        }
                    }
                });
            } else {
                // Any other type, or a count of 0 or less, gives the grey icon, the na label and
                // an inert listener.
                ImageView btnReferral = (ImageView) rootView.findViewById(R.id.referral_button_imageView);
                btnReferral.setImageResource(R.drawable.ic_referral_off);
                TextView txtInfo = (TextView) rootView.findViewById(R.id.referral_sub_textView);
                txtInfo.setText(getResources().getString(R.string.na));
                txtInfo.setTextColor(getResources().getColor(R.color.silver));
                btnReferral.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {}
                });
            }

            /* Booking Button has a URL option for member to book directly  online
             Opens the web address with a view intent
             */
            if (!args.getString("business_booking_url","").equals("-") && !args.getString("business_booking_url","").equals("")) {
                // Both "-" and "" mean no booking link, and the "" default also covers a missing
                // key. Example: a value of "-" fails the first test and takes the disabled branch.
                ImageView btnBooking = (ImageView) rootView.findViewById(R.id.booking_button_imageView);

                /* show booking button */
                TextView txtBooking = (TextView) rootView.findViewById(R.id.book_sub_textView);
                txtBooking.setTextColor(getActivity().getResources().getColor(R.color.telsarel_orange));
                btnBooking.setImageResource(R.drawable.ic_book);
                btnBooking.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reading without a default is fine here, because the guard above already
                        // rejected an empty value before this listener was set.
                        Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(args.getString("business_booking_url")));
                        try {
                            startActivity(intent);
                        } catch (android.content.ActivityNotFoundException anfe) {
                            // ActivityNotFoundException means no installed app can open the URL,
                            // so a short technical_issue toast is shown instead of a crash.
                            Toast.makeText(getActivity(), getResources().getString(R.string.technical_issue), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                ImageView btnBooking = (ImageView) rootView.findViewById(R.id.booking_button_imageView);

                /* show disabled booking button */
                TextView txtBooking = (TextView) rootView.findViewById(R.id.book_sub_textView);
                txtBooking.setTextColor(getActivity().getResources().getColor(R.color.silver));
                btnBooking.setImageResource(R.drawable.ic_book_off);
                btnBooking.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
            }

            /* Phone Button */
            ImageView btnPhone = (ImageView) rootView.findViewById(R.id.phone_button_imageView);
            // Phone and directions stay enabled whatever args holds. Numbers and coordinates live
            // on the store rows, so the handler loads them in the background first.
            btnPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.showProgress();
                        // PhoneTask gets the business id and calls hideProgress when the lookup
                        // finishes.
                        new PhoneTask(BusinessExtrasFragment.this).execute(args.getLong("business_id",0));
                    }
                }
            });

            /* Directions Button
             Opens Google Maps directions to the store the user selects
             */
            ImageView btnDirections = (ImageView) rootView.findViewById(R.id.directions_button_imageView);
            // DirectionsTask loads the stores to decide between opening Maps straight away and
            // asking which location.
            btnDirections.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.showProgress();
                        new DirectionsTask(BusinessExtrasFragment.this).execute(args.getLong("business_id",0));
                    }
                }
            });

            /* Booking Button has a URL option for member to book directly  online
             Opens the web address with a view intent
             */
            if (!args.getString("business_booking_url","").equals("-") && !args.getString("business_booking_url","").equals("")) {
                // Sets the booking icon, label colour and listener from business_booking_url with
                // the same test as above. setOnClickListener replaces any listener set earlier on
                // this view.
                ImageView btnBooking = (ImageView) rootView.findViewById(R.id.booking_button_imageView);

                /* show booking button */
                TextView txtBooking = (TextView) rootView.findViewById(R.id.book_sub_textView);
                txtBooking.setTextColor(getActivity().getResources().getColor(R.color.telsarel_orange));
                btnBooking.setImageResource(R.drawable.ic_book);
                btnBooking.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(args.getString("business_booking_url")));
                        try {
                            startActivity(intent);
                        } catch (android.content.ActivityNotFoundException anfe) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.technical_issue), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                ImageView btnBooking = (ImageView) rootView.findViewById(R.id.booking_button_imageView);

                /* show disabled booking button */
                TextView txtBooking = (TextView) rootView.findViewById(R.id.book_sub_textView);
                txtBooking.setTextColor(getActivity().getResources().getColor(R.color.silver));
                btnBooking.setImageResource(R.drawable.ic_book_off);
                btnBooking.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
            }

            /* business_activate_facebook is on so display button for business */
            if (args.getInt("business_activate_facebook",0)!=0) {
                // Any non-zero value turns Facebook on. A value of 0 or a missing key gives the
                // grey button and an inert listener.
                ImageView btnSubscribe = (ImageView) rootView.findViewById(R.id.facebook_button_imageView);
                TextView txtSubscribe = (TextView) rootView.findViewById(R.id.facebook_sub_textView);
                txtSubscribe.setTextColor(getActivity().getResources().getColor(R.color.lila));
                btnSubscribe.setImageResource(R.drawable.ic_facebook);
                btnSubscribe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.showProgress();
                            // FacebookTask needs the store rows because each store carries its own
                            // Facebook page id.
                            new FacebookTask(BusinessExtrasFragment.this).execute(args.getLong("business_id",0));
                        }
                    }
                });
            } else {
                ImageView btnSubscribe = (ImageView) rootView.findViewById(R.id.facebook_button_imageView);
                TextView txtSubscribe = (TextView) rootView.findViewById(R.id.facebook_sub_textView);
                txtSubscribe.setTextColor(getActivity().getResources().getColor(R.color.silver));
                btnSubscribe.setImageResource(R.drawable.ic_facebook_off);
                btnSubscribe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
            }

            /* business_activate_instagram is on so display button for business */
            if (args.getInt("business_activate_instagram",0)!=0) {
                // Same rule as Facebook, read from business_activate_instagram.
                ImageView btnSubscribe = (ImageView) rootView.findViewById(R.id.instagram_button_imageView);
                TextView txtSubscribe = (TextView) rootView.findViewById(R.id.instagram_sub_textView);
                txtSubscribe.setTextColor(getActivity().getResources().getColor(R.color.lila));
                btnSubscribe.setImageResource(R.drawable.ic_instagram);
                btnSubscribe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.showProgress();
                            // InstagramTask needs the store rows because each store carries its
                            // own Instagram username.
                            new InstagramTask(BusinessExtrasFragment.this).execute(args.getLong("business_id",0));
                        }
                    }
                });
            } else {
                ImageView btnSubscribe = (ImageView) rootView.findViewById(R.id.instagram_button_imageView);
                TextView txtSubscribe = (TextView) rootView.findViewById(R.id.instagram_sub_textView);
                txtSubscribe.setTextColor(getActivity().getResources().getColor(R.color.silver));
                btnSubscribe.setImageResource(R.drawable.ic_instagram_off);
                btnSubscribe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
            }

            /* Information Button */
            ImageView btnInfo = (ImageView) rootView.findViewById(R.id.info_button_imageView);
            // Info and notifications are always enabled and need no store lookup, so they navigate
            // straight away.
            btnInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        BusinessDetailsFragment fragment = BusinessDetailsFragment.newInstance();
                        // Pops, then shows BusinessDetailsFragment under the "info" tag.
                        listener.popBackStack();
                        listener.showFragment(fragment, "info");
                    }
                }
            });

            /* Notifications Button */
            ImageView btnNotifications = (ImageView) rootView.findViewById(R.id.notifications_button_imageView);
            btnNotifications.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // The notifications button opens NotificationSettingsFragment under the "notifications"
                        // tag, replacing this screen the same way the info button does.
                        NotificationSettingsFragment fragment = NotificationSettingsFragment.newInstance();
                        listener.popBackStack();
                        listener.showFragment(fragment, "notifications");
                    }
                }
            });
        }
    }


    /* fragment has attached */
    @Override
    public void onAttach(Context context) {
        // super first, then the host check, so listener is set before onCreate and onCreateView
        // run.
        super.onAttach(context);
        if (context instanceof FragmentListener) {
            listener = (FragmentListener) context;
        } else {
            // Fails at attach time when the host does not implement FragmentListener, because
            // every navigation path goes through it.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /* Fragment is being created; reads the business data bundle */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* if arguments contain business data, get them */
        if (getArguments() != null) {
            // Kept for bindButtons and the click handlers, which read the business fields from it.
            args = getArguments();
        }

        // continue initialisation
        currentTime = Calendar.getInstance(Locale.ENGLISH);
        // Both calendars start at the current time; nextFeedbackTime is overwritten on the next
        // line.
        nextFeedbackTime = Calendar.getInstance(Locale.ENGLISH);

        // getLong returns 0 for missing keys. Example: last date 1,000,000,000 ms plus frequency
        // 86,400,000 ms gives a next time of 1,086,400,000 ms. With both keys missing the result
        // is the epoch, so currentTime is after it and only the stamp tests decide.
        nextFeedbackTime.setTimeInMillis(args.getLong("feedback_last_date") + args.getLong("business_feedback_frequency"));

    }

    /* Layout of fragment to inflate views */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_extras, container, false);
        // Binding here means every newly inflated view gets its buttons styled and wired from args
        // again.
        bindButtons();
        return rootView;
    }

    /* detach */
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that tasks finishing after detach, and stray clicks, see a null listener and
        // do nothing.
        listener = null;
    }

    /* resumed */
    @Override
    public void onResume() {
        // No re-binding on resume, so a feedback period that ends while the screen is open shows
        // up only when the view is inflated again.
        super.onResume();
    }

    /**************************************************
     Workers To handle Taps background thread
     based on number of stores for business.
     *************************************************/
    private static class FeedbackTask extends AsyncTask<Long, Void, List<Store>> {

        /**
         * Weak reference, so a slow query does not keep a destroyed fragment in memory.
         * onPostExecute drops the result if the fragment has been collected.
         */
        private final WeakReference<BusinessExtrasFragment> fragmentRef;

        /**
         * Called on the main thread from the feedback click, with the fragment that owns the
         * button.
         */
        public FeedbackTask(BusinessExtrasFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<Store> doInBackground(Long... params) {
            // Runs on a background thread and loads every store of the business id passed to
            // execute.
            return MembershipDatabase.getStores(params[0]);
        }

        @Override
        protected void onPostExecute(final List<Store> stores) {
            BusinessExtrasFragment fragment = fragmentRef.get();

            // A null list ends the task without any navigation or dialog.
            if (fragment != null && stores != null) {
                if (fragment.listener != null) {
                    fragment.listener.hideProgress();
                    // Exactly one store goes straight to the feedback screen. Any other count,
                    // including zero, goes to the picker dialog.
                    if (stores.size() == 1) {
                        // only 1 Location so send straight into feedback game
                        StampScanCallbacks scanner = StampScanCallbacks.newInstance(stores.get(0).getStoreId());
                        fragment.listener.showFragment(scanner, "feedback");
                        // Here the pop comes after showFragment, the reverse order of the info and
                        // referral handlers.
                        fragment.listener.popBackStack();
                    } else {

                        // number of locations, create dialog select option
                        CharSequence[] cs = new CharSequence[stores.size()];
                        // Dialog items are the store names in list order, so the clicked index
                        // which points back to the same store in stores.
                        for (int i=0; i<stores.size(); i++) {
                            cs[i] = stores.get(i).getName();
                        }

                        // pick location from dialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                        builder.setTitle(fragment.getResources().getString(R.string.pick_location));
                        builder.setItems(cs, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // stores is final so this listener can still read it after
                                // onPostExecute has returned. The picked store's id goes to the
                                // feedback screen under the "feedback" tag.
                                StampScanCallbacks scanner = StampScanCallbacks.newInstance(stores.get(which).getStoreId());
                                fragment.listener.showFragment(scanner, "feedback");
                                fragment.listener.popBackStack();

                            }
                        });
                        builder.show();
                    }
                }
            }
        }
    }

    /**
     * Same load-then-choose pattern as FeedbackTask. The chosen store's Instagram profile opens in
     * the Instagram app, or the Play Store listing opens when that app is missing.
     */
    private static class InstagramTask extends AsyncTask<Long, Void, List<Store>> {

        private final WeakReference<BusinessExtrasFragment> fragmentRef;

        public InstagramTask(BusinessExtrasFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<Store> doInBackground(Long... params) {
            return MembershipDatabase.getStores(params[0]);
        }

        @Override
        protected void onPostExecute(final List<Store> stores) {
            BusinessExtrasFragment fragment = fragmentRef.get();

            if (fragment != null) {
                if (fragment.listener != null) {
                    fragment.listener.hideProgress();
                    // One store acts at once. Any other count goes to the picker dialog.
                    if (stores.size() == 1) {
                        if (fragment.getActivity()!=null) {
                            // getActivity is null once the fragment is detached, so nothing is
                            // launched in that case.
                            PackageManager packageManager = fragment.getActivity().getPackageManager();
                            try {
                                // getLaunchIntentForPackage returns null when no launchable
                                // Instagram app is installed. That decides between opening the
                                // store listing and opening the profile.
                                boolean installed = packageManager.getLaunchIntentForPackage("com.instagram.android") != null;
                                if (!installed) {
                                    // link to app in the Play Store
                                    try {
                                        // A market: URI opens the Play Store app. If nothing
                                        // handles it, the https listing page opens in a browser
                                        // instead.
                                        fragment.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.instagram.android")));
                                    } catch (android.content.ActivityNotFoundException anfe) {
                                        fragment.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.instagram.android")));
                                    }
                                } else {
                                    Uri uri = Uri.parse("http://instagram.com/_u/" + stores.get(0).getInstagramUsername());
                                    Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
                                    likeIng.setPackage("com.instagram.android");
                                    fragment.getActivity().startActivity(likeIng);


                                }
                            } catch (android.content.ActivityNotFoundException anfe) {
                                // Reached when the profile intent or the first market intent
                                // throws. Tries the Play Store app again, then the web listing.
                                try {
                                    fragment.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.instagram.android")));
                                } catch (android.content.ActivityNotFoundException anf) {
                                    fragment.getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=com.instagram.android")));
                                }
                            }
                        }

                    } else {

                        // number of locations, create dialog select option
                        CharSequence[] cs = new CharSequence[stores.size()];
                        // Store names in list order, so which indexes the same store in stores.
                        for (int i=0; i<stores.size(); i++) {
                            cs[i] = stores.get(i).getName();
                        }

                        // pick location from dialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                        builder.setTitle(fragment.getResources().getString(R.string.pick_location));
                        builder.setItems(cs, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The activity is checked again at click time, because the dialog
                                // may be answered after the fragment has detached.
                                if (fragment.getActivity()!=null) {
                                    PackageManager packageManager = fragment.getActivity().getPackageManager();
                                    try {
                                        boolean installed = packageManager.getLaunchIntentForPackage("com.instagram.android") != null;
                                        if (!installed) {
                                            // link to app in the Play Store
                                            try {
                                                fragment.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.instagram.android")));
                                            } catch (android.content.ActivityNotFoundException anfe) {
                                                fragment.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.instagram.android")));
                                            }
                                        } else {
                                            // Uses the picked store's username. Otherwise this is
                                            // the same as the single-store path.
                                            Uri uri = Uri.parse("http://instagram.com/_u/" + stores.get(which).getInstagramUsername());
                                            Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
                                            likeIng.setPackage("com.instagram.android");
                                            fragment.getActivity().startActivity(likeIng);
                                        }
                                    } catch (android.content.ActivityNotFoundException anfe) {
                                        try {
                                            fragment.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.instagram.android")));
                                        } catch (android.content.ActivityNotFoundException anf) {
                                            fragment.getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("https://play.google.com/store/apps/details?id=com.instagram.android")));
                                        }
                                    }
                                }

                            }
                        });
                        builder.show();
                    }
                }
            }
        }
    }


    /**
     * Loads the stores and opens a Facebook share dialog for the page of the chosen store.
     */
    private static class FacebookTask extends AsyncTask<Long, Void, List<Store>> {

        private final WeakReference<BusinessExtrasFragment> fragmentRef;

        public FacebookTask(BusinessExtrasFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<Store> doInBackground(Long... params) {
            return MembershipDatabase.getStores(params[0]);
        }

        @Override
        protected void onPostExecute(final List<Store> stores) {
            BusinessExtrasFragment fragment = fragmentRef.get();

            if (fragment != null) {
                if (fragment.listener != null) {
                    fragment.listener.hideProgress();
                    if (stores.size() == 1) {
                        ShareLinkContent content = new ShareLinkContent.Builder()
                                .setContentUrl(Uri.parse("https://www.facebook.com/" + stores.get(0).getFacebookPageId()))
                                .setPlaceId(stores.get(0).getFacebookPageId()).build();
                        // The Facebook SDK share dialog, hosted by this fragment.
                        ShareDialog.show(fragment, content);
                    } else {

                        // number of locations, create dialog select option
                        CharSequence[] cs = new CharSequence[stores.size()];
                        for (int i=0; i<stores.size(); i++) {
                            cs[i] = stores.get(i).getName();
                        }

                        // pick location from dialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                        builder.setTitle(fragment.getResources().getString(R.string.pick_location));
                        builder.setItems(cs, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Same content as the single-store path, built from the picked
                                // store's page id.
                                ShareLinkContent content = new ShareLinkContent.Builder()
                                        .setContentUrl(Uri.parse("https://www.facebook.com/" + stores.get(which).getFacebookPageId()))
                                        .setPlaceId(stores.get(which).getFacebookPageId()).build();
                                ShareDialog.show(fragment, content);
                            }
                        });
                        builder.show();
                    }
                }
            }
        }
    }


    /**
     * Loads the stores and opens Google Maps with a destination address for the chosen store.
     */
    private static class DirectionsTask extends AsyncTask<Long, Void, List<Store>> {

        private final WeakReference<BusinessExtrasFragment> fragmentRef;

        public DirectionsTask(BusinessExtrasFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<Store> doInBackground(Long... params) {
            return MembershipDatabase.getStores(params[0]);
        }

        @Override
        protected void onPostExecute(final List<Store> stores) {
            BusinessExtrasFragment fragment = fragmentRef.get();

            if (fragment != null) {
                if (fragment.listener != null) {
                    fragment.listener.hideProgress();
                    // For one store, a latitude or longitude of exactly 0 counts as no location
                    // and shows the invalid_location toast.
                    if (stores.size() == 1) {
                        // only 1 Location so open directions straight away
                        if (stores.get(0).getLongitude()!=0 && stores.get(0).getLatitude()!=0) {
                            String uri = "http://maps.google.com/maps?daddr="+stores.get(0).getLatitude()+","+stores.get(0).getLongitude();
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                    Uri.parse(uri));
                            // setPackage limits the intent to the Google Maps app. resolveActivity
                            // returns null when that app is absent, which shows technical_issue
                            // instead of throwing.
                            intent.setPackage("com.google.android.apps.maps");
                            if (intent.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
                                fragment.startActivity(intent);
                            } else {
                                Toast.makeText(fragment.getActivity(), fragment.getResources().getString(R.string.technical_issue), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(fragment.getActivity(),fragment.getResources().getString(R.string.invalid_location),Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } else {

                        // number of locations, create dialog select option
                        CharSequence[] cs = new CharSequence[stores.size()];
                        // Store names in list order, so which in the listener maps back to stores.
                        for (int i=0; i<stores.size(); i++) {
                            cs[i] = stores.get(i).getName();
                        }

                        // pick location from dialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                        builder.setTitle(fragment.getResources().getString(R.string.pick_location));
                        builder.setItems(cs, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Same 0 check and Maps launch as the single-store path, for the
                                // picked store.
                                if (stores.get(which).getLongitude()!=0 && stores.get(which).getLatitude()!=0) {
                                    String uri = "http://maps.google.com/maps?daddr=" + stores.get(which).getLatitude() + "," + stores.get(which).getLongitude();
                                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                            Uri.parse(uri));
                                    intent.setPackage("com.google.android.apps.maps");
                                    if (intent.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
                                        fragment.startActivity(intent);
                                    } else {
                                        Toast.makeText(fragment.getActivity(), fragment.getResources().getString(R.string.technical_issue), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(fragment.getActivity(),fragment.getResources().getString(R.string.invalid_location),Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        });
                        builder.show();

                    }
                }
            }

        }
    }


    /**
     * Loads the stores and opens the phone dialer with the chosen store's number.
     */
    private static class PhoneTask extends AsyncTask<Long, Void, List<Store>> {

        private final WeakReference<BusinessExtrasFragment> fragmentRef;

        public PhoneTask(BusinessExtrasFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<Store> doInBackground(Long... params) {
            return MembershipDatabase.getStores(params[0]);
        }

        @Override
        protected void onPostExecute(final List<Store> stores) {
            BusinessExtrasFragment fragment = fragmentRef.get();

            if (fragment != null) {
                if (fragment.listener != null) {
                    fragment.listener.hideProgress();
                    if (stores.size() == 1) {
                        // A null, "-" or "" number means the store has no phone and shows the
                        // invalid_phone toast.
                        if (stores.get(0).getPhone() != null && !stores.get(0).getPhone().equals("-") && !stores.get(0).getPhone().equals("")) {
                            String uri = "tel:" + stores.get(0).getPhone();
                            // ACTION_DIAL only pre-fills the dialer with the tel: URI, so the
                            // member still confirms the call and no call permission is needed.
                            // Example: "0123" becomes "tel:0123".
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse(uri));
                            fragment.startActivity(intent);
                        } else {
                            Toast.makeText(fragment.getActivity(),fragment.getResources().getString(R.string.invalid_phone),Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } else {

                        // number of locations, create dialog select option
                        CharSequence[] cs = new CharSequence[stores.size()];
                        // Store names in list order, so the clicked index selects the same store
                        // below.
                        for (int i=0; i<stores.size(); i++) {
                            cs[i] = stores.get(i).getName();
                        }

                        // pick location from dialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                        builder.setTitle(fragment.getResources().getString(R.string.pick_location));
                        builder.setItems(cs, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Same checks as the single-store path, applied to the picked
                                // store.
                                if (stores.get(which).getPhone() != null && !stores.get(which).getPhone().equals("-") && !stores.get(which).getPhone().equals("")) {
                                    String uri = "tel:" + stores.get(which).getPhone();
                                    Intent intent = new Intent(Intent.ACTION_DIAL);
                                    intent.setData(Uri.parse(uri));
                                    fragment.startActivity(intent);
                                } else {
                                    Toast.makeText(fragment.getActivity(),fragment.getResources().getString(R.string.invalid_phone),Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        });
                        builder.show();

                    }
                }
            }

        }
    }
}
