/*
 * Stand-in for FirebaseUI auth's IdpResponse (firebase-ui-auth is not served; a sign-in service):
 * what the sign-in screen returns, travelling in the result Intent's extras. A run that plays the
 * sign-in screen builds one with new IdpResponse.Builder(providerType, email).build() (or
 * IdpResponse.from(exception) for a failed sign-in) and delivers toIntent() as the activity
 * result.
 */
package com.firebase.ui.auth;

import android.content.Intent;

import com.google.firebase.auth.AuthCredential;

public class IdpResponse {
    private static final String EXTRA_PROVIDER = "idp_provider";
    private static final String EXTRA_EMAIL = "idp_email";
    private static final String EXTRA_NAME = "idp_name";
    private static final String EXTRA_ERROR = "idp_error";

    private final String providerType;
    private final String email;
    private final String name;
    private final FirebaseUiException error;

    private IdpResponse(String providerType, String email, String name, FirebaseUiException error) {
        this.providerType = providerType;
        this.email = email;
        this.name = name;
        this.error = error;
    }

    public static IdpResponse from(Exception e) {
        FirebaseUiException error = e instanceof FirebaseUiException
                ? (FirebaseUiException) e : new FirebaseUiException(ErrorCodes.UNKNOWN_ERROR, e.getMessage());
        return new IdpResponse(null, null, null, error);
    }

    /** A failed upgrade of an anonymous user whose e-mail already has an account. */
    static IdpResponse mergeConflict(IdpResponse response) {
        return new IdpResponse(response.providerType, response.email, response.name,
                new FirebaseUiException(ErrorCodes.ANONYMOUS_UPGRADE_MERGE_CONFLICT, "An account already exists for " + response.email));
    }

    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null || !(resultIntent.hasExtra(EXTRA_PROVIDER) || resultIntent.hasExtra(EXTRA_ERROR))) {
            return null;
        }
        // Only the error code travels in the Intent, so the rebuilt exception carries the generic
        // message; FirebaseUI parcels the whole response, so the original exception and its
        // message come back.
        FirebaseUiException error = resultIntent.hasExtra(EXTRA_ERROR)
                ? new FirebaseUiException(resultIntent.getIntExtra(EXTRA_ERROR, ErrorCodes.UNKNOWN_ERROR)) : null;
        return new IdpResponse(resultIntent.getStringExtra(EXTRA_PROVIDER), resultIntent.getStringExtra(EXTRA_EMAIL),
                resultIntent.getStringExtra(EXTRA_NAME), error);
    }

    public Intent toIntent() {
        Intent intent = new Intent()
                .putExtra(EXTRA_PROVIDER, providerType)
                .putExtra(EXTRA_EMAIL, email)
                .putExtra(EXTRA_NAME, name);
        if (error != null) {
            intent.putExtra(EXTRA_ERROR, error.getErrorCode());
        }
        return intent;
    }

    public boolean isSuccessful() {
        return error == null;
    }

    public FirebaseUiException getError() {
        return error;
    }

    public String getProviderType() {
        return providerType;
    }

    public String getEmail() {
        return email;
    }

    /** The credential of the account that the sign-in vouched for (null without one). */
    public AuthCredential getCredentialForLinking() {
        return email == null ? null : new AuthCredential(providerType, email, name);
    }

    public static class Builder {
        private final String providerType;
        private final String email;
        private String name;

        public Builder(String providerType, String email) {
            this.providerType = providerType;
            this.email = email;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public IdpResponse build() {
            return new IdpResponse(providerType, email, name, null);
        }
    }
}
