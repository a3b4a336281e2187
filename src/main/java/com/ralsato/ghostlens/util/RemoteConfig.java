package com.ralsato.ghostlens.util;

import com.ralsato.ghostlens.filter.FilterConfig;

/**
 * Lazily created singleton. getInstance is not synchronized, so it must only be called from one
 * thread.
 */
public final class RemoteConfig
{
    public com.google.firebase.a.a config;

    private static RemoteConfig instance = null;

    private RemoteConfig()
    {
        this.config = com.google.firebase.a.a.a();
        config.a("configns:firebase");

        SettingsStore settings = new SettingsStore();

        // Applies the last fetched GL error setting at startup, before any new fetch completes.
        FilterConfig.setReportGlError(settings.getBoolean(SettingsStore.REPORT_GL_ERROR, false));
    }

    public static RemoteConfig getInstance()
    {
        if(instance == null)
            instance = new RemoteConfig();
        return instance;
    }
}
