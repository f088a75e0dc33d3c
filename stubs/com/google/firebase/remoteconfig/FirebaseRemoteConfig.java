// Stand-in for Firebase Remote Config: no network. It answers only the values a test set with
// setTestValues(); with none set, a fetch fails and every key reads as unset ("" / false).
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private static volatile Map<String, String> testValues = Collections.emptyMap();

    private volatile Map<String, String> activeValues = Collections.emptyMap();

    private FirebaseRemoteConfig() {
    }

    /**
     * TEST HOOK, for tests only (the app never calls it): the values the config server would hold.
     * They become readable after the next fetchAndActivate(). Null or empty means the server
     * cannot be reached, which also clears the values already active.
     */
    public static void setTestValues(Map<String, String> values) {
        testValues = values == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(values));
        if (testValues.isEmpty()) {
            INSTANCE.activeValues = testValues;
        }
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /** Succeeds (true) only when a test set values; otherwise fails as an unreachable server would. */
    public Task<Boolean> fetchAndActivate() {
        Map<String, String> values = testValues;
        if (values.isEmpty()) {
            return Tasks.forException(new IOException("Remote config stand-in: no network, no values set"));
        }
        activeValues = values;
        return Tasks.forResult(Boolean.TRUE);
    }

    public String getString(String key) {
        String value = activeValues.get(key);
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key) {
        String value = activeValues.get(key);
        if (value == null) {
            return false;
        }
        String v = value.trim().toLowerCase();
        return v.equals("true") || v.equals("1") || v.equals("yes") || v.equals("on");
    }
}
