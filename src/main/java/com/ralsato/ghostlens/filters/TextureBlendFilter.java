package com.ralsato.ghostlens.filters;

import android.content.Context;

/**
 * Overlay blend: the texture darkens the image's shadows and lightens its highlights.
 */
public final class TextureBlendFilter extends TwoInputFilter {
    public TextureBlendFilter(Context context, int drawableRes) {
        super(""
                + "  vec3 lo = 2.0 * base.rgb * overlay.rgb;\n"
                + "  vec3 hi = 1.0 - 2.0 * (1.0 - base.rgb) * (1.0 - overlay.rgb);\n"
                + "  gl_FragColor = vec4(mix(base.rgb, mix(lo, hi, step(0.5, base.rgb)), overlay.a), 1.0);\n", context, drawableRes);
    }
}
