/*
 * Shows a settings screen whose one action deletes the user's membership with the business given
 * in the hosting activity's intent extras. A click on the delete control first fetches an auth
 * token and then asks for confirmation. On yes, DeleteMembershipTask sends the delete request off
 * the main thread with that token and the business id, and saves the server's reply to the local
 * membership database. The task returns 1 or 0, and onPostExecute turns that into either the
 * deleted dialog, which leads to Home, or the error dialog, which leaves the screen usable.
 */
package fragments;

import app.data.MembershipDatabase;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.gson.GsonFactory;
import com.telsarel.telsarel.Home;
import com.telsarel.telsarel.R;
import com.telsarel.telsarel.Telsarel;
import com.telsarel.telsarel.utilities.AuthTokenHelper;

import app.api.model.MembershipDetails;
import app.mapper.EntityMapper;
import events.BusinessChangedEvent;
import de.greenrobot.event.EventBus;
import api.MembershipApi;

import java.lang.ref.WeakReference;

public class MembershipSettingsFragment extends Fragment {


    /**
     * These view references are set in onCreateView; the show methods and the click handler read
     * them, so none of those may run before the view exists.
     */
    View rootView;
    LinearLayout deleteButton;
    NestedScrollView contentScroll;
    ProgressBar progressBar;


    public MembershipSettingsFragment() {
        // Required empty public constructor
    }


    /**
     * Called by DeleteMembershipTask after a successful delete. Both the content and the spinner
     * are hidden, so the screen behind the dialog is blank and the dialog's button, which opens
     * Home, is the way on.
     */
    public void showMembershipDeleted() {
        contentScroll.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_popup);
        TextView title = dialog.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.membership_deleted_title));

        TextView message = dialog.findViewById(R.id.message);

        // The business name comes from the hosting activity's intent extras under
        // "business_business_name" and fills the placeholder in the membership_deleted format
        // string.
        message.setText(String.format(getResources().getString(R.string.membership_deleted),
                                getActivity().getIntent().getExtras().getString("business_business_name")));

        Button ok = dialog.findViewById(R.id.button);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                Intent goHomeIntent = new Intent(getActivity(), Home.class);
                startActivity(goHomeIntent);
            }
        });

        dialog.show();

        //noinspection ConstantConditions
        Window window = dialog.getWindow();
        // Widens the dialog to full width and clears the window background so only the alert_popup
        // layout's own background shows.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Used when the token request fails and when the delete task returns anything other than 1. It
     * puts the content back into view so the delete control can be tapped again; the dialog's
     * button only closes the dialog.
     */
    public void showError() {
        progressBar.setVisibility(View.GONE);
        contentScroll.setVisibility(View.VISIBLE);
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_popup);
        TextView title = dialog.findViewById(R.id.title);
        title.setText(getActivity().getResources().getString(R.string.no_internet_connect_and_retry));

        TextView message = dialog.findViewById(R.id.message);
        message.setText(getActivity().getResources().getString(R.string.tech_issue));

        Button ok = dialog.findViewById(R.id.button);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();

        //noinspection ConstantConditions
        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_point_system_settings, container, false);
        deleteButton = rootView.findViewById(R.id.delete_membership);
        contentScroll = rootView.findViewById(R.id.nestedScrollView);
        progressBar = rootView.findViewById(R.id.progress_bar);
        // The screen starts with content shown and the spinner hidden; setupDeleteClick must run
        // after the lookups above because it attaches to deleteButton.
        contentScroll.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        setupDeleteClick();
        return rootView;
    }


    public void setupDeleteClick() {
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The token is fetched before the confirmation dialog opens, so a token failure
                // shows the error dialog and the user is never asked to confirm.
                AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                    @Override
                    public void onToken(String token) {

                        final Dialog dialog = new Dialog(getActivity());
                        dialog.setContentView(R.layout.remove_membership_pop_up);
                        // Not cancelable, so back or an outside tap cannot close it; only the yes
                        // or no buttons dismiss it.
                        dialog.setCancelable(false);
                        dialog.show();

                        TextView yesButton = dialog.findViewById(R.id.btn_yes);
                        TextView noButton = dialog.findViewById(R.id.btn_no);
                        TextView title = dialog.findViewById(R.id.remove_membership_title);
                        TextView message = dialog.findViewById(R.id.remove_membership_message);

                        title.setText(getResources().getString(R.string.delete_membership_title));
                        message.setText(getResources().getString(R.string.delete_membership_message));

                        yesButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DeleteMembershipTask deleteMembershipTask = new DeleteMembershipTask(MembershipSettingsFragment.this);
                                // The token goes in as params[0] and the business id, a long from
                                // the activity's intent extras, as params[1]; doInBackground casts
                                // them back in that order.
                                deleteMembershipTask.execute(token,
                                        getActivity().getIntent().getExtras().getLong("business_id"));
                                // Posted right after the task starts, before the server has
                                // answered, so listeners get it whether or not the delete
                                // succeeds.
                                EventBus.getDefault().post(new BusinessChangedEvent(""));
                                dialog.dismiss();
                            }
                        });

                        noButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onError() {

                        showError();

                    }
                });

            }
        });
    }






    /**
     * Runs the delete request off the main thread. It is static and holds the fragment only
     * through a weak reference, so a pending request does not keep a destroyed fragment reachable.
     */
    private static class DeleteMembershipTask extends AsyncTask<Object, Void, Integer> {

        private final WeakReference<MembershipSettingsFragment> activityRef;

        public DeleteMembershipTask(MembershipSettingsFragment context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected void onPostExecute(Integer result) {
            MembershipSettingsFragment activity = activityRef.get();

            // Skips the UI calls when the fragment is gone or no longer attached.
            if (activity == null || !activity.isAdded()) {
                return;
            }


            // Only 1, returned after the server reply has been saved locally, shows the deleted
            // dialog; 0 and any other value show the error dialog.
            switch (result) {

                case 1:
                    activity.showMembershipDeleted();
                    break;

                case 0:
                    activity.showError();
                    break;

                default:
                    activity.showError();
                    break;
            }

        }


        @Override
        protected Integer doInBackground(Object... params) {
            // A new client is built for each run; every request it sends gets params[0] set
            // verbatim as its Authorization header, and the root URL comes from BackendSettings.
            MembershipApi membershipApi = new MembershipApi.MembershipApiBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(),
                    new HttpRequestInitializer() {
                        @Override
                        public void initialize(HttpRequest httpRequest) {

                            httpRequest.getHeaders().setAuthorization((String) params[0]);

                        }
                    }
            ).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl)
             .build();


            try {
                // The reply is mapped by EntityMapper with a second argument of 0 and written to
                // the local database before 1 is returned.
                MembershipDetails membership = membershipApi.deleteMembership((Long) params[1]).execute();
                MembershipDatabase.saveMembership(EntityMapper.toStampCardFromDetails(membership, 0));
                return 1;

            } catch (Exception ex) {
                // Any exception from the network call, the casts or the local save ends here: an
                // analytics event is logged with the API name and a function label, and 0 makes
                // onPostExecute show the error dialog.
                Bundle bundle = new Bundle();
                bundle.putString("API", "MembershipApi");
                bundle.putString("Function", "checkEligibility");
                Telsarel.analytics.logEvent("Endpoint_Timeout", bundle);
                return 0;
            }

        }


    }

}
