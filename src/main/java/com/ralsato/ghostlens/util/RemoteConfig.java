/*
 * Lazily creates one shared holder for the remote config client, seeded with the rating and
 * GL-error values that RemoteConfigListener saved after the last successful fetch. Construction
 * also pushes the stored GL-error flag to FilterConfig, so it takes effect before any fetch.
 */
package com.ralsato.ghostlens.util;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ralsato.ghostlens.gl.FilterConfig;

import java.util.HashMap;
import java.util.Map;

public final class RemoteConfig
{
    public FirebaseRemoteConfig config;

    private static RemoteConfig instance = null;

    private RemoteConfig()
    {
        this.config = FirebaseRemoteConfig.getInstance();
        SettingsStore settings = new SettingsStore();

        // Until a fetch brings other values, the config serves the ones stored by the last fetch.
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("report_gl_error", settings.getBoolean(SettingsStore.REPORT_GL_ERROR, false));
        // Unlike the other keys, rate_by_force defaults to true when nothing was stored; the rest
        // fall back to false, 0 or an empty string.
        defaults.put("rate_by_force", settings.isRateByForce());
        defaults.put("rate_per_launches", settings.getLong(SettingsStore.RATE_PER_LAUNCHES, 0));
        defaults.put("rate_per_duration", settings.getLong(SettingsStore.RATE_PER_DURATION, 0));
        defaults.put("rate_type", settings.getString(SettingsStore.RATE_TYPE, ""));
        config.setDefaults(defaults, FirebaseRemoteConfig.DEFAULT_NAMESPACE);

        FilterConfig.setReportGlError(settings.getBoolean(SettingsStore.REPORT_GL_ERROR, false));
    }

    public static RemoteConfig getInstance()
    {
        if(instance == null)
            instance = new RemoteConfig();
        return instance;
    }
}
