/*
 * Takes the per-channel maximum over the pixel and its eight neighbours, so light areas grow by
 * one texel and dark specks vanish. The neighbour coordinates come from NeighborFilter's HEADER,
 * and t is a helper that fetches a sample's rgb.
 */
package com.ralsato.ghostlens.filters;

/**
 * Dilation: each pixel takes the brightest colour of its 3x3 neighbourhood.
 */
public final class DilationFilter extends NeighborFilter {
    public DilationFilter() {
        super(HEADER + "vec3 t(vec2 p) { return texture2D(inputImageTexture, p).rgb; }\n"
                + "void main() {\n"
                + "  vec3 c = max(max(t(textureCoordinate), max(t(leftCoord), t(rightCoord))),\n"
                + "      max(max(t(topCoord), t(bottomCoord)), max(max(t(topLeftCoord), t(topRightCoord)),\n"
                + "      max(t(bottomLeftCoord), t(bottomRightCoord)))));\n"
                + "  gl_FragColor = vec4(c, 1.0);\n}");
    }
}
