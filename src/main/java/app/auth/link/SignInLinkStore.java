/*
 * Writes the three values in one SharedPreferences edit to the private file "SignInLinkStore".
 * apply stores them in memory at once and writes them to disk in the background. The public file
 * and key constants let other code read the values back.
 */
package app.auth.link;

import android.content.Context;

/** Keeps the e-mail, session id and anonymous uid of the last e-mail sign-in link sent. */
public final class SignInLinkStore {
    public static final String PREFS = "SignInLinkStore";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_SESSION_ID = "session_id";
    public static final String KEY_ANONYMOUS_USER_ID = "anonymous_user_id";

    /**
     * Holds no state of its own; the single instance only groups the save call.
     */
    private static final SignInLinkStore INSTANCE = new SignInLinkStore();

    private SignInLinkStore() {
    }

    public static SignInLinkStore getInstance() {
        return INSTANCE;
    }

    public void save(Context context, String email, String sessionId, String uid) {
        // A null argument removes that key rather than storing a value, since SharedPreferences
        // treats putString with null as remove.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_EMAIL, email)
                .putString(KEY_SESSION_ID, sessionId)
                .putString(KEY_ANONYMOUS_USER_ID, uid)
                .apply();
    }
}
