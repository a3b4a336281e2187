package com.ralsato.ghostlens.util;

import android.util.Log;

/**
 * Traces of the camera and codec threads, kept apart from the ordinary log under their own level.
 */
public final class TraceLog {

    public static void trace(String tag, String msg) {
        // Verbose level, so these traces can be filtered apart from other logging by level.
        Log.v(tag, msg);
    }
}
