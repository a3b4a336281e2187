/*
 * Base for drawable layers, each holding FilterParams built on the shared vertices and texture
 * coordinates, a program id that picks its painter, and an optional FilterItem animator. Once
 * initAnimator has run, rotate, scale, translate, setAlpha and reset act on the animator; before
 * that they change the params directly. draw fetches the painter for programId on every call and
 * passes it the layer's params with the caller's matrix. Subclasses override release to free their
 * resources; destroy calls it.
 */
package com.ralsato.ghostlens.render;

import com.ralsato.ghostlens.gl.FilterItem;
import com.ralsato.ghostlens.gl.FilterConfig;
import com.ralsato.ghostlens.gl.FilterParams;
import com.ralsato.ghostlens.gl.FilterRenderer;
import com.ralsato.ghostlens.gl.FrameFilterUtil;
import com.ralsato.ghostlens.gl.Painter;
import com.ralsato.ghostlens.render.Marker;

/**
 * Elements to be drawn by painter objects.
 */
public abstract class EffectLayer implements Marker {

    /**
     * Public and writable; VideoClip sets it to -1 when its init finds no video.
     */
    public int layerIndex;
    protected int programId;
    protected FilterItem animator = null;
    protected FilterParams transform;

    protected EffectLayer(int layerIndex, int programId) {
        this.layerIndex = layerIndex;
        this.programId = programId;
        this.transform =
                new FilterParams(FrameFilterUtil.vertices, FrameFilterUtil.texCoords);
        // New layers start at z = 20; reset puts z back to 0.
        this.transform.setPosition(0f, 0f, 20f);
    }

    public abstract int getContentType();

    /**
     * The animator takes precedence when present; the method returns this so calls can be chained.
     */
    public Marker rotate(float angle) {
        if (animator != null) {
            animator.rotate(angle);
        } else if (transform != null) {
            transform.setRotation(angle);
        }
        return this;
    }

    public Marker scale(float x, float y) {
        if (animator != null) {
            animator.scale(x, y);
        } else if (transform != null) {
            transform.scale(x, y);
        }
        return this;
    }

    public Marker translate(float x, float y, float z) {
        if (animator != null) {
            animator.translate(x, y);
        } else if (transform != null) {
            FilterParams.translate(transform, x, y, z);
        }
        return this;
    }

    /**
     * The parameter shadows the field: this.transform is the layer's params, the argument is the
     * caller's matrix. No painter registered for programId means nothing is drawn.
     */
    public void draw(float[] transform) {
        Painter painter = FilterRenderer.getPainter(this.programId);
        if (painter != null) {
            painter.draw(this.transform, transform);
        }
    }

    /**
     * Subclasses call this at the end of setup; without a transform no animator is made and the
     * layer keeps using the params directly.
     */
    protected final void initAnimator() {
        if (transform != null) {
            animator = new FilterItem(transform);
        }
    }

    public final void setAlpha(float a) {
        if (animator != null) {
            animator.setAlpha(a);
        } else if (transform != null) {
            transform.color[3] = a;
        }
    }

    public final FilterParams getTransform() {
        return this.transform;
    }

    /**
     * Always false for a layer without an animator; otherwise the result of the animator's update.
     */
    public final boolean advanceAnimation(float deltaTimeUs) {
        return animator != null && animator.update(deltaTimeUs);
    }

    public abstract long getTimestamp();

    /**
     * By default destroy releases the content.
     */
    public void destroy() {
        release();
    }

    public void init() {
        // Sizes the params to the current screen; subclasses that override init call this first.
        transform.resize(FilterConfig.getScreenWidth(), FilterConfig.getScreenHeight());
    }

    public void release() {
    }

    public final Marker reset() {
        if (animator != null) {
            animator.reset();
        } else if (transform != null) {
            FilterParams params = this.transform;
            if (params.hasInitialState()) {
                // restore the saved placement
                FilterParams.InitialState initial = params.initialState;
                // A saved placement restores the initial x, y and scale, but z and rotation go to
                // 0, and the saved scale is then set to 1.
                params.setPosition(initial.x, initial.y, 0f);
                params.setRotation(0f);
                params.scale(initial.scaleX, initial.scaleY);
                initial.scale = 1f;
            } else {
                // Without a saved placement the params return to identity: unit scale, no offset,
                // depth or angle.
                params.scaleX = 1f;
                params.scaleY = 1f;
                params.translateX = 0f;
                params.translateY = 0f;
                params.z = 0f;
                params.angle = 0f;
            }
            // Marks the params as changed after either branch.
            params.updated = true;
        }
        return this;
    }
}
