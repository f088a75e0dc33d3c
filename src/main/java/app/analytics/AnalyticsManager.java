/*
 * Static helpers that send named events with small parameter bundles through the analytics object
 * inherited from AnalyticsHelper. All of them except logGlVersion and logNoop do nothing while
 * that object is null, so calls made before it is set are dropped.
 */
package app.analytics;

import android.os.Bundle;
import android.util.Log;

import com.lorvalor.fbsupport.AnalyticsHelper;

public class AnalyticsManager extends AnalyticsHelper {
    /**
     * When true, logGlVersion also writes the version name to logcat before sending it.
     */
    private static boolean debug;

    public static void logTransition(String matName) {
        if (analytics != null) {

            Bundle params = new Bundle();
            params.putString("material", matName);

            analytics.logEvent("Transition", params);
        }
    }

    /**
     * The bundle is built even when no analytics object exists; only the send is skipped in that
     * case.
     */
    public static void logGlVersion(String verName) {
        if (debug)
            Log.d("AnalyticsManager", "setGLVersion: " + verName);
        Bundle params = new Bundle();
        params.putString("version", verName);

        if (analytics != null)
            analytics.logEvent("GLES_VER", params);
    }

    public static void logNoop(String msg) { }

    /**
     * Index 0 is reported as the flag BLUR and every other index, negatives included, as COLOR,
     * each with value 1 under the BACKGROUND event.
     */
    public static void logBackground(int effectIndex) {
        if (analytics != null) {
            Bundle params = new Bundle();

            if (effectIndex == 0) {
                params.putInt("BLUR", 1);
            } else {
                params.putInt("COLOR", 1);
            }
            analytics.logEvent("BACKGROUND", params);
        }
    }

    /**
     * The event is sent with no parameter bundle, so only its name is recorded.
     */
    public static void logCustomEvent(String eventName) {
        if (analytics != null)
            analytics.logEvent(eventName, null);
    }

    public static void logOpening(String from) {
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("where", from);
            analytics.logEvent("OpenIng", bundle);
        }
    }

    public static void logClick(String type) {
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("type", type);
            analytics.logEvent("ClickOnView", bundle);
        }
    }

    public static void logAdOpen(String type) {
        if (analytics != null) {
            Bundle bundle = new Bundle();
            analytics.logEvent("AD_OPEN", bundle);
        }
    }

    public static void logInterstitialAd(String tag, String event) {
        if (analytics != null) {
            analytics.logEvent("INT_AD", null);
        }
    }
}
