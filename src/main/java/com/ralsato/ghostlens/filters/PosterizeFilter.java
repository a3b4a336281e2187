/*
 * Rounds each channel to the nearest tenth through colorShader, so 0.46 becomes 0.5.
 */
package com.ralsato.ghostlens.filters;

/**
 * Ten levels per channel.
 */
public final class PosterizeFilter extends Filter {
    public PosterizeFilter() {
        super(colorShader(""
                + "  c = floor(c * 10.0 + 0.5) / 10.0;\n"));
    }
}
