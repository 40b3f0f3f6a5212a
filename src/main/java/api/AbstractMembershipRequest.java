/*
 * Gives the MembershipApi request types one shared constructor, which passes the HTTP method, URI
 * template, optional body and response class unchanged to the JSON request base of the Google API
 * client library.
 */
package api;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;

/**
 * Base of the MembershipApi requests: a JSON request of that client, sent to the client's root URL and
 * service path followed by the request's REST path.
 */
public abstract class AbstractMembershipRequest<T> extends AbstractGoogleJsonClientRequest<T> {

    protected AbstractMembershipRequest(MembershipApi client, String requestMethod, String uriTemplate, Object content, Class<T> responseClass) {
        super(client, requestMethod, uriTemplate, content, responseClass);
    }
}
