/*
 * Wraps an Android Uri.Builder parsed from the given URL. Each setter appends one query parameter
 * and returns the builder, and build renders the URL with the parameters in the order they were
 * set.
 */
package app.auth.link;

import android.net.Uri;

/**
 * The continue URL of an e-mail sign-in link: the given URL with the session id, the anonymous
 * user's uid, the same-device flag and the provider id as query parameters (unset ones left out).
 */
public class SignInLinkBuilder {
    public static final String SESSION_ID = "ui_sid";
    public static final String ANONYMOUS_USER_ID = "ui_auid";
    public static final String FORCE_SAME_DEVICE = "ui_sd";
    public static final String PROVIDER_ID = "ui_pid";

    /**
     * Every setter writes to this mutable builder, so calling a setter twice appends a second
     * parameter of the same name rather than replacing the first.
     */
    private final Uri.Builder uri;

    public SignInLinkBuilder(String url) {
        uri = Uri.parse(url).buildUpon();
    }

    private SignInLinkBuilder append(String key, String value) {
        // A null value adds nothing, which keeps unset parameters out of the link.
        if (value != null) {
            uri.appendQueryParameter(key, value);
        }
        return this;
    }

    public SignInLinkBuilder setSessionId(String sessionId) {
        return append(SESSION_ID, sessionId);
    }

    public SignInLinkBuilder setUid(String uid) {
        return append(ANONYMOUS_USER_ID, uid);
    }

    public SignInLinkBuilder setSameDevice(boolean sameDevice) {
        // Always appended, as "1" or "0", because a boolean cannot be null.
        return append(FORCE_SAME_DEVICE, sameDevice ? "1" : "0");
    }

    public SignInLinkBuilder setIdpToken(String providerId) {
        return append(PROVIDER_ID, providerId);
    }

    /**
     * Does not clear the builder, so build can be called again, including after more setters.
     */
    public String build() {
        return uri.build().toString();
    }
}
