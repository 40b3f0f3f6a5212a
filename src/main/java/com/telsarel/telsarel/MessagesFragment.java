/*
 * Shows the signed-in user's messages as a paged, searchable list that refreshes on pull and loads
 * more pages while scrolling. Each load goes through loadMessages, which first fetches an auth
 * token and then runs LoadMessagesTask with the token, page number and search text. The task's
 * onPostExecute fills the adapter and switches between the list, the empty view and the network
 * error frame. The fields page, loading, endReached and searchQuery are shared by all triggers:
 * refresh and search reset page to 0 and endReached to false, while scrolling advances page. The
 * host activity must implement MessageListener, and a MessagesOpenedEvent records the newest
 * message id as seen.
 */
package com.telsarel.telsarel;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import events.MessagesOpenedEvent;

import app.adapters.BusinessMessageAdapter;
import app.data.MembershipDatabase;
import app.mapper.UserPreferences;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.gson.GsonFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.telsarel.telsarel.utilities.AuthTokenHelper;
import com.telsarel.telsarel.utilities.CheckInternetUtility;

import de.greenrobot.event.EventBus;

import api.MessagingApi;

import models.Message2;
import model.MessageCollection;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class MessagesFragment extends Fragment {

    /**
     * Holds the messages loaded so far; a page 0 result replaces its contents and later pages are
     * appended, so item 0 is the first message of the first page.
     */
    BusinessMessageAdapter mAdapter;

    private SwipeRefreshLayout refreshLayout;
    private SwipeRefreshLayout emptyRefreshLayout;

    /**
     * Found in the activity's layout rather than this fragment's; updated with the unseen message
     * count after each first-page load.
     */
    TextView notificationBubble;
    EditText searchEditText;

    TextView noMessagesText;

    LinearLayout businessDetailsLayout;
    LinearLayout searchBar;
    FrameLayout messagesFrame;

    private MessageListener listener;

    ProgressBar footerProgressBar;
    /**
     * Created without a looper argument, so it posts to the thread that built the fragment; used
     * only to delay the search runnable.
     */
    Handler handler = new Handler();
    /**
     * Assigned in onCreateView; runs a fresh page 0 load for whatever searchQuery holds when it
     * fires.
     */
    Runnable searchRunnable;

    /**
     * Zero-based index of the most recently requested page; the result handler reads it to decide
     * whether results replace or extend the list.
     */
    Integer page = 0;

    FirebaseUser user;

    View rootView;


    public void setupSearch() {
        ImageButton searchButton = (ImageButton)rootView.findViewById(R.id.search_imageButton);
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The bar starts shifted up by the action bar height in onCreateView, so animating
                // translationY to 0 slides it down into view over 500 ms.
                searchBar.setVisibility(View.VISIBLE);
                searchBar.animate()
                        .translationY(0)
                        .setDuration(500)
                        .setInterpolator(new DecelerateInterpolator());

                searchBar.requestFocus();
                listener.setSearchMode(2);

                InputMethodManager imm = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);

            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // intentionally empty
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The query is stored with a leading underscore, so an empty box gives exactly
                // "_", which the load and result code treat as no filter.
                searchQuery = "_" + s.toString().trim();

                // Each keystroke cancels the pending search and reschedules it, so a request goes
                // out only after one second without typing; typing three letters 300 ms apart
                // sends a single search one second after the last letter.
                if(searchRunnable != null) {
                    handler.removeCallbacks(searchRunnable);
                }
                handler.postDelayed(searchRunnable, 1000);
            }

            public void afterTextChanged(Editable s) {
                // intentionally empty
            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    searchQuery = "_" + v.getText().toString().trim();
                    searchEditText.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                    // A submitted search starts again from page 0 and clears endReached so
                    // scrolling can page through the new results.
                    endReached = false;
                    page = 0;


                    if (CheckInternetUtility.isConnected(getActivity().getApplication())) {
                        // An empty box sends no request and leaves the current list as it is.
                        if ("_".equals(searchQuery)) {
                            // empty query: nothing to search for
                        } else {
                            // Setting loading before the request stops the scroll listener from
                            // starting another page load while this one is pending.
                            loading = true;
                            loadMessages(page);
                        }
                    } else {
                        showNetworkError();
                    }

                    return true;
                }
                return false;
            }
        });
    }


    /**
     * Set when a load returns fewer than 20 items or none; blocks scroll-triggered loads until a
     * refresh or search clears it.
     */
    private boolean endReached = false;
    /**
     * True while a scroll or search request is in flight; each branch of the task's result handler
     * and showNetworkError set it back to false.
     */
    private boolean loading = false;

    /**
     * Both the list's and the empty view's pull-to-refresh reload page 0, since either one may be
     * the visible layout.
     */
    public void setupRefresh() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                if(CheckInternetUtility.isConnected(getActivity().getApplication())) {
                    page = 0;
                    endReached = false;
                    loadMessages(page);
                } else {
                    showNetworkError();
                }
            }
        });
        emptyRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                emptyRefreshLayout.setRefreshing(true);
                if (CheckInternetUtility.isConnected(getActivity().getApplication())) {
                    page = 0;
                    endReached = false;
                    loadMessages(page);
                } else {
                    showNetworkError();
                }
            }
        });
    }

    /**
     * Hides both refresh layouts and fills messagesFrame with the network issue layout. Inflating
     * with a parent attaches the layout and returns the parent, so the click listener covers the
     * whole frame. A tap restores the list layout and retries the current page, showing this error
     * again if still offline; clearing loading lets scrolling try again later.
     */
    public void showNetworkError() {
        messagesFrame.setVisibility(View.VISIBLE);
        messagesFrame.removeAllViews();


        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View networkLoader = layoutInflater.inflate(R.layout.message_network_issue, messagesFrame);
        networkLoader.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    messagesFrame.setVisibility(View.GONE);
                                                                    refreshLayout.setVisibility(View.VISIBLE);
                                                                    emptyRefreshLayout.setVisibility(View.GONE);
                                                                    if (CheckInternetUtility.isConnected(getActivity().getApplication())) {
                                                                        loadMessages(page);
                                                                    } else {
                                                                        showNetworkError();
                                                            }
                                                        }
                                                    });

        refreshLayout.setVisibility(View.GONE);
        emptyRefreshLayout.setVisibility(View.GONE);
        loading = false;
    }




    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // On a first attach this runs before onCreateView, while rootView is still null, so
        // loadNextPage does nothing; it only loads when a view already exists.
        loadNextPage();

        try {
            // Cast the context to our listener interface
            listener = (MessageListener) context;

        } catch (ClassCastException castException) {
            /** The activity does not implement the listener. */
            throw new ClassCastException(context.toString() + " must implement MessageListener");
        }
    }







    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MembershipDatabase mdb = MembershipDatabase.getInstance();
        mdb.getDatabase();

        user = FirebaseAuth.getInstance().getCurrentUser();

        // Registers with priority 10 so onEvent receives MessagesOpenedEvent; the registration is
        // removed in onDestroy.
        EventBus.getDefault().register(this, 10);

        // Starts with no filter; "_" is the empty-query marker checked in the result handler.
        searchQuery = "_";
    }

    ListView messageList;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_messaging, container, false);
        // Built in code and added as a list footer only while a next page is loading.
        footerProgressBar = new ProgressBar(getContext(),null,android.R.attr.progressBarStyleSmall);
        businessDetailsLayout = rootView.findViewById(R.id.business_details_layout);
        messageList = rootView.findViewById(R.id.message_listView);
        noMessagesText = rootView.findViewById(R.id.no_messages_textView);
        searchBar = rootView.findViewById(R.id.messages_search_bar_linearLayout);

        //move the layout off-screen irrespective so show/hide work

        TypedValue tv = new TypedValue();
        // Uses the theme's action bar height for the hidden offset; if the attribute does not
        // resolve, the bar stays at its layout position.
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
            searchBar.setTranslationY(-actionBarHeight);
        }


        searchEditText = rootView.findViewById(R.id.messages_search_filter_editText);

        refreshLayout = rootView.findViewById(R.id.swiperefresh);
        emptyRefreshLayout = rootView.findViewById(R.id.empty_view);

        notificationBubble = getActivity().findViewById(R.id.notification_bubble_textView);

        messagesFrame = (FrameLayout)rootView.findViewById(R.id.messages_frameLayout);
        messagesFrame.setVisibility(View.GONE);

        setupInfiniteScroll();
        setupSearch();
        setupRefresh();

        // Assigned after setupSearch, whose text watcher refers to it; the watcher only posts it
        // once the user types, after this assignment.
        searchRunnable = new Runnable() {
            public void run() {
                if (CheckInternetUtility.isConnected(getActivity().getApplication())) {
                    page = 0;
                    endReached = false;
                    loadMessages(page);
                } else {
                    showNetworkError();
                }
            }
        };

        page = 0;
        endReached = false;
        mAdapter = new BusinessMessageAdapter(getContext(), R.id.message_listView);
        messageList.setAdapter(mAdapter);



        // The first load marks the list as refreshing, so the spinner stays until the task's
        // result clears it.
        if (CheckInternetUtility.isConnected(getActivity().getApplication())) {
            refreshLayout.setRefreshing(true);
            loadMessages(page);
        } else {
            showNetworkError();
        }

        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the database instance obtained in onCreate and drops any pending delayed search
        // so it cannot run after the fragment is destroyed.
        MembershipDatabase mdb = MembershipDatabase.getInstance();
        mdb.close();
        EventBus.getDefault().unregister(this);
        if (searchRunnable != null) {
            handler.removeCallbacks(searchRunnable);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }





    /**
     * Records the id of the first listed message as the last seen one, so the next page 0 load
     * counts only higher ids as unseen; nothing is stored while the list is empty.
     */
    public void onEvent(MessagesOpenedEvent event) {
        if(mAdapter.getCount() > 0) {
            UserPreferences.getInstance().setMessagesLastMessageId(mAdapter.getItem(0).getId());
        }
    }

    /**
     * Used when the unfiltered first page is empty; swaps the list layout for the empty refresh
     * layout.
     */
    public void showNoMessages() {
        refreshLayout.setVisibility(View.GONE);
        emptyRefreshLayout.setVisibility(View.VISIBLE);

        if(getContext() != null) {
            String message = getResources().getString(R.string.no_messages);
            noMessagesText.setText(message);
        } else {
            noMessagesText.setText(getResources().getString(R.string.no_messages));
        }
    }
    /**
     * Same swap as showNoMessages, with the text for a search that matched nothing.
     */
    public void showNoMessagesForFilter() {
        refreshLayout.setVisibility(View.GONE);
        emptyRefreshLayout.setVisibility(View.VISIBLE);

        String message = getResources().getString(R.string.no_messages_with_that_filter);
        noMessagesText.setText(message);
    }


    /**
     * Runs one page request in the background and applies it on the main thread. Parameters are,
     * in order, the auth token string, the Integer page and the search string. Because the class
     * is not static, onPostExecute reads the fragment's current page and searchQuery fields rather
     * than the values the request was sent with.
     */
    private class LoadMessagesTask extends AsyncTask<Object, Void, MessageCollection> {
        /**
         * Lets the result be dropped if the fragment has been collected, detached or lost its
         * context before the request finishes.
         */
        private final WeakReference<MessagesFragment> fragmentRef;

        public LoadMessagesTask(MessagesFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected MessageCollection doInBackground(final Object... params) {
            MessagingApi MyApiHandler = new MessagingApi.Builder(
                    AndroidHttp.newCompatibleTransport(),
                    new GsonFactory(),
                    new HttpRequestInitializer() {
                        @Override
                        public void initialize(HttpRequest httpRequest) {
                            // The token string is sent as the Authorization header value exactly
                            // as received.
                            httpRequest.getHeaders().setAuthorization((String) params[0]);

                        }
                    })
                    .setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl)
                    .build();
            MessageCollection response = null;
            try {
                response = MyApiHandler.listMessages((Integer) params[1]).setSearch((String) params[2]).execute();
            } catch (IOException e) {
                // a failed request is reported as a null response
            }
            return response;
        }

        @Override
        protected void onPostExecute(MessageCollection response) {
            final MessagesFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.isDetached() || fragment.getContext() == null) {
                return;
            }

            if (response == null
                    || response.getItems() == null || response.getItems().isEmpty()) {

                // First unfiltered page is empty: show the no-messages view and stop paging.
                if(page == 0 && "_".equals(searchQuery)){
                    showNoMessages();
                    emptyRefreshLayout.setRefreshing(false);
                    refreshLayout.setRefreshing(false);
                    loading = false;
                    endReached = true;
                } else if (page == 0 && !"_".equals(searchQuery)) {
                    showNoMessagesForFilter();
                    emptyRefreshLayout.setRefreshing(false);
                    refreshLayout.setRefreshing(false);
                    loading = false;
                } else {
                    messageList.removeFooterView(footerProgressBar);
                    emptyRefreshLayout.setRefreshing(false);
                    refreshLayout.setRefreshing(false);
                    loading = false;
                    endReached = true;
                }


            } else {

                // A first page replaces the list and recomputes the badge: each message whose id
                // is above the stored last-seen id counts. With a stored id of 100 and ids 105,
                // 102 and 99 the badge reads 2; a count of 20 or more shows "20+", and 0 hides it.
                if (page == 0) {
                    mAdapter.clear();

                    Integer number_of_unseen_messages = 0;
                    for (Message2 msg : response.getItems()) {
                        if (msg.getId() > UserPreferences.getInstance().getMessagesLastMessageId()) {
                            number_of_unseen_messages++;
                        }
                    }

                    if (number_of_unseen_messages == 0) notificationBubble.setVisibility(View.GONE);
                    else if (number_of_unseen_messages >= 20) {

                        notificationBubble.setText("20+");
                        notificationBubble.setVisibility(View.VISIBLE);
                    } else {
                        notificationBubble.setText(String.valueOf(number_of_unseen_messages));
                        notificationBubble.setVisibility(View.VISIBLE);
                    }
                }

                // A page shorter than 20 items is taken as the last one; 12 items sets endReached,
                // exactly 20 leaves paging open.
                if(response.getItems().size() < 20) {
                    endReached = true;
                }
                mAdapter.addAll(response.getItems());

                mAdapter.notifyDataSetChanged();
                // Shows the list and hides the empty and error views, since any of them may be
                // visible after an earlier result.
                emptyRefreshLayout.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);
                messagesFrame.setVisibility(View.GONE);
                messageList.removeFooterView(footerProgressBar);
                refreshLayout.setRefreshing(false);
                loading = false;

            }

        }
    }   // end LoadMessagesTask class

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }






    @Override
    public void onResume() {
        super.onResume();
    }


    public void setupInfiniteScroll() {

        messageList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // The parameters are first visible item, visible count and total count, so total
                // minus visible minus first is the number of items below the screen, and the test
                // fires when at most 5 remain. With 20 items, 8 visible and the first at 7, 20 − 8
                // = 12 ≤ 7 + 5, so the next page loads; an empty list never triggers.
                if(!loading&&!endReached&&(i2-i1<=(i+5)) && i2 > 0){
                    messageList.addFooterView(footerProgressBar);

                    // Set before the request so repeated scroll callbacks do not add the footer or
                    // advance page again.
                    loading = true;

                    if (CheckInternetUtility.isConnected(getActivity().getApplication())) {
                        // page advances only when online; offline the error view appears and
                        // loading is cleared, so a later scroll requests the same page number.
                        page++;
                        loadMessages(page);
                    } else {
                        showNetworkError();
                    }
                }

            }
        });
    }

    /**
     * Requests the page after the current one, but only once the fragment has a context and a
     * created view.
     */
    public void loadNextPage() {
        if(getContext() != null && rootView != null) {
            if (CheckInternetUtility.isConnected(getActivity().getApplication())) {
                page++;
                loadMessages(page);
            } else {
                showNetworkError();
            }
        }
    }


    /**
     * Search text with a leading "_"; read when the token arrives, so a request carries the text
     * current at that moment.
     */
    private String searchQuery;



    /**
     * Token retrieval is asynchronous; the task starts only from onToken, with the page p passed
     * in here.
     */
    public void loadMessages(final Integer p) {
        final MessagesFragment fragment = this;
        AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
            @Override
            public void onToken(String token) {
                (new LoadMessagesTask(fragment)).execute(token, p, searchQuery);
            }

            @Override
            public void onError() {
            }
        });
    }

/**
 * Implemented by the host activity, which onAttach enforces; the search button calls setSearchMode
 * when it opens the bar.
 */
public interface MessageListener {

        public void setSearchMode(int i);

    }

}
