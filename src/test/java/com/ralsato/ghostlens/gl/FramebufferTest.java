/*
 * Checks that a two-target Framebuffer moves between two different texture ids on each swap, so
 * two swaps return it to the first; the filter tests use this to name each pass's target.
 */
package com.ralsato.ghostlens.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FramebufferTest {

    @Test
    public void pingPongSwapsBetweenItsTwoTargets() {
        Framebuffer fb = new Framebuffer(2, 16, 16, false);
        fb.create();
        int first = fb.getTextureId();
        fb.swap();
        int second = fb.getTextureId();
        fb.swap();
        assertNotEquals(first, second);
        assertEquals(first, fb.getTextureId());
    }
}
