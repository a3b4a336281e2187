package com.ralsato.ghostlens.render2;

import com.ralsato.ghostlens.filters.Animator;
import com.ralsato.ghostlens.filters.FilterConfig;
import com.ralsato.ghostlens.filters.FilterParams;
import com.ralsato.ghostlens.filters.FilterRenderer;
import com.ralsato.ghostlens.filters.FrameFilterUtil;
import com.ralsato.ghostlens.filters.Painter;
import com.ralsato.ghostlens.render.Marker;

/**
 * Elements to be drawn by painter objects.
 */
public abstract class BaseContent implements Marker {

    public int layerIndex;
    protected int programId;
    protected Animator animator = null;
    protected FilterParams transform;

    /**
     * Every content starts on the full range with a depth of 20 in its own transform.
     */
    BaseContent(int layerIndex, int programId) {
        this.layerIndex = layerIndex;
        this.programId = programId;
        this.transform =
                new FilterParams(FrameFilterUtil.FULL_RANGE, FrameFilterUtil.UNIT_RANGE);
        this.transform.translateWithDepth(0f, 0f, 20f);
    }

    public abstract int getContentType();

    /**
     * Once an animator exists it owns the transform, so moves go through it and do not change the
     * transform directly.
     */
    public Marker rotate(float angle) {
        if (animator != null) {
            animator.rotate(angle);
        } else if (transform != null) {
            FilterParams.rotate(transform, angle);
        }
        return this;
    }

    public Marker translate(float x, float y) {
        if (animator != null) {
            animator.translate(x, y);
        } else if (transform != null) {
            FilterParams.translate(transform, x, y);
        }
        return this;
    }

    /**
     * With an animator only x and y are forwarded and the depth z is dropped.
     */
    public Marker translateWithDepth(float x, float y, float z) {
        if (animator != null) {
            animator.translateBy(x, y);
        } else if (transform != null) {
            FilterParams.translateWithDepth(transform, x, y, z);
        }
        return this;
    }

    /**
     * The painter is looked up by program id on every draw. If no painter exists for that id,
     * nothing is drawn.
     */
    public void draw(float[] transform) {
        Painter painter = FilterRenderer.getPainter(this.programId);
        if (painter != null) {
            painter.draw(this.transform, transform);
        }
    }

    /**
     * Does nothing without a transform. After this, rotate, translate, setAlpha and reset go
     * through the animator.
     */
    final void initAnimator() {
        if (transform != null) {
            animator = new Animator(transform);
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
     * Returns false when there is no animator.
     */
    public final boolean advanceAnimation(float deltaTimeUs) {
        return animator != null && animator.advance(deltaTimeUs);
    }

    public abstract long getTimestamp();

    /**
     * By default a tick releases the content.
     */
    public void tick() {
        release();
    }

    public void resize() {
        transform.setViewport(FilterConfig.getWidth(), FilterConfig.getHeight());
    }

    public void release() {
    }

    /**
     * Without a saved initial state, the transform goes back to unit scale, the origin and no
     * rotation. In both cases it is marked unchanged.
     */
    public final Marker reset() {
        if (animator != null) {
            animator.reset();
        } else if (transform != null) {
            FilterParams params = this.transform;
            if (params.hasInitialState()) {
                // restore the saved placement
                FilterParams.InitialState initial = params.initialState;
                params.translateWithDepth(initial.x, initial.y, 0f);
                params.setRotation(0f);
                params.translate(initial.scaleX, initial.scaleY);
                initial.scale = 1f;
            } else {
                params.scaleX = 1f;
                params.scaleY = 1f;
                params.x = 0f;
                params.y = 0f;
                params.z = 0f;
                params.rotation = 0f;
            }
            params.changed = false;
        }
        return this;
    }
}
