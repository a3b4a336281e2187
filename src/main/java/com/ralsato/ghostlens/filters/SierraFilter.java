package com.ralsato.ghostlens.filters;

import android.content.Context;

/**
 * Sierra: faded, softer contrast, slightly warm, light vignette.
 */
public final class SierraFilter extends Filter {
    public SierraFilter(Context context) {
        // Contrast falls to 80% about mid grey, so white becomes 0.9 and black 0.1 before the warm
        // lift.
        super(colorShader(""
                + "  c = mix(vec3(0.5), c, 0.8) + vec3(0.05, 0.03, 0.0);\n"
                + "  c *= 1.0 - 0.2 * dot(tc, tc);\n"));
    }
}
