/*
 * Checks the width and height that SizeTable derives from a table index and a width-to-height
 * ratio, for both the video and the photo table.
 */
package com.ralsato.ghostlens.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SizeTableTest {

    private static String size(SizeTable table, int i, float ratio) {
        return table.getWidth(i, ratio) + "x" + table.getHeight(i, ratio);
    }

    @Test
    public void videoSizesFollowTheDisplayAndStayEncoderAligned() {
        SizeTable video = SizeTable.VIDEO_SIZES;
        assertEquals(3, video.entries.length); // one per CodecConfig bitrate level
        // 0.5625 is 9:16, so a width of 720 gives 720 / 0.5625 = 1280 high.
        assertEquals("720x1280", size(video, 0, 0.5625f));
        assertEquals("576x1024", size(video, 1, 0.5625f));
        assertEquals("480x864", size(video, 2, 0.5625f)); // 853.3 rounded up to a multiple of 16
        // With a ratio of 1, the height equals the width.
        assertEquals("480x480", size(video, 2, 1f));
    }

    @Test
    public void photoSizesKeepTheRatio() {
        SizeTable photo = SizeTable.PHOTO_SIZES;
        assertEquals("1080x1920", size(photo, 1, 0.5625f));
        // 720 / 0.75 = 960.
        assertEquals("720x960", size(photo, 2, 0.75f));
        assertEquals("1440x1440", size(photo, 0, 1f));
    }
}
