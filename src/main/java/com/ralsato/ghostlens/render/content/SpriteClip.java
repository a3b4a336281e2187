/*
 * A texture layer loaded from decoded ImageData, then set up by TextureClip.prepare; its content
 * type, 1, matches ImageClip.
 */
package com.ralsato.ghostlens.render.content;

import com.ralsato.ghostlens.texture.image.ImageData;

/**
 * Loads static images into textures.
 */
public final class SpriteClip extends TextureClip {

    public SpriteClip(int layerIndex, int programId, ImageData img, int mode) {
        super(layerIndex, programId, mode);
        texture.load(img);
        prepare();
    }

    @Override
    public final int getContentType() {
        return 1;
    }

}
