/*
 * Stand-in for Firebase Authentication's AuthCredential (firebase-auth is not served; a sign-in
 * service): the provider id and the e-mail (and name) of the account that a sign-in provider
 * vouched for. No secret is held: the stand-in has no real accounts.
 */
package com.google.firebase.auth;

/**
 * A concrete class with a public constructor here; Firebase's AuthCredential is abstract and comes
 * from provider classes.
 */
public class AuthCredential {
    private final String provider;
    private final String email;
    private final String displayName;

    public AuthCredential(String provider, String email, String displayName) {
        this.provider = provider;
        this.email = email;
        this.displayName = displayName;
    }

    public String getProvider() {
        return provider;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }
}
