/*
 * Applies a new export size. When the width or height differs, it stores both, releases composeFbo
 * so renderFrame builds a new one at that size, and renders once; an unchanged size does nothing.
 */
package com.ralsato.ghostlens.render;

public final class ResizeTask implements Runnable {
    final BaseComposeView view;
    final int width;
    final int height;

    public ResizeTask( BaseComposeView vp, int sw, int sh ) {
        this.view = vp;
        this.width = sw;
        this.height = sh;
    }

    @Override
    public final void run() {
        if (this.width != this.view.videoWidth || this.height != this.view.videoHeight) {
            this.view.videoWidth = this.width;
            this.view.videoHeight = this.height;
            if (null != this.view.composeFbo) {
                this.view.composeFbo.release();
                this.view.composeFbo = null;
            }

            this.view.renderFrame();
        }

    }
}
