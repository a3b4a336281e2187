/*
 * Tints each colour through colorShader: channels are scaled by 1.0, 0.92 and 0.8, then 0.15, 0.05
 * and 0.1 are added.
 */
package com.ralsato.ghostlens.filters;

import android.content.Context;

/**
 * Nashville: pink-warm tint with lifted blacks.
 */
public final class NashvilleFilter extends Filter {
    public NashvilleFilter(Context context) {
        super(colorShader(""
                + "  c = c * vec3(1.0, 0.92, 0.8) + vec3(0.15, 0.05, 0.1);\n"));
    }
}
