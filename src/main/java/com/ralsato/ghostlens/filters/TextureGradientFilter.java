package com.ralsato.ghostlens.filters;

import android.content.Context;

/**
 * Colour burn with the texture as the base, burnt by the image.
 */
public final class TextureGradientFilter extends TwoInputFilter {
    public TextureGradientFilter(Context context, int drawableRes) {
        super(""
                + "  gl_FragColor = vec4(clamp(1.0 - (1.0 - overlay.rgb) / max(base.rgb, 0.001), 0.0, 1.0), 1.0);\n", context, drawableRes);
    }
}
