package com.ralsato.ghostlens.render2;

import android.graphics.Bitmap;

/**
 * Loads static images into textures.
 */
public final class BitmapContent extends TextureContent {

    /**
     * The bitmap is loaded before prepare(), because prepare() reads the texture size to place the
     * content.
     */
    public BitmapContent(int layerIndex, int programId, Bitmap bmp, int mode) {
        super(layerIndex, programId, mode);
        texture.load(bmp);
        prepare();
    }

    @Override
    public final int getContentType() {
        return 1;
    }
}
