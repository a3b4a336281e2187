// Stand-in for Firebase crash reporting (a service, not served): reports go to the local log.
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {

    private static final String TAG = "FirebaseCrash";

    /**
     * Only logs, never uploads.
     */
    public static void report(Throwable throwable) {
        Log.e(TAG, "report", throwable);
    }

    public static void logcat(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }
}
