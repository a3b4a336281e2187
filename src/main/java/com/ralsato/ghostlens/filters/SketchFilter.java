package com.ralsato.ghostlens.filters;

/**
 * A pencil sketch: grey scale, then dark strokes where the Sobel edges are (white paper elsewhere).
 */
public final class SketchFilter extends FilterGroup {
    public SketchFilter() {
        // Grey scale runs first, so the edge pass works on grey. Edges of 1 or more give black
        // strokes.
        addFilter(new GrayScaleFilter());
        addFilter(new NeighborFilter(NeighborFilter.HEADER + "void main() {\n" + NeighborFilter.SOBEL
                + "  gl_FragColor = vec4(vec3(1.0 - edge), 1.0);\n}"));
    }
}
