/*
 * Stand-in for Firebase Authentication's GetTokenResult (firebase-auth is not served; a sign-in
 * service): the ID token, which in the stand-in is the user's uid (see FirebaseAuth).
 */
package com.google.firebase.auth;

public class GetTokenResult {
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
