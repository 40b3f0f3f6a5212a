/*
 * Stand-in for FirebaseUI auth's AuthUI (com.firebaseui:firebase-ui-auth, not served; a sign-in
 * service). Plain: the sign-in intent names no screen (no real accounts here); it carries the
 * chosen options, and the result that a run delivers for it is applied by
 * FirebaseAuthUIActivityResultContract.
 */
package com.firebase.ui.auth;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AuthUI {
    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN";
    public static final String EXTRA_PROVIDERS = "providers";
    public static final String EXTRA_ANONYMOUS_UPGRADE = "anonymousUpgrade";

    public static final Set<String> SOCIAL_PROVIDERS = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("google.com", "facebook.com", "apple.com")));

    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class IdpConfig {
        private final String providerId;

        IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public String getProviderId() {
            return providerId;
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig("google.com");
            }
        }

        public static class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig("password");
            }
        }

        public static class FacebookBuilder {
            public IdpConfig build() {
                return new IdpConfig("facebook.com");
            }
        }

        public static class AppleBuilder {
            public IdpConfig build() {
                return new IdpConfig("apple.com");
            }
        }
    }

    public static class SignInIntentBuilder {
        private final List<IdpConfig> providers = new ArrayList<>();
        private boolean anonymousUpgrade;

        /**
         * Duplicate providers are kept in this stub, whereas FirebaseUI rejects a provider given
         * twice with IllegalArgumentException.
         */
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            providers.clear();
            providers.addAll(idpConfigs);
            return this;
        }

        /**
         * In this stub these four setters ignore their argument and return the builder.
         * FirebaseUI's builder stores the terms and privacy links, theme, Smart Lock flag and
         * picker layout for its sign-in screen.
         */
        public SignInIntentBuilder setTosAndPrivacyPolicyUrls(String tosUrl, String privacyPolicyUrl) {
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            return this;
        }

        public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) {
            return this;
        }

        public SignInIntentBuilder enableAnonymousUsersAutoUpgrade() {
            anonymousUpgrade = true;
            return this;
        }

        public SignInIntentBuilder setAuthMethodPickerLayout(AuthMethodPickerLayout layout) {
            return this;
        }

        public Intent build() {
            ArrayList<String> ids = new ArrayList<>();
            for (IdpConfig config : providers) {
                ids.add(config.getProviderId());
            }
            return new Intent(ACTION_SIGN_IN)
                    .putStringArrayListExtra(EXTRA_PROVIDERS, ids)
                    .putExtra(EXTRA_ANONYMOUS_UPGRADE, anonymousUpgrade);
        }
    }
}
