/*
 * Builds the Hefe look as a MapFilter fragment shader backed by five reference textures. The
 * shader first multiplies the image by the colour of reference texture 0 at the same pixel. It
 * then remaps each channel through reference texture 1. Finally it looks each channel up in
 * reference texture 3, using reference texture 4's colour at that pixel as x and the remapped
 * channel as y, with alpha forced to 1.
 */
package com.ralsato.ghostlens.filters;

import android.content.Context;

import com.ralsato.ghostlens.R;

public final class HefeFilter extends MapFilter {
    public HefeFilter(Context ctx) {
        // The three lookups into inputReferenceTexture1 sample at y = 0.16666, 0.5 and 0.83333,
        // the middles of the first, second and third thirds of that image. That map therefore
        // holds one horizontal strip each for red, green and blue, indexed by the channel value
        // along x.
        super(
            "precision lowp float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D inputReferenceTexture0;\n" +
            " uniform sampler2D inputReferenceTexture1;\n" +
            " uniform sampler2D inputReferenceTexture2;\n" +
            " uniform sampler2D inputReferenceTexture3;\n" +
            " uniform sampler2D inputReferenceTexture4;\n" +
            " void main() {\n" +
            "  vec3 texel = texture2D(inputImageTexture, textureCoordinate).rgb;\n" +
            "  vec3 edge = texture2D(inputReferenceTexture0, textureCoordinate).rgb;\n" +
            "  texel = texel * edge;\n" +
            "  texel = vec3(texture2D(inputReferenceTexture1, vec2(texel.r, .16666)).r,\n" +
            "               texture2D(inputReferenceTexture1, vec2(texel.g, .5)).g,\n" +
            "               texture2D(inputReferenceTexture1, vec2(texel.b, .83333)).b);\n" +
            "  vec3 luma = vec3(.30, .59, .11);\n" +
            "  vec3 gradSample = texture2D(inputReferenceTexture2, vec2(dot(luma, texel), .5)).rgb;\n" +
            "  vec3 final = vec3(texture2D(inputReferenceTexture3, vec2(gradSample.r, texel.r)).r,\n" +
            "                    texture2D(inputReferenceTexture3, vec2(gradSample.g, texel.g)).g,\n" +
            "                    texture2D(inputReferenceTexture3, vec2(gradSample.b, texel.b)).b);\n" +
            "  vec3 metal = texture2D(inputReferenceTexture4, textureCoordinate).rgb;\n" +
            "  vec3 metaled = vec3(texture2D(inputReferenceTexture3, vec2(metal.r, texel.r)).r,\n" +
            "                      texture2D(inputReferenceTexture3, vec2(metal.g, texel.g)).g,\n" +
            "                      texture2D(inputReferenceTexture3, vec2(metal.b, texel.b)).b);\n" +
            "  gl_FragColor = vec4(metaled, 1.0);\n" +
            "}", ctx, 5);
    }

    @Override
    public final void initialize() {
        // The base initialize runs first. The five loads then fill slots 0 to 4, matching the
        // count of 5 passed to the constructor and the samplers inputReferenceTexture0 to
        // inputReferenceTexture4 named in the shader.
        super.initialize();
        loadReferenceTexture(0, R.drawable.edge_burn);
        loadReferenceTexture(1, R.drawable.hefe_map);
        loadReferenceTexture(2, R.drawable.hefe_gradient_map);
        loadReferenceTexture(3, R.drawable.hefe_soft_light);
        loadReferenceTexture(4, R.drawable.hefe_metal);
    }

}
