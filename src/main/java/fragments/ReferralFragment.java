/*
 * Shows a business's referral offer and, on a button tap, builds a short share link and opens the
 * system share chooser with a message containing it. All business data comes from the hosting
 * activity's launch intent extras: reward description, stamps needed, business id, end-user id,
 * business name and logo URL. onCreateView finds the layouts and calls setUpReferral once, which
 * shows either the referral layout with its text and click handler or, without network, the
 * message layout through showNoInternet. Link creation is asynchronous; a progress dialog covers
 * the wait and the callback dismisses it.
 */
package fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telsarel.telsarel.R;
import com.telsarel.telsarel.utilities.CheckInternetUtility;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

public class ReferralFragment extends Fragment {

    View rootView;
    TextView referralTextView, titleTextView, referralButton;
    LinearLayout loadingLayout, referralLayout, messageLayout;
    /**
     * Sets no arguments; the fragment reads everything from the host activity's intent instead.
     */
    public static ReferralFragment newInstance() {
        ReferralFragment fragment = new ReferralFragment();
        return fragment;
    }


    public ReferralFragment() {
        // Required empty public constructor
    }

    /**
     * The network is checked only here, when the view is built; showNoInternet sets no retry
     * listener, so a fragment built offline keeps the message layout until its view is rebuilt.
     */
    public void setUpReferral() {
        if(CheckInternetUtility.isNetworkAvailable(getActivity().getApplication())){
            loadingLayout.setVisibility(View.GONE);
            referralLayout.setVisibility(View.VISIBLE);
            messageLayout.setVisibility(View.GONE);

            titleTextView.setText(getResources().getString(R.string.referral_title));
            // The format arguments are passed as a String, then an int: the reward description,
            // then the stamp count. getExtras() must be non-null here and in the click handler.
            referralTextView.setText(String.format(getResources().getString(R.string.referral_description), getActivity().getIntent().getExtras().getString("business_membership_reward_referral_description"),getActivity().getIntent().getExtras().getInt("business_stamps_to_collect_for_referral")));
            referralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new dialog is made for each tap and is dismissed in the link callback
                    // whether or not link creation succeeded.
                    final ProgressDialog progress = new ProgressDialog(getActivity());
                    progress.show();

                    ContentMetadata metaData = new ContentMetadata();
                    // Metadata values are strings; getLong returns 0 for a missing business_id,
                    // which becomes "0".
                    metaData.addCustomMetadata("referralLink", "true");
                    metaData.addCustomMetadata("businessID", String.valueOf(getActivity().getIntent().getExtras().getLong("business_id")));
                    metaData.addCustomMetadata("userID", getActivity().getIntent().getExtras().getString("end_user_id"));

                    // The canonical identifier is the long "_id" extra turned into text, "0" when
                    // it is absent.
                    BranchUniversalObject object = new BranchUniversalObject()
                            .setCanonicalIdentifier(String.valueOf(getActivity().getIntent().getExtras().getLong("_id")))
                            .setTitle(String.format(getResources().getString(R.string.referral_facebook_title), getActivity().getIntent().getExtras().getString("business_membership_reward_referral_description"), getActivity().getIntent().getExtras().getString("business_business_name")))
                            .setContentDescription(String.format(getResources().getString(R.string.referral_facebook_description), getActivity().getIntent().getExtras().getString("business_membership_reward_referral_description")))
                            .setContentImageUrl(getActivity().getIntent().getExtras().getString("business_business_logo_url"))
                            .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                            .setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                            .setContentMetadata(metaData);

                    // Channel and feature are labels stored with the generated link.
                    LinkProperties linkProperties = new LinkProperties()
                            .setChannel("facebook").setFeature("sharing");

                    // The callback may run after the fragment was detached; then nothing is
                    // shared, as getActivity() and getResources() would fail.
                    object.generateShortUrl(getActivity(), linkProperties,
                            (recoLink, error) -> {

                                // On error nothing is shown.
                                progress.dismiss();
                                if (error == null && isAdded()) {
                                    Intent shareIntent = new Intent();
                                    shareIntent.setAction(Intent.ACTION_SEND);
                                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.check_this_out));
                                    // The share text format receives the business name, the
                                    // generated link and the reward description, in that order.
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(getResources().getString(R.string.referral_message_description), getActivity().getIntent().getExtras().getString("business_business_name"), recoLink, getActivity().getIntent().getExtras().getString("business_membership_reward_referral_description")));
                                    shareIntent.setType("text/plain");
                                    // createChooser asks the user to pick an app each time instead
                                    // of using a default.
                                    startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share_link)));
                                }


                            });
                }
            });

        } else {
            //Show no internet message.
            showNoInternet();
        }
    }

    /**
     * Looks up the image and text from rootView on each call, so rootView must already be set, as
     * it is when setUpReferral runs from onCreateView.
     */
    public void showNoInternet() {
        referralLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        messageLayout.setVisibility(View.VISIBLE);

        View issueImage = rootView.findViewById(R.id.issue_imageView);
        issueImage.setVisibility(View.VISIBLE);

        TextView messageText = rootView.findViewById(R.id.message_textView);
        messageText.setText(getResources().getString(R.string.not_internet_for_referral));

    }

    TextView linkTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_refer, container, false);

        loadingLayout = rootView.findViewById(R.id.loading_linearLayout);
        referralLayout = rootView.findViewById(R.id.referral_linearLayout);
        messageLayout = rootView.findViewById(R.id.message_linearLayout);
        referralTextView = rootView.findViewById(R.id.referral_textView);
        titleTextView = rootView.findViewById(R.id.referral_title_textView);
        referralButton = rootView.findViewById(R.id.referral_button_imageView);
        linkTextView = rootView.findViewById(R.id.rtncs);
        // LinkMovementMethod makes links in this view's text clickable.
        linkTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Runs after every lookup above, since it uses each layout and text field.
        setUpReferral();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
