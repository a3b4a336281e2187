/*
 * Exercises the native audio mixer through JniUtil. Tracks are added with a rate, sample size and
 * channel count, filled with little-endian 16-bit PCM, and mixed into 48 kHz stereo 16-bit output.
 * The track list is native state shared across tests, so every test starts by removing all tracks.
 */
package com.ralsato.ghostlens.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class JniUtilTest {

    @Before
    public void clear() {
        JniUtil.audioDelAllTracks();
    }

    /** Little-endian 16-bit samples in a direct buffer, as a decoder hands them out. */
    private static ByteBuffer pcm(short... samples) {
        ByteBuffer b = ByteBuffer.allocateDirect(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short s : samples) b.putShort(s);
        return b;
    }

    private static short[] mix(int size) {
        byte[] out = new byte[size];
        // audioMix returns the number of bytes written; each 16-bit sample takes 2 of them.
        int n = JniUtil.audioMix(out, size);
        short[] samples = new short[n / 2];
        ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    @Test
    public void mixSumsTracksAndSaturates() {
        // The third argument is the channel count; the mono test passes 1.
        int a = JniUtil.audioAddTrack(48000, 2, 2), b = JniUtil.audioAddTrack(48000, 2, 2);
        JniUtil.audioBufferData(a, pcm((short) 1000, (short) -1000, (short) 30000, (short) -30000), 0, 8);
        JniUtil.audioBufferData(b, pcm((short) 2000, (short) -500, (short) 10000, (short) -10000, (short) 7, (short) 7), 0, 12);
        // as much as the fullest queue holds; the shorter one adds silence
        assertArrayEquals(new short[]{3000, -1500, 32767, -32768, 7, 7}, mix(6400));
        // After the drain b holds nothing, and the next mix writes no bytes.
        assertEquals(0, JniUtil.audioDataLength(b));
        assertEquals(0, JniUtil.audioMix(new byte[6400], 6400));
    }

    @Test
    public void mutedTrackIsConsumedUnheardAndVolumeScalesFromTwenty() {
        int a = JniUtil.audioAddTrack(48000, 2, 2), b = JniUtil.audioAddTrack(48000, 2, 2);
        // A new track starts at volume 20. Setting 40 doubles it, so 1000 becomes 2000.
        assertEquals(20, JniUtil.audioGetVolume(a));
        JniUtil.audioSetVolume(a, 40);
        JniUtil.audioSetMute(b, true);
        JniUtil.audioBufferData(a, pcm((short) 1000, (short) -1000), 0, 4);
        JniUtil.audioBufferData(b, pcm((short) 5000, (short) 5000, (short) 5000, (short) 5000), 0, 8);
        // The muted track still sets the output length: its 8 bytes give four samples, and a
        // contributes only the first two.
        assertArrayEquals(new short[]{2000, -2000, 0, 0}, mix(6400));
        assertEquals(0, JniUtil.audioDataLength(b));
    }

    @Test
    public void mono44kTrackIsConvertedTo48kStereo() {
        int t = JniUtil.audioAddTrack(44100, 2, 1);
        short[] tenth = new short[4410];
        Arrays.fill(tenth, (short) 1000);
        JniUtil.audioBufferData(t, pcm(tenth), 0, tenth.length * 2);
        // 0.1 s at 48 kHz stereo 16-bit is 19200 bytes, less the frame the resampler holds back
        assertEquals(19200, JniUtil.audioDataLength(t), 8);
        short[] out = mix(6400);
        // A 6400-byte mix gives at most 3200 samples, here all of them at the input level.
        assertEquals(3200, out.length);
        assertEquals(1000, out[0]);
        assertEquals(1000, out[3199]);
    }

    @Test
    public void copyToBitmapNeedsACurrentGlContext() {
        // The test JVM has no current GL context, so the copy reports failure.
        assertFalse(JniUtil.copyToBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
    }
}
