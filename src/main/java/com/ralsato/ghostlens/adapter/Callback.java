/*
 * Single-method listener for signalling that some work has finished.
 */
package com.ralsato.ghostlens.adapter;

public interface Callback {
    public void onCallbackDone();
}
