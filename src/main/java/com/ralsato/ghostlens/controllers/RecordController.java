/*
 * Abstract base for the record screen's modes. Each subclass reports its mode, starts itself, and
 * hands control to another controller through switchTo or exitTo. The constructor captures the
 * activity, its camera surface and the compose view for subclasses to use. The touch, gesture,
 * scroll, scale and fling hooks do nothing by default and return 0 or false, so a subclass
 * overrides only the input it handles.
 */
package com.ralsato.ghostlens.controllers;

import android.view.MotionEvent;
import android.view.View;

import com.ralsato.ghostlens.activity.RecordActivity;
import com.ralsato.ghostlens.camera.CameraSurface;
import com.ralsato.ghostlens.render.BaseComposeView;
import com.ralsato.ghostlens.render.ClipSprite;

public abstract class RecordController {

    protected RecordActivity activity;
    protected CameraSurface cameraSurface;
    protected BaseComposeView composeView;

    public final RecordActivity getActivity() {
        return activity;
    }

    public RecordController(RecordActivity activity, BaseComposeView composeView) {
        this.activity = activity;
        // Read once at construction, so a later change to the activity's cameraSurface is not seen
        // here.
        this.cameraSurface = activity.cameraSurface;
        this.composeView = composeView;
    }

    abstract void showAd();

    public abstract int getMode();
    public abstract void start();
    public abstract void switchTo(RecordController to);
    public abstract void exitTo(RecordController to);

    public int handleTouch(MotionEvent event) {
        return 0;
    }

    public boolean handleGesture(ClipSprite sprite, MotionEvent event) {
        return false;
    }

    public void onViewsChanged(View recHeader,View recFooter) {}

    public void onOptionsChanged(BaseComposeView composeView) {}

    public boolean isSquare() { return false; }
    public void reset() {}


    public boolean onScroll(float distanceX, float distanceY) {
        return false;
    }

    public boolean onScale(float scaleFactor) {
        return false;
    }

    public boolean onFling(float velocityX) {
        return false;
    }
}
