/*
 * Installs an image as the square-mode background on the render thread, with texture coordinates
 * chosen by the given mode, then sends message 4; once set, the image makes drawBlurPass skip the
 * blurred video background.
 */
package com.ralsato.ghostlens.render;

import com.ralsato.ghostlens.texture.image.ImageData;
import com.ralsato.ghostlens.util.MessageHelper;

public final class SquareBackgroundTask implements Runnable {
    final BaseComposeView view;
    final ImageData image;
    final int programId;

    public SquareBackgroundTask( BaseComposeView vp, ImageData tx, int flt ) {
        this.view = vp;
        this.image = tx;
        this.programId = flt;
    }

    @Override
    public final void run() {
        view.applySquareBackground(image, programId);
        MessageHelper.send(4);
    }
}
