/*
 * A Google API client for the userDeviceInfoApi v2 service that registers the device for push
 * notifications. A caller builds it through UserDeviceInfoApiBuilder, which takes the root URL
 * from BackendSettings and adds "userDeviceInfoApi/v2/". insertUserDeviceInfo returns an
 * initialized POST request on the "userdeviceinfo" path, with the given UserDeviceInfo as its JSON
 * body. execute sends it and parses the answer back into a UserDeviceInfo.
 */
package device;

import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;

import devicemodel.UserDeviceInfo;

/**
 * Client for the userDeviceInfoApi (v2) endpoints: registers the device's push token for the
 * signed-in user.
 */
public class UserDeviceInfoApi extends AbstractGoogleJsonClient {

    UserDeviceInfoApi(UserDeviceInfoApiBuilder builder) {
        super(builder);
    }

    @Override
    protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest) throws IOException {
        // Only delegates, so requests get the library's standard initialization, including any
        // request initializer set on the builder.
        super.initialize(httpClientRequest);
    }

    /**
     * content becomes the JSON body; the backend answers with the registered device.
     */
    public InsertUserDeviceInfoRequest insertUserDeviceInfo(UserDeviceInfo content) throws IOException {
        InsertUserDeviceInfoRequest result = new InsertUserDeviceInfoRequest(content);
        // The request has to go through initialize before it is returned, so client-wide settings
        // apply before the caller executes it.
        initialize(result);
        return result;
    }

    public class InsertUserDeviceInfoRequest extends AbstractGoogleJsonClientRequest<UserDeviceInfo> {
        protected InsertUserDeviceInfoRequest(UserDeviceInfo content) {
            // The request is made with POST, and the content object is serialized as the JSON
            // body.
            super(UserDeviceInfoApi.this, "POST", "userdeviceinfo", content, UserDeviceInfo.class);
        }

        @Override
        public InsertUserDeviceInfoRequest set(String parameterName, Object value) {
            // Overridden only to return the subclass type, so calls stay chainable without casts.
            return (InsertUserDeviceInfoRequest) super.set(parameterName, value);
        }
    }

    public static final class UserDeviceInfoApiBuilder extends AbstractGoogleJsonClient.Builder {
        public UserDeviceInfoApiBuilder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
            // The root URL comes from BackendSettings when the builder is made, and setRootUrl can
            // still replace it. The last argument, false, means responses are read as plain JSON,
            // not unwrapped from a "data" envelope.
            super(transport, jsonFactory, com.telsarel.telsarel.utilities.BackendSettings.rootUrl, "userDeviceInfoApi/v2/", httpRequestInitializer, false);
            // Batch requests go to the root URL followed by "batch".
            setBatchPath("batch");
        }

        public UserDeviceInfoApi build() {
            return new UserDeviceInfoApi(this);
        }

        public UserDeviceInfoApiBuilder setBatchPath(String batchPath) {
            return (UserDeviceInfoApiBuilder) super.setBatchPath(batchPath);
        }

        @Override
        public UserDeviceInfoApiBuilder setRootUrl(String rootUrl) {
            return (UserDeviceInfoApiBuilder) super.setRootUrl(rootUrl);
        }

        @Override
        public UserDeviceInfoApiBuilder setServicePath(String servicePath) {
            return (UserDeviceInfoApiBuilder) super.setServicePath(servicePath);
        }
    }
}
