/*
 * Collects the personal data a business requires before the user can join it. On start it checks
 * for the businessID extra, then gets an auth token and loads the requested fields on a background
 * task, showing one text input per field. Submit checks the inputs in field order and, if all
 * pass, sends the filled values keyed by field id on a second task. Only a status code of 1 from
 * the backend ends the screen with RESULT_OK; any failure shows a toast and leaves the user on the
 * form.
 */
package com.telsarel.telsarel;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.gson.GsonFactory;
import com.telsarel.telsarel.utilities.AuthTokenHelper;
import com.telsarel.telsarel.utilities.BackendSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import api.MembershipApi;
import api.userapi.UserApiClient;
import app.api.model.CustomField;
import app.api.model.CustomFieldList;
import y1.FormSubmission;
import y1.PersonalDataStatus;

/**
 * Asks for the personal data a business requires before the user may join it (extra businessID,
 * a Long). It shows one field per requested item, sends the answers and finishes with RESULT_OK
 * once the backend accepts them; leaving without sending gives RESULT_CANCELED.
 */
public class PersonalDataRequest extends AppCompatActivity {

    Long businessId;
    LinearLayout fieldsLayout;
    ProgressBar loadingProgressBar;
    List<CustomField> fields = new ArrayList<>();
    /**
     * Parallel to fields: the input at index i belongs to the field at index i, and submit depends
     * on that pairing.
     */
    List<EditText> inputs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_data_request);
        // Gives 0 when the extra is absent, but that case finishes just below before the id is
        // used.
        businessId = getIntent().getLongExtra("businessID", 0L);
        fieldsLayout = findViewById(R.id.fields_linearLayout);
        loadingProgressBar = findViewById(R.id.loading_progressBar);
        // Set first, so every way out other than a successful send reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        if (!getIntent().hasExtra("businessID")) {
            // No business asked for data (a plain sign-in): nothing to ask, nothing for Home to replay.
            finish();
            return;
        }

        findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
            @Override
            public void onToken(String token) {
                new LoadFieldsTask(PersonalDataRequest.this).execute(token);
            }

            @Override
            public void onError() {
                showFailure();
            }
        });
    }

    void showFields(List<CustomField> list) {
        loadingProgressBar.setVisibility(View.GONE);
        // Replaces the list and adds an input per field in the same order, keeping fields and
        // inputs index-aligned.
        fields = list;
        for (CustomField field : list) {
            EditText input = new EditText(this);
            input.setHint(field.getTitle());
            fieldsLayout.addView(input);
            inputs.add(input);
        }
    }

    void showFailure() {
        loadingProgressBar.setVisibility(View.GONE);
        Toast.makeText(this, getString(R.string.tech_issue), Toast.LENGTH_SHORT).show();
    }

    /** Mandatory fields must be filled; a filled field must match its pattern, when it has one. */
    void submit() {
        FormSubmission form = new FormSubmission();
        for (int i = 0; i < fields.size(); i++) {
            CustomField field = fields.get(i);
            // Surrounding spaces are trimmed, so an input of only spaces counts as empty.
            String value = inputs.get(i).getText().toString().trim();
            boolean missing = value.isEmpty() && Boolean.TRUE.equals(field.getMandatory());
            // An empty optional field passes without a pattern check. String.matches needs the
            // whole value to match, so "12a" fails the pattern \d+.
            if (missing || !value.isEmpty() && field.getRegex() != null && !value.matches(field.getRegex())) {
                inputs.get(i).setError(getString(R.string.personal_data_invalid));
                // Stops at the first invalid field and marks it, so nothing is sent until every
                // field passes.
                return;
            }
            // Empty optional fields are left out of the form, not sent as empty strings.
            if (!value.isEmpty()) form.set(String.valueOf(field.getId()), value);
        }
        loadingProgressBar.setVisibility(View.VISIBLE);
        AuthTokenHelper.requestToken(new AuthTokenHelper.TokenCallback() {
            @Override
            public void onToken(String token) {
                new SubmitTask(PersonalDataRequest.this, form).execute(token);
            }

            @Override
            public void onError() {
                showFailure();
            }
        });
    }

    static HttpRequestInitializer auth(final String token) {
        return new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request) {
                // The token is sent as the Authorization header exactly as given; no scheme prefix
                // is added here.
                request.getHeaders().setAuthorization(token);
            }
        };
    }

    private static class LoadFieldsTask extends AsyncTask<String, Void, CustomFieldList> {
        private final WeakReference<PersonalDataRequest> activityRef;

        LoadFieldsTask(PersonalDataRequest activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected CustomFieldList doInBackground(String... params) {
            PersonalDataRequest activity = activityRef.get();
            if (activity == null) return null;
            MembershipApi api = new MembershipApi.MembershipApiBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), auth(params[0]))
                    .setRootUrl(BackendSettings.rootUrl).build();
            try {
                // Reads businessId through the activity, which is why a collected activity returns
                // null before the request is built.
                return api.listPersonalDataRequests().setBusiness(activity.businessId).execute();
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(CustomFieldList result) {
            PersonalDataRequest activity = activityRef.get();
            if (activity == null) return;
            if (result == null) activity.showFailure();
            else activity.showFields(result.getItems() == null ? new ArrayList<CustomField>() : result.getItems());
        }
    }

    private static class SubmitTask extends AsyncTask<String, Void, PersonalDataStatus> {
        private final WeakReference<PersonalDataRequest> activityRef;
        private final FormSubmission form;
        private final Long businessId;

        SubmitTask(PersonalDataRequest activity, FormSubmission form) {
            activityRef = new WeakReference<>(activity);
            this.form = form;
            // Copied on the UI thread when the task is made, so the background work never has to
            // touch the activity.
            this.businessId = activity.businessId;
        }

        @Override
        protected PersonalDataStatus doInBackground(String... params) {
            UserApiClient api = new UserApiClient.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), auth(params[0]))
                    .setRootUrl(BackendSettings.rootUrl).build();
            try {
                return api.setEndUserPersonalData(form).setBusinessID(businessId).execute();
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(PersonalDataStatus status) {
            PersonalDataRequest activity = activityRef.get();
            if (activity == null) return;
            // Comparing from the constant side makes a missing code count as failure instead of
            // throwing on unboxing.
            if (status != null && Integer.valueOf(1).equals(status.getCode())) {
                activity.setResult(RESULT_OK);
                activity.finish();
            } else {
                activity.showFailure();
            }
        }
    }
}
