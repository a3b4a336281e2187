/*
 * Lets a sink hand back a sample's buffer once it is done with it.
 */
package com.ralsato.ghostlens.media2;

public interface SampleCallback {
    void onRelease();
}
