/*
 * Pulls a linkable credential out of a sign-in response.
 */
package util;

import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.auth.AuthCredential;

/** Credentials from sign-in results. */
public final class CredentialUtils {

    private CredentialUtils() {
    }

    /** The credential of the account that the sign-in provider vouched for, or null. */
    public static AuthCredential getAuthCredential(IdpResponse response) {
        // The response must be non-null; a null response throws a NullPointerException here.
        return response.getCredentialForLinking();
    }
}
