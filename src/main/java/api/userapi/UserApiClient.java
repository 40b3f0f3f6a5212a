/*
 * Builds typed requests for a user web API: Builder fixes the transport, JSON factory, root URL
 * and the userApi/v2/ service path, build() returns the client, and each factory method creates
 * one request, runs initialize on it and returns it unsent. Every request parses its reply as
 * PersonalDataStatus, and path values sit in @Key fields named after the template placeholders.
 */
package api.userapi;

import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Key;
import com.google.api.client.util.Preconditions;

import java.io.IOException;

import y1.FormSubmission;
import y1.PersonalDataStatus;

public class UserApiClient extends AbstractGoogleJsonClient {
    static {
        Preconditions.checkState(GoogleUtils.MAJOR_VERSION == 1 && GoogleUtils.MINOR_VERSION >= 15, "You are currently running with version %s of google-api-client. You need at least version 1.15 of google-api-client to run version 1.25.0 of the userApi library.", GoogleUtils.VERSION);
    }

    UserApiClient(Builder builder) {
        super(builder);
    }

    /**
     * Only delegates, but each factory method calls it so the base client can apply any configured
     * request initializer before the request is returned.
     */
    @Override
    protected void initialize(AbstractGoogleClientRequest<?> abstractGoogleClientRequest) throws IOException {
        super.initialize(abstractGoogleClientRequest);
    }

    /**
     * A null anonymousUserID fails in the request constructor with NullPointerException, before
     * initialize runs.
     */
    public MergeAnonymousUserRequest mergeAnonymousUser(String anonymousUserID) throws IOException {
        MergeAnonymousUserRequest result = new MergeAnonymousUserRequest(anonymousUserID);
        this.initialize(result);
        return result;
    }

    public SetEndUserPersonalDataRequest setEndUserPersonalData(FormSubmission content) throws IOException {
        SetEndUserPersonalDataRequest result = new SetEndUserPersonalDataRequest(content);
        this.initialize(result);
        return result;
    }

    public UpdateAnonymousUserRequest updateAnonymousUser(String email) throws IOException {
        UpdateAnonymousUserRequest result = new UpdateAnonymousUserRequest(email);
        this.initialize(result);
        return result;
    }

    public static final class Builder extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient.Builder {
        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
            // The root URL comes from the app's backend settings, and the false argument disables
            // the legacy data wrapper around JSON bodies.
            super(transport, jsonFactory, com.telsarel.telsarel.utilities.BackendSettings.rootUrl, "userApi/v2/", httpRequestInitializer, false);
            this.setBatchPath("batch");
        }

        /**
         * Narrows the return type to Builder so chained setters can still end in build(); the two
         * overrides below do the same.
         */
        public Builder setBatchPath(String batchPath) {
            return (Builder) super.setBatchPath(batchPath);
        }

        public UserApiClient build() {
            return new UserApiClient(this);
        }

        @Override
        public Builder setRootUrl(String rootUrl) {
            return (Builder) super.setRootUrl(rootUrl);
        }

        @Override
        public Builder setServicePath(String servicePath) {
            return (Builder) super.setServicePath(servicePath);
        }
    }

    public class MergeAnonymousUserRequest extends UserApiRequest<PersonalDataStatus> {
        @Key
        private String anonymousUserID;

        protected MergeAnonymousUserRequest(String anonymousUserID) {
            // POST with no body; anonymousUserID fills the {anonymousUserID} placeholder.
            super(UserApiClient.this, "POST", "mergeAnonymousUser/{anonymousUserID}", null, PersonalDataStatus.class);
            this.anonymousUserID = Preconditions.checkNotNull(anonymousUserID, "Required parameter anonymousUserID must be specified.");
        }

        @Override
        public MergeAnonymousUserRequest set(String name, Object value) {
            return (MergeAnonymousUserRequest) super.set(name, value);
        }
    }

    public class SetEndUserPersonalDataRequest extends UserApiRequest<PersonalDataStatus> {
        @Key
        private Long businessID;

        protected SetEndUserPersonalDataRequest(FormSubmission content) {
            // Unlike the other two requests, this one sends the FormSubmission as the body and has
            // no path placeholder.
            super(UserApiClient.this, "POST", "setEndUserPersonalData", content, PersonalDataStatus.class);
        }

        @Override
        public SetEndUserPersonalDataRequest set(String name, Object value) {
            return (SetEndUserPersonalDataRequest) super.set(name, value);
        }

        /**
         * Optional; if it is never called, businessID stays null.
         */
        public SetEndUserPersonalDataRequest setBusinessID(Long businessID) {
            this.businessID = businessID;
            return this;
        }
    }

    public class UpdateAnonymousUserRequest extends UserApiRequest<PersonalDataStatus> {
        @Key
        private String email;

        protected UpdateAnonymousUserRequest(String email) {
            // PUT with no body; email fills the {email} placeholder, and a null email throws
            // NullPointerException here.
            super(UserApiClient.this, "PUT", "updateAnonymousUser/{email}", null, PersonalDataStatus.class);
            this.email = Preconditions.checkNotNull(email, "Required parameter email must be specified.");
        }

        @Override
        public UpdateAnonymousUserRequest set(String name, Object value) {
            return (UpdateAnonymousUserRequest) super.set(name, value);
        }
    }
}
