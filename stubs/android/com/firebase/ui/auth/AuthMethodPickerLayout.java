/*
 * Stand-in for FirebaseUI auth's AuthMethodPickerLayout (firebase-ui-auth is not served; a sign-in
 * service): the custom picker layout and its button ids, held as given (the stand-in shows no
 * picker).
 */
package com.firebase.ui.auth;

import java.util.HashMap;
import java.util.Map;

public class AuthMethodPickerLayout {
    private final int mainLayout;
    private final Map<String, Integer> providerButtonIds;
    private final int tosPpView;

    private AuthMethodPickerLayout(Builder builder) {
        mainLayout = builder.mainLayout;
        providerButtonIds = builder.providerButtonIds;
        tosPpView = builder.tosPpView;
    }

    public int getMainLayout() {
        return mainLayout;
    }

    public static class Builder {
        private final int mainLayout;
        private final Map<String, Integer> providerButtonIds = new HashMap<>();
        private int tosPpView = -1;

        public Builder(int mainLayout) {
            this.mainLayout = mainLayout;
        }

        public Builder setGoogleButtonId(int id) {
            providerButtonIds.put("google.com", id);
            return this;
        }

        public Builder setEmailButtonId(int id) {
            providerButtonIds.put("password", id);
            return this;
        }

        public Builder setFacebookButtonId(int id) {
            providerButtonIds.put("facebook.com", id);
            return this;
        }

        public Builder setAppleButtonId(int id) {
            providerButtonIds.put("apple.com", id);
            return this;
        }

        public Builder setTosAndPrivacyPolicyId(int id) {
            tosPpView = id;
            return this;
        }

        public AuthMethodPickerLayout build() {
            return new AuthMethodPickerLayout(this);
        }
    }
}
