/*
 * Drives one MediaCodec encoder. queueInput copies input bytes into codec input buffers, and
 * drainEncoder pulls encoded output and passes it to a MediaSink. The track is registered with the
 * sink when the codec first reports its output format. Output buffers handed to the sink stay held
 * until the sink calls back through OutputBufferReleaser, or are released right away when the sink
 * declines them. End of stream reaches the sink as an empty sample carrying the end-of-stream
 * flag.
 */
package com.ralsato.ghostlens.media2;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.ralsato.ghostlens.R;
import com.ralsato.ghostlens.util.Logger;
import com.ralsato.ghostlens.util.MessageHelper;
import com.ralsato.ghostlens.util.TraceLog;
import com.google.firebase.crash.FirebaseCrash;

import java.io.IOException;
import java.nio.ByteBuffer;

class EncoderThread {

    /**
     * A wait of 10,000 microseconds, i.e. 10 ms, used for both input and output buffer dequeues.
     */
    private final int timeoutUs = 10000;
    String tag;
    MediaCodec codec;
    /**
     * Reused for every dequeue. Its flags are read again after a try-again result, so they still
     * reflect the last buffer dequeued.
     */
    MediaCodec.BufferInfo bufferInfo;
    MediaSink muxer;
    /**
     * Stays -1 until the sink assigns a track on the first output format change; samples can't be
     * written before then.
     */
    int trackIndex;
    /**
     * Set once signalEndOfStream has passed end of stream to the sink.
     */
    boolean eosSent = false;

    EncoderThread(String tag, MediaSink muxer, MediaFormat format, String mime) throws IOException {
        this.tag = tag;
        this.muxer = muxer;
        try {
            codec = MediaCodec.createEncoderByType(mime);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            Logger.error(tag, "Create encoder failed! Format: " + format);
            // Only video encoders show an error message to the user; every failure is logged and
            // rethrown.
            if (mime.startsWith("video"))
                MessageHelper.showError(R.string.msg_err_open_image);
            throw e;
        }
        bufferInfo = new MediaCodec.BufferInfo();
        trackIndex = -1;
    }

    /**
     * Stops, then releases the codec even if stop throws. Clearing the field makes a second close
     * do nothing.
     */
    public final void close() {
        if (codec != null) {
            try {
                codec.stop();
            } finally {
                codec.release();
                codec = null;
            }
        }
    }

    /**
     * Returns true if at least one encoded sample was passed to the sink during this call. Any
     * exception in the loop, such as a second format change or a missing track, is logged and
     * reported here rather than thrown. Samples written before it still count.
     */
    public final boolean drainEncoder(boolean endOfStream) {
        boolean newData = false;
        ByteBuffer[] encoderOutputBuffers;

        try {
            encoderOutputBuffers = codec.getOutputBuffers();
        } catch (Exception e) {
            Logger.error(tag, "getOutputBuffers failed!");
            return false;
        }

        int counter = 0;

        try {
            while (true) {
                int encoderStatus;
                try {
                    encoderStatus = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
                } catch (IllegalStateException ise) {
                    Logger.error(tag, "dequeueOutputBuffer failed!");
                    // -1 equals INFO_TRY_AGAIN_LATER, so a failed dequeue is handled as if no
                    // output were ready yet.
                    encoderStatus = -1;
                }

                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output available yet
                    if (!endOfStream) {
                        break;      // out of while
                    }

                    // With end of stream requested, stop once the last dequeued buffer carried the
                    // end-of-stream flag.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }

                    // Otherwise keep polling. The fourth empty poll in this call, after about 40
                    // ms of waiting, gives up and tells the sink the stream ended.
                    if (++counter > 3) {
                        TraceLog.trace(tag, "Force out.");
                        signalEndOfStream();
                        break;
                    }

                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // Indexes returned by later dequeues refer to this new array, so it replaces
                    // the one fetched at the start.
                    encoderOutputBuffers = codec.getOutputBuffers();
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The sink gets one track per encoder, so a second format change is treated as
                    // an error.
                    if (trackIndex >= 0) {
                        throw new RuntimeException("format changed twice");
                    }

                    MediaFormat newFormat = codec.getOutputFormat();

                    trackIndex = muxer.addTrack(newFormat);
                } else if (encoderStatus < 0) {
                    // let's ignore it
                    TraceLog.trace(tag, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
                } else {
                    ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                    if (encodedData == null) {
                        throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                    }

                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // codec config data is not written as a sample, just release it
                        try {
                            codec.releaseOutputBuffer(encoderStatus, false);
                        } catch (Exception e) {
                            Logger.error(tag, "releaseOutputBuffer failed!");
                        }
                    } else {
                        if (trackIndex < 0) {
                            throw new RuntimeException("muxer hasn't started");
                        }

                        // adjust the ByteBuffer values to match BufferInfo
                        encodedData.position(bufferInfo.offset);
                        // Restricts the buffer to the sample; for example, offset 0 and size 1200
                        // give position 0 and limit 1200.
                        encodedData.limit(bufferInfo.offset + bufferInfo.size);

                        // When the sink returns true it keeps the buffer and releases it later
                        // through the callback. When it returns false, the buffer is released here
                        // at once.
                        if (!muxer.writeSample(trackIndex, encodedData, bufferInfo.offset, bufferInfo.size,
                                bufferInfo.presentationTimeUs, bufferInfo.flags, new OutputBufferReleaser(encoderStatus))) {
                            try {
                                codec.releaseOutputBuffer(encoderStatus, false);
                            } catch (Exception e) {
                                Logger.error(tag, "releaseOutputBuffer failed!");
                            }
                        }
                        newData = true;
                    }

                    // An end-of-stream flag seen before the caller asked for it is still forwarded
                    // to the sink.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (!endOfStream) {
                            signalEndOfStream();
                            TraceLog.trace(tag, "reached end of stream unexpectedly");
                        }
                        break;      // out of while
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(tag, "encodeFrame failed!");
            FirebaseCrash.report(e);
        }

        return newData;
    }

    /**
     * Writes an empty sample flagged as end of stream with the current track index, which is -1 if
     * no output format has arrived yet.
     */
    public final void signalEndOfStream() {
        eosSent = true;
        muxer.writeSample(trackIndex, null, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM, null);
    }

    /**
     * Returns how many bytes were queued: 0 for null data or a non-positive length, otherwise at
     * most one input buffer's capacity. For example, length 8192 with capacity 4096 queues and
     * returns 4096. When no input buffer frees up within the timeout, or the buffer lookup throws,
     * nothing is queued and length is returned.
     */
    public int queueInput(byte[] data, int offset, int length, long timeUs, int flags) {
        if (data == null)
            return 0;

        if (length <= 0)
            return 0;

        try {
            ByteBuffer[] inputBuffers = codec.getInputBuffers();

            int buff_idx = codec.dequeueInputBuffer(timeoutUs);
            if (buff_idx < 0) {
                return length;
            }
            ByteBuffer buff = inputBuffers[buff_idx];
            buff.clear();
            // now, feed more data to the encoder
            int sampleSize;
            if (length > buff.capacity()) {
                sampleSize = buff.capacity();
            } else {
                sampleSize = length;
            }

            try {
                buff.put(data, offset, sampleSize);
                // Submit it to the codec. The timeUs
                // value should be in microseconds.
                codec.queueInputBuffer(buff_idx, 0, sampleSize, timeUs, flags);
            } catch (Exception e) {
                Logger.error(tag, "queueInputBuffer failed!");
                FirebaseCrash.report(e);
            }

            return sampleSize;
        } catch (Exception e) {
            return length;
        }

    }

    /**
     * Given to the sink with each written sample, so the codec output buffer at that index is
     * released only once the sink calls onRelease.
     */
    private final class OutputBufferReleaser implements SampleCallback {

        private int bufferIndex;

        OutputBufferReleaser(int bufferIndex) {
            this.bufferIndex = bufferIndex;
        }

        @Override
        public final void onRelease() {
            try {
                codec.releaseOutputBuffer(bufferIndex, false);
            } catch (Exception e) {
                Logger.error(tag, "Release sample failed!");
                FirebaseCrash.report(e);
            }
        }
    }
}
