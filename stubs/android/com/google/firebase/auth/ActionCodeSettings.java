/*
 * Stand-in for Firebase Authentication's ActionCodeSettings (firebase-auth is not served; a
 * sign-in service): the settings of an e-mail action link, held as given.
 */
package com.google.firebase.auth;

public class ActionCodeSettings {
    private String url;
    private boolean handleCodeInApp;
    private String androidPackageName;
    private boolean androidInstallApp;
    private String androidMinimumVersion;
    private String iOSBundle;

    private ActionCodeSettings() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getUrl() {
        return url;
    }

    public boolean canHandleCodeInApp() {
        return handleCodeInApp;
    }

    public String getAndroidPackageName() {
        return androidPackageName;
    }

    public boolean getAndroidInstallApp() {
        return androidInstallApp;
    }

    public String getAndroidMinimumVersion() {
        return androidMinimumVersion;
    }

    public String getIOSBundle() {
        return iOSBundle;
    }

    public static class Builder {
        private final ActionCodeSettings settings = new ActionCodeSettings();

        public Builder setUrl(String url) {
            settings.url = url;
            return this;
        }

        public Builder setHandleCodeInApp(boolean handleCodeInApp) {
            settings.handleCodeInApp = handleCodeInApp;
            return this;
        }

        public Builder setAndroidPackageName(String packageName, boolean installIfNotAvailable, String minimumVersion) {
            settings.androidPackageName = packageName;
            settings.androidInstallApp = installIfNotAvailable;
            settings.androidMinimumVersion = minimumVersion;
            return this;
        }

        public Builder setIOSBundleId(String bundleId) {
            settings.iOSBundle = bundleId;
            return this;
        }

        /**
         * Returns the builder's own object, so later builder calls still change it, and a missing
         * URL is accepted; Firebase builds a new ActionCodeSettings and refuses one without a URL.
         */
        public ActionCodeSettings build() {
            return settings;
        }
    }
}
