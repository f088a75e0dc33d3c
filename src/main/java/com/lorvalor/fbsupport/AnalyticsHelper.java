/*
 * Logs Firebase Analytics events through one static FirebaseAnalytics instance created on demand
 * from an Activity. Every send needs analyticsDisabled to be false and the instance to exist.
 * logEvent never creates the instance, so it sends nothing until initAnalytics or another method
 * here has run.
 */
package com.lorvalor.fbsupport;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsHelper {
    private static boolean analyticsDisabled = true;
    protected static FirebaseAnalytics analytics;

    public static void initAnalytics(Activity ctx) {
        if (!analyticsDisabled) {
            analytics = FirebaseAnalytics.getInstance(ctx);
        }
    }

    public static void logRemoveAdError(Activity ctx, int code) {
        if (analytics == null) {
            initAnalytics(ctx);
        }

        if (!analyticsDisabled && analytics != null) {
            Bundle bundle = new Bundle();
            // The int code is sent as a string parameter, so 42 becomes "42".
            bundle.putString("CODE", code + "");
            analytics.logEvent("REMOVE_AD_ERROR", bundle);
        }
    }

    public static void logEvent(String event) {
        if (!analyticsDisabled && analytics != null) {
            analytics.logEvent(event, null);
        }
    }

    public static void logEventWithInit(Activity ctx, String event) {
        if (analytics == null) {
            initAnalytics(ctx);
        }

        if (!analyticsDisabled && analytics != null) {
            analytics.logEvent(event, null);
        }
    }
}
