package com.ralsato.ghostlens.media2;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTimestamp;
import android.media.AudioTrack;

import java.nio.ByteBuffer;

/**
 * Plays 48 kHz stereo 16-bit PCM through a streaming AudioTrack.
 */
public final class AudioPlayer implements AudioTrack.OnPlaybackPositionUpdateListener, FrameConsumer {
    private AudioTrack track;
    private byte[] buffer;

    public AudioPlayer() {
        int bufferSize = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        // The AudioTrack buffer is twice the minimum size. The copy buffer is the minimum size and
        // limits each write.
        track = new AudioTrack(AudioManager.STREAM_MUSIC, 48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2, AudioTrack.MODE_STREAM);
        buffer = new byte[bufferSize];
    }

    @Override
    public final boolean writeSample(int trackIndex, ByteBuffer data, int offset, int size, long ptUs, int flags, SampleCallback releaser) {
        // A null buffer marks end of stream: pause, then flush to discard any audio still queued.
        if (null == data) {
            // signaling input EOS
            track.pause();
            track.flush();
        } else {
            while (data.hasRemaining()) {
                // Data is copied in chunks no larger than the copy buffer, e.g. 9000 bytes with a
                // 3840-byte buffer makes writes of 3840, 3840 and 1320.
                int length = Math.min(data.remaining(), buffer.length);
                data.get(buffer, 0, length);
                track.write(buffer, 0, length);
                track.play();
            }
            // The sample is handed back only after all of its bytes have been written.
            if (null != releaser)
                releaser.onRelease();
        }
        return true;
    }

    @Override
    public final boolean writeBytes(byte[] data, int offset, int size, long ptUs, int flags) {
        if (null == data) {
            // signaling input EOS
            track.pause();
            track.flush();
        } else {
            track.write(data, 0, size);
            track.play();
        }
        return true;
    }

    @Override // AudioTrack.OnPlaybackPositionUpdateListener
    public final void onMarkerReached(AudioTrack track) {

    }

    @Override // AudioTrack.OnPlaybackPositionUpdateListener
    public final void onPeriodicNotification(AudioTrack track) {
        AudioTimestamp timestamp = new AudioTimestamp();
        track.getTimestamp(timestamp);
    }
}
