/*
 * Checks LutFilter's parsing and curve building. readCurves reads a tone-curve resource into four
 * point arrays scaled from 0..255 to 0..1. The constructor builds a byte table with four bytes per
 * input level, and curve() turns control points into one output level for each input level from 0
 * to 255.
 */
package com.ralsato.ghostlens.filters;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;

import com.ralsato.ghostlens.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class LutFilterTest {

    @Test
    public void readsTheToneCurveFile() throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.darker)) {
            PointF[][] curves = LutFilter.readCurves(in);
            assertEquals(4, curves.length);
            // Composite curve: (input, output) pairs 0->0, 128->96, 255->255 over 0..1.
            assertEquals(3, curves[0].length);
            // Values are divided by 255, so the point read as 128 becomes 128/255, about 0.502.
            assertEquals(128 / 255f, curves[0][1].x, 1e-6);
            assertEquals(96 / 255f, curves[0][1].y, 1e-6);
        }
    }

    @Test
    public void negativeFileInvertsEveryChannel() {
        LutFilter filter = new LutFilter(RuntimeEnvironment.getApplication(), R.raw.negative);
        // Index 0 is the first byte of level 0, and 255*4+2 is the third byte of level 255; & 0xff
        // reads the signed byte as a value from 0 to 255. Inverting turns 0 into 255 and 255 into
        // 0.
        assertEquals(255, filter.table[0] & 0xff);
        assertEquals(0, filter.table[255 * 4 + 2] & 0xff);
    }

    @Test
    public void curveFromControlPointsPassesThroughThem() {
        int[] curve = LutFilter.curve(new PointF[]{
                new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(1f, 0.75f)});
        assertEquals(0, curve[0]);
        // 0.5*255 = 127.5 rounds to 128; a tolerance of 1 allows for rounding of the curve value
        // at that index.
        assertEquals(Math.round(0.5f * 255), curve[Math.round(0.5f * 255)], 1);
        // The last control point gives 0.75*255 = 191.25, which rounds to 191 at level 255.
        assertEquals(Math.round(0.75f * 255), curve[255]);
    }
}
