/*
 * Stand-in for Firebase Authentication's FirebaseAuthException (firebase-auth is not served; a
 * sign-in service): a refused auth request with its error code.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {
    private final String errorCode;

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
