/*
 * Draws a mask bitmap as a textured clip whose edges can be softened. The constructor uploads the
 * mask and scales the clip by the screen's aspect. init() then sets up the blur filter and a
 * one-target framebuffer, and refresh() renders the blurred mask into that framebuffer and points
 * the clip's transform at the result. hitTest() maps a point into the clip's local space and
 * accepts it only where the mask is clearly opaque. release() frees the blur and framebuffer so a
 * later init() rebuilds them.
 */
package com.ralsato.ghostlens.render;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.ralsato.ghostlens.gl.FilterConfig;
import com.ralsato.ghostlens.gl.FilterParams;
import com.ralsato.ghostlens.gl.FrameFilterUtil;
import com.ralsato.ghostlens.gl.Framebuffer;
import com.ralsato.ghostlens.render.content.TextureClip;
import com.ralsato.ghostlens.filters.BlurFilter;
import com.google.firebase.crash.FirebaseCrash;

/**
 * Represents outline of objects.
 */
public final class BitmapLayer extends TextureClip {

    private final String tag = "ShapeContent";
    public BlurFilter blurFilter;
    private Framebuffer frameBuffer;
    Bitmap mask;

    public BitmapLayer(int imageSmoothness, Bitmap mask) {
        super(1, 1, 0);
        this.mask = mask;

        this.blurFilter = new BlurFilter(imageSmoothness, 24);

        // Uploading here needs a current GL context, as does init().
        texture.load(mask);
        // Example: on a 1080×1920 screen, height is scaled by 0.5625.
        scale(1f, FilterConfig.getScreenWidth() / (float) FilterConfig.getScreenHeight());
        initAnimator();
    }

    @Override
    public final int getContentType() {
        return 3;
    }

    public final void setEdgeSize(int blurRadius) {
        if (blurFilter == null) {
            return;
        }
        // Clamps the radius to 1..maxRadius; the kernel is recomputed only when the clamped value
        // differs from the current one.
        if (blurRadius <= 0) {
            blurRadius = 1;
        } else if (blurFilter.maxRadius < blurRadius) {
            blurRadius = blurFilter.maxRadius;
        }
        if (blurFilter.radius != blurRadius) {
            blurFilter.radius = blurRadius;
            blurFilter.kernel = BlurFilter.computeKernel(blurRadius);
            blurFilter.setKernel(blurFilter.kernel, blurRadius);
        }
    }

    public final boolean hitTest(float x, float y) {
        boolean hit = false;
        FilterParams params = this.transform;
        Bitmap mask = this.mask;
        // A single scratch array: the input point in 0–3, the transformed point in 4–7 and the
        // inverse model matrix in 8–23.
        float[] vector4 = new float[24];
        Matrix.invertM(vector4, 8, params.getModelMatrix(), 0);
        vector4[0] = x;
        vector4[1] = y;
        vector4[2] = 0f;
        vector4[3] = 1f;
        // Maps the point into local space; only x (index 4) and y (index 5) are used afterwards.
        Matrix.multiplyMV(vector4, 4, vector4, 8, vector4, 0);
        if (params.bounds.contains(vector4[4]) && params.bounds.contains(vector4[5])) {
            // Example: local (0.5, 0.25) on a 200×400 mask gives row 100 and col 100.
            int row = (int) (vector4[4] * mask.getWidth());
            int col = (int) (vector4[5] * mask.getHeight());
            // bounds.contains includes the maximum, so a local coordinate of exactly 1.0 gives an
            // index equal to the size, which this check rejects.
            if (row >= 0 && row < mask.getWidth() && col >= 0 && col < mask.getHeight()
                    && Color.alpha(mask.getPixel(row, col)) > 80) {
                hit = true;
            }
        }
        return hit;
    }

    @Override
    public final void init() {
        super.init();

        // If the blur filter cannot be sized or initialised, it is released and dropped. refresh
        // then does nothing and the unblurred texture stays in use.
        if (blurFilter != null) {
            try {
                blurFilter.setSize(this.getWidth(), this.getHeight());
                blurFilter.init();
            } catch (RuntimeException e) {
                FirebaseCrash.logcat(android.util.Log.ERROR, "ShapeContent", "Init blur filter failed!");
                FirebaseCrash.report(e);
                try {
                    blurFilter.release();
                } catch (RuntimeException e2) {
                    FirebaseCrash.logcat(android.util.Log.ERROR, "ShapeContent", "Release blur filter failed!");
                    FirebaseCrash.report(e2);
                }
                this.blurFilter = null;
            }
        }

        // The framebuffer is made only once, so init() can run again; the blur filter is still
        // resized and re-initialised each time.
        if (this.frameBuffer != null) {
            return;
        }

        // One target at the clip's size with no depth buffer.
        this.frameBuffer = new Framebuffer(1, this.getWidth(), this.getHeight(), false);
        this.frameBuffer.create();
        FilterConfig.trace("new GlesFrameBuffer");
        refresh();
    }

    @Override
    public final void release() {
        if (this.blurFilter != null) {
            this.blurFilter.release();
        }
        if (frameBuffer != null) {
            frameBuffer.release();
        }
        // Dropping the reference lets a later init() create a fresh framebuffer.
        frameBuffer = null;
        super.release();
    }

    public final void refresh() {
        if (this.blurFilter != null) {
            // Binding also sets the viewport to the framebuffer's size.
            this.frameBuffer.bind();
            // Blending is off while blurring, so the result replaces the framebuffer's old
            // contents instead of blending over them.
            GLES20.glDisable(GLES20.GL_BLEND);
            FilterConfig.trace("GlesFrameBuffer.realize");
            this.blurFilter.draw(
                    this.frameBuffer, this.getTextureId(), FrameFilterUtil.clipQuad.data,
                    FrameFilterUtil.texCoords.data,
                    new Runnable() {
                        @Override
                        public final void run() {
                            // Turns blending back on with ONE/ZERO for colour and alpha, so the
                            // source still replaces the destination.
                            GLES20.glEnable(GLES20.GL_BLEND);
                            GLES20.glBlendFuncSeparate(
                                    GLES20.GL_ONE, GLES20.GL_ZERO, GLES20.GL_ONE, GLES20.GL_ZERO);
                        }
                    });
            FilterConfig.trace("GlesGaussianBlurFilter.draw");
            // From here the clip draws the blurred texture instead of the raw mask.
            this.transform.textureId = this.frameBuffer.getTextureId();
            // Returns rendering to the default framebuffer; the viewport stays at the
            // framebuffer's size.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }
}
