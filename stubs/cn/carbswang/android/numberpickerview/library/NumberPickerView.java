// Replacement for the NumberPickerView library (not served): shows min..max as two-digit text; a tap above/below the middle picks the previous/next value.
package cn.carbswang.android.numberpickerview.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class NumberPickerView extends View {

    public interface OnValueChangeListener {
        void onValueChange(NumberPickerView picker, int oldVal, int newVal);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnValueChangeListener listener;
    private int minValue = 0;
    private int maxValue = 0;
    private int value = 0;

    public NumberPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setOnValueChangedListener(OnValueChangeListener l) {
        listener = l;
    }

    public void setMinValue(int min) {
        minValue = min;
        setValue(value);
    }

    public void setMaxValue(int max) {
        maxValue = max;
        setValue(value);
    }

    /**
     * Clamped into min..max; reports nothing (only the user's picks are reported).
     */
    public void setValue(int v) {
        value = Math.max(minValue, Math.min(maxValue, v));
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a finished tap moves the value, and only by one step. The library's picker also
        // scrolls by dragging and flinging.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int old = value;
            setValue(value + (event.getY() < getHeight() / 2f ? -1 : 1));
            if (value != old && listener != null)
                listener.onValueChange(this, old, value);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = getWidth() / 2f;
        float row = getHeight() / 3f;
        float baseline = (row - paint.descent() - paint.ascent()) / 2f;
        for (int i = -1; i <= 1; i++) {
            int v = value + i;
            if (v < minValue || v > maxValue)
                continue;
            paint.setAlpha(i == 0 ? 255 : 96);
            canvas.drawText(String.format("%02d", v), x, row * (i + 1) + baseline, paint);
        }
    }
}
