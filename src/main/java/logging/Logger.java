/*
 * A static-only debug logger that sends every message at debug level under one fixed tag; it
 * cannot be instantiated.
 */
package logging;

import android.util.Log;

/**
 * Debug log of the Echoss stamp SDK.
 */
public final class Logger {
    private static final String TAG = "EchossSdk";

    private Logger() {
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
