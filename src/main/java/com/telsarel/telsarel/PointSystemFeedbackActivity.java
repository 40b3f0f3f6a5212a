/*
 * Shows a four-question star-rating feedback form for one business and submits the answers to earn
 * points. onCreate themes the toolbar from intent extras, sets up keyboard focus handling and
 * calls fetchQuestions, which gets an auth token and runs FetchQuestionsTask off the main thread.
 * If exactly four questions come back the form is shown; otherwise, or on any token or network
 * failure, showNoInternet replaces it. The submit button builds a FeedbackRequest and sends it
 * through SubmitFeedbackTask with a new token. On success finishWithPoints returns the
 * feedbackPoints extra to the calling activity.
 */
package com.telsarel.telsarel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.data.MembershipDatabase;
import api.MembershipApi;
import app.api.model.Question;
import app.api.model.QuestionList;
import app.membership.ApiClient;
import app.model.FeedbackAnswers;
import app.model.FeedbackRequest;
import app.model.MembershipTransaction;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.gson.GsonFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.telsarel.telsarel.utilities.AuthTokenHelper;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;

public class PointSystemFeedbackActivity extends AppCompatActivity {

    /**
     * The four layouts are mutually exclusive panels: loading, the question form inside
     * scrollView, a message panel and a success panel; each show method makes exactly one of them
     * visible.
     */
    LinearLayout loadingLayout;
    ScrollView scrollView;
    LinearLayout messageLayout;
    LinearLayout successLayout;
    Toolbar toolbar;
    TextView toolbarTitle;
    View toolbarDivider;
    TextView feedbackButton;
    EditText feedbackEditText;
    /**
     * Read with no null check, so the starting intent must carry extras: a background color,
     * businessKey, storeID, feedbackPoints and optionally MainTextColor.
     */
    public Bundle extras;
    /**
     * Filled by FetchQuestionsTask; whenever showQuestions or the submit handler runs it holds
     * exactly four items, whose order pairs each id with one of the four rating bars.
     */
    List<Question> questions;
    /**
     * Holds the latest incomplete-form dialog so the shared dismissListener knows which one to
     * close; a new dialog replaces it on each rejected submit.
     */
    Dialog dialog;

    final View.OnClickListener dismissListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dialog.dismiss();
        }
    };

    public void setupFocusHandling() {
        // Gaining focus scrolls the form to the bottom so the text box stays in view; losing focus
        // hides the soft keyboard and scrolls back to the top.
        feedbackEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {

                    // The scroll is posted with a short delay instead of run at once, so it
                    // happens after the focus change has been handled.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    }, 100);

                } else {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(feedbackEditText.getWindowToken(), 0);
                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                }
            }
        });

        // Clears any focus the text box got at startup, so the form does not open already scrolled
        // to the bottom.
        feedbackEditText.clearFocus();
    }

    public void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        successLayout.setVisibility(View.GONE);
        messageLayout.setVisibility(View.GONE);
    }

    public void showQuestions() {
        loadingLayout.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        successLayout.setVisibility(View.GONE);
        messageLayout.setVisibility(View.GONE);

        // Indexes 0 to 3 are safe only because FetchQuestionsTask passes on a list of exactly four
        // questions.
        TextView questionTextView = findViewById(R.id.first_question);
        questionTextView.setText(questions.get(0).getQuestion());
        questionTextView = findViewById(R.id.second_question);
        questionTextView.setText(questions.get(1).getQuestion());
        questionTextView = findViewById(R.id.third_question);
        questionTextView.setText(questions.get(2).getQuestion());
        questionTextView = findViewById(R.id.fourth_question);
        questionTextView.setText(questions.get(3).getQuestion());

        // Ratings chosen by the user snap to whole stars
        RatingBar ratingBar = findViewById(R.id.first_answer);
        // A dragged value such as 2.6 becomes 3 and 2.4 becomes 2, so every stored answer is a
        // whole number of stars.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // setRating fires this listener again with fromUser false, and this check keeps
                // that second call from rounding again.
                if (fromUser) {
                    ratingBar.setRating(Math.round(rating));
                }
            }
        });
        RatingBar ratingBar2 = findViewById(R.id.second_answer);
        ratingBar2.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (fromUser) {
                    ratingBar.setRating(Math.round(rating));
                }
            }
        });
        RatingBar ratingBar3 = findViewById(R.id.third_answer);
        ratingBar3.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (fromUser) {
                    ratingBar.setRating(Math.round(rating));
                }
            }
        });
        RatingBar ratingBar4 = findViewById(R.id.fourth_answer);
        ratingBar4.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (fromUser) {
                    ratingBar.setRating(Math.round(rating));
                }
            }
        });

        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                RatingBar ratingBar = findViewById(R.id.first_answer);
                RatingBar ratingBar2 = findViewById(R.id.second_answer);
                RatingBar ratingBar3 = findViewById(R.id.third_answer);
                RatingBar ratingBar4 = findViewById(R.id.fourth_answer);
                // Counts the bars that are not zero; for example 4, 0, 5, 3 gives 3 and the form
                // is sent, while 4, 0, 0, 3 gives 2 and the dialog opens.
                int starsGiven = 0;

                if (ratingBar.getRating() != 0) {
                    starsGiven += 1;
                }

                if (ratingBar2.getRating() != 0) {
                    starsGiven += 1;
                }

                if (ratingBar3.getRating() != 0) {
                    starsGiven += 1;
                }

                if (ratingBar4.getRating() != 0) {
                    starsGiven += 1;
                }

                // At least three of the four questions must be rated
                if (starsGiven < 3) {

                    // The dialog uses the shared message layout, and its OK button closes it
                    // through dismissListener.
                    dialog = new Dialog(view.getContext());

                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.telsarel_message);

                    // The transparent window background lets only the layout's own shape show
                    // around the message.
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    dialog.setCanceledOnTouchOutside(true);
                    ((TextView)dialog.findViewById(R.id.telsarel_message)).setText(getResources().getString(R.string.feedback_not_complete));
                    ((View)dialog.findViewById(R.id.ok)).setOnClickListener(dismissListener);

                    dialog.show();

                } else {

                    // The spinner appears before the token request, and every later failure path
                    // ends in showNoInternet.
                    showLoading();

                    // An unrated bar is still sent, with an answer of 0, which can happen when
                    // exactly three questions are rated.
                    FeedbackAnswers feedbackAnswers = new FeedbackAnswers();
                    feedbackAnswers.setFirstQuestionID(questions.get(0).getId());
                    feedbackAnswers.setFirstAnswer(ratingBar.getRating());
                    feedbackAnswers.setSecondQuestionID(questions.get(1).getId());
                    feedbackAnswers.setSecondAnswer(ratingBar2.getRating());
                    feedbackAnswers.setThirdQuestionID(questions.get(2).getId());
                    feedbackAnswers.setThirdAnswer(ratingBar3.getRating());
                    feedbackAnswers.setFourthQuestionID(questions.get(3).getId());
                    feedbackAnswers.setFourthAnswer(ratingBar4.getRating());


                    final FeedbackRequest request = new FeedbackRequest();
                    request.setFeedbackAnswers(feedbackAnswers);
                    // The typed text is sent with a leading underscore, so an empty box is sent as
                    // "_".
                    request.setFeedback("_"+feedbackEditText.getText().toString());
                    request.setStoreID(extras.getLong("storeID"));
                    request.setBusinessID(extras.getLong("businessKey"));
                    // A new random UUID is made for each accepted tap on the button.
                    request.setMemTransactionUUID(UUID.randomUUID().toString());

                    // The token arrives through a callback; only then is the submit task started,
                    // with the token and the request as its two parameters.
                    AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                        @Override
                        public void onToken(String token) {
                            new SubmitFeedbackTask(PointSystemFeedbackActivity.this).execute(token, request);
                        }

                        @Override
                        public void onError() {
                            showNoInternet();
                        }
                    });
                }
            }
        });
    }

    public void finishWithPoints() {
        Intent data = new Intent();
        // getInt gives 0 when feedbackPoints is missing, so the caller then receives 0 points.
        data.putExtra("pointsReceived", extras.getInt("feedbackPoints"));
        setResult(RESULT_OK, data);
        finish();
    }

    public void showNoInternet() {
        loadingLayout.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);
        successLayout.setVisibility(View.GONE);
        messageLayout.setVisibility(View.VISIBLE);
        TextView messageTextView = (TextView)findViewById(R.id.message_textView);
        messageTextView.setText(getResources().getString(R.string.no_internet_for_feedback));
    }

    /**
     * Needs toolbar, toolbarTitle and toolbarDivider to be bound already, which is why onCreate
     * calls it after the findViewById calls.
     */
    public void applyTheme() {

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Color.parseColor throws on a missing or unparseable string, so the background color
        // extra must be a valid color such as "#RRGGBB".
        toolbar.setBackgroundColor(Color.parseColor(extras.getString("business_background_color")));

        // A missing MainTextColor counts as black and takes the first branch; any other value
        // tints the title, the back icon and the divider.
        if(extras.getInt("MainTextColor", Color.BLACK) == Color.BLACK) {
            toolbar.getContext().setTheme(R.style.AppThemeLight);
            toolbarTitle.setTextColor(Color.BLACK);
            toolbar.getNavigationIcon().setColorFilter(extras.getInt("MainTextColor", Color.BLACK), PorterDuff.Mode.SRC_ATOP);
            toolbarDivider.setBackgroundColor(Color.BLACK);
        } else {
            toolbar.getContext().setTheme(R.style.AppThemeLight);
            toolbarTitle.setTextColor(extras.getInt("MainTextColor", Color.WHITE));
            toolbar.getNavigationIcon().setColorFilter(extras.getInt("MainTextColor", Color.BLACK), PorterDuff.Mode.SRC_ATOP);
            toolbarDivider.setBackgroundColor(extras.getInt("MainTextColor", Color.BLACK));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // requestWindowFeature must come before setContentView, which Android requires before any
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_point_system_feedback);

        extras = getIntent().getExtras();

        loadingLayout = (LinearLayout)findViewById(R.id.loading_linearLayout);
        loadingLayout.setVisibility(View.VISIBLE);

        scrollView = (ScrollView)findViewById(R.id.scrollView);
        scrollView.setVisibility(View.GONE);

        messageLayout = (LinearLayout)findViewById(R.id.message_linearLayout);
        messageLayout.setVisibility(View.GONE);

        successLayout = (LinearLayout)findViewById(R.id.success_linearLayout);
        successLayout.setVisibility(View.GONE);

        feedbackButton = (TextView)findViewById(R.id.feedback_button);

        feedbackEditText = (EditText)findViewById(R.id.feedback_message_editText);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbarTitle = (TextView)findViewById(R.id.toolbar_title);
        toolbarDivider = (View)findViewById(R.id.feedback_toolbar_divider);

        applyTheme();

        setupFocusHandling();

        // Called last, so the views, the extras and the focus listener are ready before any async
        // result tries to use them.
        fetchQuestions();

    }

    @Override
    public boolean onSupportNavigateUp(){
        onBackPressed();
        return true;
    }

    public void fetchQuestions() {
        AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
            @Override
            public void onToken(String token) {
                new FetchQuestionsTask(PointSystemFeedbackActivity.this)
                        .execute(token, String.valueOf(extras.getLong("businessKey")));
            }

            @Override
            public void onError() {
                showNoInternet();
            }
        });
    }

    /**
     * Takes the token and the business key as text; its result is the question list, or null for a
     * failed call or a list that does not have exactly four items.
     */
    private static class FetchQuestionsTask extends AsyncTask<String, Void, List<Question>> {

        private final WeakReference<PointSystemFeedbackActivity> activityRef;

        public FetchQuestionsTask(PointSystemFeedbackActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected List<Question> doInBackground(String... params) {
            MembershipApi apiService = new MembershipApi.MembershipApiBuilder(
                    AndroidHttp.newCompatibleTransport(),
                    new GsonFactory(),
                    request -> {
                        // Each outgoing request carries the token from params[0] as its
                        // Authorization header.
                        request.getHeaders().setAuthorization(params[0]);
                    })
                    .setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl)
                    .build();

            QuestionList questions;
            try {
                // The business key comes back from its string form; a parse failure is caught
                // along with network errors below.
                questions = apiService.feedbackPoints(Long.valueOf(params[1])).execute();
            } catch (Exception e) {
                // Any exception logs an Endpoint_Timeout analytics event and returns null, which
                // onPostExecute shows as the no-internet panel.
                Bundle bundle = new Bundle();
                bundle.putString("API", "MembershipApi");
                bundle.putString("Function", "checkEligibility");
                Telsarel.analytics.logEvent("Endpoint_Timeout", bundle);
                return null;
            }
            // Exactly four questions are expected
            if (questions != null && questions.getItems().size() == 4) {
                return questions.getItems();
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Question> result) {
            // The weak reference lets a closed activity be collected; if it is gone the result is
            // dropped and no view is touched.
            PointSystemFeedbackActivity activity = activityRef.get();
            if (activity != null) {
                // Stored even when null, but showQuestions only runs for a non-null list.
                activity.questions = result;
                if (result != null) {
                    activity.showQuestions();
                } else {
                    activity.showNoInternet();
                }
            }
        }
    }

    /**
     * Its params are a token String and a FeedbackRequest in that order, since doInBackground
     * casts params[0] and params[1] to those types.
     */
    private static class SubmitFeedbackTask extends AsyncTask<Object, Void, MembershipTransaction> {

        private final WeakReference<PointSystemFeedbackActivity> activityRef;

        public SubmitFeedbackTask(PointSystemFeedbackActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected MembershipTransaction doInBackground(Object... params) {
            ApiClient apiService = new ApiClient.ApiClientBuilder(
                    AndroidHttp.newCompatibleTransport(),
                    new GsonFactory(),
                    request -> {
                        request.getHeaders().setAuthorization((String) params[0]);
                    })
                    .setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl)
                    .build();

            MembershipTransaction result;
            try {
                result = apiService.membershipTransaction((FeedbackRequest) params[1]).execute();
            } catch (Exception e) {
                Bundle bundle = new Bundle();
                bundle.putString("API", "MembershipTransactionApi");
                bundle.putString("Function", "insertFeedbackQuestionTransaction");
                Telsarel.analytics.logEvent("Endpoint_Timeout", bundle);
                return null;
            }

            // After the server accepts the feedback, the membership it returns is also written to
            // MembershipDatabase under the business id and the signed-in user's uid; with no user
            // signed in this step is skipped.
            FirebaseAuth mAuth = FirebaseAuth.getInstance();
            FirebaseUser mUser = mAuth.getCurrentUser();
            if (mUser != null) {
                MembershipDatabase.updateMembershipFields(
                        result.getMembership(),
                        String.valueOf(((FeedbackRequest) params[1]).getBusinessID()),
                        mUser.getUid()
                );
            }

            return result;
        }

        @Override
        protected void onPostExecute(MembershipTransaction result) {
            PointSystemFeedbackActivity activity = activityRef.get();
            if (activity != null) {
                // A null result covers both a failed call and a caught exception, and either one
                // leaves the user on the no-internet panel.
                if (result != null) {
                    activity.finishWithPoints();
                } else {
                    activity.showNoInternet();
                }
            }
        }
    }
}
