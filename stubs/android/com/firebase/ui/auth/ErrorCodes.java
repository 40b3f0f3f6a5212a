/*
 * Stand-in for FirebaseUI auth's ErrorCodes (firebase-ui-auth is not served; a sign-in service):
 * the error codes of a sign-in result.
 */
package com.firebase.ui.auth;

/**
 * This stub defines only four of FirebaseUI's codes, with FirebaseUI's values.
 */
public final class ErrorCodes {
    public static final int UNKNOWN_ERROR = 0;
    public static final int NO_NETWORK = 1;
    public static final int ANONYMOUS_UPGRADE_MERGE_CONFLICT = 5;
    public static final int EMAIL_MISMATCH_ERROR = 6;

    private ErrorCodes() {
    }
}
