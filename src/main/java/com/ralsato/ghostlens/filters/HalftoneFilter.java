/*
 * Splits the image into cells that are 0.01 texture units wide and reads the luma at each cell's
 * centre. Inside a disc of radius half a cell times one minus that luma, it paints black, and
 * white elsewhere. Black gives a full disc, while white gives radius 0, and step then returns 1
 * everywhere.
 */
package com.ralsato.ghostlens.filters;

import android.opengl.GLES20;

/**
 * Halftone: black dots on white in a grid 1% of the width apart, each as large as its cell is
 * dark.
 */
public final class HalftoneFilter extends Filter {
    public HalftoneFilter() {
        super("precision mediump float;\n"
                + "varying highp vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "uniform float aspectRatio;\n"
                + "void main() {\n"
                + "  float cell = 0.01;\n"
                + "  vec2 scale = vec2(1.0, aspectRatio);\n"
                + "  vec2 centre = (floor(textureCoordinate / (cell * scale)) + 0.5) * cell * scale;\n"
                + "  float lum = dot(texture2D(inputImageTexture, centre).rgb, vec3(0.299, 0.587, 0.114));\n"
                + "  float d = distance(textureCoordinate / scale, centre / scale);\n"
                + "  float radius = cell * 0.5 * (1.0 - lum);\n"
                + "  gl_FragColor = vec4(vec3(step(radius, d)), 1.0);\n"
                + "}");
    }

    @Override
    protected void onPreDraw() {
        // Stretching the cell height by width over height makes cells square in pixels. At
        // 1080x1920 the ratio is 0.5625, so each cell is 10.8 pixels each way.
        GLES20.glUniform1f(location("aspectRatio"), (float) width / height);
    }
}
