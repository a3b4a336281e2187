package com.ralsato.ghostlens.filters;

import android.content.Context;

/**
 * Bokeh lights added in screen mode: 1 - (1 - base)(1 - overlay).
 */
public final class BokehFilter extends TwoInputFilter {
    public BokehFilter(Context context, int drawableRes) {
        // The overlay's alpha scales its lights, so where it is transparent the base comes through
        // unchanged.
        super(""
                + "  gl_FragColor = vec4(1.0 - (1.0 - base.rgb) * (1.0 - overlay.rgb * overlay.a), 1.0);\n", context, drawableRes);
    }
}
