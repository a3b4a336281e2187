/*
 * Mutable holder for one sample: timestamp in microseconds, byte offset, size and flags.
 */
package com.ralsato.ghostlens.media2;

public final class FrameInfo {
    public long timestampUs;
    public int offset;
    public int size;
    public int flags;
}
