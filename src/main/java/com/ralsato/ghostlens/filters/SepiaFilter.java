package com.ralsato.ghostlens.filters;

import android.opengl.GLES20;

/**
 * Multiplies each colour by a 4x4 colour matrix, given row by row (output = matrix x rgba).
 */
public final class SepiaFilter extends Filter {
    private final float[] colorMatrix;

    public SepiaFilter(float[] colorMatrix) {
        // Alpha also goes through the matrix. The fourth row must give it back, for example 0, 0,
        // 0, 1, to keep the output opaque.
        super("precision mediump float;\n"
                + "varying highp vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "uniform mat4 colorMatrix;\n"
                + "void main() {\n"
                + "  gl_FragColor = clamp(texture2D(inputImageTexture, textureCoordinate) * colorMatrix, 0.0, 1.0);\n"
                + "}");
        // The array itself is kept and read on every draw, so it needs 16 floats. Later changes to
        // it show on the next frame.
        this.colorMatrix = colorMatrix;
    }

    /** Loaded as GL's column-major mat4, the rows become columns, so rgba * matrix applies the rows. */
    @Override
    protected void onPreDraw() {
        GLES20.glUniformMatrix4fv(location("colorMatrix"), 1, false, colorMatrix, 0);
    }
}
