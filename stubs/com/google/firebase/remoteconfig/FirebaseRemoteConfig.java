// Stand-in for Firebase Remote Config (a server, not served): serves the values the app set; a fetch completes at once and brings nothing new.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseRemoteConfig {

    public static final String DEFAULT_NAMESPACE = "configns:firebase";

    private static FirebaseRemoteConfig instance;

    private final Map<String, Map<String, Object>> namespaces = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null)
            instance = new FirebaseRemoteConfig();
        return instance;
    }

    public void setDefaults(Map<String, Object> defaults, String namespace) {
        namespaces.put(namespace, new HashMap<>(defaults));
    }

    /**
     * Completes at once without contacting a server, unlike the real fetch.
     */
    public Task<Void> fetch() {
        return Tasks.forResult(null);
    }

    /**
     * Nothing new was fetched, so the values stay the ones set.
     */
    public boolean activateFetched() {
        return false;
    }

    private Object value(String key, String namespace) {
        Map<String, Object> values = namespaces.get(namespace);
        return values == null ? null : values.get(key);
    }

    public boolean getBoolean(String key, String namespace) {
        Object v = value(key, namespace);
        return v != null && Boolean.parseBoolean(v.toString());
    }

    public long getLong(String key, String namespace) {
        Object v = value(key, namespace);
        return v == null ? 0L : Long.parseLong(v.toString());
    }

    public String getString(String key, String namespace) {
        Object v = value(key, namespace);
        return v == null ? "" : v.toString();
    }
}
