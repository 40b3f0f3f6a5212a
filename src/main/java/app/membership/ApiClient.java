/*
 * Builds typed request objects for a remote membership transaction JSON service on top of the
 * Google API client library. Each public factory method creates one nested request subclass,
 * fixing the HTTP method to POST, a path relative to the service URL, the body object and the
 * class the JSON response is parsed into. The factory then passes the request through initialize
 * and returns it unsent, so the caller executes it. ApiClientBuilder supplies the transport, JSON
 * factory, root URL from BackendSettings, the service path and the batch path, and is the only way
 * to create a client. A static check runs before any of this and refuses library versions outside
 * major version 1, minor 15 or later.
 */
package app.membership;

import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Key;
import com.google.api.client.util.Preconditions;

import java.io.IOException;

import app.model.FeedbackRequest;
import app.model.MembershipResponse;
import app.model.MembershipTransaction;
import app.model.OtqrStampRequest;
import app.model.PointsRequest;
import app.model.StampRequest;
import app.model.TransactionResponse;

/**
 * Service definition for membershipTransactionApi (v2).
 */
public class ApiClient extends AbstractGoogleJsonClient {

    static {
        // Runs once when the class loads; if the check fails, checkState throws
        // IllegalStateException and the class cannot be initialized, so no client can be built
        // against that library version.
        Preconditions.checkState(
                GoogleUtils.MAJOR_VERSION == 1 && GoogleUtils.MINOR_VERSION >= 15,
                "You are currently running with version %s of google-api-client. " +
                        "You need at least version 1.15 of google-api-client to run version " +
                        "1.25.0 of the membershipTransactionApi library.", GoogleUtils.VERSION);
    }

    /**
     * @param builder Builder.
     */
    ApiClient(ApiClientBuilder builder) {
        // Package-private, so clients come only from ApiClientBuilder.build(); every setting the
        // client uses is read from the builder here.
        super(builder);
    }

    @Override
    protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest) throws IOException {
        // Delegates only, but every factory method calls it, so per-request setup added here
        // reaches every request type below.
        super.initialize(httpClientRequest);
    }

    /**
     * sending the transaction from the patrons to the service to manage
     *
     * Create a request for the method "membershipTransaction".
     *
     * This request holds the parameters needed by the membershipTransactionApi server.
     *
     * @param content the {@link app.model.FeedbackRequest}
     * @return the request
     */
    public MembershipTransactionRequest membershipTransaction(FeedbackRequest content) throws IOException {
        // The request is only constructed here; nothing goes over the network until the caller
        // executes the returned object.
        MembershipTransactionRequest result = new MembershipTransactionRequest(content);
        // Applies the client-level setup before the caller sees the request; returning without
        // this call would give a request missing that setup.
        initialize(result);
        return result;
    }

    public class MembershipTransactionRequest extends ApiRequest<MembershipTransaction> {

        /**
         * Relative to the root URL plus the service path, so the full URL is the root URL, then
         * "membershipTransactionApi/v2/", then this path.
         */
        private static final String REST_PATH = "membershiptransactiondto_w_membershipdto_w_businessdto_membershiprewarddto";

        protected MembershipTransactionRequest(FeedbackRequest content) {
            // ApiClient.this ties the request to its enclosing client, so it can only be created
            // through a client instance; the FeedbackRequest becomes the JSON body and the reply
            // is parsed into MembershipTransaction.
            super(ApiClient.this, "POST", REST_PATH, content, MembershipTransaction.class);
        }

        @Override
        public MembershipTransactionRequest set(String parameterName, Object value) {
            // Narrows the return type so chained set calls keep this subclass; the cast relies on
            // the superclass returning this same request.
            return (MembershipTransactionRequest) super.set(parameterName, value);
        }

    }

    /**
     * Create a request for the method "membershipTransactionStampsResults".
     *
     * This request holds the parameters needed by the membershipTransactionApi server.
     *
     * @param content the {@link app.model.FeedbackRequest}
     * @return the request
     */
    public MembershipTransactionStampsResultsRequest membershipTransactionStampsResults(FeedbackRequest content) throws IOException {
        MembershipTransactionStampsResultsRequest result = new MembershipTransactionStampsResultsRequest(content);
        initialize(result);
        return result;
    }

    public class MembershipTransactionStampsResultsRequest extends ApiRequest<TransactionResponse> {

        private static final String REST_PATH = "membershiptransactionstampsresults";

        protected MembershipTransactionStampsResultsRequest(FeedbackRequest content) {
            // Takes the same FeedbackRequest body as membershipTransaction, but the reply is
            // parsed into TransactionResponse.
            super(ApiClient.this, "POST", REST_PATH, content, TransactionResponse.class);
        }

        @Override
        public MembershipTransactionStampsResultsRequest set(String parameterName, Object value) {
            return (MembershipTransactionStampsResultsRequest) super.set(parameterName, value);
        }

    }

    /**
     * This insert a points qr transaction
     *
     * Create a request for the method "insertPointsQr".
     *
     * This request holds the parameters needed by the membershipTransactionApi server.
     *
     * @param content the {@link app.model.PointsRequest}
     * @return the request
     */
    public InsertPointsQrRequest insertPointsQr(PointsRequest content) throws IOException {
        InsertPointsQrRequest result = new InsertPointsQrRequest(content);
        initialize(result);
        return result;
    }

    public class InsertPointsQrRequest extends ApiRequest<MembershipTransaction> {

        private static final String REST_PATH = "insert_points_qr";

        protected InsertPointsQrRequest(PointsRequest content) {
            // The PointsRequest is sent as the JSON body; the reply is parsed into
            // MembershipTransaction.
            super(ApiClient.this, "POST", REST_PATH, content, MembershipTransaction.class);
        }

        @Override
        public InsertPointsQrRequest set(String parameterName, Object value) {
            return (InsertPointsQrRequest) super.set(parameterName, value);
        }

    }

    /**
     * this is insert stamps physical transaction
     *
     * Create a request for the method "insertStampsPhysical".
     *
     * This request holds the parameters needed by the membershipTransactionApi server.
     *
     * @param content the {@link app.model.StampRequest}
     * @return the request
     */
    public InsertStampsPhysicalRequest insertStampsPhysical(StampRequest content) throws IOException {
        InsertStampsPhysicalRequest result = new InsertStampsPhysicalRequest(content);
        initialize(result);
        return result;
    }

    public class InsertStampsPhysicalRequest extends ApiRequest<TransactionResponse> {

        private static final String REST_PATH = "insert_stamps_physical";

        protected InsertStampsPhysicalRequest(StampRequest content) {
            // The StampRequest is sent as the JSON body; the reply is parsed into
            // TransactionResponse.
            super(ApiClient.this, "POST", REST_PATH, content, TransactionResponse.class);
        }

        @Override
        public InsertStampsPhysicalRequest set(String parameterName, Object value) {
            return (InsertStampsPhysicalRequest) super.set(parameterName, value);
        }

    }

    /**
     * insert a one time qr transaction
     *
     * Create a request for the method "insertStampsQr".
     *
     * This request holds the parameters needed by the membershipTransactionApi server.
     *
     * @param content the {@link app.model.OtqrStampRequest}
     * @return the request
     */
    public InsertStampsQrRequest insertStampsQr(OtqrStampRequest content) throws IOException {
        InsertStampsQrRequest result = new InsertStampsQrRequest(content);
        initialize(result);
        return result;
    }

    public class InsertStampsQrRequest extends ApiRequest<TransactionResponse> {

        private static final String REST_PATH = "insert_stamps_qr";

        protected InsertStampsQrRequest(OtqrStampRequest content) {
            // The OtqrStampRequest is sent as the JSON body; the reply is parsed into
            // TransactionResponse.
            super(ApiClient.this, "POST", REST_PATH, content, TransactionResponse.class);
        }

        @Override
        public InsertStampsQrRequest set(String parameterName, Object value) {
            return (InsertStampsQrRequest) super.set(parameterName, value);
        }

    }

    /**
     * This method is used for seding the membership addition results to the server
     *
     * Create a request for the method "membershipAdditionResults".
     *
     * This request holds the parameters needed by the membershipTransactionApi server.
     *
     * @param voucherCode the voucher code
     * @param memTransactionUUID the transaction UUID
     * @return the request
     */
    public MembershipAdditionResultsRequest membershipAdditionResults(String voucherCode, String memTransactionUUID) throws IOException {
        MembershipAdditionResultsRequest result = new MembershipAdditionResultsRequest(voucherCode, memTransactionUUID);
        initialize(result);
        return result;
    }

    public class MembershipAdditionResultsRequest extends ApiRequest<MembershipResponse> {

        private static final String REST_PATH = "membershipadditionresults/{voucherCode}/{memTransactionUUID}";

        @Key
        private String voucherCode;

        @Key
        private String memTransactionUUID;

        protected MembershipAdditionResultsRequest(String voucherCode, String memTransactionUUID) {
            // The content is null, so the POST carries no body and all input travels in the path.
            super(ApiClient.this, "POST", REST_PATH, null, MembershipResponse.class);
            // A null argument throws NullPointerException with this message at construction time,
            // before any URL is built.
            this.voucherCode = Preconditions.checkNotNull(voucherCode, "Required parameter voucherCode must be specified.");
            this.memTransactionUUID = Preconditions.checkNotNull(memTransactionUUID, "Required parameter memTransactionUUID must be specified.");
        }

        @Override
        public MembershipAdditionResultsRequest set(String parameterName, Object value) {
            return (MembershipAdditionResultsRequest) super.set(parameterName, value);
        }

    }

    /**
     * Builder for {@link ApiClient}.
     */
    public static final class ApiClientBuilder extends AbstractGoogleJsonClient.Builder {

        /**
         * Creates a new builder.
         *
         * @param transport HTTP transport
         * @param jsonFactory JSON factory
         * @param httpRequestInitializer HTTP request initializer
         */
        public ApiClientBuilder(HttpTransport transport, JsonFactory jsonFactory,
                                HttpRequestInitializer httpRequestInitializer) {
            // The root URL is read from BackendSettings when the builder is created, the service
            // path is fixed to version 2, and false turns off the legacy data wrapper for JSON.
            super(transport, jsonFactory, com.telsarel.telsarel.utilities.BackendSettings.rootUrl, "membershipTransactionApi/v2/",
                    httpRequestInitializer, false);
            // Batch requests go to the root URL plus "batch".
            setBatchPath("batch");
        }

        /** Builds a new instance of {@link ApiClient}. */
        public ApiClient build() {
            // The new client reads all its settings from this builder, so setters must be called
            // before build().
            return new ApiClient(this);
        }

        /**
         * Narrows the return type so builder calls can be chained without casts.
         */
        public ApiClientBuilder setBatchPath(String setBatchPath) {
            return (ApiClientBuilder) super.setBatchPath(setBatchPath);
        }

        @Override
        public ApiClientBuilder setRootUrl(String rootUrl) {
            // Replaces the BackendSettings root URL for clients built after this call.
            return (ApiClientBuilder) super.setRootUrl(rootUrl);
        }

        @Override
        public ApiClientBuilder setServicePath(String servicePath) {
            return (ApiClientBuilder) super.setServicePath(servicePath);
        }

    }

}
