/*
 * Base for a pool that plays several decoder tracks against one clock. Tracks are keyed by path,
 * and each add or remove recomputes the total and longest durations, the leading (longest) track
 * and each track's start offset. In mode 0, tracks share offset 0, and duration and end follow the
 * leading track. In any other mode, offsets accumulate, duration is the sum, and the end follows
 * the last track in the list.
 */
package com.ralsato.ghostlens.media2;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.ralsato.ghostlens.util.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class MediaPool implements MediaChannel {
    private long totalDuration;
    public List<Track> tracks = new ArrayList<>(7);
    Track leadingTrack;
    long renderTime = 0;
    long elapsedTime = 0;
    String name;
    FrameConsumer listener;
    boolean hasRendered = false;
    int mode = 0;
    private long longestDuration;
    private String longestTrackName;

    MediaPool(String tag) {
        this.name = tag;
    }

    /**
     * On ties the earlier track stays leader because the comparison is strict; an empty list
     * leaves no leader and zero durations.
     */
    private void recalculate() {
        this.longestDuration = 0;
        this.totalDuration = 0;
        this.leadingTrack = null;
        this.longestTrackName = null;
        for (Track tr : this.tracks) {
            long dur = tr.durationUs;
            this.totalDuration += dur;
            if (this.longestDuration < dur) {
                this.longestDuration = dur;
                this.leadingTrack = tr;
                this.longestTrackName = tr.path;
            }
        }
        updateOffsets();
    }

    /**
     * e.g. durations of 3,000,000 µs and 2,000,000 µs give offsets 0 and 0 in mode 0, or 0 and
     * -3,000,000 in any other mode.
     */
    private void updateOffsets() {
        long offset = 0;
        if (this.mode == 0) {
            for (Track tr : this.tracks) {
                tr.startOffsetUs = offset;
            }
            return;
        }
        for (Track tr2 : this.tracks) {
            tr2.startOffsetUs = offset;
            offset -= tr2.durationUs;
        }
    }

    @Override
    public final void onStateChanged(int state) {
        // State 3 rebases the elapsed time on the current clock in microseconds.
        if (state == 3) {
            this.elapsedTime = (System.nanoTime() / 1000) - this.renderTime;
        }
    }

    @Override
    public final void setSampleWriter(FrameConsumer consumer) {
        this.listener = consumer;
    }

    /**
     * Rejects a track whose path is already present; a successful add recomputes durations, the
     * leader and the offsets.
     */
    public final boolean addChannel(Track track) {
        if (findTrack(track.path) != null || !this.tracks.add(track)) {
            return false;
        }
        recalculate();
        return true;
    }

    public int getTrackCount() {
        return this.tracks.size();
    }

    public final void setMode(int mode) {
        this.mode = mode;
        updateOffsets();
    }

    /**
     * elapsedTime is set so that the current time minus elapsedTime equals renderTime, the same
     * base that onStateChanged restores.
     */
    @Override
    public boolean rewindTo(long renderTime) {
        this.renderTime = renderTime;
        this.elapsedTime = (System.nanoTime() / 1000) - this.renderTime;
        Logger.debug(this.name, "time " + renderTime + ", render " + this.renderTime + ", start " + this.elapsedTime);
        for (Track tr : this.tracks) {
            tr.rewindTo(renderTime);
        }
        return true;
    }

    final boolean pumpTrack(Track tr) {
        boolean gotFrame = false;
        int loops = 0;
        // Drains at most 59 times per call, and stops early once the track ends or no longer
        // accepts the current render time.
        while (!tr.endOfStream && tr.acceptsTime(this.renderTime) && ++loops < 60) {
            if (tr.drain(true)) {
                this.hasRendered = true;
                gotFrame = true;
            }
        }
        // Returns false only when the track has ended and gave no frame during this call.
        if (gotFrame || !tr.endOfStream) {
            return true;
        }
        return false;
    }

    public long getDuration() {
        return this.mode == 0 ? this.longestDuration : this.totalDuration;
    }

    Track findTrack(String trackName) {
        for (Track tr : this.tracks) {
            if (tr.path.equals(trackName)) {
                return tr;
            }
        }
        return null;
    }

    /**
     * Failures while finding or releasing the track are ignored; the pool is recalculated anyway
     * and the remaining count is returned.
     */
    final int removeTrack(String name) {
        Logger.debug(this.name, "deleteChannel " + name);
        try {
            Track track = findTrack(name);
            if (track != null) {
                this.tracks.remove(track);
                track.release();
            }
        } catch (Exception e) {
        }
        recalculate();
        return this.tracks.size();
    }

    @Override
    public final MediaFormat getFormat() {
        return this.leadingTrack == null ? null : this.leadingTrack.format;
    }

    @Override
    public final boolean isEnded() {
        // Mode 0 ends with the leading track, or at once when there is none; other modes end with
        // the last track in the list, or at once when the list is empty.
        return this.mode == 0 ? this.leadingTrack == null || this.leadingTrack.endOfStream : this.tracks.isEmpty() || this.tracks.get(this.tracks.size() - 1).endOfStream;
    }

    @Override
    public final void signalEndOfStream() {
        Logger.debug(this.name, "signalStop");
        if (this.listener != null) {
            this.listener.writeBytes(null, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    @Override
    public final long getStartTimeUs() {
        return this.renderTime;
    }

    @Override
    public final long getEndTimeUs() {
        return this.leadingTrack == null ? 0 : this.leadingTrack.durationUs;
    }
}
