package com.ralsato.ghostlens.filters;

import android.content.Context;

/**
 * Amaro: brighter and slightly cool, with a vignette.
 */
public final class AmaroFilter extends Filter {
    public AmaroFilter(Context context) {
        // Brightens by 10% and adds blue. At the corners dot(tc, tc) is 2, so they darken to half.
        super(colorShader(""
                + "  c = c * 1.1 + vec3(0.0, 0.02, 0.06);\n"
                + "  c *= 1.0 - 0.25 * dot(tc, tc);\n"));
    }
}
