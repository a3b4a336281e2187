/*
 * Renders each pixel grey at its luma, the same body as GrayScaleFilter.
 */
package com.ralsato.ghostlens.filters;

import android.content.Context;

/**
 * Inkwell: black and white.
 */
public final class InkwellFilter extends Filter {
    public InkwellFilter(Context context) {
        super(colorShader(""
                + "  c = vec3(lum);\n"));
    }
}
