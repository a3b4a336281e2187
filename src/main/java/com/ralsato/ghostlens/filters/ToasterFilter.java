package com.ralsato.ghostlens.filters;

import android.content.Context;

/**
 * Toaster: strongly warm with a bright centre and dark edges.
 */
public final class ToasterFilter extends Filter {
    public ToasterFilter(Context context) {
        // Red of 0.8 and above reaches 1.0 (0.8 × 1.15 + 0.08). The vignette takes up to 35% off.
        super(colorShader(""
                + "  c = c * vec3(1.15, 1.0, 0.8) + vec3(0.08, 0.02, -0.02);\n"
                + "  c *= 1.0 - 0.35 * dot(tc, tc);\n"));
    }
}
