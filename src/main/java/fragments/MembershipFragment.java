/*
 * Lets the user delete their membership in a business shown by the hosting activity. Tapping the
 * delete row first fetches an auth token, then shows a confirmation popup; on confirm, a
 * background task calls the membership delete endpoint with that token and the business id from
 * the activity's intent extras. The task saves the returned record locally and reports 1 for
 * success or 0 for failure. Back on the main thread, the fragment shows either a "deleted" popup
 * that leads to Home or an error popup. Both popup methods use the view fields set in
 * onCreateView, so they need it to have run first.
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

import api.MembershipApi;
import app.api.model.MembershipDetails;
import de.greenrobot.event.EventBus;
import events.BusinessChangedEvent;
import app.mapper.EntityMapper;

import java.lang.ref.WeakReference;

public class MembershipFragment extends Fragment {
    View rootView;
    LinearLayout deleteMembershipButton;
    NestedScrollView scrollView;
    ProgressBar progressBar;

    /**
     * Hides both the content and the progress bar, leaving the screen empty behind the popup,
     * because the membership it described no longer exists.
     */
    public void showDeletedDialog() {
        scrollView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        final Dialog dialog = new Dialog(this.getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_popup);
        TextView tx_title_text = (TextView) dialog.findViewById(R.id.title);
        tx_title_text.setText(getResources().getString(R.string.membership_deleted_title));

        TextView tx_message = (TextView)dialog.findViewById(R.id.message);
        // Reads the business name from the hosting activity's intent extras and inserts it into
        // the localized message, so that extra must be present on the intent.
        tx_message.setText(String.format(getResources().getString(R.string.membership_deleted),getActivity().getIntent().getExtras().getString("business_business_name")));

        Button dialogButton = (Button) dialog.findViewById(R.id.button);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                // Membership deleted so redirect away to main page.
                Intent intent = new Intent(getActivity(), Home.class);
                startActivity(intent);
            }
        });
        dialog.show();
        // Stretches the popup to full width with a transparent window background, so only the
        // inflated alert layout's own drawing is visible.
        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Unlike the deleted popup, this one shows the content again, and its button only closes the
     * popup, so the user can retry the delete.
     */
    public void showErrorDialog() {
        progressBar.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        final Dialog dialog = new Dialog(this.getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_popup);
        TextView tx_title_text = (TextView) dialog.findViewById(R.id.title);
        tx_title_text.setText(getActivity().getResources().getString(R.string.no_internet_connect_and_retry));

        TextView tx_message = (TextView) dialog.findViewById(R.id.message);
        tx_message.setText(getActivity().getResources().getString(R.string.tech_issue));
        Button dialogButton = (Button) dialog.findViewById(R.id.button);

        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_stamp_system_settings, container, false);
        // The delete row is a LinearLayout rather than a Button, and setDeleteClickListener
        // attaches the tap handler to it.
        deleteMembershipButton =  (LinearLayout) rootView.findViewById(R.id.delete_membership);

        scrollView = (NestedScrollView) rootView.findViewById(R.id.nestedScrollView);
        progressBar = rootView.findViewById(R.id.progress_bar);
        // Starts with the content visible and the progress bar hidden, and nothing here ever makes
        // the progress bar visible.
        scrollView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        setDeleteClickListener();
        return rootView;
    }

    public void setDeleteClickListener() {
        deleteMembershipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh token is requested on every tap before the confirmation popup opens; if
                // fetching it fails, only the error popup appears and nothing is deleted.
                AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                    @Override
                    public void onToken(String token) {
                        final Dialog dialog = new Dialog(getActivity());
                        dialog.setContentView(R.layout.remove_membership_pop_up);
                        // Not cancelable, so the popup closes only through the yes or no buttons.
                        dialog.setCancelable(false);
                        dialog.show();

                        TextView tx_remove = (TextView) dialog.findViewById(R.id.btn_yes);
                        TextView tx_cancel = (TextView) dialog.findViewById(R.id.btn_no);
                        TextView membership_title = (TextView) dialog.findViewById(R.id.remove_membership_title);
                        TextView membership_message = (TextView) dialog.findViewById(R.id.remove_membership_message);

                        membership_title.setText(getResources().getString(R.string.delete_membership_title));
                        membership_message.setText(getResources().getString(R.string.delete_membership_message));

                        tx_remove.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The argument order matters: doInBackground casts the first value
                                // to String as the token and the second to Long as the business
                                // id. Bundle.getLong returns 0 when the "business_id" extra is
                                // missing.
                                new DeleteMembershipTask(MembershipFragment.this).execute(token, getActivity().getIntent().getExtras().getLong("business_id"));
                                // Posted as soon as the task starts, with an empty string, so
                                // listeners hear of the change before the server has answered and
                                // even if the delete later fails.
                                EventBus.getDefault().post(new BusinessChangedEvent(""));
                                dialog.dismiss();
                            }
                        });

                        tx_cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onError() {
                        // Bad stuff happened lets show an error.
                        showErrorDialog();
                    }
                });
            }
        });
    }

    /**
     * Static, with only a weak reference to the fragment, so a running request does not keep a
     * destroyed fragment reachable.
     */
    private static class DeleteMembershipTask extends AsyncTask<Object, Void, Integer> {
        private final WeakReference<MembershipFragment> activityRef;

        public DeleteMembershipTask(MembershipFragment activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Integer doInBackground(final Object... params) {
            // A new client is built on each run; the initializer puts the raw token from params[0]
            // into the Authorization header of every request it makes.
            MembershipApi membershipApi = new MembershipApi.MembershipApiBuilder(
                    AndroidHttp.newCompatibleTransport(),
                    new GsonFactory(),
                    new HttpRequestInitializer() {
                        @Override
                        public void initialize(HttpRequest httpRequest) {
                            String authToken = (String) params[0];
                            httpRequest.getHeaders().setAuthorization(authToken);
                        }
                    }).setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl)
                    .build();
            try {
                // Runs the delete call synchronously on the background thread and returns the
                // membership details the server sends back.
                MembershipDetails result = membershipApi.deleteMembership((Long)params[1]).execute();
                // Maps the returned details and stores them through MembershipDatabase before
                // success is reported, so a failure in mapping or saving also counts as a failed
                // delete.
                MembershipDatabase.saveMembership(EntityMapper.toStampCardFromDetails(result, 0));
                return 1;
            } catch(Exception e) {
                // Any exception from the network call, the mapping or the save ends up here: an
                // analytics event is logged and 0 is returned, which onPostExecute turns into the
                // error popup.
                Bundle bundle = new Bundle();
                bundle.putString("API", "MembershipApi");
                bundle.putString("Function", "checkEligibility");
                Telsarel.analytics.logEvent("Endpoint_Timeout", bundle);
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // By the time the request finishes, the fragment may have been collected or detached;
            // both popups need its context and resources, so nothing is shown in either case.
            MembershipFragment activity = activityRef.get();
            if (activity != null && activity.isAdded()) {

                switch (result) {
                    case 0:
                        activity.showErrorDialog();
                        break;
                    case 1:
                        activity.showDeletedDialog();
                        break;
                    // doInBackground only returns 0 or 1, and any other value would also be
                    // treated as an error.
                    default:
                        activity.showErrorDialog();
                        break;
                }
            }
        }
    }
}
