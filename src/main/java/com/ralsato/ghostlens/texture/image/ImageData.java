package com.ralsato.ghostlens.texture.image;

import java.nio.Buffer;

/**
 * An ETC1-encoded image (no alpha): its size and its encoded blocks.
 */
public final class ImageData {

    public final int width;
    public final int height;
    /**
     * ETC1 stores each 4x4 pixel block in 8 bytes, so a 64x64 image takes 2048 bytes.
     */
    public final Buffer data;

    public ImageData(int width, int height, Buffer data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
