package com.ralsato.ghostlens.filters;

import android.content.Context;

/**
 * Earlybird: warm sepia tint over faded colour, with a vignette.
 */
public final class EarlybirdFilter extends Filter {
    public EarlybirdFilter(Context context) {
        // Moves 40% toward a warm-tinted grey and lifts red and green. Corners keep only 40% (1 -
        // 0.3 * 2).
        super(colorShader(""
                + "  c = mix(c, lum * vec3(1.1, 0.95, 0.75), 0.4) + vec3(0.06, 0.03, 0.0);\n"
                + "  c *= 1.0 - 0.3 * dot(tc, tc);\n"));
    }
}
