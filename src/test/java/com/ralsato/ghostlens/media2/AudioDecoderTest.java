package com.ralsato.ghostlens.media2;

import static org.junit.Assert.assertEquals;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.ralsato.ghostlens.jni.JniUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioDecoderTest {

    /** Keeps the size, timestamp and first sample of every mixed chunk. */
    static final class Sink implements FrameConsumer {
        final List<String> got = new ArrayList<>();

        public boolean writeSample(int t, ByteBuffer b, int o, int s, long pts, int f, SampleCallback c) {
            return false;
        }

        public boolean writeBytes(byte[] buf, int offset, int size, long pts, int flags) {
            got.add(size + "@" + pts + ":" + ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).getShort(0));
            return true;
        }
    }

    private static byte[] pcm(int samples) {
        ByteBuffer b = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        while (b.hasRemaining()) b.putShort((short) 1000);
        return b.array();
    }

    @Test
    public void wavClipAndMusicAreMixedOnThe33msClock() {
        JniUtil.audioDelAllTracks();
        // 100 ms of 48 kHz stereo whose container gives no duration; the metadata has it in ms
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/clip.wav"), MediaFormat.createAudioFormat("audio/raw", 48000, 2), pcm(9600));
        ShadowMediaMetadataRetriever.addMetadata("/clip.wav", MediaMetadataRetriever.METADATA_KEY_DURATION, "100");
        // background music: one short 44.1 kHz mono sample through the (copying) decoder
        MediaFormat music = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
        music.setLong(MediaFormat.KEY_DURATION, 5805);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/song.m4a"), music, pcm(256));

        AudioDecoder decoder = new AudioDecoder();
        AudioDecoder.PcmTrack clip = decoder.createTrack(new MediaInput.FileMediaInput("/clip.wav"));
        decoder.addChannel(clip);
        decoder.track = decoder.createTrack(new MediaInput.FileMediaInput("/song.m4a"));
        Sink sink = new Sink();
        decoder.setSampleWriter(sink);
        for (int i = 0; i < 3; i++)
            decoder.drain(false);

        assertEquals(100_000, clip.durationUs);
        assertEquals(66_666, clip.getStartTimeUs());
        assertEquals(Arrays.asList("6400@33334:2000", "6400@66668:1000", "6400@100002:1000"), sink.got);
    }
}
