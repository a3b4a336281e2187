package com.ralsato.ghostlens.filters;

import android.content.Context;

/**
 * Kelvin: a strong orange (low colour temperature) cast.
 */
public final class KelvinFilter extends Filter {
    public KelvinFilter(Context context) {
        // Red up 20% and blue down 30%, before the clamp to 0..1.
        super(colorShader(""
                + "  c = c * vec3(1.2, 1.0, 0.7) + vec3(0.05, 0.02, 0.0);\n"));
    }
}
