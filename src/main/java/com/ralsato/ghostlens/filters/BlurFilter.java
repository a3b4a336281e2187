/*
 * Blurs the input with a separable Gaussian: render draws horizontally into a private framebuffer,
 * then vertically from that texture into the caller's target. The shader's weight array is sized
 * from maxRadius, and its loop runs to maxRadius but skips offsets above radius, because GLSL ES
 * loops need constant bounds. initialize should follow setSize, since the intermediate target
 * takes the width and height held at that moment.
 */
package com.ralsato.ghostlens.filters;

import android.opengl.GLES20;

import com.ralsato.ghostlens.gl.Framebuffer;

import java.nio.FloatBuffer;

/**
 * Gaussian blur in two passes, across then down, through a target of its own.
 */
public class BlurFilter extends Filter {
    public int radius;
    public final int maxRadius;
    /** Weights of offsets 0..radius; the centre once plus each other weight twice sum to 1. */
    public float[] kernel;
    private Framebuffer across;
    private float stepX;
    private float stepY;

    public BlurFilter(int radius, int maxRadius) {
        super("precision mediump float;\n"
                + "varying highp vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "uniform float weights[" + (maxRadius + 1) + "];\n"
                + "uniform int radius;\n"
                + "uniform vec2 step;\n"
                + "void main() {\n"
                + "  vec4 c = texture2D(inputImageTexture, textureCoordinate) * weights[0];\n"
                + "  for (int i = 1; i <= " + maxRadius + "; i++) {\n"
                + "    if (i <= radius) {\n"
                + "      c += texture2D(inputImageTexture, textureCoordinate + step * float(i)) * weights[i];\n"
                + "      c += texture2D(inputImageTexture, textureCoordinate - step * float(i)) * weights[i];\n"
                + "    }\n"
                + "  }\n"
                + "  gl_FragColor = c;\n"
                + "}");
        this.maxRadius = maxRadius;
        setKernel(computeKernel(radius), radius);
    }

    /** Gaussian weights for offsets 0..radius with sigma radius / 2. */
    public static float[] computeKernel(int radius) {
        // The 0.5 floor keeps radius 0 from dividing by zero, giving the single weight 1. With
        // radius 2, sigma is 1, the raw weights are 1, 0.6065 and 0.1353, the sum is 2.4837, and
        // the normalised weights are 0.4026, 0.2442 and 0.0545.
        float sigma = Math.max(radius / 2f, 0.5f);
        float[] weights = new float[radius + 1];
        float sum = 0f;
        for (int i = 0; i <= radius; i++) {
            weights[i] = (float) Math.exp(-(i * i) / (2f * sigma * sigma));
            sum += i == 0 ? weights[i] : 2f * weights[i];
        }
        for (int i = 0; i <= radius; i++) {
            weights[i] /= sum;
        }
        return weights;
    }

    public void setKernel(float[] kernel, int radius) {
        this.kernel = kernel;
        this.radius = radius;
    }

    @Override
    public void initialize() {
        super.initialize();
        across = new Framebuffer(1, width, height, false);
        across.create();
    }

    @Override
    public void render(Framebuffer fb, int tex, FloatBuffer cube, FloatBuffer uv, Runnable callback) {
        // A step of one texel along x samples neighbours across the row.
        stepX = 1f / width;
        stepY = 0f;
        // The first pass gets no callback, so the caller's callback runs once, after the final
        // pass.
        super.render(across, tex, cube, uv, null);
        stepX = 0f;
        stepY = 1f / height;
        // The second pass reads the horizontally blurred texture and steps one texel in y.
        super.render(fb, across.getTextureId(), cube, uv, callback);
    }

    @Override
    protected void onPreDraw() {
        GLES20.glUniform1fv(location("weights"), kernel.length, kernel, 0);
        GLES20.glUniform1i(location("radius"), radius);
        GLES20.glUniform2f(location("step"), stepX, stepY);
    }

    @Override
    public void destroy() {
        if (across != null) {
            across.release();
            across = null;
        }
        super.destroy();
    }
}
