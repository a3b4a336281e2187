package com.ralsato.ghostlens.filters;

import android.content.Context;

/**
 * The texture multiplies the image, by its own alpha.
 */
public final class TextureOverlayFilter extends TwoInputFilter {
    public TextureOverlayFilter(Context context, int drawableRes) {
        // Overlay alpha 0 leaves the image, and 1 gives the full multiply. A white drawable leaves
        // the image unchanged either way.
        super(""
                + "  gl_FragColor = vec4(mix(base.rgb, base.rgb * overlay.rgb, overlay.a), 1.0);\n", context, drawableRes);
    }
}
