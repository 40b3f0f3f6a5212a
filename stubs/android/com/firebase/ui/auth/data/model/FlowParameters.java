/*
 * Stand-in for FirebaseUI auth's FlowParameters (firebase-ui-auth is not served; a sign-in
 * service): the options of one sign-in flow, read from AuthUI's sign-in intent.
 */
package com.firebase.ui.auth.data.model;

import android.content.Intent;

import com.firebase.ui.auth.AuthUI;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;

public class FlowParameters {
    /** The FirebaseApp whose auth instance the flow signs in with: the default app. */
    public final String appName = FirebaseApp.DEFAULT_APP_NAME;
    private final List<String> providers;
    private final boolean anonymousUpgrade;

    public FlowParameters(List<String> providers, boolean anonymousUpgrade) {
        this.providers = providers;
        this.anonymousUpgrade = anonymousUpgrade;
    }

    public static FlowParameters fromIntent(Intent intent) {
        ArrayList<String> providers = intent.getStringArrayListExtra(AuthUI.EXTRA_PROVIDERS);
        return new FlowParameters(providers != null ? providers : new ArrayList<String>(),
                intent.getBooleanExtra(AuthUI.EXTRA_ANONYMOUS_UPGRADE, false));
    }

    public List<String> getProviders() {
        return providers;
    }

    public boolean isAnonymousUpgradeEnabled() {
        return anonymousUpgrade;
    }
}
