/*
 * Keeps 70% of the colour over luma, then stretches contrast 1.3 times about 0.5, so a grey of 0.8
 * becomes 0.89.
 */
package com.ralsato.ghostlens.filters;

import android.content.Context;

/**
 * Brannan: low saturation, high contrast.
 */
public final class BrannanFilter extends Filter {
    public BrannanFilter(Context context) {
        super(colorShader(""
                + "  c = mix(vec3(lum), c, 0.7);\n"
                + "  c = (c - 0.5) * 1.3 + 0.5;\n"));
    }
}
