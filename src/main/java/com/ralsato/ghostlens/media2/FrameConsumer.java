/*
 * Receives encoded samples, either as a ByteBuffer with a release callback or as a byte range.
 */
package com.ralsato.ghostlens.media2;

import java.nio.ByteBuffer;

public interface FrameConsumer {
    boolean writeSample(int trackIndex, ByteBuffer byteBuf, int offset, int size, long pts, int flags, SampleCallback callback);

    boolean writeBytes(byte[] buf, int offset, int size, long pts, int flags);
}
