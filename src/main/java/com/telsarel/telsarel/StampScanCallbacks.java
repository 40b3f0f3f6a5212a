/*
 * Shows a four-question star-rating feedback form for a store, loads its questions from the
 * backend, and submits the ratings with an optional text message. onCreateView inflates the
 * layouts, asks AuthTokenHelper for a token, then runs LoadQuestionsTask, whose result either
 * fills the form through showForm or switches to the error view. On submit, at least three nonzero
 * ratings are required; the request is then sent by SubmitFeedbackTask after a second token
 * request. That task also stores the returned membership for the signed-in user and passes the
 * stamp count to the hosting activity through ScanListener. The business id is always read from
 * the hosting activity's intent extras, while the store id comes from the fragment arguments.
 */
package com.telsarel.telsarel;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.gson.GsonFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import com.telsarel.telsarel.utilities.AuthTokenHelper;

import app.api.model.Question;
import app.api.model.QuestionList;
import app.data.MembershipDatabase;
import app.model.FeedbackAnswers;
import app.model.FeedbackRequest;
import app.model.TransactionResponse;
import api.MembershipApi;
import app.membership.ApiClient;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link StampScanCallbacks#newInstance} factory method to
 * create an instance of this fragment.
 */
public class StampScanCallbacks extends Fragment {

    /**
     * Rebuilt on each incomplete submit; dismissListener reads this field at click time, so it
     * closes whichever dialog was shown last.
     */
    Dialog messageDialog;
    private ScanListener listener;
    /**
     * Stays null when no arguments were set, in which case the request carries a null store id.
     */
    private Long storeId;
    LinearLayout loadingLayout;
    ConstraintLayout contentLayout;
    LinearLayout successLayout;
    LinearLayout messageLayout;
    View rootView;
    TextView submitButton;
    EditText messageEditText;
    /**
     * Assigned by LoadQuestionsTask, including null on failure; when non-null it holds exactly
     * four items, which showForm and the submit handler index as 0 to 3.
     */
    List<Question> questions;
    final View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            messageDialog.dismiss();
        }
    };

    public StampScanCallbacks() {
        // Required empty public constructor
    }

    /**
     * The Long is unboxed by putLong, so passing null throws a NullPointerException here.
     */
    public static StampScanCallbacks newInstance(Long storeId) {
        StampScanCallbacks fragment = new StampScanCallbacks();
        Bundle args = new Bundle();
        args.putLong("store_id", storeId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows only the loading view; used while a submit request is running.
     */
    public void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        successLayout.setVisibility(View.GONE);
        messageLayout.setVisibility(View.GONE);
    }

    /**
     * Precondition: the views are inflated and questions holds four items, because each row reads
     * its label and id by fixed index.
     */
    public void showForm() {
        loadingLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        successLayout.setVisibility(View.GONE);
        messageLayout.setVisibility(View.GONE);
        ((TextView) rootView.findViewById(R.id.first_question)).setText(questions.get(0).getQuestion());
        ((TextView) rootView.findViewById(R.id.second_question)).setText(questions.get(1).getQuestion());
        ((TextView) rootView.findViewById(R.id.third_question)).setText(questions.get(2).getQuestion());
        ((TextView) rootView.findViewById(R.id.fourth_question)).setText(questions.get(3).getQuestion());
        ((RatingBar) rootView.findViewById(R.id.first_answer)).setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Only user changes are rounded, for example 3.5 to 4 and 2.4 to 2; the setRating
                // call reports fromUser as false, so the listener does not loop.
                if (fromUser) {
                    ratingBar.setRating(Math.round(rating));
                }
            }
        });
        ((RatingBar) rootView.findViewById(R.id.second_answer)).setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Same whole-star rounding as the first bar.
                if (fromUser) {
                    ratingBar.setRating(Math.round(rating));
                }
            }
        });
        ((RatingBar) rootView.findViewById(R.id.third_answer)).setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Same whole-star rounding as the first bar.
                if (fromUser) {
                    ratingBar.setRating(Math.round(rating));
                }
            }
        });
        ((RatingBar) rootView.findViewById(R.id.fourth_answer)).setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Same whole-star rounding as the first bar.
                if (fromUser) {
                    ratingBar.setRating(Math.round(rating));
                }
            }
        });
        // Reads the four bars again at click time, so it always sees their current ratings.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RatingBar a = ((RatingBar) rootView.findViewById(R.id.first_answer));
                RatingBar b = ((RatingBar) rootView.findViewById(R.id.second_answer));
                RatingBar c = ((RatingBar) rootView.findViewById(R.id.third_answer));
                RatingBar d = ((RatingBar) rootView.findViewById(R.id.fourth_answer));
                // Counts answered questions. Ratings of 4, 0, 5 and 2 give 3, so the form is
                // submitted with the unanswered question sent as 0. Ratings of 0, 0, 5 and 2 give
                // 2, so the reminder dialog is shown.
                int sum = (a.getRating() != 0 ? 1 : 0) + (b.getRating() != 0 ? 1 : 0)
                        + (c.getRating() != 0 ? 1 : 0) + (d.getRating() != 0 ? 1 : 0);
                if (sum >= 3) {
                    // Switches to the loading view before the asynchronous token request starts.
                    showLoading();
                    FeedbackAnswers answers = new FeedbackAnswers();
                    answers.setFirstQuestionID(questions.get(0).getId());
                    answers.setFirstAnswer(a.getRating());
                    answers.setSecondQuestionID(questions.get(1).getId());
                    answers.setSecondAnswer(b.getRating());
                    answers.setThirdQuestionID(questions.get(2).getId());
                    answers.setThirdAnswer(c.getRating());
                    answers.setFourthQuestionID(questions.get(3).getId());
                    answers.setFourthAnswer(d.getRating());
                    final FeedbackRequest feedbackRequest = new FeedbackRequest();
                    // A new random id is made on each press, so every submission is a separate
                    // transaction.
                    feedbackRequest.setMemTransactionUUID(UUID.randomUUID().toString());
                    // Expects the hosting activity's intent to carry extras; getLong gives 0 when
                    // the key is absent.
                    feedbackRequest.setBusinessID(getActivity().getIntent().getExtras().getLong("business_id"));
                    feedbackRequest.setFeedback(messageEditText.getText().toString());
                    feedbackRequest.setStoreID(storeId);
                    feedbackRequest.setFeedbackAnswers(answers);
                    // Order of the execute arguments matters: SubmitFeedbackTask casts params[0]
                    // to String and params[1] to FeedbackRequest.
                    AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
                        @Override
                        public void onToken(String token) {
                            new SubmitFeedbackTask(StampScanCallbacks.this).execute(token, feedbackRequest);
                        }

                        @Override
                        public void onError() {
                            // A failed token request leaves the loading view behind and shows the
                            // error view instead.
                            showError();
                        }
                    });
                } else {
                    messageDialog = new Dialog(v.getContext());
                    messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    messageDialog.setContentView(R.layout.telsarel_message);
                    // A fully transparent color, so only the inflated message layout is drawn.
                    messageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
                    messageDialog.setCanceledOnTouchOutside(true);
                    TextView message = (TextView) messageDialog.findViewById(R.id.telsarel_message);
                    message.setText(getResources().getString(R.string.feedback_not_complete));
                    messageDialog.findViewById(R.id.ok).setOnClickListener(dismissListener);
                    messageDialog.show();
                }
            }
        });
    }

    /**
     * Only forwards the stamps received in the returned membership; after onDetach the listener is
     * null and nothing is reported.
     */
    public void onFeedbackResponse(TransactionResponse response) {
        if (listener != null) {
            listener.onFeedbackSaved(response.getMembershipTransaction().getMembership().getStampsReceived());
        }
    }

    /**
     * Shows only the message view, filled with the technical-issue string.
     */
    public void showError() {
        loadingLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);
        successLayout.setVisibility(View.GONE);
        messageLayout.setVisibility(View.VISIBLE);
        TextView message = (TextView) rootView.findViewById(R.id.message_textView);
        message.setText(getActivity().getResources().getString(R.string.tech_issue));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting context must implement ScanListener, otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof ScanListener) {
            listener = (ScanListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getLong returns 0 when the key is missing from a non-null bundle.
            storeId = getArguments().getLong("store_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_feedback, container, false);
        // The view starts in the loading state while the questions are fetched.
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.loading_linearLayout);
        loadingLayout.setVisibility(View.VISIBLE);
        contentLayout = (ConstraintLayout) rootView.findViewById(R.id.feedback_constraintLayout);
        contentLayout.setVisibility(View.GONE);
        messageLayout = (LinearLayout) rootView.findViewById(R.id.message_linearLayout);
        messageLayout.setVisibility(View.GONE);
        successLayout = (LinearLayout) rootView.findViewById(R.id.success_linearLayout);
        successLayout.setVisibility(View.GONE);
        submitButton = (TextView) rootView.findViewById(R.id.feedback_button);
        messageEditText = (EditText) rootView.findViewById(R.id.feedback_message_editText);
        // While the message field has focus the star rows are hidden to leave room for typing;
        // when focus leaves, the keyboard is closed and the stars return.
        rootView.findViewById(R.id.feedback_message_editText).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    rootView.findViewById(R.id.starsLinearLayout).setVisibility(View.GONE);
                } else {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                    rootView.findViewById(R.id.starsLinearLayout).setVisibility(View.VISIBLE);
                }
            }
        });
        // Starts without focus so the star rows are visible at first.
        rootView.findViewById(R.id.feedback_message_editText).clearFocus();
        // Runs each time the view is created, so recreating the view reloads the questions.
        AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
            @Override
            public void onToken(String token) {
                // The business id is passed as text (0 when absent) and parsed back with
                // Long.valueOf in the task.
                new LoadQuestionsTask(StampScanCallbacks.this).execute(new String[]{token,
                        String.valueOf(getActivity().getIntent().getExtras().getLong("business_id", 0))});
            }

            @Override
            public void onError() {
                showError();
            }
        });
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a response arriving after detach is not forwarded.
        listener = null;
    }

    /**
     * Implemented by the hosting activity; receives the stamp count after feedback is saved.
     */
    public interface ScanListener {
        void onFeedbackSaved(Integer stampCount);
    }

    /**
     * Holds the fragment weakly so the running request does not keep it alive; the result is
     * dropped if the fragment was collected.
     */
    private static class LoadQuestionsTask extends AsyncTask<String, Void, List<Question>> {
        private final WeakReference<StampScanCallbacks> fragmentRef;

        public LoadQuestionsTask(StampScanCallbacks fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<Question> doInBackground(final String... params) {
            // A client is built per run, and every request carries the raw token from params[0] as
            // its Authorization header.
            MembershipApi api = new MembershipApi.MembershipApiBuilder(AndroidHttp.newCompatibleTransport(),
                    new GsonFactory(),
                    new HttpRequestInitializer() {
                        @Override
                        public void initialize(HttpRequest httpRequest) {
                            httpRequest.getHeaders().setAuthorization(params[0]);
                        }
                    })
                    .setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl)
                    .build();
            QuestionList questionList;
            try {
                // Any exception is logged as an Endpoint_Timeout analytics event and turns into a
                // null result, which later shows the error view.
                questionList = api.feedbackStamps(Long.valueOf(params[1])).execute();
            } catch (Exception e) {
                Bundle bundle = new Bundle();
                bundle.putString("API", "MembershipApi");
                bundle.putString("Function", "checkEligibility");
                Telsarel.analytics.logEvent("Endpoint_Timeout", bundle);
                return null;
            }
            // Only a list of exactly four items is accepted, to match the four rows; for example,
            // three items gives null.
            if (questionList != null && questionList.getItems().size() == 4) {
                return questionList.getItems();
            } else {
                return null;
            }

        }

        @Override
        protected void onPostExecute(final List<Question> s) {
            StampScanCallbacks fragment = fragmentRef.get();
            if (fragment != null) {
                // Assigned before the branch, so questions is reset to null on failure.
                fragment.questions = s;
                if (s != null) {
                    fragment.showForm();
                } else {
                    fragment.showError();
                }
            }
        }
    }

    /**
     * Sends the feedback using a weak fragment reference, the same way LoadQuestionsTask does.
     */
    private static class SubmitFeedbackTask extends AsyncTask<Object, Void, TransactionResponse> {
        private final WeakReference<StampScanCallbacks> fragmentRef;

        public SubmitFeedbackTask(StampScanCallbacks fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected TransactionResponse doInBackground(final Object... params) {
            ApiClient api = new ApiClient.ApiClientBuilder(AndroidHttp.newCompatibleTransport(),
                    new GsonFactory(),
                    new HttpRequestInitializer() {
                        @Override
                        public void initialize(HttpRequest httpRequest) {
                            httpRequest.getHeaders().setAuthorization((String) params[0]);
                        }
                    })
                    .setRootUrl(com.telsarel.telsarel.utilities.BackendSettings.rootUrl)
                    .build();
            TransactionResponse transactionResponse;
            try {
                // On any exception this logs an analytics event and returns null, so no local
                // update happens.
                transactionResponse = api.membershipTransactionStampsResults((FeedbackRequest) params[1]).execute();
            } catch (Exception e) {
                Bundle bundle = new Bundle();
                bundle.putString("API", "MembershipTransactionApi");
                bundle.putString("Function", "insertFeedbackQuestionTransaction");
                Telsarel.analytics.logEvent("Endpoint_Timeout", bundle);
                return null;
            }

            // Store the updated membership for the signed-in user
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            // The membership is stored on the background thread before returning, and only when a
            // user is signed in; the business id is converted to text for the call.
            if (user != null) {
                MembershipDatabase.updateMembershipFields(transactionResponse.getMembershipTransaction().getMembership(), String.valueOf(((FeedbackRequest) params[1]).getBusinessID()),
                        user.getUid());
            }
            return transactionResponse;
        }

        @Override
        protected void onPostExecute(final TransactionResponse response) {
            StampScanCallbacks fragment = fragmentRef.get();
            if (fragment != null) {
                // A null response means the call failed, so the error view replaces the loading
                // view.
                if (response != null) {
                    fragment.onFeedbackResponse(response);
                } else {
                    fragment.showError();
                }
            }
        }
    }
}
