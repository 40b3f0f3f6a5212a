/*
 * Shows the messages for one business inside StampSystemMembershipActivity, taking the business id
 * and background colour from that activity's extras bundle. onCreateView builds the views, adds
 * the footers and the scroll listener, then either loads messages or shows the network-error
 * panel. A load first requests an access token, then runs MessagesTask, which calls the messaging
 * API off the main thread and, in onPostExecute, fills the adapter or switches to the empty or
 * error view. The loading and endReached flags are shared by the scroll listener and the load
 * results, and getDatabase() in onCreate is paired with close() in onDestroy.
 */
package fragments;

import app.adapters.MembershipMessageAdapterAlt;
import app.data.MembershipDatabase;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.gson.GsonFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.telsarel.telsarel.R;
import com.telsarel.telsarel.StampSystemMembershipActivity;
import com.telsarel.telsarel.utilities.AuthTokenHelper;
import com.telsarel.telsarel.utilities.CheckInternetUtility;

import api.MessagingApi;
import model.MessageCollection;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class MessagesFragment extends Fragment {


    /**
     * These views are looked up in onCreateView; the methods below use them without null checks,
     * so they assume that method has run.
     */
    ListView messageListView;
    MembershipMessageAdapterAlt messageAdapter;
    ProgressBar progressBar, smallProgressBar;
    TextView noMessagesTextView;
    FrameLayout messagesFrameLayout;
    View footerView;
    LinearLayout businessDetailsLayout;
    View rootView;
    /**
     * Set true after any load result, empty or not, so once the first load completes the scroll
     * listener starts no further load.
     */
    private boolean endReached = false;
    /**
     * Set by the scroll listener before it calls loadMessages(); cleared by showNetworkError() and
     * by both result branches of MessagesTask.
     */
    private boolean loading = false;
    FirebaseUser user;

    /**
     * The second footer is a plain spacer 100 pixels high, added as not selectable so taps on it
     * produce no item click. onCreateView calls this before setAdapter, which older platform
     * versions require for footers.
     */
    public void addFooters() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.empty_footer_view_layout, null, false);
        messageListView.addFooterView(footerView);

        View view = new View(getActivity());
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                100);
        view.setLayoutParams(params);
        messageListView.addFooterView(view, null, false);
    }

    /**
     * removeAllViews() keeps repeated calls from stacking one network-issue layout on another.
     * Inflating with the frame as root attaches the layout and returns the frame itself, so the
     * click listener covers the whole frame. A tap hides the frame and retries only if the network
     * is up, otherwise rebuilds this panel.
     */
    public void showNetworkError() {
        messagesFrameLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        messageListView.setVisibility(View.GONE);
        messagesFrameLayout.removeAllViews();
        LayoutInflater mInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View networkIssue = mInflater.inflate(R.layout.message_network_issue, messagesFrameLayout);
        networkIssue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messagesFrameLayout.setVisibility(View.GONE);
                if(CheckInternetUtility.isNetworkAvailable(getActivity().getApplication())) {
                    loadMessages();
                } else {
                    showNetworkError();
                }
            }
        });
        // Clearing the flag lets the scroll listener start a load again.
        loading = false;
    }

    public void showNoMessages(){
        noMessagesTextView.setVisibility(View.VISIBLE);
        messageListView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        if(getContext()!=null){
            String msg = getResources().getString(R.string.no_messages_point_system);
            noMessagesTextView.setText(msg);
        } else {
            noMessagesTextView.setText(getResources().getString(R.string.no_messages_point_system));
        }
    }


    /**
     * Assigned in onCreateView from the hosting activity; loadMessages reads business_id from it
     * and onCreateView its background colour, so neither may run before that assignment.
     */
    public Bundle businessExtras;

    public void loadMessages() {
        messageListView.setVisibility(View.GONE);
        noMessagesTextView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // When no token is obtained, onError shows the network error view with a retry option.
        AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
            @Override
            public void onToken(String accessToken) {
                // The argument order is fixed: doInBackground casts voids[0] to String for the
                // Authorization header and voids[1] to Long, which the autoboxed business_id
                // satisfies.
                new MessagesTask(MessagesFragment.this).execute(accessToken, businessExtras.getLong("business_id"));
            }

            @Override
            public void onError() {
                showNetworkError();
            }
        });
    }

    /**
     * Does nothing until the fragment has a context and onCreateView has set rootView. On the
     * first attach rootView is still null, so this returns without loading and onCreateView makes
     * the first load instead.
     */
    public void reload(){

        if(getContext()!=null) {
            if(rootView!=null) {
                if (CheckInternetUtility.isNetworkAvailable(getActivity().getApplication())){
                    loadMessages();
                } else {
                    showNetworkError();
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        reload();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MembershipDatabase.getInstance().getDatabase();
        user = FirebaseAuth.getInstance().getCurrentUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_stamp_system_messages, container, false);

        // The cast ties this fragment to StampSystemMembershipActivity; any other host throws
        // ClassCastException here.
        businessExtras  = ((StampSystemMembershipActivity) getActivity()).extras;
        smallProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);

        businessDetailsLayout = rootView.findViewById(R.id.business_details_layout); //Not used !
        messageListView = rootView.findViewById(R.id.message_listView);
        noMessagesTextView = rootView.findViewById(R.id.no_messages_textView);
        messagesFrameLayout = rootView.findViewById(R.id.messages_frameLayout);

        progressBar = rootView.findViewById(R.id.progress_bar);

        // Only the spinner is visible until a load result or the error panel replaces it.
        messagesFrameLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        messageListView.setVisibility(View.GONE);
        addFooters();
        setUpScrollListener();

        if (CheckInternetUtility.isNetworkAvailable(getActivity().getApplication())) {
            loadMessages();
        } else {
            showNetworkError();
        }

        //Empty adapter at this point.
        messageAdapter = new MembershipMessageAdapterAlt(getContext(), R.id.message_listView, Color.parseColor(businessExtras.getString("business_background_color")));
        messageListView.setAdapter(messageAdapter);


        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MembershipDatabase.getInstance().close();
    }
    /**
     * The weak reference lets the fragment be collected while the call runs; onPostExecute drops
     * the result if the fragment is gone, detached or has no context.
     */
    private class MessagesTask extends AsyncTask<Object, Void, MessageCollection> {

        private final WeakReference<MessagesFragment> fragmentRef;
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards, so
         * a failed call can be told apart from an empty result.
         */
        private boolean failed = false;

        public MessagesTask(MessagesFragment activity) {

            this.fragmentRef = new WeakReference<MessagesFragment>(activity);
        }

        @Override

        protected MessageCollection doInBackground(final Object... voids) {
            MessagingApi messaging =
                    new MessagingApi.Builder(AndroidHttp.newCompatibleTransport(),
                                                new GsonFactory(), new HttpRequestInitializer() {
                        @Override
                        public void initialize(HttpRequest request) {
                            // Every request built by this client carries the token exactly as
                            // passed, with no prefix added here.
                            request.getHeaders().setAuthorization((String) voids[0]);
                        }
                    })
                    .setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl)
                    .build();
            try {
                // A cast failure on voids[1] throws ClassCastException, which this catch does not
                // handle; only IOException reaches the failure path.
                MessageCollection messages = messaging.listMessages((Long) voids[1]).execute();
                return messages;
            } catch (IOException e) {
                // An IOException marks the task as failed, which onPostExecute shows as a network
                // error.
                failed = true;
                return null;
            }
        }

        @Override
        protected void onPostExecute(MessageCollection messages) {
            MessagesFragment activity = fragmentRef.get();
            if (activity == null || activity.isDetached() || activity.getContext() == null) {
                return;
            }
            if (failed) {
                showNetworkError();
                return;
            }
            // Add messages to the list
            if (messages == null || messages.getItems() == null || messages.getItems().isEmpty()) {
                    showNoMessages();
                    loading = false;
                    endReached = true;
            } else {
                messageAdapter.addAll(messages.getItems());
                messageAdapter.notifyDataSetChanged();
                noMessagesTextView.setVisibility(View.GONE);
                messagesFrameLayout.setVisibility(View.GONE);
                messageListView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                loading = false;
                // endReached is set on success as well, so scrolling never requests a second page.
                endReached = true;
            }
        }
    }

    public void setUpScrollListener(){
        messageListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // totalItemCount includes the two footers, so it is above zero even before any
                // message arrives. Example: 20 rows, 8 visible, first visible 7 gives 12 <= 12, so
                // a load starts; with first visible 6, 12 <= 11 fails.
                if(!loading && !endReached && (totalItemCount - visibleItemCount) <= (firstVisibleItem + 5) && totalItemCount > 0 ) {
                    // Set before the network check so later onScroll calls in the same gesture do
                    // not start another load.
                    loading = true;
                    if (CheckInternetUtility.isNetworkAvailable(getActivity().getApplication())){
                        loadMessages();
                    } else {
                        showNetworkError();
                    }
                }
            }

        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
