/*
 * A frame consumer that also registers tracks and returns each track's index.
 */
package com.ralsato.ghostlens.media2;

import android.media.MediaFormat;

public interface MediaSink extends FrameConsumer {
    int addTrack(MediaFormat format);
}
