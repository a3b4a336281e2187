/*
 * Clips an attached effect to this layer's rectangle inside the shared TouchableLayer rectangle.
 * The bounds become four fractional crop edges whenever the bounds, one edge or the effect change.
 * applyTransform hands those edges to GlState just before the effect draws. Touches go to the
 * RecordController, scrolls move the effect, and draw itself paints nothing.
 */
package com.ralsato.ghostlens.render;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.ralsato.ghostlens.controllers.RecordController;
import com.ralsato.ghostlens.gl.GlState;
import com.ralsato.ghostlens.gl.Painter;
import com.ralsato.ghostlens.util.Dimens;

public final class ClipSprite extends SpriteContainer implements Layoutable {
    /**
     * Copied into the effect's layerIndex when an effect is attached.
     */
    int blendValue = -1;
    /**
     * Crop fractions in the order left, bottom, right, top, filled by updateCropEdges.
     */
    private float[] cropEdges = new float[4];

    @Override
    public final int measure(int i) {
        return (int) Dimens.dpToPx(60);
    }

    ClipSprite() {
    }

    @Override
    public final TouchableLayer hitTest(int x, int y) {
        if (this.bounds == null || !this.bounds.contains(x, y)) {
            return null;
        }
        return this;
    }

    @Override
    public final void onScroll(float lastX1, float lastY1, float dx, float dy) {
        if (this.effect != null) {
            this.effect.translate(-dx, -dy, 0.0f);
        }
    }

    @Override
    public final void onTouch(RecordController controller, MotionEvent event) {
        if (controller != null) {
            controller.handleGesture(this, event);
        }
    }

    @Override
    public final void draw(Painter painter, float[] mtx) {
    }

    @Override
    public final void setEffect(EffectLayer effect) {
        super.setEffect(effect);
        if (effect != null) {
            effect.layerIndex = this.blendValue;
            // updateCropEdges reads bounds, so bounds must already be set when an effect is
            // attached.
            updateCropEdges();
        }
    }

    /**
     * An edge lying on the shared rectangle's edge gives 0; any other edge gives a fraction of the
     * shared width or height, with vertical edges measured up from the bottom. E.g. shared
     * 1000x2000 at the origin, bounds left 250, right 1000, top 500, bottom 1500 gives 0.25, 0.25,
     * 0, 0.75.
     */
    private void updateCropEdges() {
        Rect rect = TouchableLayer.sharedRect;
        this.cropEdges[0] = this.bounds.left == rect.left ? 0.0f : ((float) this.bounds.left) / ((float) rect.width());
        this.cropEdges[2] = this.bounds.right == rect.right ? 0.0f : ((float) this.bounds.right) / ((float) rect.width());
        this.cropEdges[1] = this.bounds.bottom == rect.bottom ? 0.0f : ((float) (rect.bottom - this.bounds.bottom)) / ((float) rect.height());
        this.cropEdges[3] = this.bounds.top == rect.top ? 0.0f : ((float) (rect.bottom - this.bounds.top)) / ((float) rect.height());
    }

    @Override
    public final void applyTransform(float[] pMatrix, RecordController recorder) {
        if (this.effect != null) {
            // Crop edges are set before the parent draws, so the draw uses this clip's region.
            GlState.setCropEdges(this.cropEdges);
            super.applyTransform(pMatrix, recorder);
        }
    }

    @Override
    public final void setSize(int direction, int pixels) {
        int delta = 0;
        // Directions 1, 2, 4 and 8 move the left, right, top and bottom edge; any other value
        // leaves delta 0, so nothing is recomputed.
        switch (direction) {
            case 1:
                delta = pixels - this.bounds.left;
                this.bounds.left = pixels;
                break;
            case 2:
                delta = pixels - this.bounds.right;
                this.bounds.right = pixels;
                break;
            case 4:
                delta = pixels - this.bounds.top;
                this.bounds.top = pixels;
                break;
            case 8:
                delta = pixels - this.bounds.bottom;
                this.bounds.bottom = pixels;
                break;
        }
        if (delta != 0) {
            updateCropEdges();
        }
    }

    @Override
    public final void setBounds(Rect r) {
        super.setBounds(r);
        updateCropEdges();
    }

    @Override
    public final LayoutInfo getLayoutInfo() {
        return new LayoutInfo(1, 1);
    }
}
