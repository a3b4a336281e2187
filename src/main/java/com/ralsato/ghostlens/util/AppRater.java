/*
 * Launches view intents and records a rating when the app's store listing opens. rateApp hands the
 * listing URL to openUrl, which wraps it in a view intent for startIntent. Any launch failure is
 * reported and returned as false rather than thrown.
 */
package com.ralsato.ghostlens.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralsato.ghostlens.BaseApplication;
import com.google.firebase.crash.FirebaseCrash;

public final class AppRater {

    public static boolean rateApp(final Context context) {
        boolean opened = AppRater.openUrl(context, "market://details?id=" + context.getPackageName());
        // Only a successful launch saves the time, the current launch count and the version code,
        // and then marks the lock manager as rated.
        if (opened) {
            final SettingsStore settings = new SettingsStore();
            settings.setShowRateAppDate(System.currentTimeMillis());
            settings.setShowRateAppLaunches(settings.getLaunchCount());
            int versionCode = BaseApplication.getVersionCode();
            settings.putInt2(SettingsStore.RATED_VERSION, versionCode);
            settings.apply();

            LockManager.getInstance().rated = true;
        }
        return opened;
    }

    public static boolean startIntent(final Context context, final Intent intent) {
        // A non-activity context needs a new task to start an activity; setFlags replaces any
        // flags the intent already had.
        if (false == (context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        boolean success;
        try {
            context.startActivity(intent);
            success = true;
        } catch (final Exception e) {
            FirebaseCrash.report(e);
            success = false;
        }

        return success;
    }

    public static boolean openUrl(final Context context, final String url) {
        return AppRater.startIntent(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
