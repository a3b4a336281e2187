/*
 * Contract for a media track source that writes samples into a FrameConsumer, with seeking,
 * rewinding, draining and end-of-stream handling.
 */
package com.ralsato.ghostlens.media2;

import android.media.MediaFormat;

public interface MediaChannel {
    void onStateChanged(int state);

    void setSampleWriter(FrameConsumer consumer);

    MediaFormat getFormat();

    long getStartTimeUs();

    long getEndTimeUs();

    boolean drain(boolean delay);

    boolean rewindTo(long timeUs);

    void seekTo(long timeUs);

    boolean isEnded();

    void signalEndOfStream();
}
