/*
 * Pulls the colour 40% toward lum and scales green by 0.92 and blue by 1.02, then darkens it by
 * 0.45 times dot(tc, tc).
 */
package com.ralsato.ghostlens.filters;

import android.content.Context;

/**
 * Sutro: desaturated purple-brown with burnt edges.
 */
public final class SutroFilter extends Filter {
    public SutroFilter(Context context) {
        super(colorShader(""
                + "  c = mix(vec3(lum), c, 0.6) * vec3(1.0, 0.92, 1.02);\n"
                + "  c *= 1.0 - 0.45 * dot(tc, tc);\n"));
    }
}
