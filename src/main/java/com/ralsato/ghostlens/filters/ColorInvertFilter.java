/*
 * Subtracts each channel from 1, so a red of 0.2 becomes 0.8.
 */
package com.ralsato.ghostlens.filters;

/**
 * Inverts each channel.
 */
public final class ColorInvertFilter extends Filter {
    public ColorInvertFilter() {
        super(colorShader(""
                + "  c = 1.0 - c;\n"));
    }
}
