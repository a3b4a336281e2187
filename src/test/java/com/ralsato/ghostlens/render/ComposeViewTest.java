/*
 * Tests compose-view pieces in Robolectric: grid layout and divider drag in a split frame,
 * keyframe blending, adding and deleting sprites through GLSpriteManager, rendering an empty
 * overlap frame, releasing layers that never got a texture, and square-mode offsets and touch
 * mapping. Views are laid out by hand and onInit is called on the test thread, so render tasks the
 * tests queue run there.
 */
package com.ralsato.ghostlens.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ralsato.ghostlens.R;
import com.ralsato.ghostlens.gl.FilterConfig;
import com.ralsato.ghostlens.media.Effect;
import com.ralsato.ghostlens.render.content.VideoClip;
import com.ralsato.ghostlens.util.Dimens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ComposeViewTest {

    /**
     * Linear search of all effects by name; throws if none matches.
     */
    private static Effect effect(String name) {
        Effect.EffectSource all = Effect.getAllEffects();
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).name.equals(name)) return all.get(i);
        }
        throw new IllegalArgumentException(name);
    }

    /** A split frame laid out at the given size, with this thread as its render thread. */
    private static CollageView collage(String frame, int width, int height) {
        CollageView view = new CollageView(RuntimeEnvironment.getApplication(), frame);
        view.handleTap(effect(frame));
        view.layout(0, 0, width, height);
        view.onInit();
        return view;
    }

    private static void touch(BaseComposeView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Single-pointer event whose down time and event time are both now, so each call stands
        // alone.
        view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void splitGridLaysOutItsSlotsAndADividerDragResizesBothNeighbours() {
        CollageView view = collage("Split04", 400, 800); // two rows
        assertEquals(2, view.getTotalCount());
        TouchableLayer top = view.layout.hitTest(200, 100);
        TouchableLayer bottom = view.layout.hitTest(200, 700);
        // 60 dp stay free at the bottom; the rows share the rest.
        int divider = (800 - (int) Dimens.dpToPx(60) + 1) / 2;
        assertEquals(new Rect(0, 0, 400, divider), top.bounds);
        assertEquals(new Rect(0, divider, 400, 800), bottom.bounds);

        touch(view, MotionEvent.ACTION_DOWN, 200, divider);
        // Dragging the divider 100 px down in two steps moves the top row's bottom and the bottom
        // row's top together.
        touch(view, MotionEvent.ACTION_MOVE, 200, divider + 50);
        touch(view, MotionEvent.ACTION_MOVE, 200, divider + 100);
        touch(view, MotionEvent.ACTION_UP, 200, divider + 100);
        assertEquals(divider + 100, top.bounds.bottom);
        assertEquals(divider + 100, bottom.bounds.top);
    }

    @Test
    public void blendKeyframesInterpolateOverTime() {
        KeyframeFloat blend = new KeyframeFloat(1f);
        // The expected values fit a straight line from 1 at time 0 to the keyframe 0 at 10 000: at
        // 2 500 it is 1 - 2 500 / 10 000 = 0.75, past 10 000 it stays 0, and after reset it is
        // back at the start value 1.
        blend.setValueIfChanged(10_000f);
        blend.addKeyframe(0f);
        blend.setValueIfChanged(2_500f);
        assertEquals(0.75f, blend.value2, 1e-4f);
        blend.setValueIfChanged(50_000f);
        assertEquals(0f, blend.value2, 1e-4f);
        blend.reset();
        blend.setValueIfChanged(5_000f);
        assertEquals(1f, blend.value2, 1e-4f);
    }

    @Test
    public void aDeletedSpriteLeavesTheManager() {
        CollageView view = collage("Split04", 400, 800);
        // Queued on the render thread, the load runs at once, so the manager holds one sprite
        // right after.
        view.queueEvent(new GhostTextureLoadTask(view, R.drawable.ic_ghost_01));
        GLSpriteManager manager = view.sceneManager;
        assertEquals(1, manager.items.size());
        view.drawClips(); // places the delete handle at the sprite's corner
        float[] centre = new float[4];
        // The model-space point (0.5, 0.5) through the sprite mesh's model matrix gives the screen
        // spot the test taps; selectAt there returns false, deletes the sprite and leaves no
        // current item.
        Matrix.multiplyMV(centre, 0, manager.mesh.getModelMatrix(), 0, new float[]{0.5f, 0.5f, 0f, 1f}, 0);
        assertTrue(!view.selectAt(centre[0], centre[1]));
        assertTrue(manager.items.isEmpty());
        assertEquals(null, manager.current);
    }

    @Test
    public void aBitmapGivenToTheManagerBecomesASprite() {
        CollageView view = collage("Split04", 400, 800);
        Bitmap bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        // The manager takes over the bitmap: once loaded it is recycled.
        assertTrue(view.sceneManager.loadImage(bitmap, "picked"));
        assertEquals(1, view.sceneManager.items.size());
        assertTrue(bitmap.isRecycled());
    }

    @Test
    public void anOverlapFrameWithNoClipsYetComposesAFrame() {
        EffectGestureView view = new EffectGestureView(RuntimeEnvironment.getApplication(), "Overlap01");
        view.handleTap(effect("Overlap01"));
        view.layout(0, 0, 400, 800);
        view.onInit();
        // Passes if composing with no clips throws nothing.
        view.renderFrame(); // as a filter or size change does
    }

    @Test
    public void aShapeLayerBeforeItsInitAndAVideoClipWithoutSourceRelease() {
        BitmapLayer shape = new BitmapLayer(8, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        shape.release();
        // A layer released before init reports width 0.
        assertEquals(0, shape.getWidth());
        VideoClip video = new VideoClip(0, 2, null, 0);
        video.init();
        video.destroy();
        // A clip with a null source still inits and destroys, ending with texture id -1.
        assertEquals(-1, video.getTransform().textureId);
    }

    @Test
    public void squareModeCyclesItsOffsetAndMapsTouches() {
        CollageView view = collage("Split04", 1000, 500);
        view.setSquareProcess(true);
        // Square width is the view height scaled by the screen's width-to-height ratio.
        int square = 500 * FilterConfig.getScreenWidth()
                / FilterConfig.getScreenHeight();
        assertTrue(view.updateSquareOffset(990)); // right of the square: centre to right
        assertEquals(1000 - square, view.squareOffsetX);
        assertTrue(view.updateSquareOffset(5)); // left of it: back to the centre
        assertEquals((1000 - square) / 2, view.squareOffsetX);
        assertTrue(view.updateSquareOffset(5)); // and on to the left edge
        assertEquals(0, view.squareOffsetX);
        // Touches are scaled by screen height over width on both axes.
        PointF p = view.mapTouchPoint(100, 50);
        float k = (float) FilterConfig.getScreenHeight()
                / FilterConfig.getScreenWidth();
        assertEquals(100 * k, p.x, 1e-3f);
        assertEquals(50 * k, p.y, 1e-3f);
    }
}
