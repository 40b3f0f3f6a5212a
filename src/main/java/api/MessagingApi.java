/*
 * Builds GET requests for the messages endpoint of a JSON API client whose base URL is the backend
 * root plus "messagingApi/v2/". The Builder fixes the root URL, service path and batch path, then
 * creates the client. Each listMessages overload creates a ListMessagesRequest, sets either
 * businessID or page, passes it through initialize and hands it back. The caller can then add
 * setSearch and execute it. The request's annotated fields decide the query string, so only that
 * overload's field and an optional search go out.
 */
package api;

import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Key;
import com.google.api.client.util.Preconditions;

import java.io.IOException;

import model.MessageCollection;

/**
 * Client for the messagingApi (v2) endpoints: the messages businesses send to their members.
 */
public class MessagingApi extends AbstractGoogleJsonClient {

    MessagingApi(Builder builder) {
        super(builder);
    }

    @Override
    protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest) throws IOException {
        // Delegates to the base, which applies the client's request initializer to the request if
        // one is set.
        super.initialize(httpClientRequest);
    }

    /**
     * The messages of one business, newest first.
     */
    public ListMessagesRequest listMessages(Long businessID) throws IOException {
        ListMessagesRequest result = new ListMessagesRequest();
        // checkNotNull throws a NullPointerException with this message for a null id, so no
        // request leaves this method without one.
        result.businessID = Preconditions.checkNotNull(businessID, "Required parameter businessID must be specified.");
        // Runs after the field is set and before the request is returned, so initialization sees
        // the filled-in request.
        initialize(result);
        return result;
    }

    /**
     * One page (from 0) of the signed-in user's messages from all their businesses; setSearch
     * filters them ("_" for none).
     */
    public ListMessagesRequest listMessages(Integer page) throws IOException {
        ListMessagesRequest result = new ListMessagesRequest();
        // Follows the business overload's pattern: a null page throws NullPointerException, and
        // businessID stays null, so it is left out of the query.
        result.page = Preconditions.checkNotNull(page, "Required parameter page must be specified.");
        initialize(result);
        return result;
    }

    /**
     * GET messages; the fields that are set go out as query parameters.
     */
    public class ListMessagesRequest extends AbstractGoogleJsonClientRequest<MessageCollection> {
        @Key
        private Long businessID;
        @Key
        private Integer page;
        @Key
        private String search;

        protected ListMessagesRequest() {
            // The relative path "messages" is resolved against the root URL and
            // "messagingApi/v2/"; a null content means the request has no body.
            super(MessagingApi.this, "GET", "messages", null, MessageCollection.class);
        }

        public ListMessagesRequest setSearch(String search) {
            // A null search leaves the parameter out; the method returns this so calls can be
            // chained.
            this.search = search;
            return this;
        }

        @Override
        public ListMessagesRequest set(String parameterName, Object value) {
            // Narrows the return type so generic parameter setting can be chained with setSearch.
            return (ListMessagesRequest) super.set(parameterName, value);
        }
    }

    public static final class Builder extends AbstractGoogleJsonClient.Builder {
        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
            // The root URL comes from the backend settings and the service path is fixed; the last
            // argument, false, turns off the legacy "data" wrapper around JSON bodies.
            super(transport, jsonFactory, com.telsarel.telsarel.utilities.BackendSettings.rootUrl, "messagingApi/v2/", httpRequestInitializer, false);
            // Batch requests go to the root URL plus "batch".
            setBatchPath("batch");
        }

        public MessagingApi build() {
            return new MessagingApi(this);
        }

        /**
         * These setters only narrow the return type to Builder, so a chain of calls can still end
         * in build().
         */
        public Builder setBatchPath(String batchPath) {
            return (Builder) super.setBatchPath(batchPath);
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
}
