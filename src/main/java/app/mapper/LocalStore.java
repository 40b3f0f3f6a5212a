/*
 * Reads and writes the app's own flags and version numbers in the private "user" preferences file.
 * Every setter uses apply(), which updates the in-memory values at once and writes to disk in the
 * background, so a getter called straight afterwards already sees the new value. Each getter falls
 * back to a fixed default when its key was never written: null for the anonymous uid, 0 for the
 * version numbers and 1 for the account status.
 */
package app.mapper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own bookkeeping in the "user" preferences file: the anonymous account to merge, the
 * account's merge status, the local data version and the app versions the server announced.
 */
public class LocalStore {

    private final SharedPreferences preferences;

    public LocalStore(Context context) {
        // MODE_PRIVATE keeps the file to this app; every LocalStore built from any Context shares
        // the same underlying file.
        preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    /**
     * Removes only the one cache key; the other keys in the file stay as they are.
     */
    public void clearMembershipCache() {
        preferences.edit().remove("membership_cache").apply();
    }

    public void clearStampCache() {
        preferences.edit().remove("stamp_cache").apply();
    }

    public void clearRewardCache() {
        preferences.edit().remove("reward_cache").apply();
    }

    public void setAnonymousUid(String uid) {
        preferences.edit().putString("anonymous_uid", uid).apply();
    }

    public String getAnonymousUid() {
        // Null means no anonymous account is waiting to be merged.
        return preferences.getString("anonymous_uid", null);
    }

    public void clearAnonymousUid() {
        preferences.edit().remove("anonymous_uid").apply();
    }

    public int getDataVersion() {
        // 0 until the first setDataVersion, so any stored version above 0 compares as newer than a
        // fresh install.
        return preferences.getInt("data_version", 0);
    }

    public void setDataVersion(int version) {
        preferences.edit().putInt("data_version", version).apply();
    }

    public int getForceUpdateVersion() {
        // 0 until the server has announced a forced update version.
        return preferences.getInt("force_update_version", 0);
    }

    public void setForceUpdateVersion(int version) {
        preferences.edit().putInt("force_update_version", version).apply();
    }

    public int getStoredLatestVersion() {
        return preferences.getInt("latest_version", 0);
    }

    public void setLatestVersion(int version) {
        preferences.edit().putInt("latest_version", version).apply();
    }

    /** 0 while an anonymous account still has to be merged into the signed-in one, else 1. */
    public int getAccountStatus() {
        // Defaults to 1, so an install that never wrote the status counts as having nothing to
        // merge.
        return preferences.getInt("account_status", 1);
    }

    public void setAccountStatus(int status) {
        preferences.edit().putInt("account_status", status).apply();
    }

    public void setUserId(String userId) {
        preferences.edit().putString("user_id", userId).apply();
    }
}
