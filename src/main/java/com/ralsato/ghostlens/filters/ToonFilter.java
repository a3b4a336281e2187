package com.ralsato.ghostlens.filters;

/**
 * A cartoon: colours cut to 10 levels, black outlines where the Sobel edge passes 0.2.
 */
public final class ToonFilter extends NeighborFilter {
    public ToonFilter() {
        // Rounds as PosterizeFilter does. Any pixel whose edge is 0.2 or more turns black, giving
        // the outlines.
        super(HEADER + "void main() {\n" + SOBEL
                + "  vec3 c = floor(texture2D(inputImageTexture, textureCoordinate).rgb * 10.0 + 0.5) / 10.0;\n"
                + "  gl_FragColor = vec4(c * (1.0 - step(0.2, edge)), 1.0);\n}");
    }
}
