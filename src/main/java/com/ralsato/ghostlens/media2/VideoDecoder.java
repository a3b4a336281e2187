package com.ralsato.ghostlens.media2;

import android.media.MediaFormat;
import android.view.Surface;

import com.ralsato.ghostlens.util.Logger;
import com.google.firebase.crash.FirebaseCrash;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The pool of video tracks. Each track decodes straight to its clip's Surface; playback follows
 * the wall clock and export steps one frame at a time.
 */
public final class VideoDecoder extends MediaPool {

    public VideoDecoder() {
        super("VideoPool");
    }

    /**
     * Returns null on failure, after reporting the exception, so callers must check the result.
     */
    public final Channel createChannel(BackgroundAudio source, Surface surface) {
        // Stays null when the constructor throws.
        Channel channel = null;
        try {
            channel = new Channel(source, surface);
        } catch (Exception e) {
            Logger.error(name, "createChannel failed! " + source.getPath());
            FirebaseCrash.report(e);
        }
        return channel;
    }

    @Override
    public final void seekTo(long timeUs) {
        // Video tracks get their offsets from the mode only.
    }

    /**
     * Playback: every track is pumped up to the time elapsed on the clock since play or seek.
     */
    @Override
    public final boolean drain(boolean seeking) {
        // Cleared first, so the result covers this pass only.
        hasRendered = false;
        // In microseconds. Example: nanoTime 5,000,000,000 is 5,000,000 µs; with elapsedTime
        // 2,000,000 this gives 3,000,000.
        renderTime = System.nanoTime() / 1000 - elapsedTime;
        // Every track is pumped, even after one has rendered.
        for (Track t : tracks) {
            pumpTrack(t);
        }
        return hasRendered;
    }

    /**
     * Export: every track is pumped up to renderTime, which then moves on by one frame at the
     * encoder's 30 fps, as the audio clock moves on after its mix.
     */
    final boolean decodeFrame(boolean seeking) {
        hasRendered = false;
        for (Track t : tracks) {
            pumpTrack(t);
        }
        // 33,333 µs is a thirtieth of a second rounded down, so 30 frames advance 999,990 µs, 10
        // µs short of a second.
        renderTime += 33333L;
        return hasRendered;
    }

    public static final class Channel extends Track {
        /**
         * The clip's duration.
         */
        public long timestampUs;
        public int width;
        public int height;
        /**
         * The rotation in degrees that the container asks for.
         */
        public int rotation;

        Channel(BackgroundAudio source, Surface surface) throws IOException {
            super("VideoTrack", source);

            // The codec is configured before it starts; width, height and rotation are read from
            // format afterwards.
            configure("video", surface);
            codec.start();
            timestampUs = durationUs;
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
            // Rotation is 0 when the format has no rotation key.
            rotation = format.containsKey(MediaFormat.KEY_ROTATION) ? format.getInteger(MediaFormat.KEY_ROTATION) : 0;
        }

        @Override
        final boolean acceptsTime(long timeUs) {
            // Frames before the clip's start time are not accepted.
            return timeUs >= getStartTimeUs();
        }

        @Override
        final void renderOutput(int bufferIndex, ByteBuffer byteBuffer, boolean doRender) {
            // A buffer with data is rendered to the Surface as it is released.
            codec.releaseOutputBuffer(bufferIndex, doRender);
        }
    }
}
