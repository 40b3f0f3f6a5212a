/*
 * Shows the messages a business has sent for a point-system membership, in a list with footer
 * spacing. The business extras come from the host PointSystemMembershipActivity, and the
 * business_id in them selects the messages. A load checks connectivity, gets an auth token and
 * runs LoadMessagesTask, which fetches the list from the messaging API and adds it to the adapter.
 * Four views mark the state: loadingBar while fetching, the list on success, noMessagesText when
 * the result is empty or the request failed, and messagesFrame holding a tap-to-retry network
 * error. The flags loadingMore and endReached control whether scrolling near the end starts
 * another load.
 */
package fragments;

import app.adapters.MembershipMessageAdapter;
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
import com.telsarel.telsarel.PointSystemMembershipActivity;
import com.telsarel.telsarel.R;
import com.telsarel.telsarel.utilities.CheckInternetUtility;
import com.telsarel.telsarel.utilities.AuthTokenHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;

import api.MessagingApi;
import model.MessageCollection;

public class PointSystemMessagesFragment extends Fragment {

    /**
     * Set to true by every LoadMessagesTask result, which stops the scroll listener from starting
     * further loads.
     */
    private boolean endReached = false;
    /**
     * True while a scroll-triggered load is pending; showNetworkError and each task result reset
     * it.
     */
    private boolean loadingMore = false;
    ListView messageListView;
    MembershipMessageAdapter adapter;
    TextView noMessagesText;
    LinearLayout businessDetailsLayout;
    FrameLayout messagesFrame;
    ProgressBar loadingBar;
    FirebaseUser currentUser;
    View rootView;
    /**
     * Taken from the host activity in onCreateView; it must hold business_id and
     * business_background_color.
     */
    public Bundle businessExtras;

    ProgressBar progressBar;
    View footerView;

    /**
     * Adds an inflated empty footer and a 100 px non-selectable spacer below the list. It is
     * called in onCreateView before setAdapter, which older Android versions require for footers.
     */
    public void addFooterViews(){

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        footerView = inflater.inflate(R.layout.empty_footer_view_layout, null, false);
        messageListView.addFooterView(footerView);
        View coloredView = new View(getActivity());
        coloredView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,100));
        messageListView.addFooterView(coloredView,null,false);
    }

    public void showNetworkError(){
        messagesFrame.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.GONE);
        messageListView.setVisibility(View.GONE);
        // Clears any earlier error view, so repeated failures do not stack copies in the frame.
        messagesFrame.removeAllViews();
        LayoutInflater messageInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a root given, inflate attaches the layout to messagesFrame and returns the frame
        // itself, so the click listener is set on the whole frame.
        View messageView = messageInflater.inflate(R.layout.message_network_issue, messagesFrame);
        messageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messagesFrame.setVisibility(View.GONE);
                // A retry hides the frame first, then either loads again or rebuilds the error
                // view if there is still no connection.
                if(CheckInternetUtility.isInternetAvailable(getActivity().getApplication()))
                    loadMessages();
                else
                showNetworkError();
            }
        });
        loadingMore = false;
    }

    /**
     * Shows the no-messages text in place of the list and the loading bar; both branches set the
     * same string.
     */
    public void showNoMessages(){
        noMessagesText.setVisibility(View.VISIBLE);
        messageListView.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        if(getContext() != null) {
            String baseString = getResources().getString(R.string.no_messages_point_system);
            noMessagesText.setText(baseString);
        } else
            noMessagesText.setText(getResources().getString(R.string.no_messages_point_system));
    }

    /**
     * Shows the loading bar, then gets a token and starts LoadMessagesTask with the token and
     * business_id. If the token request fails, nothing else changes and the loading bar stays
     * shown.
     */
    public void loadMessages(){
        messageListView.setVisibility(View.GONE);
        noMessagesText.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);


        AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
            @Override
            public void onToken(String token) {
                LoadMessagesTask messagesTask = new LoadMessagesTask(PointSystemMessagesFragment.this);
                messagesTask.execute(token, businessExtras.getLong("business_id"));

            }

            @Override
            public void onError() {

            }
        });



    }

    /**
     * Does nothing until there is a context and a view. On the first attach rootView is still
     * null, so the first load comes from onCreateView instead.
     */
    public void refreshMessages(){
        if(getContext() != null && rootView != null) {
            if (CheckInternetUtility.isInternetAvailable(getActivity().getApplication()))
                loadMessages();
            else
                showNetworkError();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        refreshMessages();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opens the shared database instance; onDestroy closes it.
        MembershipDatabase.getInstance().getDatabase();
        currentUser = FirebaseAuth.getInstance().getCurrentUser();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_point_system_messages, container, false);
        // The host must be a PointSystemMembershipActivity, or this cast throws.
        businessExtras = ((PointSystemMembershipActivity)getActivity()).extras;
        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
        businessDetailsLayout = (LinearLayout) rootView.findViewById(R.id.business_details_layout);
        messageListView = (ListView) rootView.findViewById(R.id.message_listView);
        noMessagesText = (TextView)rootView.findViewById(R.id.no_messages_textView);
        messagesFrame = (FrameLayout) rootView.findViewById(R.id.messages_frameLayout);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        messagesFrame.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        messageListView.setVisibility(View.GONE);
        addFooterViews();
        setupScrollListener();
        // The load starts before the adapter is created below. That is safe because the task's
        // onPostExecute runs on the UI thread only after onCreateView has returned.
        if(CheckInternetUtility.isInternetAvailable(getActivity().getApplication()))
            loadMessages();
        else
            showNetworkError();
        // business_background_color must be a string Color.parseColor accepts, such as "#RRGGBB",
        // or this line throws.
        adapter = new MembershipMessageAdapter(getContext(), R.id.message_listView, Color.parseColor(businessExtras.getString("business_background_color")));
        messageListView.setAdapter(adapter);

        return rootView;
    }

    /**
     * Unlike the weak-reference check in onPostExecute, the views and adapter it updates are
     * reached through the enclosing fragment instance.
     */
    private class LoadMessagesTask extends AsyncTask<Object, Void, MessageCollection> {

        private final WeakReference<PointSystemMessagesFragment> activityRef;

        public LoadMessagesTask(PointSystemMessagesFragment context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected MessageCollection doInBackground(final Object... params){
            MessagingApi.Builder builder = new MessagingApi.Builder(
                        AndroidHttp.newCompatibleTransport()
                        ,new GsonFactory(),
                    new HttpRequestInitializer() {


                        @Override
                        public void initialize(HttpRequest httpRequest) {
                            // params[0] is the auth token, sent as the Authorization header;
                            // params[1] is the business id.
                            httpRequest.getHeaders().setAuthorization((String)params[0]);
                        }
                    }
            );


            MessagingApi api = builder.setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();
            MessageCollection messageResult = null;
            try {
                // An IOException leaves messageResult null, which onPostExecute treats like an
                // empty list.
                messageResult = api.listMessages((Long)params[1]).execute();
            }catch (IOException ioe)
            {
                // A null result shows the no-messages view
            }
            return messageResult;

        }

        protected void onPostExecute(MessageCollection messageResult) {

            PointSystemMessagesFragment pointSystemMessagesFragment = activityRef.get();
            // Skips the update when the fragment is gone, detached or has no context, so views are
            // not touched after the user leaves.
            if (pointSystemMessagesFragment != null && !pointSystemMessagesFragment.isDetached() && pointSystemMessagesFragment.getContext() != null) {
                if(messageResult != null && messageResult.getItems() != null && !messageResult.getItems().isEmpty()){

                    // addAll appends to what the adapter already holds, so a second successful
                    // load would show items twice rather than replace them.
                    adapter.addAll(messageResult.getItems());
                    adapter.notifyDataSetChanged();
                    noMessagesText.setVisibility(View.GONE);
                    messagesFrame.setVisibility(View.GONE);
                    messageListView.setVisibility(View.VISIBLE);
                    loadingBar.setVisibility(View.GONE);
                    loadingMore = false;
                    endReached = true;
                }

                else if (messageResult == null){

                    showNoMessages();
                    loadingMore = false;
                    endReached = true;
                }
                else {

                    // An empty list shows the no-messages view as well.
                    showNoMessages();
                    loadingMore = false;
                    endReached = true;
                }
            }
        }
    }

    /**
     * Starts another load when the user scrolls within five rows of the end, unless a load is
     * pending or endReached is set. For example, with 20 rows in total, 8 visible and the first
     * visible at 7, 20 − 8 = 12 ≤ 7 + 5 triggers it.
     */
    public void setupScrollListener(){

        messageListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                if (!loadingMore && !endReached && totalItemCount - visibleItemCount <= firstVisibleItem + 5 && totalItemCount > 0) {
                    // Set before the load starts, so scroll events that arrive while the load is
                    // pending do not start duplicates.
                    loadingMore =true;
                    if(CheckInternetUtility.isInternetAvailable(getActivity().getApplication()))
                    loadMessages();
                    else
                        showNetworkError();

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

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Closes the database instance opened in onCreate.
        MembershipDatabase.getInstance().close();
    }
}
