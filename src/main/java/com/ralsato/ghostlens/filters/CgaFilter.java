package com.ralsato.ghostlens.filters;

/**
 * The CGA palette: each colour becomes the nearest of black, cyan, magenta and white.
 */
public final class CgaFilter extends Filter {
    public CgaFilter() {
        // On a tie the earlier palette entry stays, since only a strictly smaller distance
        // replaces the best.
        super(colorShader(""
                + "  vec3 p[4];\n"
                + "  p[0] = vec3(0.0); p[1] = vec3(0.0, 1.0, 1.0); p[2] = vec3(1.0, 0.0, 1.0); p[3] = vec3(1.0);\n"
                + "  vec3 best = p[0];\n"
                + "  for (int i = 1; i < 4; i++) {\n"
                + "    if (distance(c, p[i]) < distance(c, best)) best = p[i];\n"
                + "  }\n"
                + "  c = best;\n"));
    }
}
