/*
 * Stand-in for Firebase Authentication's FirebaseAuthInvalidUserException (firebase-auth is not
 * served; a sign-in service): the user is unknown or no longer signed in.
 */
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends FirebaseAuthException {
    public FirebaseAuthInvalidUserException(String errorCode, String message) {
        super(errorCode, message);
    }
}
