package com.ralsato.ghostlens.filters;

/**
 * Emboss: a 3x3 convolution that lights edges from the bottom right; flat areas keep their colour.
 */
public final class EmbossFilter extends NeighborFilter {
    public EmbossFilter() {
        // The weights sum to 1 (-2 - 1 - 1 + 1 + 1 + 1 + 2), so a flat area comes out unchanged.
        // Results are clamped to 0..1.
        super(HEADER + "void main() {\n"
                + "  vec3 c = -2.0 * texture2D(inputImageTexture, topLeftCoord).rgb\n"
                + "      - texture2D(inputImageTexture, topCoord).rgb - texture2D(inputImageTexture, leftCoord).rgb\n"
                + "      + texture2D(inputImageTexture, textureCoordinate).rgb\n"
                + "      + texture2D(inputImageTexture, rightCoord).rgb + texture2D(inputImageTexture, bottomCoord).rgb\n"
                + "      + 2.0 * texture2D(inputImageTexture, bottomRightCoord).rgb;\n"
                + "  gl_FragColor = vec4(clamp(c, 0.0, 1.0), 1.0);\n}");
    }
}
