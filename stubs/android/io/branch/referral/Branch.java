/*
 * Stand-in for the Branch SDK (io.branch.sdk.android:library): its links and sessions need
 * Branch's server, so this plain replacement of the members the app calls works on this machine.
 * BranchUniversalObject.generateShortUrl makes a link on the local scheme telsarel-link (Home
 * opens it) and keeps the object's metadata in memory, keyed by the link, for this process. A
 * session started with that link as its data hands the metadata, with ~referring_link, ~channel
 * and ~feature, to the callback as referringParams; no link or another link gives empty params.
 */
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Branch {

    private static Branch instance;
    private static final Map<String, String> links = new ConcurrentHashMap<>();
    private static final AtomicInteger lastLink = new AtomicInteger();

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }

    public static synchronized Branch getAutoInstance(Context context) {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    /** Null until getAutoInstance has run. */
    public static synchronized Branch getInstance() {
        return instance;
    }

    public static InitSessionBuilder sessionBuilder(Activity activity) {
        return new InitSessionBuilder(activity);
    }

    /** Nothing to clear: the app sets no identity. */
    public void logout() {
    }

    /** The link service's side: keeps the link's data and returns the new link. */
    public static String createLink(JSONObject data) {
        String url = "telsarel-link://referral/" + lastLink.incrementAndGet();
        links.put(url, data.toString());
        return url;
    }

    public static final class InitSessionBuilder {

        private final Activity activity;
        private BranchReferralInitListener callback;
        private Uri data;

        InitSessionBuilder(Activity activity) {
            this.activity = activity;
        }

        public InitSessionBuilder withCallback(BranchReferralInitListener callback) {
            this.callback = callback;
            return this;
        }

        public InitSessionBuilder withData(Uri data) {
            this.data = data;
            return this;
        }

        public void init() {
            if (getInstance() == null) {
                callback.onInitFinished(null, new BranchError("Branch is not initialized: getAutoInstance was not called"));
                return;
            }
            Uri link = data != null ? data : activity.getIntent() != null ? activity.getIntent().getData() : null;
            String stored = link != null ? links.get(link.toString()) : null;
            try {
                JSONObject params = new JSONObject(stored != null ? stored : "{}");
                if (stored != null) {
                    params.put("~referring_link", link.toString());
                }
                callback.onInitFinished(params, null);
            } catch (JSONException e) {
                callback.onInitFinished(null, new BranchError(e.getMessage()));
            }
        }

        /** A new session from the activity's current intent. */
        public void reInit() {
            data = null;
            init();
        }
    }
}
