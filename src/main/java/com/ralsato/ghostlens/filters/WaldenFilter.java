package com.ralsato.ghostlens.filters;

import android.content.Context;

/**
 * Walden: washed out with a yellow lift and a light vignette.
 */
public final class WaldenFilter extends Filter {
    public WaldenFilter(Context context) {
        // White becomes (0.97, 0.95, 0.87) and black (0.12, 0.1, 0.02) before the vignette.
        super(colorShader(""
                + "  c = c * 0.85 + vec3(0.12, 0.1, 0.02);\n"
                + "  c *= 1.0 - 0.2 * dot(tc, tc);\n"));
    }
}
