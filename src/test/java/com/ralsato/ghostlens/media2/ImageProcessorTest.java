/*
 * Checks that ImageProcessor turns a JPEG camera picture into an ETC1-compressed Frame posted on
 * the default EventBus. The test subscribes itself, starts the processor, loads an 8×8
 * solid-colour JPEG, waits for the frame, and decodes pixel 0 of its first block by hand.
 */
package com.ralsato.ghostlens.media2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ralsato.ghostlens.payload.Frame;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ImageProcessorTest {

    /**
     * Filled by the EventBus subscriber and read with a timeout, so delivery may come from another
     * thread.
     */
    private final BlockingQueue<Frame> frames = new LinkedBlockingQueue<>();

    @Subscribe
    public void onImg2EtcEvent(Frame frame) {
        frames.add(frame);
    }

    @Test
    public void cameraPictureArrivesAsSolidEtc1Blocks() throws Exception {
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366CC);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        EventBus.getDefault().register(this);
        ImageProcessor.getInstance().start(); // as RecordActivity does; RenderScript fails here
        ImageProcessor.getInstance().load(jpeg.toByteArray(), true, 1);

        // Gives null after 20 s without a frame, which then fails at the next line.
        Frame frame = frames.poll(20, TimeUnit.SECONDS);
        EventBus.getDefault().unregister(this);
        // Type 1 and front match the 1 and true passed to load.
        assertEquals(1, frame.type);
        assertTrue(frame.front);
        assertEquals(8, frame.source.width);
        // four 8-byte blocks, all the same for a solid colour
        byte[] b = new byte[32];
        ((ByteBuffer) frame.source.data).get(b);
        for (int block = 1; block < 4; block++)
            assertArrayEquals(Arrays.copyOf(b, 8), Arrays.copyOfRange(b, block * 8, block * 8 + 8));
        // pixel 0: base colour of the first half (5-bit in differential mode, else 4-bit) plus the
        // modifier its table and index bits (bit 16 and bit 0 of the low word) pick
        boolean diff = (b[3] & 2) != 0;
        // The standard ETC1 modifier table, a row per 3-bit table codeword and a column per 2-bit
        // pixel index.
        int[][] mods = {{2, 8, -2, -8}, {5, 17, -5, -17}, {9, 29, -9, -29}, {13, 42, -13, -42},
                {18, 60, -18, -60}, {24, 80, -24, -80}, {33, 106, -33, -106}, {47, 183, -47, -183}};
        int mod = mods[(b[3] >> 5) & 7][((b[5] & 1) << 1) | (b[7] & 1)];
        int[] want = {0x33, 0x66, 0xCC};
        for (int ch = 0; ch < 3; ch++) {
            // A 5-bit value widens to 8 bits by repeating its top 3 bits, a 4-bit one by ×17: 0x33
            // stored as 3 gives 3 × 17 = 51 = 0x33. The tolerance of 6 absorbs JPEG and
            // quantisation error.
            int v = b[ch] & 0xff, base = diff ? (v & ~7) | v >> 5 : (v >> 4) * 17;
            assertEquals(want[ch], Math.max(0, Math.min(255, base + mod)), 6);
        }
    }
}
