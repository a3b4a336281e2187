/*
 * Checks how FilterGroup chains its members. RecordingFilter keeps the texture and callback that
 * each pass receives and then draws normally. The first pass must read the caller's texture, each
 * later pass must read the target the pass before it wrote, and only the last pass gets the
 * callback, which runs once.
 */
package com.ralsato.ghostlens.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ralsato.ghostlens.gl.FrameFilterUtil;
import com.ralsato.ghostlens.gl.Framebuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.FloatBuffer;

@RunWith(RobolectricTestRunner.class)
public class FilterGroupTest {

    /** Records the input texture and callback of its pass, then draws as any filter does. */
    static final class RecordingFilter extends Filter {
        /**
         * -1 shows that render was never called.
         */
        int input = -1;
        Runnable callback;

        @Override
        public void render(Framebuffer fb, int tex, FloatBuffer cube, FloatBuffer uv, Runnable callback) {
            this.input = tex;
            this.callback = callback;
            // The normal draw still runs, so the group's passes and swaps happen just as they
            // would in the app.
            super.render(fb, tex, cube, uv, callback);
        }
    }

    @Test
    public void eachPassReadsThePreviousOutputAndOnlyTheLastGetsTheCallback() {
        Framebuffer fb = new Framebuffer(2, 64, 64, false);
        fb.create();
        RecordingFilter first = new RecordingFilter();
        RecordingFilter second = new RecordingFilter();
        RecordingFilter third = new RecordingFilter();
        FilterGroup group = new FilterGroup();
        group.addFilter(first);
        group.addFilter(second);
        group.addFilter(third);
        group.setSize(64, 64);
        group.init();
        final int[] calls = new int[1];
        Runnable callback = () -> calls[0]++;

        // Two swaps bring the framebuffer back to where it started, so targetA is where the first
        // pass writes and targetB is where the second pass writes.
        int targetA = fb.getTextureId();
        fb.swap();
        int targetB = fb.getTextureId();
        fb.swap();
        // 99 is neither target, so a match on first.input can only come from the argument. The
        // trace is: first reads 99 and writes A, second reads A and writes B, third reads B.
        group.draw(fb, 99, FrameFilterUtil.clipQuad.data, FrameFilterUtil.texCoords.data, callback);

        assertEquals(99, first.input);
        assertEquals(targetA, second.input);
        assertEquals(targetB, third.input);
        // The earlier passes get a null callback; the caller's callback is passed only to the last
        // pass, which calls it once.
        assertNull(first.callback);
        assertNull(second.callback);
        assertSame(callback, third.callback);
        assertEquals(1, calls[0]);
    }
}
