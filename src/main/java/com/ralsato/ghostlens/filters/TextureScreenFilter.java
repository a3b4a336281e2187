package com.ralsato.ghostlens.filters;

import android.content.Context;

/**
 * Hard light with the texture as the base and the image as the light.
 */
public final class TextureScreenFilter extends TwoInputFilter {
    public TextureScreenFilter(Context context, int drawableRes) {
        super(""
                + "  vec3 lo = 2.0 * base.rgb * overlay.rgb;\n"
                + "  vec3 hi = 1.0 - 2.0 * (1.0 - base.rgb) * (1.0 - overlay.rgb);\n"
                + "  gl_FragColor = vec4(mix(lo, hi, step(0.5, base.rgb)), 1.0);\n", context, drawableRes);
    }
}
