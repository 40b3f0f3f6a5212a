package com.telsarel.telsarel.stampLib;

/**
 * Errors a stamp area reports to its NotificationListener.
 */
public enum ErrorCode {
    /** The touch ended without a stamp pattern: the screen asks the user to stamp again. */
    ToastMissingStamp
}
