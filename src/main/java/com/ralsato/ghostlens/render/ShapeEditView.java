/*
 * Draws a shape overlay layer together with up to two sprite clips using GLES20, and combines them
 * through separate color and alpha blend functions. The layer is built lazily once the view has a
 * size: an EdgeShapeLayer when the overlay's drawable is vec_shape_04, or otherwise a BitmapLayer
 * made from a scaled drawable. The setters and gesture callbacks update fields and then queue
 * Runnables with queueEvent, so that changes to the layer happen inside queued tasks. Each gesture
 * is offered to opController first, and only if it is not consumed does it move the layer or the
 * selected clip's effect.
 */
package com.ralsato.ghostlens.render;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.ralsato.ghostlens.R;
import com.ralsato.ghostlens.gl.FilterConfig;
import com.ralsato.ghostlens.media.Effect;
import com.ralsato.ghostlens.util.scaling.ScaleMode;
import com.ralsato.ghostlens.widget.gesture.RotationGestureDetector;

import java.lang.ref.WeakReference;

public final class ShapeEditView extends BaseComposeView {

    /**
     * Set on touch-down, either by a hit test on the BitmapLayer or always for vec_shape_04. The
     * gesture tasks read it to decide whether the layer or the selected clip receives the
     * transform.
     */
    private boolean secondarySelected = false;

    /**
     * Vertical translation that has been applied to the layer for square capture. It is only
     * written inside queued tasks, so it always matches what the layer has actually been moved by.
     */
    private int offsetY = 0;

    EffectLayer layer;
    /**
     * Shape opacity in the 0 to 1 range. getBlendValue reports it as 0 to 255, and it is restored
     * to this starting value when the layer is reset.
     */
    float alpha = 0.78431374f;
    final Object edgeSizeLock = new Object();

    public ShapeEditView(final Context context, final String type) {
        super(context, type, 1);
        this.totalCount = 2;
        this.gestureDetector = new GestureDetector(getContext(), new ShapeEditView.GestureListener());
        this.scaleDetector = new ScaleGestureDetector(getContext(), new ShapeEditView.ScaleListener());
        this.touchHandler = new RotationGestureDetector(getContext(), new ShapeEditView.RotateListener());
        this.blendController = new KeyframeFloat(1.0f);
    }

    /**
     * Draws clip 0 with blending off, then blends the layer in with (ZERO, ONE_MINUS_SRC_ALPHA).
     * The result is dst × (1 − srcAlpha), so the shape erases whatever lies beneath its opaque
     * pixels.
     */
    private void drawShape() {
        GLES20.glDisable(GLES20.GL_BLEND);
        this.clips.get(0).applyTransform(this.projectionMatrix, this.opController);
        if (layer == null) {
            return;
        }
        GLES20.glBlendFuncSeparate(GLES20.GL_ZERO, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ZERO, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnable(GLES20.GL_BLEND);
        layer.draw(projectionMatrix);
    }

    @Override
    final void applyPosition(float position) {
        if (layer != null) {
            layer.advanceAnimation(position);
            // Channel 3 of the transform color is alpha, so the field follows whatever value the
            // animation has reached.
            alpha = layer.getTransform().color[3];
        }
        super.applyPosition(position);
    }

    @Override
    protected final void addClipInternal(boolean update, EffectLayer layer) {
        SpriteContainer s = new SpriteContainer();
        s.setEffect(layer);
        s.setBounds(clipRect);
        clips.add(s);
    }

    @Override
    public final boolean handleTap(Effect config) {
        overlayConfig = config;
        // Any clips built for the previous config are dropped when a new overlay config is chosen.
        clearClips();
        return true;
    }

    @Override
    public final void onInit() {
        super.onInit();
        if (layer != null) {
            layer.init();
        }
    }

    @Override
    final void dispatchMessage(int message) {
        // Messages 0 and 1 both put the layer back at its reset transform and reapply offsetY, so
        // square capture survives the reset. Every message then still reaches the superclass.
        switch (message) {
            case 0:
            case 1:
                if (layer != null) {
                    layer.reset();
                    layer.translate(0, offsetY, 0);
                }
                alpha = 0.78431374f;
            default:
        }
        super.dispatchMessage(message);
    }

    @Override
    public final void onRelease() {
        if (layer != null) {
            layer.release();
        }
        super.onRelease();
    }

    @Override
    public final void onPrepare() {
        // When there are no clips, the layer is drawn with (SRC_ALPHA, ZERO). Its color is scaled
        // by its own alpha and replaces the destination instead of erasing it.
        if (clips.isEmpty()) {
            GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ZERO, GLES20.GL_SRC_ALPHA, GLES20.GL_ZERO);
            GLES20.glEnable(GLES20.GL_BLEND);
            if (layer == null) {
                return;
            }
            layer.draw(projectionMatrix);
        } else {
            drawShape();
        }
    }

    @Override
    public final int getBlendValue() {
        // Truncates rather than rounds, so an alpha of 0.5 gives 127.
        return (int) (alpha * 255f);
    }

    @Override
    public final void drawOverlay() {
        if (squareProcess && squareSprite == null) {
            drawContent();
        } else {
            drawShape();
            // Clip 1 is blended with ONE_MINUS_DST_ALPHA, which lets it fill only where the
            // destination alpha is still low. Its own alpha replaces the destination alpha.
            if (1 < clips.size()) {
                GLES20.glBlendFuncSeparate(GLES20.GL_ONE_MINUS_DST_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE, GLES20.GL_ZERO);
                clips.get(1).applyTransform(projectionMatrix, opController);
            }
            drawClips();
        }
    }

    @Override
    protected final void drawContent() {
        // The passes run in a fixed order. First, the layer writes only its alpha into the
        // destination (color becomes zero). Next, clip 1 is scaled by that destination alpha while
        // the alpha is kept. Last, clip 0 adds src × (1 − dstAlpha). Changing this order would
        // break the mask.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFuncSeparate(GLES20.GL_ZERO, GLES20.GL_ZERO, GLES20.GL_ONE, GLES20.GL_ZERO);
        layer.draw(projectionMatrix);
        if (1 < clips.size()) {
            GLES20.glBlendFuncSeparate(GLES20.GL_DST_ALPHA, GLES20.GL_ZERO, GLES20.GL_ZERO, GLES20.GL_ONE);
            clips.get(1).applyTransform(projectionMatrix, opController);
        }
        GLES20.glBlendFuncSeparate(GLES20.GL_ONE_MINUS_DST_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE, GLES20.GL_ONE);
        clips.get(0).applyTransform(projectionMatrix, opController);
        drawClips();
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        for (SpriteContainer spriteContainer : clips) {
            spriteContainer.setBounds(clipRect);
        }
        if (this.layer == null) {
            // The shape is sized to four fifths of the view width, for example 1080 × 4 / 5 = 864
            // pixels square.
            int actual = viewWidth * 4 / 5;
            if (overlayConfig.drawableRes == R.drawable.vec_shape_04) {
                queueEvent(new Runnable() {
                    @Override
                    public final void run() {
                        // The null check is repeated inside the task because several size changes
                        // can queue several tasks before the first one runs. Only the first task
                        // creates the layer.
                        if (layer == null) {
                            EdgeShapeLayer fx = new EdgeShapeLayer();
                            fx.init();
                            EdgeShapeLayer.setEdgeSize(getEdgeSize());
                            fx.setAlpha(alpha);
                            layer = fx;
                        }
                    }
                });
            } else {
                queueEvent(new Runnable() {
                    Bitmap result;

                    // The shape bitmap is loaded and scaled on the calling thread, before the task is queued
                    {
                        Resources resources = getContext().getResources();
                        // The bitmap is loaded from the resource id one past drawableRes, not from
                        // drawableRes itself.
                        int resId = overlayConfig.drawableRes + 1;
                        int dstWidth = actual;
                        int dstHeight = actual;
                        int mode = ScaleMode.STRETCH;
                        long startTime = SystemClock.uptimeMillis();
                        Drawable drawable = resources.getDrawable(resId);
                        Bitmap source;
                        if (drawable == null) {
                            source = null;
                        } else if (drawable instanceof BitmapDrawable) {
                            source = ((BitmapDrawable) drawable).getBitmap();
                        } else {
                            // A drawable that is not a BitmapDrawable, such as a vector, is
                            // rasterized into an ARGB_8888 bitmap of the target size on a pooled
                            // canvas.
                            source = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
                            Canvas canvas = CanvasPool.obtain();
                            canvas.setBitmap(source);
                            drawable.setBounds(0, 0, dstWidth, dstHeight);
                            drawable.draw(canvas);
                            CanvasPool.recycle(canvas);
                        }
                        Bitmap scaled;
                        if (source == null) {
                            scaled = null;
                        } else {
                            int width = source.getWidth();
                            int height = source.getHeight();
                            Rect srcRect;
                            if (mode == ScaleMode.CROP) {
                                // With a 1000×500 source and an 864×864 target, ratio = 1 and 2 >
                                // 1, so cropWidth = 500, left = 250, and the middle 500×500 region
                                // is kept.
                                float ratio = (float) (width > height && dstHeight > dstWidth ? dstHeight : dstWidth) / dstHeight;
                                if ((float) width / height > ratio) {
                                    int cropWidth = (int) (ratio * height);
                                    int left = (width - cropWidth) / 2;
                                    srcRect = new Rect(left, 0, cropWidth + left, height);
                                } else {
                                    int cropHeight = (int) (width / ratio);
                                    int top = (height - cropHeight) / 2;
                                    srcRect = new Rect(0, top, width, cropHeight + top);
                                }
                            } else {
                                srcRect = new Rect(0, 0, width, height);
                            }
                            int sourceWidth = source.getWidth();
                            int sourceHeight = source.getHeight();
                            Rect dstRect;
                            if (mode == ScaleMode.FIT_WIDTH) {
                                // The height follows the source aspect ratio. For example, an 864
                                // width with a 1000×500 source gives a height of 432.
                                dstRect = new Rect(0, 0, dstWidth, (int) (dstWidth / ((float) sourceWidth / sourceHeight)));
                            } else {
                                dstRect = new Rect(0, 0, dstWidth, dstHeight);
                            }
                            // The draw filter flags depend on size: for a target of 864×864, both
                            // sides are at most 1024, so 2 is used; if either side is larger, 3 is
                            // used.
                            int filterFlags = dstWidth <= 1024 && dstHeight <= 1024 ? 2 : 3;
                            scaled = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = CanvasPool.obtain();
                            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, filterFlags));
                            canvas.setBitmap(scaled);
                            canvas.drawBitmap(source, srcRect, dstRect, null);
                            CanvasPool.recycle(canvas);
                            int memoryKb = source.getRowBytes() * source.getHeight() / 1024;
                            long endTime = SystemClock.uptimeMillis();
                            new StringBuilder("Time taken: ").append(endTime - startTime)
                                    .append(" ms. Memory used for scaling: ").append(memoryKb).append(" kb.");
                        }
                        result = scaled;
                    }

                    @Override
                    public final void run() {
                        if (layer == null) {
                            // The bitmap already made is used here, so the task only performs
                            // layer setup. The layer is moved by the current offsetY before its
                            // edge size, alpha and refresh are applied.
                            BitmapLayer fx = new BitmapLayer(getEdgeSize(), result);
                            fx.init();
                            fx.translate(0, offsetY, 0);
                            fx.getTransform().apply();
                            fx.setEdgeSize(getEdgeSize());
                            fx.setAlpha(alpha);
                            fx.refresh();
                            layer = fx;
                        } else {
                            // A later task that finds a layer already in place frees its own
                            // bitmap instead of keeping it.
                            result.recycle();
                        }
                    }
                });
            }
        } else if (overlayConfig.drawableRes != R.drawable.vec_shape_04) {
            // When the layer already exists, a size change only refreshes a BitmapLayer, and the
            // edge-shape layer is left untouched.
            this.queueEvent(new ShapeEditView.RefreshTask(this));
        }
    }

    @Override
    public final void setBlendValue(int val) {

        float f = (val / 255f);
        new StringBuilder("alpha ").append(val).append(", floatAlpha ").append(f).append(", shapeAlpha ").append(alpha);
        // The field is written immediately. BlendTask reads it when it runs, so several quick
        // changes end up applying the last value.
        alpha = f;
        queueEvent(new BlendTask(this));
    }

    @Override
    public final void setEdgeSize(int val) {
        // Writes of the edge size share edgeSizeLock with EdgeSizeTask's comparison, so a task
        // never reads a half-updated value.
        synchronized (edgeSizeLock) {
            super.setEdgeSize(val);
        }
        queueEvent(new EdgeSizeTask(this, val));
    }

    @Override
    public final void setSquareCapture(boolean enabled) {
        super.setSquareCapture(enabled);
        if (overlayConfig.drawableRes != R.drawable.vec_shape_04) {
            // The offset is worked out before queueing. With a 1920×1080 screen and capture
            // enabled, it is −(1920 − 1080) / 2 = −420; with capture disabled it is 0.
            int offset = enabled ? -(FilterConfig.getScreenHeight() - FilterConfig.getScreenWidth()) / 2 : 0;
            queueEvent(new Runnable() {
                @Override
                public final void run() {
                    // The layer is moved by the difference from the offset already applied. Going
                    // from −420 back to 0 translates by +420, so repeated toggles do not build up.
                    if (offset != offsetY && layer != null) {
                        layer.translate(0, offset - offsetY, 0);
                    }
                    offsetY = offset;
                }
            });
        }
    }

    @Override
    public final boolean isReady() {
        // A BitmapLayer counts as ready only after its mask exists, while any other layer is ready
        // as soon as it is set.
        if (layer == null) {
            return false;
        }
        if (!(layer instanceof BitmapLayer)) {
            return true;
        }
        return ((BitmapLayer) layer).mask != null;
    }

    private final class RotateListener extends RotationGestureDetector.RotationListener {

        @Override
        public final boolean onRotate(RotationGestureDetector detector) {
            final float rotation = detector.getRotation();
            // The rotation is offered to opController.onScale first, and it is only queued for the
            // shape when that call returns false or no controller exists.
            if (ShapeEditView.this.opController == null || !ShapeEditView.this.opController.onScale(rotation)) {
                ShapeEditView.this.queueEvent(new Runnable() {
                    @Override
                    public final void run() {
                        // The layer is the target when there are no clips, when nothing is
                        // selected, or when the shape was hit while clip 0 is selected. Otherwise
                        // the selected clip's effect is the target, and a null effect is skipped.
                        if (clips.isEmpty() || selectedClip == null || secondarySelected && selectedClip == clips.get(0)) {
                            layer.rotate(-rotation);
                        } else {
                            EffectLayer fx = selectedClip.effect;
                            if (fx != null) {
                                fx.rotate(-rotation);
                            }
                        }
                    }
                });
            }
            return true;
        }

    }

    private final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public final boolean onScale(ScaleGestureDetector detector) {
            final float factor = detector.getScaleFactor();
            // The scale factor is offered to opController.onFling before it is applied. The same
            // layer-or-clip target rule as rotation then decides what gets scaled.
            if (ShapeEditView.this.opController == null || !ShapeEditView.this.opController.onFling(factor)) {
                ShapeEditView.this.queueEvent(new Runnable() {
                    @Override
                    public final void run() {
                        if (clips.isEmpty() || selectedClip == null || secondarySelected && selectedClip == clips.get(0)) {
                            layer.scale(factor, factor);
                        } else {
                            EffectLayer fx = selectedClip.effect;
                            if (fx != null) {
                                fx.scale(factor, factor);
                            }
                        }
                    }
                });
            }
            return true;
        }

    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public final boolean onDown(MotionEvent e) {
            // With no controller, touch mode starts at 0 and the gesture is always handled here.
            if (ShapeEditView.this.opController == null) {
                ShapeEditView.this.touchMode = 0;
            } else {
                ShapeEditView.this.touchMode = ShapeEditView.this.opController.handleTouch(e);
            }
            // Touch mode 8 from the controller rejects the whole gesture. Any other non-zero mode
            // means the controller owns it. Zero falls through and marks the gesture as handled by
            // this view.
            if (8 == ShapeEditView.this.touchMode) {
                return false;
            }
            if (ShapeEditView.this.touchMode != 0) {
                return true;
            }
            // Touch mode is known to be 0 at this point, so it becomes 6.
            ShapeEditView.this.touchMode |= 6;
            if (ShapeEditView.this.overlayConfig.drawableRes == R.drawable.vec_shape_04) {
                ShapeEditView.this.secondarySelected = true;
            } else {
                if (1 == e.getPointerCount()) {
                    // This cast depends on the layer being a BitmapLayer, which onSizeChanged only
                    // creates for drawables other than vec_shape_04. A gesture that arrives before
                    // the layer exists is refused.
                    BitmapLayer fx = (BitmapLayer) ShapeEditView.this.layer;
                    if (fx == null) {
                        return false;
                    }
                    PointF p = ShapeEditView.this.mapTouchPoint(e.getX(), e.getY());
                    // The hit test runs only for single-pointer downs. A multi-pointer down leaves
                    // secondarySelected as it was from the previous gesture.
                    ShapeEditView.this.secondarySelected = fx.hitTest(p.x, p.y);
                }
            }
            return true;
        }

        @Override
        public final boolean onScroll(MotionEvent e1, MotionEvent e2, final float distanceX, final float distanceY) {
            if (ShapeEditView.this.opController == null || !ShapeEditView.this.opController.onScroll(distanceX, distanceY)) {
                ShapeEditView.this.queueEvent(new Runnable() {
                    @Override
                    public final void run() {
                        if (clips.isEmpty() || selectedClip == null || secondarySelected && selectedClip == clips.get(0)) {
                            // GestureDetector reports the distance as previous position minus
                            // current position, so the values are negated to move the target along
                            // with the finger.
                            layer.translate(-distanceX, -distanceY, 0);
                        } else {
                            EffectLayer fx = selectedClip.effect;
                            if (fx != null) {
                                fx.translate(-distanceX, -distanceY, 0);
                            }
                        }
                    }
                });
            }
            return true;
        }

        @Override
        public final boolean onSingleTapConfirmed(MotionEvent e) {
            // A tap is consumed by the first handler that claims it, in this order: the square
            // offset check, then the controller, then clip selection.
            if (ShapeEditView.this.updateSquareOffset((int) e.getX())) {
                return true;
            }
            if (ShapeEditView.this.opController != null && ShapeEditView.this.opController.handleGesture(null, e)) {
                return true;
            }
            if (ShapeEditView.this.overlayConfig.drawableRes == R.drawable.vec_shape_04) {
                return false;
            }
            // Selection needs at least two clips. A hit on the shape selects clip 1, and anything
            // else selects clip 0.
            if (2 <= ShapeEditView.this.clips.size()) {
                if (ShapeEditView.this.secondarySelected) {
                    ShapeEditView.this.selectedClip = ShapeEditView.this.clips.get(1);
                } else {
                    ShapeEditView.this.selectedClip = ShapeEditView.this.clips.get(0);
                }
                return true;
            }
            return false;
        }

    }

    private static final class RefreshTask extends WeakTask {

        RefreshTask(ShapeEditView store) {
            super(store);
        }

        @Override
        final void applyTo(ShapeEditView store) {
            // Only a BitmapLayer has refresh, so an EdgeShapeLayer is left unchanged.
            if (store.layer != null && store.layer instanceof BitmapLayer) {
                ((BitmapLayer) store.layer).refresh();
            }
        }

    }

    private static final class BlendTask extends WeakTask {

        BlendTask(ShapeEditView store) {
            super(store);
        }

        @Override
        final void applyTo(ShapeEditView store) {
            if (store.layer != null) {
                // The alpha is read when the task runs, not when it was queued. The layer is only
                // updated and refreshed if that alpha differs from its current one.
                final float f = store.alpha;
                if (store.layer.getTransform().color[3] != f) {
                    store.layer.setAlpha(f);
                    if (store.layer instanceof BitmapLayer) {
                        ((BitmapLayer) store.layer).refresh();
                    }
                }
            }
        }

    }

    private static final class EdgeSizeTask extends WeakTask {

        /**
         * The size requested when this task was queued.
         */
        private int matchSize;

        EdgeSizeTask(ShapeEditView store, int size) {
            super(store);
            matchSize = size;
        }

        @Override
        final void applyTo(ShapeEditView store) {
            final int size = matchSize;
            synchronized (store.edgeSizeLock) {
                // If another setEdgeSize has run since this task was queued, the task does
                // nothing. For example, after calls with 10 and then 12, the task for 10 sees 12
                // and returns, so only the newest size is applied.
                if (size != store.getEdgeSize()) {
                    return;
                }
            }
            if (store.layer != null) {
                if (store.layer instanceof EdgeShapeLayer) {
                    // The edge size is set through a static method on EdgeShapeLayer, not on this
                    // layer instance.
                    EdgeShapeLayer.setEdgeSize(size);
                } else {
                    ((BitmapLayer) store.layer).setEdgeSize(size);
                    ((BitmapLayer) store.layer).refresh();
                }
            }
        }

    }

    /**
     * Holds the view through a WeakReference so that a queued task does not keep the view alive.
     */
    private static abstract class WeakTask implements Runnable {

        private WeakReference<ShapeEditView> ref;

        WeakTask(ShapeEditView store) {
            ref = new WeakReference<>(store);
        }

        abstract void applyTo(ShapeEditView store);

        @Override
        public void run() {
            ShapeEditView ref = this.ref.get();
            // The task is silently skipped if the view has already been collected before it runs.
            if (ref == null) {
                return;
            }
            applyTo(ref);
        }

    }

}
