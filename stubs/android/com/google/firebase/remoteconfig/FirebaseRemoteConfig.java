/*
 * Stand-in for Firebase Remote Config (the old API that the app calls), which can't be had here.
 * The fetched values are this machine's settings: each JVM system property "remoteconfig.<key>"
 * gives <key>, for example -Dremoteconfig.min_app_version_code=17. While the setting
 * remoteconfig.unreachable is set, a fetch fails, as the real service does offline.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final String PREFIX = "remoteconfig.";
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private final Map<String, String> fetched = new HashMap<>();
    private final Map<String, String> activated = new HashMap<>();
    private FirebaseRemoteConfigSettings settings;

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        if (System.getProperty(PREFIX + "unreachable") != null) {
            return Tasks.forException(new IOException("Remote config is unreachable"));
        }
        fetched.clear();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(PREFIX)) {
                fetched.put(name.substring(PREFIX.length()), System.getProperty(name));
            }
        }
        return Tasks.forResult(null);
    }

    public synchronized boolean activateFetched() {
        activated.clear();
        activated.putAll(fetched);
        return true;
    }

    /** The activated value, or 0 when the key is absent or not a number. */
    public synchronized long getLong(String key) {
        try {
            return Long.parseLong(activated.get(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
