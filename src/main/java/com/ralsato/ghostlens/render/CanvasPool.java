package com.ralsato.ghostlens.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.util.ArrayList;
import java.util.List;

/**
 * A pool of reusable canvases, with shared xfermode paints
 */
public final class CanvasPool {
    /**
     * Shared across all callers, so changes made to these paints affect every user.
     */
    protected static Paint paint = new Paint();
    protected static final Paint dstAtopPaint = createXfermodePaint(PorterDuff.Mode.DST_ATOP);
    protected static final Paint dstInPaint = createXfermodePaint(PorterDuff.Mode.DST_IN);
    protected static final Paint xorPaint = createXfermodePaint(PorterDuff.Mode.XOR);

    private static final List<Canvas> canvasPool = new ArrayList<>(5);

    private static Paint createXfermodePaint(PorterDuff.Mode mode) {
        Paint paint2 = new Paint();
        paint2.setXfermode(new PorterDuffXfermode(mode));
        return paint2;
    }

    /**
     * Detaches the bitmap and resets the matrix so the next user of the pooled canvas starts
     * clean.
     */
    public static void recycle(Canvas canvas) {
        canvas.setBitmap(null);
        canvas.setMatrix(null);
        synchronized (canvasPool) {
            canvasPool.add(canvas);
        }
    }

    /**
     * Reuses the last recycled canvas if any, otherwise makes a new one. The check and the removal
     * share one lock, so another thread can't empty the pool in between.
     */
    public static Canvas obtain() {
        synchronized (canvasPool) {
            return canvasPool.isEmpty() ? new Canvas() : canvasPool.remove(canvasPool.size() - 1);
        }
    }
}
