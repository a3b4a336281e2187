/*
 * Keeps a stack of clips, each wrapping one EffectLayer, and draws them with GL blending: the
 * bottom clip one way and the rest alpha-blended on top. Rotate, scale and scroll gestures arrive
 * from the detectors and are offered to opController first. If it does not consume them, a
 * runnable is queued through queueEvent to change the topmost clip's effect. handleTap rebuilds
 * the stack from an effect's name, and onDown gates touches until every clip has loaded.
 */
package com.ralsato.ghostlens.render;

import android.content.Context;
import android.opengl.GLES20;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.ralsato.ghostlens.gl.FilterParams;
import com.ralsato.ghostlens.media.Effect;
import com.ralsato.ghostlens.widget.gesture.RotationGestureDetector;

import java.util.Iterator;

/**
 * Stacks effect layers and routes touch gestures to the topmost one
 */
public final class EffectGestureView extends BaseComposeView {

    public EffectGestureView(Context context, String shader) {
        super(context, shader, 5);
        gestureDetector = new GestureDetector(getContext(), new TouchListener());
        scaleDetector = new ScaleGestureDetector(getContext(),
                new ScaleListener());
        touchHandler = new RotationGestureDetector(getContext(),
                new RotateListener());
        // Each clip added later takes its alpha from this controller's value2, and handleTap adds
        // a keyframe to it.
        blendController = new KeyframeFloat(0.5f);
    }

    private int createOverlap01() {
        return 1;
    }

    private int createOverlap02() {
        return 2;
    }

    private int createOverlap03() {
        return 3;
    }

    @Override
    protected final void addClipInternal(boolean animation, EffectLayer effect) {
        // The new clip is sized to the current clipRect and appended, so it becomes the topmost
        // layer that gestures act on.
        SpriteContainer frameSprite = new SpriteContainer();
        frameSprite.setEffect(effect);
        frameSprite.setBounds(clipRect);
        FilterParams photoParams = effect.getTransform();
        float f = blendController.value2;
        // The alpha is read once, when the clip is added.
        photoParams.color[3] = f;
        clips.add(frameSprite);
    }

    @Override
    public final boolean handleTap(Effect effect) {
        // A null effect leaves the stack untouched; any other effect clears it first, so a failed
        // creation leaves an empty stack and a totalCount of 0.
        if (effect == null) {
            return false;
        } else {
            clips.clear();
            totalCount = 0;
            Object created = invokeCreate(effect.name);
            if (created == null) {
                return false;
            } else {
                // The result must be an Integer, or the cast throws ClassCastException.
                totalCount = ((Integer) created).intValue();
                if (1 == totalCount) {
                    blendController.addKeyframe(1.0f);
                }
                return true;
            }
        }
    }

    private final class RotateListener extends RotationGestureDetector.RotationListener {
        private RotateListener() {
        }

        @Override
        public final boolean onRotate(RotationGestureDetector detector) {
            boolean handled = true;
            // The rotation is captured in a final local because the runnable reads it later, after
            // the detector may have moved on.
            final float rotation = detector.getRotation();
            // opController's onScale receives the rotation angle; if it returns true, the clips
            // are not rotated.
            if (opController != null && opController.onScale(rotation))
                return handled;
            else if (clips.isEmpty()) {
                handled = false;
            } else {
                queueEvent(new Runnable() {
                    public final void run() {
                        // The stack is checked again because it may have been cleared, for example
                        // by handleTap, between queueing and running.
                        if (!clips.isEmpty()) {
                            EffectLayer layer = clips.get(clips.size() - 1).effect;
                            if (layer != null) {
                                layer.rotate(rotation);
                                return;
                            }
                        }
                    }
                });
            }
            return handled;
        }
    }

    private final class ScaleListener extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {
        private ScaleListener() {
        }

        @Override
        public final boolean onScale(ScaleGestureDetector detector) {
            boolean handled = true;
            final float scaleFactor = detector.getScaleFactor();
            // opController's onFling receives the scale factor; when it consumes the gesture, no
            // clip is scaled.
            if (opController != null && opController.onFling(scaleFactor))
                return handled;
            else if (clips.isEmpty()) {
                handled = false;
            } else {
                queueEvent(new Runnable() {
                    public final void run() {
                        if (!clips.isEmpty()) {
                            EffectLayer layer = clips.get(clips.size() - 1).effect;
                            if (layer != null) {
                                // The same factor goes to both axes, so the topmost effect scales
                                // uniformly.
                                layer.scale(scaleFactor, scaleFactor);
                                return;
                            }
                        }
                    }
                });
            }
            return handled;
        }
    }

    @Override
    public final void onPrepare() {
        if (!clips.isEmpty()) {
            GLES20.glEnable(GLES20.GL_BLEND);
            // The bottom clip replaces the destination: colour becomes src * srcAlpha, and alpha
            // becomes srcAlpha squared. For example, white at alpha 0.5 writes colour 0.5 and
            // alpha 0.25.
            GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ZERO, GLES20.GL_SRC_ALPHA, GLES20.GL_ZERO);
            clips.get(0).applyTransform(projectionMatrix, opController);
            if (1 < clips.size()) {
                // Upper clips use ordinary over-blending for colour, while alpha is still written
                // as srcAlpha squared. Blending is left enabled afterwards.
                GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_SRC_ALPHA, GLES20.GL_ZERO);
                int i;
                for (i = 1; i < clips.size(); i++)
                    clips.get(i).applyTransform(projectionMatrix, opController);

            }
        }
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        for (Iterator iterator = clips.iterator(); iterator.hasNext();) {
            SpriteContainer framelayer = (SpriteContainer) iterator.next();
            // The base class handles the resize first; each clip then gets clipRect again.
            framelayer.setBounds(clipRect);
        }

    }

    private final class TouchListener extends
            GestureDetector.SimpleOnGestureListener {
        private TouchListener() {
        }

        @Override
        public final boolean onDown(MotionEvent event) {
            boolean handled;
            // Until every clip has loaded, touches are consumed with touchMode 1 and reach no
            // controller.
            if (!allClipsLoaded()) {
                touchMode = 1;
                handled = true;
            } else {
                if (opController == null) {
                    touchMode = 0;
                } else {
                    touchMode = opController.handleTouch(event);
                }
                // A mode of 8 from handleTouch makes onDown return false. A mode of 0 becomes 2 (0
                // | 2), so touchMode 0 never survives this branch.
                if (8 == touchMode) {
                    handled = false;
                } else {
                    if (touchMode == 0) {
                        touchMode |= 2;
                    }
                    handled = true;
                }
            }
            return handled;
        }

        @Override
        public final boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX,
                                      final float distanceY) {
            boolean handled;
            if (opController != null && opController.onScroll(distanceX, distanceY))
                handled = true;
            else if (clips.isEmpty()) {
                handled = false;
            } else {
                queueEvent(new Runnable() {
                    public final void run() {
                        if (!clips.isEmpty()) {
                            EffectLayer layer = clips.get(clips.size() - 1).effect;
                            if (layer != null) {
                                // GestureDetector reports distances as previous minus current
                                // position, so negating them moves the layer in the finger's
                                // direction. A 10 px drag right gives distanceX -10 and a
                                // translation of +10.
                                layer.translate(-distanceX, -distanceY, 0.0F);
                                return;
                            }
                        }
                    }
                });
                handled = true;
            }
            return handled;
        }

        @Override
        public final boolean onSingleTapConfirmed(MotionEvent event) {
            boolean handled = true;
            // The x position is truncated to an int. When updateSquareOffset returns false, the
            // tap goes to opController, and the tap always counts as handled.
            int i = (int) event.getX();
            if (!updateSquareOffset(i))
                opController.handleGesture(null, event);
            return handled;
        }
    }

    @Override
    public final void drawOverlay() {
        GLES20.glEnable(GLES20.GL_BLEND);
        // With several clips the first is copied in as is and the rest blended on top; a single
        // clip is blended directly. An empty stack draws only the sprites.
        if (1 < clips.size()) {
            // The bottom clip's colour is copied unchanged, while its alpha is added to whatever
            // alpha the destination already holds.
            GLES20.glBlendFuncSeparate(GLES20.GL_ONE, GLES20.GL_ZERO, GLES20.GL_ONE, GLES20.GL_ONE);
            clips.get(0).applyTransform(projectionMatrix, opController);
            // Upper clips are over-blended for colour and add their alpha. For example, a
            // destination alpha of 0.4 plus a source alpha of 0.5 gives 0.9.
            GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
            for (int i = 1; i < clips.size(); i++)
                clips.get(i).applyTransform(projectionMatrix, opController);
        } else if (!clips.isEmpty()) {
            GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
            clips.get(0).applyTransform(projectionMatrix, opController);
        }
        // The sprites are drawn after the stack, so they end up above every clip.
        drawClips();
    }

    @Override
    public final void setEdgeSize(int size) {
        super.setEdgeSize(size);
        int count = clips.size();
        if (count > 0) {
            EffectLayer layer = clips.get(count - 1).effect;
            if (layer != null) {
                FilterParams transform = layer.getTransform();
                // Only the topmost clip is scaled, by size / 200 in float arithmetic: 100 gives
                // 0.5 and 200 gives 1.0. With an empty stack only the base class sees the change.
                transform.edgeScale = size / 200F;
            }
        }
    }
}
