package com.ralsato.ghostlens.filters;

/**
 * White edges on black: grey scale, then the Sobel gradient magnitude.
 */
public final class SobelEdgeFilter extends FilterGroup {
    public SobelEdgeFilter() {
        addFilter(new GrayScaleFilter());
        // Edges of 1 or more show as full white. A sharp black-to-white step gives an edge of 4.
        addFilter(new NeighborFilter(NeighborFilter.HEADER + "void main() {\n" + NeighborFilter.SOBEL
                + "  gl_FragColor = vec4(vec3(edge), 1.0);\n}"));
    }
}
