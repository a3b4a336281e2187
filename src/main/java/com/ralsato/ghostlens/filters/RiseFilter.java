/*
 * Mixes 80% of a warmed, lifted colour with 20% of the original, so black becomes 0.048 in every
 * channel.
 */
package com.ralsato.ghostlens.filters;

import android.content.Context;

/**
 * Rise: a warm, lifted glow.
 */
public final class RiseFilter extends Filter {
    public RiseFilter(Context context) {
        super(colorShader(""
                + "  c = mix(c, c * vec3(1.08, 1.02, 0.9) + 0.06, 0.8);\n"));
    }
}
