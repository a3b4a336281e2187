package com.ralsato.ghostlens.media2;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.ralsato.ghostlens.util.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AAC encoder with limited support for dealing with partial writes.
 */
final class AacEncoder extends MediaEncoder implements FrameConsumer {
    // Maximum input buffer size, in bytes.
    private static final int BUFFER_SIZE = 48 * 1024;

    /**
     * The format is built before the superclass constructor runs, so the codec is started only
     * once it has been configured with 48 kHz stereo AAC-LC.
     */
    AacEncoder(MediaSink sink) throws IOException {
        super("AudioEncoder", sink, createFormat(), CodecConfig.getAudioMime());
        codec.start();
    }

    @Override // FrameConsumer
    public final boolean writeSample(int trackIndex, ByteBuffer data, int offset,
                                    int size, long ptUs, int flags, SampleCallback releaser) {
        // Only byte-array input is supported; any call with a ByteBuffer throws.
        throw new RuntimeException("Not support function!");
    }

    @Override // FrameConsumer
    public final boolean writeBytes(byte[] data, int offset, int size, long ptUs, int flags) {
        // After the end-of-stream marker has been sent, further writes are refused and return
        // false.
        if (eosSent) {
            Logger.error(tag, "Got sample after closed!");
            return false;
        }

        // A null array is the end-of-stream marker. It is forwarded to the muxer as an empty
        // sample with BUFFER_FLAG_END_OF_STREAM.
        boolean eos = data == null;
        if (eos) {
            // signaling input EOS
            eosSent = true;
            if (muxer != null) {
                Logger.debug(tag, "signalStop");
                muxer.writeSample(trackIndex, null, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM, null);
            }
            return false;    // nothing to write
        }

        int remaining = size;
        int retry = 3;
        while (true) {
            if (remaining > 0) {
                // queueInput may take only part of the data. For example, 8192 of 12000 bytes
                // consumed leaves 3808 bytes at offset + 8192.
                int consumed = queueInput(data, offset, remaining, ptUs, flags);
                if (consumed != 0) {
                    // We used some of the input.
                    remaining -= consumed;
                    offset += consumed;
                    continue;
                }
                // We failed to queue anything.  That probably means the encoder is busy chugging
                // on compressing what we already provided.
            }

            // Run the encoder before we queue any more data.  If the encoder is fast, this
            // might free up enough space in its input buffers to accept more output from the
            // decoder.
            drainEncoder((flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0);

            if (remaining <= 0) {
                return true;
            }
            // retry is only decremented on rounds where nothing was queued. After three such
            // drains the unqueued remainder is left and the method still returns true.
            if (--retry <= 0) {
                break;
            }
        }

        return true;
    }

    /**
     * @return a MediaFormat for the AAC encoder.
     */
    private static MediaFormat createFormat() {
        final int bitRate = CodecConfig.getAudioBitrate();
        // 2 * 24 * 1000 = 48000 Hz.
        MediaFormat format = MediaFormat.createAudioFormat(CodecConfig.getAudioMime(), 2 * 24 * 1000,    // sample rate
                2);    // channel count
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // Each codec input buffer is capped at 48 * 1024 = 49152 bytes.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, BUFFER_SIZE);
        return format;
    }
}
