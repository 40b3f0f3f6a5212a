/*
 * Stand-in for Firebase Authentication's AuthResult (firebase-auth is not served; a sign-in
 * service): the user that a sign-in or link gave.
 */
package com.google.firebase.auth;

/**
 * A class here; Firebase's AuthResult is an interface.
 */
public class AuthResult {
    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
