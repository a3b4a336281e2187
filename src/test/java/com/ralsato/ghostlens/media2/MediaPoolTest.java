package com.ralsato.ghostlens.media2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class MediaPoolTest {

    private static Track track(String path, long durationUs) throws IOException {
        Track t = new Track("test", new MediaInput.FileMediaInput(path)) {
            boolean acceptsTime(long timeUs) { return false; }
            void renderOutput(int index, ByteBuffer buffer, boolean render) {}
        };
        t.durationUs = durationUs;
        return t;
    }

    @Test
    public void parallelPoolLastsAsItsLongestTrackAndSerialOneAsTheSum() throws IOException {
        VideoDecoder pool = new VideoDecoder();
        Track a = track("/a.mp4", 3_000_000), b = track("/b.mp4", 5_000_000), c = track("/c.mp4", 2_000_000);
        pool.addChannel(a);
        pool.addChannel(b);
        pool.addChannel(c);
        assertFalse(pool.addChannel(track("/a.mp4", 1)));
        assertEquals(5_000_000, pool.getDuration());
        assertEquals(0, c.startOffsetUs);

        pool.setMode(1);
        assertEquals(10_000_000, pool.getDuration());
        assertEquals(0, a.startOffsetUs);
        assertEquals(-3_000_000, b.startOffsetUs);
        assertEquals(-8_000_000, c.startOffsetUs);
    }
}
