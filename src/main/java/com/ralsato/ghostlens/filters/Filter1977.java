/*
 * Scales colour to 85% and adds a red-leaning lift, so black becomes (0.12, 0.05, 0.08) and white
 * becomes (0.97, 0.9, 0.93).
 */
package com.ralsato.ghostlens.filters;

import android.content.Context;

/**
 * 1977: faded with a pink-red cast.
 */
public final class Filter1977 extends Filter {
    public Filter1977(Context context) {
        super(colorShader(""
                + "  c = c * 0.85 + vec3(0.12, 0.05, 0.08);\n"));
    }
}
