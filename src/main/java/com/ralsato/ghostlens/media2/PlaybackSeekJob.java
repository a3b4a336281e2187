/*
 * When run on the worker thread, calls seekTo with timeUs on the worker's channel and always
 * returns 0.
 */
package com.ralsato.ghostlens.media2;

public final class PlaybackSeekJob extends Task {
    final AudioWorker audioWorker;
    final long timeUs;

    public PlaybackSeekJob(AudioWorker audioWorker, long timeUs) {
        this.audioWorker = audioWorker;
        this.timeUs = timeUs;
    }

    @Override
    public final int execute(WorkerThread worker) {
        audioWorker.decoder.seekTo(timeUs);
        return 0;
    }
}
