/*
 * Supplies a shared vertex shader and fragment snippets for shaders that read a 3x3 neighbourhood.
 * The vertex shader offsets each texture coordinate by one texel in x and y and passes on nine
 * varyings. onPreDraw sets that texel size from the filter's width and height before each draw.
 * Callers build a fragment shader from HEADER, a main() that pastes in SOBEL, and a line of their
 * own that writes gl_FragColor from edge.
 */
package com.ralsato.ghostlens.filters;

import android.opengl.GLES20;

/**
 * A filter whose fragment shader reads the 3x3 neighbourhood of each pixel: the vertex shader
 * hands it the eight neighbour coordinates, one texel apart.
 */
public class NeighborFilter extends Filter {
    /**
     * The neighbour coordinates are computed per vertex and interpolated, so the fragment shader
     * samples them directly without per-pixel offset math; top means one texel lower in y in
     * texture space.
     */
    private static final String VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "uniform float texelWidth;\n"
            + "uniform float texelHeight;\n"
            + "varying vec2 textureCoordinate;\n"
            + "varying vec2 leftCoord, rightCoord, topCoord, bottomCoord;\n"
            + "varying vec2 topLeftCoord, topRightCoord, bottomLeftCoord, bottomRightCoord;\n"
            + "void main() {\n"
            + "  gl_Position = position;\n"
            + "  vec2 dx = vec2(texelWidth, 0.0);\n"
            + "  vec2 dy = vec2(0.0, texelHeight);\n"
            + "  textureCoordinate = inputTextureCoordinate.xy;\n"
            + "  leftCoord = textureCoordinate - dx;\n"
            + "  rightCoord = textureCoordinate + dx;\n"
            + "  topCoord = textureCoordinate - dy;\n"
            + "  bottomCoord = textureCoordinate + dy;\n"
            + "  topLeftCoord = topCoord - dx;\n"
            + "  topRightCoord = topCoord + dx;\n"
            + "  bottomLeftCoord = bottomCoord - dx;\n"
            + "  bottomRightCoord = bottomCoord + dx;\n"
            + "}";
    /** Declarations for the fragment shader: the nine neighbour coordinates and l(p), the luma at p. */
    protected static final String HEADER = ""
            + "precision mediump float;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "varying vec2 textureCoordinate;\n"
            + "varying vec2 leftCoord, rightCoord, topCoord, bottomCoord;\n"
            + "varying vec2 topLeftCoord, topRightCoord, bottomLeftCoord, bottomRightCoord;\n"
            + "float l(vec2 p) { return dot(texture2D(inputImageTexture, p).rgb, vec3(0.299, 0.587, 0.114)); }\n";
    /** The Sobel gradient magnitude of the luma, as float edge. */
    protected static final String SOBEL = ""
            + "  float tl = l(topLeftCoord), t = l(topCoord), tr = l(topRightCoord);\n"
            + "  float le = l(leftCoord), r = l(rightCoord);\n"
            + "  float bl = l(bottomLeftCoord), b = l(bottomCoord), br = l(bottomRightCoord);\n"
            + "  float h = -tl - 2.0 * t - tr + bl + 2.0 * b + br;\n"
            + "  float v = -bl - 2.0 * le - tl + br + 2.0 * r + tr;\n"
            + "  float edge = length(vec2(h, v));\n";

    /**
     * The fragment shader may read any of the nine varyings declared by the vertex shader; HEADER
     * declares all of them.
     */
    public NeighborFilter(String fragmentShader) {
        super(VERTEX_SHADER, fragmentShader);
    }

    @Override
    protected void onPreDraw() {
        // One texel is 1/width of the 0..1 coordinate range: for example, width 720 gives about
        // 0.00139, so leftCoord lies that far left of textureCoordinate.
        GLES20.glUniform1f(location("texelWidth"), 1f / width);
        GLES20.glUniform1f(location("texelHeight"), 1f / height);
    }
}
