package com.ralsato.ghostlens.filters;

/**
 * Maps dark to navy (0, 0, 0.5) and light to red (1, 0, 0) by luma.
 */
public final class FalseColorFilter extends Filter {
    public FalseColorFilter() {
        // lum 0.5 gives (0.5, 0, 0.25).
        super(colorShader(""
                + "  c = mix(vec3(0.0, 0.0, 0.5), vec3(1.0, 0.0, 0.0), lum);\n"));
    }
}
