package com.ralsato.ghostlens.util;

import android.util.DisplayMetrics;

import com.ralsato.ghostlens.BaseApplication;

/**
 * Screen size in pixels and dp conversion, from the application's display metrics.
 */
public final class Dimens {

    private static DisplayMetrics metrics() {
        // Read on every call, so the values follow configuration changes such as rotation.
        return BaseApplication.getContext().getResources().getDisplayMetrics();
    }

    public static int getWidth() {
        return metrics().widthPixels;
    }

    public static int getHeight() {
        return metrics().heightPixels;
    }

    public static float dpToPx(float dp) {
        // Not rounded. At density 2.0, 16 dp gives 32.0 px.
        return dp * metrics().density;
    }
}
