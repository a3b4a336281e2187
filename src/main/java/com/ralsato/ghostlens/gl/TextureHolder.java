/*
 * Wraps one GL texture id with its target and pixel size. Construction generates the texture and
 * sets linear filtering with clamped edges, so a GL context must be current. Data is uploaded from
 * a Bitmap or ETC1 data; either one sets width and height. refCount is left for the sprites that
 * share the holder.
 */
package com.ralsato.ghostlens.gl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.ETC1;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.ralsato.ghostlens.texture.image.ImageData;

/**
 * A GL texture with its size and a reference count kept by the sprites that share it.
 */
public class TextureHolder {
    public final int target;
    public int id;
    public int width;
    public int height;
    /**
     * Never changed here; the sharing sprites must update it and decide when release() is due.
     */
    public int refCount;

    public TextureHolder() {
        this(GLES20.GL_TEXTURE_2D);
    }

    public TextureHolder(int target) {
        this.target = target;
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        this.id = ids[0];
        // Leaves the new texture bound to its target.
        setup(target, id);
    }

    /** Binds a texture and sets linear filtering with edges clamped. */
    static void setup(int target, int id) {
        GLES20.glBindTexture(target, id);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /** A texture from a drawable, or null when it cannot be decoded. */
    public static TextureHolder load(Resources res, int drawableId) {
        Bitmap bitmap = BitmapFactory.decodeResource(res, drawableId);
        if (bitmap == null) {
            return null;
        }
        TextureHolder holder = new TextureHolder(GLES20.GL_TEXTURE_2D);
        holder.load(bitmap);
        // The bitmap can be recycled once uploaded, because texImage2D copies the pixels into GL.
        bitmap.recycle();
        return holder;
    }

    public void bind() {
        GLES20.glBindTexture(target, id);
    }

    public void load(Bitmap bitmap) {
        bind();
        GLUtils.texImage2D(target, 0, bitmap, 0);
        width = bitmap.getWidth();
        height = bitmap.getHeight();
    }

    /** Uploads ETC1 compressed data. */
    public void load(ImageData image) {
        bind();
        // The byte size is derived from the width and height in ETC1's 4×4 block layout; ETC1
        // stores RGB only, with no alpha.
        GLES20.glCompressedTexImage2D(target, 0, ETC1.ETC1_RGB8_OES, image.width, image.height, 0,
                ETC1.getEncodedDataSize(image.width, image.height), image.data);
        width = image.width;
        height = image.height;
    }

    public void release() {
        if (id != 0) {
            GLES20.glDeleteTextures(1, new int[]{id}, 0);
            // Zeroing the id makes a second release a no-op.
            id = 0;
        }
    }
}
