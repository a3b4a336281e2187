/*
 * Checks every entry of FilterFactory's table: each index from 0 to getFilterCount() - 1 must
 * create a filter whose name matches the table, and one draw into a 32x32 two-target framebuffer
 * must call the completion callback exactly once. Indices outside the table give null, and their
 * type is 2.
 */
package com.ralsato.ghostlens.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.ralsato.ghostlens.gl.FrameFilterUtil;
import com.ralsato.ghostlens.gl.Framebuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilterFactoryTest {

    @Test
    public void everyEntryCreatesItsFilterUnderTheTableNameAndRunsAPass() {
        Context context = RuntimeEnvironment.getApplication();
        // Two targets give the ping-pong pair that multi-pass filters draw between, as
        // FramebufferTest shows.
        Framebuffer fb = new Framebuffer(2, 32, 32, false);
        fb.create();
        for (int i = 0; i < FilterFactory.getFilterCount(); i++) {
            Filter filter = FilterFactory.createFilter(i, context);
            assertNotNull(FilterFactory.getFilterName(i), filter);
            assertEquals(FilterFactory.getFilterName(i), filter.name);
            // A one-element array lets the lambda count its calls.
            final int[] calls = new int[1];
            filter.setSize(32, 32);
            filter.init();
            // setSize, then init, then draw, then release is the same order FilterGroupTest uses.
            // The source texture is the framebuffer's current target.
            filter.draw(fb, fb.getTextureId(), FrameFilterUtil.clipQuad.data,
                    FrameFilterUtil.texCoords.data, () -> calls[0]++);
            filter.release();
            // Exactly one call is required, even when a filter runs several passes.
            assertEquals(filter.name, 1, calls[0]);
        }
    }

    @Test
    public void indexOutsideTheTableGivesNullAndType2() {
        Context context = RuntimeEnvironment.getApplication();
        int count = FilterFactory.getFilterCount();
        // Both ends are checked: count, one past the last index, and -1, one below the first.
        assertNull(FilterFactory.createFilter(count, context));
        assertNull(FilterFactory.createFilter(-1, context));
        assertEquals(2, FilterFactory.getFilterType(count));
    }
}
