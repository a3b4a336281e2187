/*
 * Snaps each pixel to the centre of its block, so every block shows a single sample; onPreDraw
 * gives the block size as 10 pixels in texture units.
 */
package com.ralsato.ghostlens.filters;

import android.opengl.GLES20;

/**
 * Pixelation: blocks of 10 by 10 pixels take the colour at their centre.
 */
public final class PixelationFilter extends Filter {
    public PixelationFilter() {
        super("precision mediump float;\n"
                + "varying highp vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "uniform vec2 block;\n"
                + "void main() {\n"
                + "  vec2 c = (floor(textureCoordinate / block) + 0.5) * block;\n"
                + "  gl_FragColor = texture2D(inputImageTexture, c);\n"
                + "}");
    }

    @Override
    protected void onPreDraw() {
        // Width 1000 gives block.x = 0.01, so coordinate 0.237 floors to block 23 and samples at
        // 0.235.
        GLES20.glUniform2f(location("block"), 10f / width, 10f / height);
    }
}
