/*
 * Stand-in for FirebaseUI auth's FirebaseUiException (firebase-ui-auth is not served; a sign-in
 * service): a sign-in failure with its ErrorCodes value.
 */
package com.firebase.ui.auth;

public class FirebaseUiException extends Exception {
    private final int errorCode;

    public FirebaseUiException(int errorCode) {
        // The message is a fixed pattern with the code; FirebaseUI's one-argument constructor uses
        // ErrorCodes' friendly text for the code instead.
        this(errorCode, "Sign-in error " + errorCode);
    }

    public FirebaseUiException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
