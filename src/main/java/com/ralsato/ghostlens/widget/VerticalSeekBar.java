/*
 * An AppCompatSeekBar shown and touched vertically. Sizes and measure specs reach the base class
 * with width and height swapped, and the canvas is rotated so the base horizontal drawing runs
 * bottom to top. Touches are turned directly into progress from the y position. The bar keeps its
 * own change listener, which only updateProgress notifies.
 */
package com.ralsato.ghostlens.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends AppCompatSeekBar {

    /**
     * Kept here instead of in the base class, so the base bar never reports changes itself.
     */
    private SeekBar.OnSeekBarChangeListener changeListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Width and height are swapped so the horizontal bar is laid out vertically.
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    protected final synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The base measures as if it were horizontal, and the result is swapped back. For example,
        // a 300×40 base measurement becomes 40 wide by 300 tall.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    protected final void onDraw(Canvas c) {
        // After rotating by -90° and translating by -height, the base x = 0 lands at the bottom
        // and x = height at the top.
        c.rotate(-90.0f);
        c.translate(-getHeight(), 0.0f);

        super.onDraw(c);
    }

    public final void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l) {
        changeListener = l;
    }

    /**
     * For example, with max 100, the value 130 becomes 100 and -5 becomes 0.
     */
    private int clampProgress(int progress) {
        if (progress > getMax()) {
            progress = getMax();
        } else if (progress < 0) {
            progress = 0;
        }
        return progress;
    }

    private void updateProgress(int progress, boolean fromUser) {
        // An unchanged value neither sets progress nor notifies the listener.
        if (progress != getProgress()) {
            super.setProgress(progress);
            if (changeListener != null) {
                changeListener.onProgressChanged(this, progress, fromUser);
            }
        }
        // Re-runs the swapped size update with the current size so the base bar recomputes its
        // layout for the new progress.
        this.onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    public final void setProgress(int progress) {
        // Progress set from code is reported with fromUser false.
        this.updateProgress(progress, false);
    }

    public final boolean onTouchEvent(MotionEvent me) {
        if (!isEnabled()) {
            // A disabled bar does not consume the event.
            return false;
        }

        // The top of the view maps to the maximum progress.
        switch (me.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The top edge maps to max. For example, with max 100, height 400 and y 100: 100 -
                // 25 = 75. A touch below the view gives a negative value, which is clamped to 0.
                this.updateProgress(clampProgress(getMax() - (int) (getMax() * me.getY() / getHeight())), true);
                if (changeListener != null) {
                    changeListener.onStartTrackingTouch(this);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                this.updateProgress(clampProgress(getMax() - (int) (getMax() * me.getY() / getHeight())), true);
                break;

            case MotionEvent.ACTION_UP:
                this.updateProgress(clampProgress(getMax() - (int) (getMax() * me.getY() / getHeight())), true);
                if (changeListener != null) {
                    changeListener.onStopTrackingTouch(this);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancel ends tracking without changing progress.
                if (changeListener != null) {
                    changeListener.onStopTrackingTouch(this);
                }
                break;
        }
        // Every event is consumed while the bar is enabled.
        return true;
    }
}
