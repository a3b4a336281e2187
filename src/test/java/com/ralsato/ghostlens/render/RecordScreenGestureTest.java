/*
 * Drives a real RecordActivity opened on the Split04 frame and sends synthetic multi-touch events
 * to its CollageView, checking that a pinch scales and a twist rotates the selected sprite and
 * that a tap on a filled slot opens the capture controller's dialog. openSplit04 must run first in
 * each test: it builds the activity, keeps its controller for tearDown, and makes the test thread
 * the render thread.
 */
package com.ralsato.ghostlens.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ralsato.ghostlens.R;
import com.ralsato.ghostlens.activity.RecordActivity;
import com.ralsato.ghostlens.gl.FilterConfig;
import com.ralsato.ghostlens.gl.FilterParams;
import com.ralsato.ghostlens.media.ControllerType;
import com.ralsato.ghostlens.media.Effect;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Gestures on the compose view of a split frame, with the record screen's controllers. */
@RunWith(RobolectricTestRunner.class)
public class RecordScreenGestureTest {

    /**
     * Set by openSplit04 and taken through pause, stop and destroy after each test.
     */
    private ActivityController<RecordActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private CollageView openSplit04() {
        // Walks effect ids from 0 until it finds Split04.
        int id = 0;
        while (!Effect.getEffect(id).name.equals("Split04")) id++;
        Intent intent = new Intent().putExtra("EXTRA_FRAME_ID", id).putExtra("EXTRA_FRAME_TYPE", 1);
        controller = Robolectric.buildActivity(RecordActivity.class, intent).setup();
        // Runs work the activity posted to the main looper during setup before the view is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The compose view is the camera surface's second child.
        CollageView view = (CollageView) controller.get().cameraSurface.getChildAt(1);
        view.layout(0, 0, FilterConfig.getScreenWidth(), FilterConfig.getScreenHeight());
        view.onInit(); // this thread runs the render tasks from here on
        return view;
    }

    private long downTime;

    /** Sends an event with one pointer per (x, y) pair. */
    private void send(BaseComposeView view, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Kept across calls, so every event of a gesture shares the down time of its ACTION_DOWN.
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
        // Pointer ids run 0 to n-1 in argument order; pressure and size are 1.
        view.onTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, n, props, coords,
                0, 0, 1f, 1f, 0, 0, 0, 0));
    }

    /** Two fingers at distance span around (cx, cy), their line turned by degrees. */
    private void twoFingers(BaseComposeView view, int action, float cx, float cy, float span, double degrees) {
        // Each finger sits half the span from the centre along the given angle, so the pair is
        // span apart.
        float dx = (float) (Math.cos(Math.toRadians(degrees)) * span / 2);
        float dy = (float) (Math.sin(Math.toRadians(degrees)) * span / 2);
        send(view, action, cx - dx, cy - dy, cx + dx, cy + dy);
    }

    @Test
    public void aPinchScalesAndATwistRotatesTheSelectedSprite() {
        CollageView view = openSplit04();
        controller.get().switchOpController(ControllerType.PROCESS);
        view.queueEvent(new GhostTextureLoadTask(view, R.drawable.ic_ghost_01));
        view.drawClips(); // draws the sprite, its delete handle at the top right corner
        FilterParams sprite = view.sceneManager.current.sprite;
        float cx = FilterConfig.getScreenWidth() / 2f - 10;
        float cy = FilterConfig.getScreenHeight() / 2f + 10;
        float scale = sprite.scaleX;
        // Pointer-down for the second pointer, its index 1 packed above the action bits.
        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

        send(view, MotionEvent.ACTION_DOWN, cx, cy); // on the sprite: selects it
        twoFingers(view, pointerDown, cx, cy, 200, 0);
        twoFingers(view, MotionEvent.ACTION_MOVE, cx, cy, 300, 0);
        twoFingers(view, MotionEvent.ACTION_MOVE, cx, cy, 400, 0);
        // The expected 4/3 is 400 / 300, the ratio of the last two spans, not 400 / 200.
        assertEquals(scale * 4 / 3, sprite.scaleX, 1e-3f);
        assertEquals(0f, sprite.angle, 1e-3f);

        send(view, MotionEvent.ACTION_DOWN, cx, cy);
        twoFingers(view, pointerDown, cx, cy, 200, 0);
        // The span stays 200 while the line turns to 10 then 20 degrees, so only the angle may
        // change.
        twoFingers(view, MotionEvent.ACTION_MOVE, cx, cy, 200, 10);
        twoFingers(view, MotionEvent.ACTION_MOVE, cx, cy, 200, 20);
        assertEquals(20f, sprite.angle, 1e-2f); // clockwise on screen, as the sprite is drawn
        assertEquals(scale * 4 / 3, sprite.scaleX, 1e-3f);
    }

    @Test
    public void aTapOnAFilledSlotReachesTheCaptureController() {
        CollageView view = openSplit04();
        // Fills slot 0, the top row, with a blank bitmap.
        view.addClip(false, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888), 0);
        TouchableLayer top = view.layout.hitTest(10, 10);
        assertEquals(top, view.clips.get(0));
        assertNull(ShadowDialog.getLatestDialog());

        send(view, MotionEvent.ACTION_DOWN, 10, 10);
        send(view, MotionEvent.ACTION_UP, 10, 10);
        // Lets main-looper work posted up to 1 s ahead run, so the dialog can appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The capture controller asks whether to retake the clip in that slot.
        assertNotNull(ShadowDialog.getLatestDialog());
    }
}
