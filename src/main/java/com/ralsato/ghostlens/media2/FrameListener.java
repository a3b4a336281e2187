/*
 * Callback that reports progress as a current value against a total.
 */
package com.ralsato.ghostlens.media2;

public interface FrameListener {
    void onProgress(long currentUs, long totalUs);
}
