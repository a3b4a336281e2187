/*
 * Wraps MediaMuxer in its own worker thread for an MPEG-4 file with exactly two tracks. addTrack
 * returns a logical index at once, while the real addTrack runs on the worker. Samples posted
 * before both tracks exist are parked in pendingTasks and replayed when the muxer starts. finish
 * freezes the muxer and blocks until every track has seen end of stream or 200 polls pass, and
 * releaseMuxer then stops and releases it. Calls must follow the order export uses: start, add
 * tracks, write samples, finish, release.
 */
package com.ralsato.ghostlens.media2;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.ralsato.ghostlens.util.Logger;
import com.google.firebase.crash.FirebaseCrash;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public final class Muxer extends WorkerThread implements MediaSink {
    /**
     * Set by finish; once true, new tracks are refused and only null-buffer end-of-stream writes
     * are accepted.
     */
    private volatile boolean frozen = false;
    /**
     * Maps each index returned by addTrack to MediaMuxer's track id, or to -1 once that track was
     * refused or has ended.
     */
    private int[] trackIds;
    private final int expectedTracks;
    private int addedTracks;
    private int readyTracks;
    private MediaMuxer muxer;
    private final LinkedList<Task> pendingTasks = new LinkedList<>();

    private final class AddTrackTask extends Task {
        private MediaFormat format;
        private int trackIndex;

        AddTrackTask(int idx, MediaFormat mf) {
            this.trackIndex = idx;
            this.format = mf;
        }

        @Override
        public final int execute(WorkerThread thread) {
            if (Muxer.this.frozen) {
                Muxer.this.trackIds[this.trackIndex] = -1;
                Logger.error("MuxerThread", "Muxer freezed when trying to add a track!");
            } else {
                Muxer.this.trackIds[this.trackIndex] = Muxer.this.muxer.addTrack(this.format);
                ++Muxer.this.readyTracks;
                Logger.debug("MuxerThread", "trackAdded " + Muxer.this.readyTracks + ", trackId " + this.trackIndex);
                // MediaMuxer can only start after all tracks are added, so the samples queued
                // until now are replayed here on the worker.
                if (Muxer.this.readyTracks == Muxer.this.expectedTracks) {
                    Muxer.this.muxer.start();
                    // replay samples that arrived before all tracks were added
                    while (!Muxer.this.pendingTasks.isEmpty()) {
                        Muxer.this.pendingTasks.removeFirst().execute(thread);
                    }
                }
            }
            return 0;
        }
    }

    private final class WriteSampleTask extends Task {
        ByteBuffer buffer;
        MediaCodec.BufferInfo bufferInfo;
        SampleCallback callback;
        int trackIndex;

        WriteSampleTask(int idx, ByteBuffer buf, int offset, int size, long timeStampUs, int flags, SampleCallback cb) {
            this.trackIndex = idx;
            this.buffer = buf;
            this.bufferInfo = new MediaCodec.BufferInfo();
            this.bufferInfo.set(offset, size, timeStampUs, flags);
            this.callback = cb;
            // A null buffer marks end of stream through BUFFER_FLAG_END_OF_STREAM.
            if (buf == null) {
                this.bufferInfo.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            }
        }

        @Override
        public final int execute(WorkerThread thread) {
            // Runs only while the worker's stateToken is below this task's id; otherwise the
            // sample is dropped.
            if (thread.stateToken < this.id) {
                // Samples are parked until both tracks exist; a track id of -1 drops the sample
                // without calling its callback.
                if (Muxer.this.readyTracks < Muxer.this.expectedTracks) {
                    Muxer.this.pendingTasks.add(this);
                } else if (-1 != Muxer.this.trackIds[this.trackIndex]) {
                    if (this.buffer != null) {
                        try {
                            Muxer.this.muxer.writeSampleData(Muxer.this.trackIds[this.trackIndex], this.buffer, this.bufferInfo);
                        } catch (Exception e) {
                            Logger.error("MuxerThread", "writeSampleData failed!");
                            FirebaseCrash.report(e);
                        }
                        // The callback fires even when writeSampleData threw.
                        if (this.callback != null) {
                            this.callback.onRelease();
                        }
                    }
                    // End of stream retires the track, so WaitDoneTask stops waiting on it.
                    if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Logger.debug("MuxerThread", "trackDeleted " + this.trackIndex + ", trackId " + Muxer.this.trackIds[this.trackIndex]);
                        Muxer.this.trackIds[this.trackIndex] = -1;
                    }
                }
            }
            return 0;
        }
    }

    /**
     * Posted by finish and polled on the muxer thread. Each execution decrements waitCount and
     * returns -2 without signalling while any added track still has an id other than -1. Once all
     * tracks are retired, or after 200 such calls, it sets done, wakes the waiters and returns -1.
     */
    private final class WaitDoneTask extends Task {
        private boolean done = false;
        private int waitCount = 200;

        WaitDoneTask() {
        }

        @Override
        public final synchronized int execute(WorkerThread thread) {
            this.waitCount--;
            if (this.waitCount >= 0) {
                for (int i = 0; i < Muxer.this.readyTracks; i++) {
                    if (-1 != Muxer.this.trackIds[i]) {
                        return -2;
                    }
                }
            } else {
                Logger.error("MuxerThread", "waitDone timeout! tracks: [" + Muxer.this.trackIds[0] + "][" + Muxer.this.trackIds[1] + "]");
            }
            this.done = true;
            notifyAll();
            return -1;
        }

        /**
         * Blocks the caller of finish until execute sets done; interrupts are swallowed and the
         * wait goes on.
         */
        final synchronized void waitUntilDone() {
            while (!this.done) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public Muxer(String outputFile) throws IOException {
        this(outputFile, (byte) 0);
    }

    /**
     * The output is MPEG-4, and expectedTracks is fixed at 2, which also sizes trackIds.
     */
    private Muxer(String outputFile, byte b) throws IOException {
        super("MuxerThread");
        this.expectedTracks = 2;
        this.muxer = new MediaMuxer(outputFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        this.trackIds = new int[this.expectedTracks];
        this.addedTracks = 0;
        this.readyTracks = 0;
    }

    /**
     * Synchronized so that concurrent callers get distinct indexes 0 and 1; returns -1 when the
     * muxer is frozen or both indexes are taken. Each successful post lowers this thread to
     * minimum priority.
     */
    @Override
    public final synchronized int addTrack(MediaFormat mf) {
        int id = -1;
        if (this.frozen) {
            Logger.debug("MuxerThread", "Muxer freezed!");
        } else if (this.addedTracks >= this.expectedTracks || this.muxer == null) {
            Logger.debug("MuxerThread", "Already have maximum tracks!");
        } else {
            if (postJob(new AddTrackTask(this.addedTracks, mf))) {
                super.setPriority(Thread.MIN_PRIORITY);
            }
            id = this.addedTracks;
            this.addedTracks++;
        }
        return id;
    }

    /**
     * Refuses samples until the worker has added at least one track, since readyTracks only rises
     * inside AddTrackTask.
     */
    @Override
    public final boolean writeSample(int idx, ByteBuffer buffer, int offset, int size, long timeStampUs, int flags, SampleCallback cb) {
        if (this.muxer == null || this.readyTracks == 0) {
            return false;
        }
        if (this.frozen && buffer != null) {
            return false;
        }
        return postJob(new WriteSampleTask(idx, buffer, offset, size, timeStampUs, flags, cb));
    }

    /**
     * Raw byte arrays are not accepted; this sink only takes ByteBuffers through writeSample.
     */
    @Override
    public final boolean writeBytes(byte[] raw, int offset, int length, long timeStampUs, int flags) {
        return false;
    }

    /**
     * Blocks until the wait task completes; if the post fails, it returns at once, leaving the
     * muxer frozen.
     */
    public final void finish() {
        this.frozen = true;
        WaitDoneTask task = new WaitDoneTask();
        if (postJob(task)) {
            task.waitUntilDone();
        }
    }

    /**
     * stop throws IllegalStateException when the muxer never started, e.g. when only one track was
     * added. That exception is ignored so that release still runs.
     */
    public final void releaseMuxer() {
        if (this.muxer != null) {
            try {
                this.muxer.stop();
            } catch (IllegalStateException e) {
            }
            this.muxer.release();
        }
    }

    /**
     * Starts the thread only once; a second call while it is running is ignored.
     */
    @Override
    public final synchronized void start() {
        if (!this.running) {
            if (this.muxer == null) {
                throw new RuntimeException("MediaMuxer is not ready!");
            }
            super.start();
        }
    }
}
