/*
 * A Google API client for the appApi v2 service that reads the app's version codes from the
 * backend. A caller builds it through Builder, which takes the root URL from BackendSettings when
 * it is constructed and adds the service path "appApi/v2/". getAppVersion returns an initialized
 * GET request on the "appversion" path. The caller sets the platform and calls execute, which
 * parses the JSON answer into an AppVersion.
 */
package appapi;

import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Key;

import java.io.IOException;

import appmodel.AppVersion;

/**
 * Client for the appApi (v2) endpoints: the app's published version codes.
 */
public class AppApi extends AbstractGoogleJsonClient {

    AppApi(Builder builder) {
        super(builder);
    }

    @Override
    protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest) throws IOException {
        // Only delegates, so requests get the library's standard initialization, including any
        // request initializer set on the builder.
        super.initialize(httpClientRequest);
    }

    /**
     * Builds and initializes the request; the caller sets the platform and executes it.
     */
    public GetAppVersionRequest getAppVersion() throws IOException {
        GetAppVersionRequest result = new GetAppVersionRequest();
        // The request has to go through initialize before it is returned, so any client-wide
        // request initializer is applied before the caller executes it.
        initialize(result);
        return result;
    }

    /**
     * GET appversion; platform (0 = Android) goes out as a query parameter once set.
     */
    public class GetAppVersionRequest extends AbstractGoogleJsonClientRequest<AppVersion> {
        @Key
        private Integer platform;

        protected GetAppVersionRequest() {
            super(AppApi.this, "GET", "appversion", null, AppVersion.class);
        }

        public GetAppVersionRequest setPlatform(Integer platform) {
            this.platform = platform;
            return this;
        }

        @Override
        public GetAppVersionRequest set(String parameterName, Object value) {
            // Overridden only to return the subclass type, so calls stay chainable without casts.
            return (GetAppVersionRequest) super.set(parameterName, value);
        }
    }

    public static final class Builder extends AbstractGoogleJsonClient.Builder {
        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
            // The last argument, false, means responses are parsed as plain JSON objects, not
            // unwrapped from a "data" envelope. Because the root URL is read here, a later change
            // to BackendSettings affects only builders created after it.
            super(transport, jsonFactory, com.telsarel.telsarel.utilities.BackendSettings.rootUrl, "appApi/v2/", httpRequestInitializer, false);
            setBatchPath("batch");
        }

        public AppApi build() {
            return new AppApi(this);
        }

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
