/*
 * Handles the end of a remote config fetch. On success it activates the fetched values and applies
 * the GL-error flag to FilterConfig at once. It also copies all five rating and GL values into
 * SettingsStore, where RemoteConfig reads them back as defaults the next time it is created. A
 * failed task changes nothing.
 */
package com.ralsato.ghostlens.util;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ralsato.ghostlens.gl.FilterConfig;

public final class RemoteConfigListener implements OnCompleteListener<Void>
{
    final RemoteConfig remoteConfig;

    public RemoteConfigListener(RemoteConfig remoteConfig)
    {
        this.remoteConfig = remoteConfig;
    }

    @Override
    public void onComplete(Task<Void> task)
    {
        if(task.isSuccessful()) {

            // Fetched values stay pending until they are activated, so without this the reads
            // below would still return the earlier values or defaults.
            remoteConfig.config.activateFetched();

            boolean reportGlError = remoteConfig.config.getBoolean("report_gl_error", FirebaseRemoteConfig.DEFAULT_NAMESPACE);
            FilterConfig.setReportGlError(reportGlError);

            boolean rateByForce = remoteConfig.config.getBoolean("rate_by_force", FirebaseRemoteConfig.DEFAULT_NAMESPACE);
            long ratePerLaunches = remoteConfig.config.getLong("rate_per_launches", FirebaseRemoteConfig.DEFAULT_NAMESPACE);
            long ratePerDuration = remoteConfig.config.getLong("rate_per_duration", FirebaseRemoteConfig.DEFAULT_NAMESPACE);
            String rateType = remoteConfig.config.getString("rate_type", FirebaseRemoteConfig.DEFAULT_NAMESPACE);

            // The chained puts share one editor, so the five keys are written together by the
            // single apply below.
            SettingsStore settings = new SettingsStore().putBoolean2(SettingsStore.REPORT_GL_ERROR, reportGlError)
                    .putBoolean2(SettingsStore.RATE_BY_FORCE, rateByForce)
                    .putLong2(SettingsStore.RATE_PER_LAUNCHES, ratePerLaunches)
                    .putLong2(SettingsStore.RATE_PER_DURATION, ratePerDuration)
                    .putString2(SettingsStore.RATE_TYPE, rateType);

            settings.apply();
        }
    }
}
