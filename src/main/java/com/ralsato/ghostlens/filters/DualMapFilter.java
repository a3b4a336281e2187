/*
 * Used by filters that supply a blowout texture and a curve map. The shader soft-lights the
 * blowout over the input at half strength, then passes each channel through its row of the map.
 * loadTextures puts the blowout at reference index 0 and the map at index 1, matching the sampler
 * names inputReferenceTexture0 and 1.
 */
package com.ralsato.ghostlens.filters;

import android.content.Context;

/**
 * The shared two-map shader: a blowout texture soft-lights the image, then each channel goes
 * through its curve in the map (red, green and blue rows at 1/6, 1/2 and 5/6 of its height).
 */
public class DualMapFilter extends MapFilter {
    /**
     * A blowout of 0.5 leaves the colour as it is. A blowout of 1 gives 2t minus t squared, so t =
     * 0.5 becomes 0.75 and, mixed half with the original, 0.625.
     */
    private static final String FRAGMENT_SHADER = ""
            + "precision lowp float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputReferenceTexture0;\n"
            + "uniform sampler2D inputReferenceTexture1;\n"
            + "void main() {\n"
            + "  vec3 texel = texture2D(inputImageTexture, textureCoordinate).rgb;\n"
            + "  vec3 blowout = texture2D(inputReferenceTexture0, textureCoordinate).rgb;\n"
            + "  texel = mix(texel, texel * (2.0 * blowout) + texel * texel * (1.0 - 2.0 * blowout), 0.5);\n"
            + "  texel.r = texture2D(inputReferenceTexture1, vec2(texel.r, 0.16666)).r;\n"
            + "  texel.g = texture2D(inputReferenceTexture1, vec2(texel.g, 0.5)).g;\n"
            + "  texel.b = texture2D(inputReferenceTexture1, vec2(texel.b, 0.83333)).b;\n"
            + "  gl_FragColor = vec4(texel, 1.0);\n"
            + "}";

    private final int blowoutRes;
    private final int mapRes;

    public DualMapFilter(Context context, int blowoutRes, int mapRes) {
        // Passes 2 to MapFilter, matching the two reference textures loaded in loadTextures.
        super(FRAGMENT_SHADER, context, 2);
        this.blowoutRes = blowoutRes;
        this.mapRes = mapRes;
    }

    /**
     * Final, so subclasses can't change the index order the shader's sampler names rely on.
     */
    @Override
    public final void loadTextures() {
        super.loadTextures();
        loadReferenceTexture(0, blowoutRes);
        loadReferenceTexture(1, mapRes);
    }
}
