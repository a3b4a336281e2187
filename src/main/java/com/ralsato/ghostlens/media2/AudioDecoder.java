/*
 * Mixes the pooled tracks and one optional background PcmTrack through the native mixer in
 * JniUtil, then hands each mixed PCM block to the listener, stamped with a running render time.
 * Each drain call pumps the pooled tracks first, then the background track, then asks the native
 * side for up to 6400 mixed bytes. Volume and mute calls look a track up by path, checking the
 * background track first, and act on its native handle. A PcmTrack registers a native track in its
 * constructor and removes it in release.
 */
package com.ralsato.ghostlens.media2;

import android.media.AudioFormat;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.ralsato.ghostlens.R;
import com.ralsato.ghostlens.jni.JniUtil;
import com.ralsato.ghostlens.util.Logger;
import com.ralsato.ghostlens.util.MessageHelper;
import com.google.firebase.crash.FirebaseCrash;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class AudioDecoder extends MediaPool {
    public PcmTrack track = null;
    /**
     * Mixed output is read into this buffer. At 192000 bytes per second (48 kHz, two channels,
     * 16-bit), its 6400 bytes last about 33333 µs, close to the 33334 µs that drain adds to
     * renderTime on each call.
     */
    private byte[] pcmBuffer = new byte[6400];

    public AudioDecoder() {
        super("AudioPool");
    }

    @Override
    public final void seekTo(long timeUs) {
        if (null == track)
            return;

        // The background track stores timeUs as its offset, then is realigned to the leading
        // track's current start time so that both resume together.
        track.seekTo(timeUs);

        if (null != leadingTrack) {
            track.rewindTo(leadingTrack.getStartTimeUs());
        }
    }

    final void setVolume(String path, int value) {
        PcmTrack track = (PcmTrack) findTrack(path);
        if (null != track) {
            JniUtil.audioSetVolume(track.handle, value);
        }
    }

    final void setMute(String path, boolean flag) {
        PcmTrack track = (PcmTrack) findTrack(path);
        if (null != track) {
            JniUtil.audioSetMute(track.handle, flag);
        }
    }

    public final PcmTrack createTrack(BackgroundAudio material) {
        PcmTrack track = null;
        if (null != material) {
            try {
                track = new PcmTrack(material);
            } catch (Exception e) {
                MessageHelper.send(1, R.string.msg_err_open_audio);
                Logger.error(name, "createTrack failed! " + material.getPath());
                FirebaseCrash.report(e);
            }
        }
        return track;
    }

    final boolean isMute(String path) {
        PcmTrack track = (PcmTrack) findTrack(path);
        return null != track && JniUtil.audioGetMute(track.handle);
    }

    @Override
    final Track findTrack(String path) {
        // The background track is matched before the pool, so a pooled track with the same path is
        // never returned here.
        if (null != track && track.path.equals(path))
            return track;

        return super.findTrack(path);
    }

    @Override
    public final boolean drain(boolean seeking) {
        hasRendered = false;
        int mixedTrack = 0;
        // Either branch ends with mixedTrack equal to the number of pooled tracks whose pumpTrack
        // returned true.
        if (mode == 0) {
            mixedTrack = tracks.size();
            for (Track t : tracks) {
                if (!pumpTrack(t))
                    mixedTrack--;
            }
        } else {
            for (Track t : tracks) {
                if (pumpTrack(t))
                    mixedTrack++;
            }
        }
        // The render clock advances on every call, including calls where nothing is mixed.
        renderTime += 33334L;

        // The background track is pumped only when at least one pooled track produced data, so it
        // cannot keep the mix going on its own.
        if (mixedTrack > 0) {
            if (null != track) {
                pumpTrack(track);
            }

            int size = JniUtil.audioMix(pcmBuffer, pcmBuffer.length);
            if (size > 0 && null != listener)
                listener.writeBytes(pcmBuffer, 0, size, renderTime, 0);

            return hasRendered;
        }

        return false;
    }

    public final String[] getTrackPaths() {
        // Only pooled tracks are listed and the background track is left out. An empty pool gives
        // null rather than an empty array.
        if (0 == tracks.size())
            return null;

        String[] paths = new String[tracks.size()];
        int index = 0;
        for (Track t : tracks) {
            paths[index++] = t.path;
        }
        return paths;
    }

    @Override
    public final int getTrackCount() {
        // Unlike getTrackPaths, this count includes the background track.
        return null == track ? tracks.size() : tracks.size() + 1;
    }

    public final int getVolume(String path) {
        PcmTrack track = (PcmTrack) findTrack(path);
        return null != track ? JniUtil.audioGetVolume(track.handle) : 0;
    }

    @Override
    public final boolean rewindTo(long positionUs) {
        super.rewindTo(positionUs);
        if (null != track) {
            track.rewindTo(positionUs);
        }
        return true;
    }

    @Override
    public final long getDuration() {
        // Only the background track's duration counts, so with no background track this is 0.
        return null != track ? track.durationUs : 0;
    }

    public static final class PcmTrack extends Track {
        int handle;

        public PcmTrack(BackgroundAudio material) throws IOException {
            super("AudioTrack", material);

            configure("audio", null);
            // If the container gives no duration, the media metadata (in ms) is tried; the
            // constructor throws if neither source has one.
            if (0 >= durationUs) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                material.setDataSource(retriever);
                String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                retriever.release();
                if (null != value)
                    durationUs = Integer.valueOf(value) * 1000L;
                else
                    throw new RuntimeException("Can not get duration");
            }

            if (null != codec) {
                codec.start();
                Logger.debug(tag, "MediaDecoder started! " + path);
            }

            // Missing keys fall back to 48000 Hz, 16-bit PCM and two channels, the same layout
            // AudioExtractor plays.
            int sampleRate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 48000;
            int encoding = format.containsKey(MediaFormat.KEY_PCM_ENCODING) ? format.getInteger(MediaFormat.KEY_PCM_ENCODING) : AudioFormat.ENCODING_PCM_16BIT;
            int channel = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 2;
            handle = JniUtil.audioAddTrack(sampleRate, encoding, channel);
            int samplesize = 2;
            switch (encoding) {
                case AudioFormat.ENCODING_PCM_16BIT:
                    samplesize = 2;
                    break;
                case AudioFormat.ENCODING_PCM_FLOAT:
                    samplesize = 4;
                    break;
                case AudioFormat.ENCODING_PCM_8BIT:
                    samplesize = 1;
                    break;
                default:
                    samplesize = 2;
                    break;
            }
            // With the defaults, 1 * 2 * 2 * 48000 gives 192000 bytes per second, which
            // Track.drain uses to turn raw chunk sizes into time.
            bytesPerSecond = 1 * samplesize * channel * sampleRate;
            tag += ("_" + handle);
        }

        @Override
        public final void release() {
            super.release();
            // The native track is removed after the codec and extractor are freed.
            JniUtil.audioDelTrack(handle);
        }

        @Override
        final boolean acceptsTime(long timeUs) {
            // A time is accepted only once it reaches this track's start and the native side holds
            // fewer than 6400 bytes, so new data is taken only while less than one mix block is
            // queued.
            return timeUs >= getStartTimeUs() && 6400 > JniUtil.audioDataLength(handle);
        }

        @Override
        protected final void renderOutput(int bufferIndex, ByteBuffer byteBuffer, boolean eos) {
            // The flag is true whenever the buffer holds data: decodeLoop passes doRender and the
            // raw drain passes true. So only non-empty output is copied into the native track,
            // while the codec buffer is returned either way.
            if (eos)
                JniUtil.audioBufferData(handle, byteBuffer, bufferInfo.offset, bufferInfo.size);

            if (null != codec)
                codec.releaseOutputBuffer(bufferIndex, false);
        }
    }
}
