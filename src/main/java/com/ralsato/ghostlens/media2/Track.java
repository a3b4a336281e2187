/*
 * Reads one track of a media source with MediaExtractor and turns it into output blocks that
 * subclasses receive through renderOutput. Compressed sources go through a MediaCodec decoder in
 * decodeLoop, while .wav sources skip the codec and are sliced into raw chunks of up to 6400
 * bytes. Calls run in order: the constructor opens the source, and configure picks the track and
 * sets up the codec and bufferInfo. Next the subclass starts the codec (PcmTrack does this in its
 * constructor), then drain is called repeatedly, with rewindTo for seeks and release at the end.
 * lastPtsUs, deltaUs and the two end flags carry the position from one call to the next.
 */
package com.ralsato.ghostlens.media2;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.ralsato.ghostlens.util.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class Track implements MediaChannel {
    public String path;
    String tag;
    MediaFormat format;
    /**
     * Offset set by seekTo, added to every rewind target and subtracted in getStartTimeUs.
     */
    long startOffsetUs;
    public long durationUs;
    MediaCodec.BufferInfo bufferInfo;
    MediaCodec codec = null;
    int bytesPerSecond;
    /**
     * Gap between the last two output timestamps, or 0 when time did not move forward;
     * getEndTimeUs returns it.
     */
    long deltaUs;
    boolean endOfStream;
    private FrameConsumer listener;
    private final boolean isPaused = false;
    private MediaExtractor extractor = null;
    private ByteBuffer rawBuffer = null;
    private int trackIndex;
    /**
     * Presentation time of the last output block, or the target of the last rewind.
     */
    private long lastPtsUs;
    /**
     * Set once the extractor has no more samples, whereas endOfStream is set only when the output
     * has also finished.
     */
    private boolean inputEof;
    private boolean seekPending = false;

    Track(String tag, BackgroundAudio input) throws IOException {
        deltaUs = 0;
        trackIndex = -1;
        bufferInfo = null;
        durationUs = -1;
        bytesPerSecond = 0;
        startOffsetUs = 0;
        lastPtsUs = 0;
        this.tag = tag;
        path = input.getPath();

        extractor = new MediaExtractor();
        try {
            input.setDataSource(extractor);
        } catch (Exception e) {
            // An unreadable source leaves no extractor open.
            extractor.release();
            throw e;
        }
    }

    private boolean decodeLoop(boolean seeking) {
        ByteBuffer[] decoderInputBuffers = codec.getInputBuffers();
        ByteBuffer[] decoderOutputBuffers = codec.getOutputBuffers();
        while (!endOfStream) {
            // Feed more data to the decoder.
            while (!inputEof) {
                int index = -1;
                try {
                    // The timeout is 50 µs. A failure is logged and leaves index at -1, which ends
                    // input feeding for this pass.
                    index = codec.dequeueInputBuffer(50);
                } catch (Exception e) {
                    Logger.error(tag, "dequeueInputBuffer failed! " + path + ", " + e.toString());
                }
                if (index < 0)
                    break;

                if (index >= 0) {
                    ByteBuffer inputBuf = decoderInputBuffers[index];
                    inputBuf.clear();
                    int sampleSize = extractor.readSampleData(inputBuf, 0);
                    // An empty read means the source is exhausted, so an empty end-of-stream
                    // buffer is queued and inputEof stops further feeding.
                    if (sampleSize <= 0) {
                        codec.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputEof = true;
                        continue;
                    } else if (extractor.getSampleTrackIndex() != trackIndex) {
                        // A sample from another track is not queued, but the extractor still
                        // advances past it.
                        Log.w(tag, "WEIRD: got sample from track " + extractor.getSampleTrackIndex() + ", expected " + trackIndex);
                    } else {
                        long presentationTimeUs = extractor.getSampleTime();
                        try {
                            codec.queueInputBuffer(index, 0, sampleSize, presentationTimeUs, 0 /*flags*/);
                        } catch (Exception e) {
                            Logger.error(tag, "queueInputBuffer failed! " + path);
                            throw e;
                        }
                    }
                    extractor.advance();
                }
            }

            // Take at most one output buffer, then go back to feeding input.
            if (!endOfStream) {
                int decoderStatus = -1;
                try {
                    // A failure leaves decoderStatus at -1, the value of INFO_TRY_AGAIN_LATER, so
                    // it is treated as no output yet.
                    decoderStatus = codec.dequeueOutputBuffer(bufferInfo, 1000);
                } catch (Exception e) {
                    Logger.error(tag, "dequeueOutputBuffer failed! " + path + ", " + e.toString());
                }

                switch (decoderStatus) {
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        // No output available yet.
                        return false;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        MediaFormat newFormat = codec.getOutputFormat();
                        break;
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        // Earlier call to getOutputBuffers() is now obsolete.
                        decoderOutputBuffers = codec.getOutputBuffers();
                        break;
                    default:
                        // Any other negative code is unknown, so decoding stops with an exception.
                        if (decoderStatus < 0)
                            throw new RuntimeException("unexpected result from decoder.dequeueOutputBuffer: " + decoderStatus);

                        // We should have a valid frame.
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            endOfStream = true;
                        }

                        boolean doRender = (bufferInfo.size != 0);

                        if (!seeking && 0 != lastPtsUs) {
                            long presentationTimeUs = bufferInfo.presentationTimeUs;
                        }

                        // renderOutput is called even for empty buffers, so the subclass can
                        // return every output buffer to the codec.
                        renderOutput(decoderStatus, decoderOutputBuffers[decoderStatus], doRender);

                        if (doRender) {
                            // For example, lastPtsUs 1000000 and a block at 1021333 give deltaUs
                            // 21333, while a block at or before lastPtsUs gives 0.
                            if (lastPtsUs >= bufferInfo.presentationTimeUs) {
                                deltaUs = 0;
                            } else
                                deltaUs = (bufferInfo.presentationTimeUs - lastPtsUs);

                            lastPtsUs = bufferInfo.presentationTimeUs;
                            // Returns after the first non-empty block, so each drain call yields
                            // at most one block. Empty buffers loop back to feeding input until
                            // the stream ends.
                            return true;
                        } else {
                            break;              // Nothing rendered, Yet.
                        }
                }
            }
        }

        return false;
    }

    public void release() {
        Logger.debug(tag, "release! " + path);
        if (null != codec) {
            try {
                // stop can throw IllegalStateException depending on the codec's state; the error
                // is logged and the codec is released anyway. Nulling the fields makes a second
                // release skip them.
                codec.stop();
            } catch (IllegalStateException e) {
                Logger.error(tag, "MediaDecoder stop failed!");
            }
            codec.release();
            codec = null;
        }

        if (null != extractor) {
            extractor.release();
            extractor = null;
        }

        if (null != rawBuffer)
            rawBuffer = null;
    }

    @Override
    public final void onStateChanged(int state) {

    }

    @Override
    public final void seekTo(long timeUs) {
        // This only records the offset; rewindTo adds it to the position.
        startOffsetUs = timeUs;
    }

    @Override
    public final void setSampleWriter(FrameConsumer writer) {
        listener = writer;
    }

    final void configure(String keyMime, Surface surface) throws IOException {
        // Find the first track whose MIME type starts with the given prefix.
        String mime = null;
        int trackCount = extractor.getTrackCount();
        for (int i = 0; i < trackCount; i++) {
            // format is left holding the last format read, which is the chosen track's format when
            // a track matches.
            format = extractor.getTrackFormat(i);
            mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith(keyMime)) {
                trackIndex = i;
                break;
            }
        }

        if (trackIndex < 0) {
            // With no match, the MIME types of all tracks are joined into the error message, the
            // extractor is released and the caller's constructor fails.
            String info = "";
            for (int i = 0; i < trackCount; i++) {
                format = extractor.getTrackFormat(i);
                info += format.getString(MediaFormat.KEY_MIME);
                info += ",";
            }

            extractor.release();
            throw new RuntimeException(tag + ": " + path + " track not found! " + info);
        }

        // -1 marks an unknown duration, and PcmTrack then falls back to the media metadata.
        durationUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : -1;
        try {
            extractor.selectTrack(trackIndex);
            // A .wav file is read as raw samples into a 32 KiB direct buffer, empty until the
            // first read. codec stays null, and drain uses that to choose the raw branch.
            if (path.endsWith(".wav")) {
                rawBuffer = ByteBuffer.allocateDirect(1024 * 32);
                rawBuffer.order(ByteOrder.nativeOrder()).limit(0);
            } else {
                codec = MediaCodec.createDecoderByType(mime);
                codec.configure(format, surface, null, 0);
            }
            // Starts reading from the beginning, at the sync sample closest to time 0.
            extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

        } catch (Exception e) {
            Logger.error(tag, "MediaDecoder configure failed! " + path);
            // release frees the codec and extractor before the exception propagates, so a failed
            // configure leaves nothing open.
            release();
            throw e;
        }

        lastPtsUs = 0;
        // bufferInfo is only created here, so drain must not run before a successful configure.
        bufferInfo = new MediaCodec.BufferInfo();
        Logger.debug(tag, "MediaDecoder configure done! " + path);
    }

    @Override
    public final boolean drain(boolean isLooping) {
        boolean ret = true;
        if (null == codec) {
            // A new sample is read only when the current chunk is used up. Samples from other
            // tracks are skipped until a matching sample or the end of input.
            if (!rawBuffer.hasRemaining()) {
                while (!inputEof) {
                    rawBuffer.clear();
                    int sampleSize = extractor.readSampleData(rawBuffer, 0);
                    if (sampleSize <= 0) {
                        // Running out of raw samples sets both flags at once, since no decoder
                        // output is pending.
                        endOfStream = true;
                        inputEof = true;
                        return false;
                    }
                    // The sample is the first sampleSize bytes; before API 21 the extractor leaves
                    // position and limit as they were.
                    rawBuffer.position(0).limit(sampleSize);

                    int trackIndex = extractor.getSampleTrackIndex();
                    extractor.advance();
                    if (trackIndex != this.trackIndex) {
                        Log.w(tag, "WEIRD: got sample from track " + trackIndex + ", expected " + this.trackIndex);
                    } else {
                        break;
                    }
                }
            }

            if (rawBuffer.hasRemaining()) {
                int size = Math.min(rawBuffer.remaining(), 6400);
                // bufferInfo.size still holds the previous chunk's size (0 on the first call).
                // With 6400 bytes and bytesPerSecond 192000, pts = 6400 * 1000000 / 192000 = 33333.
                long pts = bufferInfo.size * 1000000L / bytesPerSecond;
                bufferInfo.presentationTimeUs = lastPtsUs + pts;
                bufferInfo.offset = rawBuffer.position();
                bufferInfo.size = size;
                renderOutput(0, rawBuffer, true);
                // Moves past the bytes just handed out, so the next call emits the following chunk
                // of the same sample.
                rawBuffer.position(bufferInfo.offset + size);

                if (lastPtsUs >= bufferInfo.presentationTimeUs) {
                    deltaUs = 0;
                } else
                    deltaUs = pts;
                lastPtsUs = bufferInfo.presentationTimeUs;
            } else {
                // Reached after the end of input, when the buffer stays empty.
                ret = false;
            }
        } else {
            ret = decodeLoop(isLooping);
        }
        return ret;
    }

    abstract void renderOutput(int bufferIndex, ByteBuffer byteBuffer, boolean isEos);

    @Override
    public boolean rewindTo(long positionUs) {
        // Clamp the target time to [0, durationUs].
        long timeUs = startOffsetUs + positionUs;
        // For example, offset 2000000 and position 500000 with durationUs 10000000 give 2500000,
        // and a sum below 0 gives 0.
        if (0 <= timeUs)
            timeUs = timeUs > durationUs ? durationUs : timeUs;
        else
            timeUs = 0;

        // Rewinding is skipped when the target is the end and the stream has already ended, or
        // when the target equals lastPtsUs.
        if (timeUs < durationUs || !endOfStream) {
            if (lastPtsUs != timeUs) {
                endOfStream = false;
                inputEof = false;

                extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                Logger.debug(tag, "rewind " + timeUs);

                // lastPtsUs takes the requested time rather than the sync sample the extractor
                // landed on, so raw timestamps continue from here.
                lastPtsUs = timeUs;
                if (null != codec) {
                    try {
                        // Flushing drops queued input and output so that decoding restarts from
                        // the new position.
                        codec.flush();
                    } catch (IllegalStateException e) {
                        Logger.error(tag, "MediaDecoder flush failed! " + path);
                    }
                }
                if (null != rawBuffer)
                    rawBuffer.limit(0);

                return true;
            }
        }

        return false;
    }

    abstract boolean acceptsTime(long timeUs);

    @Override
    public final long getStartTimeUs() {
        // Position relative to the seek offset; for example, lastPtsUs 2500000 with offset 2000000
        // gives 500000.
        return lastPtsUs - startOffsetUs;
    }

    @Override
    public final MediaFormat getFormat() {
        return format;
    }

    @Override
    public final long getEndTimeUs() {
        return deltaUs;
    }

    @Override
    public final boolean isEnded() {
        return endOfStream;
    }

    /**
     * This only signals end of stream to the writer; codec and extractor are freed by release.
     */
    @Override
    public final void signalEndOfStream() {
        if (null != listener)
            listener.writeSample(0, null, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM, null);

        Logger.debug(tag, "signalStop " + path);
    }
}
