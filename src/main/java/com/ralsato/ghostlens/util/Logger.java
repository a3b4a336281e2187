package com.ralsato.ghostlens.util;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Logcat output under the caller's tag, and usage events for analytics.
 */
public final class Logger {

    /** App-wide analytics, set by BaseApplication. */
    public static FirebaseAnalytics analytics = null;

    /** Analytics bound to the activity that logged last; cleared when that activity goes. */
    public static FirebaseAnalytics instance = null;

    public static void log(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logEvent(String category, String action, String label) {
        // Events are dropped until the app-wide analytics is set.
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            bundle.putString("label", label);
            // The category becomes the event name, and action and label are sent as its
            // parameters.
            analytics.logEvent(category, bundle);
        }
    }

    public static void logEvent(Context context, String event) {
        if (instance == null)
            instance = FirebaseAnalytics.getInstance(context);
        instance.logEvent(event, null);
    }
}
