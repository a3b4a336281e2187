/*
 * A full-screen effect layer at layer index 1 that draws with painter 7 over
 * FrameFilterUtil.clipQuad, with blending off and an opaque white color. It draws with
 * FilterConfig.IDENTITY whatever matrix is passed, negates rotation and turns pixel offsets into
 * normalized offsets. The static setEdgeSize changes the effect held by painter 7 itself, not a
 * field of one layer.
 */
package com.ralsato.ghostlens.render;

import com.ralsato.ghostlens.filters.Effect;
import com.ralsato.ghostlens.gl.FilterConfig;
import com.ralsato.ghostlens.gl.FilterRenderer;
import com.ralsato.ghostlens.gl.FrameFilterUtil;
import com.ralsato.ghostlens.gl.Painter;
import com.ralsato.ghostlens.render.Marker;

public final class EdgeShapeLayer extends EffectLayer {

    private Effect effect;

    public EdgeShapeLayer() {
        super(1, 7);
        this.transform.bounds = FrameFilterUtil.clipQuad;
        this.transform.blending = false;
        this.transform.setColor(1f, 1f, 1f, 1f);
        // Called last, so the animator wraps the params configured above; from here on rotate and
        // translate go to the animator instead of the params.
        this.initAnimator();
    }

    @Override
    public final int getContentType() {
        return 5;
    }

    @Override
    public final void draw(float[] transform) {
        super.draw(FilterConfig.IDENTITY);
    }

    @Override
    public final Marker rotate(float degrees) {
        return super.rotate(-degrees);
    }

    /**
     * Scaling has no effect on effects.
     */
    @Override
    public final Marker scale(float x, float y) {
        return this;
    }

    @Override
    public final Marker translate(float x, float y, float z) {
        // Pixel offsets become normalized units with x inverted: on a 1080x1920 screen, x = 540
        // gives -1 and y = 540 gives 0.5625.
        return super.translate(-2f * x / FilterConfig.getScreenWidth(),
                2f * y / FilterConfig.getScreenHeight(), z);
    }

    @Override
    public final long getTimestamp() {
        return 0;
    }

    @Override
    public final void release() {
        this.effect = null;
        super.release();
    }

    public static void setEdgeSize(int strength) {
        Painter painter = FilterRenderer.getPainter(7);
        Effect effect = painter.effect;
        // Zero or negative strength gives 0.01, the same as strength 1; strength 50 gives 0.5.
        if (strength <= 0) {
            effect.strength = 0.01f;
        } else {
            effect.strength = strength * 0.01f;
        }
    }
}
