/*
 * Collects a rating for each of four business feedback questions, plus an optional message, and
 * submits them to the membership backend. onCreate styles the toolbar from the launching intent's
 * extras, shows the loading panel and calls loadQuestions. loadQuestions gets an auth token, and
 * LoadQuestionsTask fetches the questions for the "businessKey" extra, accepting only a list of
 * exactly four. The loading, form, success and message panels are shown one at a time by the show
 * methods. On submit, at least three non-zero ratings are required. The answers are then sent with
 * a fresh token by SubmitFeedbackTask, which refreshes the stored membership for a signed-in user.
 * Success finishes with RESULT_OK; any token or network failure shows the no-internet message.
 */
package com.telsarel.telsarel;

import android.app.Dialog;
import android.content.Context;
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

import app.membership.ApiClient;
import api.MembershipApi;
import app.api.model.Question;
import app.api.model.QuestionList;
import app.data.MembershipDatabase;
import app.model.FeedbackAnswers;
import app.model.FeedbackRequest;
import app.model.TransactionResponse;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.gson.GsonFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.telsarel.telsarel.utilities.AuthTokenHelper;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;

public class StampSystemFeedbackActivity extends AppCompatActivity {
    public Bundle extras;
    LinearLayout messageLayout;
    LinearLayout loadingLayout;
    LinearLayout successLayout;
    EditText messageEditText;
    TextView submitButton;
    List<Question> questions;
    Dialog dialog;
    Toolbar toolbar;
    TextView toolbarTitle;
    View toolbarDivider;
    ScrollView scrollView;

    /**
     * Dismisses whatever the dialog field holds when tapped. Each incomplete-form warning replaces
     * that field, so the listener always acts on the latest dialog.
     */
    final View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialog.dismiss();
        }
    };

    /**
     * Installs the message field's focus handling and then clears its focus.
     */
    public void initMessageFocusListener() {
        // Scroll to the message field while it is edited and hide the keyboard when it loses focus
        messageEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Scroll to the bottom after a short delay
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    }, 100);
                } else {
                    //hides the keyboard if it's not
                    final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
                    //Scroll back to the top
                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                }
            }
        });
        // If the field held focus at this point, clearing it runs the unfocus branch above: the
        // keyboard is hidden and the view scrolls to the top.
        messageEditText.clearFocus();
    }

    /**
     * Shows only the loading panel. The other show methods likewise leave exactly one of the four
     * panels visible.
     */
    public void showLoadingState() {
        loadingLayout.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        successLayout.setVisibility(View.GONE);
        messageLayout.setVisibility(View.GONE);
    }

    /**
     * Expects questions to hold at least four entries, which LoadQuestionsTask guarantees by
     * rejecting any other count. The submit listener is attached here, so submitting is only
     * possible once questions have loaded.
     */
    public void showQuestionForm() {
        loadingLayout.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        successLayout.setVisibility(View.GONE);
        messageLayout.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.first_question)).setText(questions.get(0).getQuestion());
        ((TextView) findViewById(R.id.second_question)).setText(questions.get(1).getQuestion());
        ((TextView) findViewById(R.id.third_question)).setText(questions.get(2).getQuestion());
        ((TextView) findViewById(R.id.fourth_question)).setText(questions.get(3).getQuestion());
        RatingBar firstReviewBar = (RatingBar) findViewById(R.id.first_answer);
        firstReviewBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean b) {
                // Only user changes are rounded, so the setRating call below fires this listener
                // again with b false and does not loop. Example: a drag to 3.5 becomes
                // Math.round(3.5f) = 4, and 2.4 becomes 2.
                if(b) {
                    ratingBar.setRating(Math.round(rating));
                }
            }
        });

        RatingBar secondReviewBar = (RatingBar) findViewById(R.id.second_answer);
        secondReviewBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean b) {
                if(b) {
                    ratingBar.setRating(Math.round(rating));
                }
            }
        });

        RatingBar thirdReviewBar = (RatingBar) findViewById(R.id.third_answer);
        thirdReviewBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean b) {
                if(b) {
                    ratingBar.setRating(Math.round(rating));
                }
            }
        });

        RatingBar fourthReviewBar = (RatingBar) findViewById(R.id.fourth_answer);
        fourthReviewBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean b) {
                if(b) {
                    ratingBar.setRating(Math.round(rating));
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A rating of 0 counts as unanswered. Ratings 4, 0, 5, 2 give three answers and
                // are submitted, with the unanswered one sent as 0; two answers show the warning
                // dialog instead.
                int minAnswers = 3;
                RatingBar firstReviewBar = (RatingBar) findViewById(R.id.first_answer);
                RatingBar secondReviewBar = (RatingBar) findViewById(R.id.second_answer);
                RatingBar thirdReviewBar = (RatingBar) findViewById(R.id.third_answer);
                RatingBar fourthReviewBar = (RatingBar) findViewById(R.id.fourth_answer);
                int answers = 0;
                if(firstReviewBar.getRating() != 0f) {
                    answers = answers + 1;
                }
                if(secondReviewBar.getRating() != 0f) {
                    answers = answers + 1;
                }
                if(thirdReviewBar.getRating() != 0f) {
                    answers = answers + 1;
                }
                if(fourthReviewBar.getRating() != 0f) {
                    answers = answers + 1;
                }
                if(answers >= minAnswers) {
                    // The loading panel replaces the form before the token request, so the form
                    // cannot be submitted twice while the request is pending.
                    showLoadingState();
                    FeedbackAnswers feedbackAnswers = new FeedbackAnswers();
                    feedbackAnswers.setFirstQuestionID(questions.get(0).getId());
                    feedbackAnswers.setFirstAnswer(firstReviewBar.getRating());
                    feedbackAnswers.setSecondQuestionID(questions.get(1).getId());
                    feedbackAnswers.setSecondAnswer(secondReviewBar.getRating());
                    feedbackAnswers.setThirdQuestionID(questions.get(2).getId());
                    feedbackAnswers.setThirdAnswer(thirdReviewBar.getRating());
                    feedbackAnswers.setFourthQuestionID(questions.get(3).getId());
                    feedbackAnswers.setFourthAnswer(fourthReviewBar.getRating());
                    final FeedbackRequest feedbackRequest = new FeedbackRequest();
                    feedbackRequest.setFeedbackAnswers(feedbackAnswers);
                    // The message is always prefixed with an underscore, so an empty field is sent
                    // as "_".
                    feedbackRequest.setFeedback("_" + messageEditText.getText().toString());
                    // getLong returns 0 for a missing "storeID" or "businessKey" extra.
                    feedbackRequest.setStoreID(extras.getLong("storeID"));
                    feedbackRequest.setBusinessID(extras.getLong("businessKey"));
                    // Each submit generates a new random transaction UUID.
                    feedbackRequest.setMemTransactionUUID(UUID.randomUUID().toString());
                    AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                        @Override
                        public void onToken(String token) {
                            // The task reads params by position: index 0 must be the token string
                            // and index 1 the FeedbackRequest.
                            new SubmitFeedbackTask(StampSystemFeedbackActivity.this).execute(token, feedbackRequest);
                        }

                        @Override
                        public void onError() {
                            showNoInternetMessage();
                        }
                    });
                } else {
                    // Fewer than three answers shows a warning dialog and submits nothing. The
                    // form stays visible.
                    dialog = new Dialog(view.getContext());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.telsarel_message);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setCanceledOnTouchOutside(true);
                    TextView message = dialog.findViewById(R.id.telsarel_message);
                    message.setText(getResources().getString(R.string.feedback_not_complete));
                    dialog.findViewById(R.id.ok).setOnClickListener(dismissListener);
                    dialog.show();
                }
            }
        });
    }

    /**
     * Returns RESULT_OK with an empty intent and closes the screen.
     */
    public void finishWithResult() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    public void showNoInternetMessage() {
        loadingLayout.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);
        successLayout.setVisibility(View.GONE);
        messageLayout.setVisibility(View.VISIBLE);
        TextView messageTextView = findViewById(R.id.message_textView);
        messageTextView.setText(getResources().getString(R.string.no_internet_for_feedback));
    }

    /**
     * Holds the activity only weakly, so a finished activity can be collected while the request
     * runs; onPostExecute then does nothing.
     */
    private static class SubmitFeedbackTask extends AsyncTask<Object, Void, TransactionResponse> {
        private final WeakReference<StampSystemFeedbackActivity> activityRef;
        public SubmitFeedbackTask(StampSystemFeedbackActivity context) {
            this.activityRef = new WeakReference<>(context);
        }

        @Override
        protected TransactionResponse doInBackground(final Object... params) {
            ApiClient.ApiClientBuilder builder = new ApiClient.ApiClientBuilder(AndroidHttp.newCompatibleTransport(),
                    new GsonFactory(), new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest request) {
                    // The token is set as the Authorization header unchanged, with no scheme
                    // prefix added.
                    request.getHeaders().setAuthorization((String) params[0]);
                }
            });
            ApiClient apiClient = builder.setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();
            TransactionResponse transactionResponse;
            try {
                transactionResponse = apiClient.membershipTransactionStampsResults((FeedbackRequest) params[1]).execute();
            } catch (Exception e) {
                Bundle bundleAnalytics = new Bundle();
                bundleAnalytics.putString("API", "MembershipTransactionApi");
                bundleAnalytics.putString("Function", "insertFeedbackQuestionTransaction");
                Telsarel.analytics.logEvent("Endpoint_Timeout", bundleAnalytics);
                return null;
            }

            // The local membership record is updated on this background thread, and only when a
            // Firebase user is signed in, keyed by the business id as a string and the user's uid.
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if(user!=null) {
                MembershipDatabase.updateMembershipFields(transactionResponse.getMembershipTransaction().getMembership(),
                        String.valueOf(((FeedbackRequest) params[1]).getBusinessID()), user.getUid());
            }
            return transactionResponse;
        }

        @Override
        protected void onPostExecute(TransactionResponse transactionResponse) {
            StampSystemFeedbackActivity activity = activityRef.get();
            if (activity != null) {
                if(transactionResponse!=null) {
                    // Success
                    activity.finishWithResult();
                } else {
                    // Error or no internet
                    activity.showNoInternetMessage();
                }
            }
        }
    }

    /**
     * The "business_background_color" extra must be a string Color.parseColor accepts, such as
     * "#RRGGBB". When "MainTextColor" is missing or black, the title, the navigation icon and the
     * divider are drawn black. Any other value is used for all three.
     */
    public void applyToolbarStyle() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setBackgroundColor(Color.parseColor(extras.getString("business_background_color")));
        if(extras.getInt("MainTextColor", Color.BLACK) ==  Color.BLACK) {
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
        // The screen is locked to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_stamp_system_feedback);
        // The launching intent must carry extras: applyToolbarStyle, loadQuestions and the submit
        // handler all read them without a null check.
        extras = getIntent().getExtras();
        loadingLayout = (LinearLayout) findViewById(R.id.loading_linearLayout);
        loadingLayout.setVisibility(View.VISIBLE);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        scrollView.setVisibility(View.GONE);
        messageLayout = (LinearLayout) findViewById(R.id.message_linearLayout);
        messageLayout.setVisibility(View.GONE);
        successLayout = (LinearLayout) findViewById(R.id.success_linearLayout);
        successLayout.setVisibility(View.GONE);
        submitButton = (TextView) findViewById(R.id.feedback_button);
        messageEditText = (EditText) findViewById(R.id.feedback_message_editText);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarDivider = (View) findViewById(R.id.feedback_toolbar_divider);
        // These calls need the views found above, so they must stay after the findViewById lines.
        // loadQuestions starts the asynchronous load last.
        applyToolbarStyle();
        initMessageFocusListener();
        loadQuestions();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Called when the up button is pressed; behaves like back.
        onBackPressed();
        return true;
    }

    /**
     * Requests a token, then starts LoadQuestionsTask with the token and the business key as text.
     * The key is turned back into a long inside the task. If the token cannot be obtained, the
     * no-internet message is shown.
     */
    public void loadQuestions() {
        AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
            @Override
            public void onToken(String token) {
                new LoadQuestionsTask(StampSystemFeedbackActivity.this).execute(token, String.valueOf(extras.getLong("businessKey")));
            }

            @Override
            public void onError() {
                showNoInternetMessage();
            }
        });
    }

    private static class LoadQuestionsTask extends AsyncTask<String, Void, List<Question>> {
        private final WeakReference<StampSystemFeedbackActivity> activityRef;
        public LoadQuestionsTask(StampSystemFeedbackActivity context) {
            this.activityRef = new WeakReference<>(context);
        }

        @Override
        protected List<Question> doInBackground(final String... params) {
            // Builds the API client per call, with the token from params[0] as the Authorization
            // header and the shared backend root URL.
            MembershipApi.MembershipApiBuilder builder = new MembershipApi.MembershipApiBuilder(AndroidHttp.newCompatibleTransport(),
                    new GsonFactory(), new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest request) {
                    request.getHeaders().setAuthorization(params[0]);
                }
            });
            MembershipApi membershipApi = builder.setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl).build();
            QuestionList questionList;
            try {
                questionList = membershipApi.feedbackStamps(Long.valueOf(params[1])).execute();
            } catch (Exception e) {
                Bundle bundleAnalytics = new Bundle();
                bundleAnalytics.putString("API", "MembershipApi");
                bundleAnalytics.putString("Function", "checkEligibility");
                Telsarel.analytics.logEvent("Endpoint_Timeout", bundleAnalytics);
                return null;
            }
            // Anything other than exactly four questions is treated as a failure, which keeps the
            // fixed indexes 0 to 3 in showQuestionForm and the submit handler in range.
            if(questionList==null || questionList.getItems()==null || questionList.getItems().size()!=4) {
                return null;
            }
            return questionList.getItems();
        }

        @Override
        protected void onPostExecute(List<Question> questions) {
            StampSystemFeedbackActivity activity = activityRef.get();
            if (activity != null) {
                // The result is stored even when it is null, and the panel is then chosen from it.
                activity.questions = questions;
                if(questions!=null) {
                    // Success
                    activity.showQuestionForm();
                } else {
                    // Error or no internet
                    activity.showNoInternetMessage();
                }
            }
        }
    }
}
