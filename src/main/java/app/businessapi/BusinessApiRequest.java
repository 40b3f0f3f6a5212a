/*
 * Gives the ApiClient request types one shared constructor, passing the HTTP method, URI template,
 * optional body and response class unchanged to the client library's JSON request base.
 */
package app.businessapi;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;

/**
 * Base of the ApiClient requests: a JSON request of that client, sent to the client's root URL and
 * service path followed by the request's REST path.
 */
public abstract class BusinessApiRequest<T> extends AbstractGoogleJsonClientRequest<T> {

    protected BusinessApiRequest(ApiClient client, String requestMethod, String uriTemplate, Object content, Class<T> responseClass) {
        super(client, requestMethod, uriTemplate, content, responseClass);
    }
}
