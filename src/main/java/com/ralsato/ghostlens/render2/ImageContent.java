package com.ralsato.ghostlens.render2;

import com.ralsato.ghostlens.image.source.ImageData;

/**
 * Loads static images into textures.
 */
public final class ImageContent extends TextureContent {

    /**
     * The image is loaded before prepare(), because prepare() reads the texture size to place the
     * content.
     */
    public ImageContent(int layerIndex, int programId, ImageData img, int mode) {
        super(layerIndex, programId, mode);
        texture.load(img);
        prepare();
    }

    @Override
    public final int getContentType() {
        return 1;
    }

}
