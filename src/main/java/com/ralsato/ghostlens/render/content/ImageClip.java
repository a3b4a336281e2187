/*
 * A texture layer loaded from an Android Bitmap and then set up by TextureClip.prepare; it reports
 * content type 1.
 */
package com.ralsato.ghostlens.render.content;

import android.graphics.Bitmap;

/**
 * Loads static images into textures.
 */
public final class ImageClip extends TextureClip {

    public ImageClip(int layerIndex, int programId, Bitmap bmp, int mode) {
        super(layerIndex, programId, mode);
        texture.load(bmp);
        prepare();
    }

    @Override
    public final int getContentType() {
        return 1;
    }
}
