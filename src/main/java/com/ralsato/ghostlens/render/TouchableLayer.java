/*
 * A layer with optional rectangle bounds that owns an EffectLayer; subclasses override the empty
 * touch and scroll hooks.
 */
package com.ralsato.ghostlens.render;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.ralsato.ghostlens.controllers.RecordController;

public abstract class TouchableLayer {
    static Rect sharedRect = new Rect();
    Rect bounds = null;
    public EffectLayer effect = null;

    static Rect getSharedRect() {
        return sharedRect;
    }

    /**
     * Copies the values into the shared instance, so the caller keeps its own Rect.
     */
    public static void setSharedRect(Rect rect) {
        sharedRect.set(rect);
    }

    public TouchableLayer hitTest(int x, int y) {
        // Null bounds never hit; Rect.contains excludes the right and bottom edges.
        return (bounds == null || !bounds.contains(x, y)) ? null : this;
    }

    public void onTouch(RecordController recordController, MotionEvent event) {
    }

    public void onScroll(float x, float y, float deltaX, float deltaY) {
    }

    public void setEffect(EffectLayer effect) {
        // Replacing an effect releases the previous one first.
        if (this.effect != null)
            this.effect.release();
        this.effect = effect;
    }

    public boolean accept(Visitor visitor) {
        return visitor.visit(this);
    }

    public void setBounds(Rect rect) {
        // Stores the reference, not a copy, so later changes to that Rect move these bounds.
        bounds = rect;
    }

    interface Visitor {
        boolean visit(TouchableLayer input);
    }
}
