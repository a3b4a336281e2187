package com.ralsato.ghostlens.filters;

import android.content.Context;

/**
 * Xpro: cross-processed colour (stronger red contrast, green lift, flat blue) with a vignette.
 */
public final class XprollFilter extends Filter {
    public XprollFilter(Context context) {
        // smoothstep darkens red below 0.5 and lifts it above: 0.25 becomes 0.156. Green and blue
        // are shifted linearly.
        super(colorShader(""
                + "  c = vec3(smoothstep(0.0, 1.0, c.r), c.g * 1.1 - 0.05, c.b * 0.8 + 0.1);\n"
                + "  c *= 1.0 - 0.35 * dot(tc, tc);\n"));
    }
}
