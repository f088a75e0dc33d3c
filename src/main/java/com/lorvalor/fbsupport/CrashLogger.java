/*
 * Forwards logs, custom keys and exceptions to the default FirebaseCrashlytics instance, which is
 * fetched again on every call. Logging and exception recording happen only while the public
 * crashlyticsEnabled flag is set, but custom keys are written regardless of it.
 */
package com.lorvalor.fbsupport;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashLogger {
    public static boolean crashlyticsEnabled;

    public static void setIntKey(String key, int value) {
        getCrashlytics().setCustomKey(key, value);
    }

    public static void setStringKey(String key, String value) {
        getCrashlytics().setCustomKey(key, value);
    }

    public static void setLastActivity(String name) {
        getCrashlytics().setCustomKey("last_activity", name);
    }

    public static void log(String message) {
        if (crashlyticsEnabled)
            getCrashlytics().log(message);
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
        // Tag and message are joined with no separator, so tag "A" with message "b" is logged as
        // "Ab".
        if (crashlyticsEnabled)
            getCrashlytics().log(tag + message);
    }

    public static void recordException(Exception e) {
        if (crashlyticsEnabled) {
            e.printStackTrace();
            getCrashlytics().recordException(e);
        }
    }

    private static FirebaseCrashlytics getCrashlytics() {
        return FirebaseCrashlytics.getInstance();
    }
}
