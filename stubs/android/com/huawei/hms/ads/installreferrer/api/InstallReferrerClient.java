/*
 * Stand-in for Huawei's install-referrer API (com.huawei.hms:ads-installreferrer, not served), which
 * the served Branch SDK calls when it looks for the app store that installed the app. This device
 * has no Huawei AppGallery: the connection always reports that the service is unavailable (code
 * SERVICE_UNAVAILABLE, at once), so Branch goes on without a Huawei referrer.
 */
package com.huawei.hms.ads.installreferrer.api;

import android.content.Context;

public class InstallReferrerClient {
    public static final int OK = 0;
    public static final int SERVICE_UNAVAILABLE = 1;

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(InstallReferrerStateListener listener) {
        listener.onInstallReferrerSetupFinished(SERVICE_UNAVAILABLE);
    }

    public void endConnection() {
    }

    public ReferrerDetails getInstallReferrer() {
        throw new IllegalStateException("Not connected: no Huawei AppGallery on this device");
    }

    public static class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }
}
