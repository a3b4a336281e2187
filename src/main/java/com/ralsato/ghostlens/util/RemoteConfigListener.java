package com.ralsato.ghostlens.util;

import com.ralsato.ghostlens.filter.FilterConfig;

/**
 * On a successful fetch, stores the fetched values and persists the rate settings and GL error
 * flag.
 */
public final class RemoteConfigListener implements com.google.android.gms.b.a<Void>
{
    final RemoteConfig remoteConfig;

    public RemoteConfigListener(RemoteConfig remoteConfig)
    {
        this.remoteConfig = remoteConfig;
    }

    @Override
    public void a(com.google.android.gms.b.b<Void> task)
    {
        // A failed fetch leaves all stored values unchanged.
        if(task.a()) {

            // Called before the reads below so they return the fetched values.
            remoteConfig.config.b();

            boolean reportGlError = remoteConfig.config.c("report_gl_error", "configns:firebase");
            FilterConfig.setReportGlError(reportGlError);

            boolean rateByForce = remoteConfig.config.c("rate_by_force", "configns:firebase");
            long ratePerLaunces = remoteConfig.config.a("rate_per_launches", "configns:firebase");
            long ratePerDuratione = remoteConfig.config.a("rate_per_duration", "configns:firebase");
            String rateType = remoteConfig.config.b("rate_type", "configns:firebase");

            SettingsStore settings = new SettingsStore().putBoolean2(SettingsStore.REPORT_GL_ERROR, reportGlError)
                    .putBoolean2(SettingsStore.RATE_BY_FORCE, rateByForce)
                    .putLong2(SettingsStore.RATE_PER_LAUNCHES, ratePerLaunces)
                    .putLong2(SettingsStore.RATE_PER_DURATION, ratePerDuratione)
                    .putString2(SettingsStore.RATE_TYPE, rateType);

            // All values are written together in one apply().
            settings.apply();
        }
    }
}
