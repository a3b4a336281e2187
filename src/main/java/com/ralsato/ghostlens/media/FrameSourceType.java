package com.ralsato.ghostlens.media;

/**
 * Kind of frame, which picks the compose view: OVERLAP (EffectGestureView), SPLIT (CollageView),
 * SHAPE (ShapeEditView).
 */
public final class FrameSourceType {
    /**
     * OVERLAP is 0, so an int field never assigned reads as OVERLAP.
     */
    public static final int OVERLAP = 0;
    public static final int SPLIT = 1;
    public static final int SHAPE = 2;
}
