/*
 * Colour-grades an image on the GPU with two lookups per channel. Red, green and blue are each
 * first remapped through a fixed row of the first reference map. Each is then looked up again in
 * the second map, with the pixel's squared distance from the centre as x and the remapped value as
 * y. The Java side only supplies the shader and binds the two maps once the base loading has run.
 */
package com.ralsato.ghostlens.filters;

import android.content.Context;

import com.ralsato.ghostlens.R;

/**
 * Lomo processing:
 * Maps each color channel through the curve in lomo_map, then darkens the
 * image towards the edges using vignette_map, looked up by the squared
 * distance from the centre.
 */
public final class LomoVignetteFilter extends MapFilter {

    public LomoVignetteFilter(Context context) {
        super(FRAGMENT_SHADER, context, 2);
    }

    /**
     * tc maps texture coordinates from 0..1 to -1..1, so d is 0 at the centre and 1 at the middle
     * of each edge, for example (1, 0.5) gives tc (1, 0). It is 2 at the corners.
     */
    private static final String FRAGMENT_SHADER = "" +
            "precision lowp float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            " uniform sampler2D inputReferenceTexture0;\n" +
            " uniform sampler2D inputReferenceTexture1;\n" +
            " void main() {\n" +
            "  vec3 texel = texture2D(inputImageTexture, textureCoordinate).rgb;\n" +
            "  texel.r = texture2D(inputReferenceTexture0, vec2(texel.r, 0.16666)).r;\n" +
            "  texel.g = texture2D(inputReferenceTexture0, vec2(texel.g, 0.5)).g;\n" +
            "  texel.b = texture2D(inputReferenceTexture0, vec2(texel.b, 0.83333)).b;\n" +
            "  vec2 tc = (2.0 * textureCoordinate) - 1.0;\n" +
            "  float d = dot(tc, tc);\n" +
            "  vec2 lookup = vec2(d, texel.r);\n" +
            "  texel.r = texture2D(inputReferenceTexture1, vec2(d, texel.r)).r;\n" +
            "  texel.g = texture2D(inputReferenceTexture1, vec2(d, texel.g)).g;\n" +
            "  texel.b = texture2D(inputReferenceTexture1, vec2(d, texel.b)).b;\n" +
            "  gl_FragColor = vec4(texel, 1.0);\n" +
            "}";

    @Override
    public final void loadTextures() {
        // The base class's loading runs first; slots 0 and 1 line up with the shader's names
        // inputReferenceTexture0 and inputReferenceTexture1.
        super.loadTextures();
        loadReferenceTexture(0, R.drawable.lomo_map);
        loadReferenceTexture(1, R.drawable.vignette_map);
    }
}
