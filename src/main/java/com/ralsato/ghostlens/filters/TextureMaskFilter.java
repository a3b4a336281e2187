package com.ralsato.ghostlens.filters;

import android.content.Context;

/**
 * The texture and the image mixed half and half.
 */
public final class TextureMaskFilter extends TwoInputFilter {
    public TextureMaskFilter(Context context, int drawableRes) {
        // Neither input's alpha is used; the result is always opaque.
        super(""
                + "  gl_FragColor = vec4(mix(base.rgb, overlay.rgb, 0.5), 1.0);\n", context, drawableRes);
    }
}
