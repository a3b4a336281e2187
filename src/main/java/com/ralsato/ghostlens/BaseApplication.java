package com.ralsato.ghostlens;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralsato.ghostlens.util.Logger;

/**
 * The application object. It is created before any activity, so the static accessors below are
 * valid from then on (Effect and SettingsStore read the context in their initialisers).
 */
public class BaseApplication extends Application {

    private static BaseApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any activity exists. getInstance and getContext return null until this runs.
        instance = this;
        Logger.analytics = FirebaseAnalytics.getInstance(this);
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    /**
     * Returns 0 when the package can't be read.
     */
    public static int getVersionCode() {
        try {
            // The caller can't tell the 0 fallback from a real version code of 0.
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
