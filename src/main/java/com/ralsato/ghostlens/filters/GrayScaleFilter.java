/*
 * Replaces each pixel with colorShader's luma, weighting red, green and blue 0.299, 0.587 and
 * 0.114.
 */
package com.ralsato.ghostlens.filters;

/**
 * Luma only.
 */
public final class GrayScaleFilter extends Filter {
    public GrayScaleFilter() {
        super(colorShader(""
                + "  c = vec3(lum);\n"));
    }
}
