package com.ralsato.ghostlens.gl;

import android.opengl.GLES20;

/**
 * An offscreen target of one or more colour textures. With two, swap() flips between them so a
 * pass can read the previous result while writing the next (ping-pong).
 */
public class Framebuffer {
    public final int width;
    public final int height;
    private final boolean depth;
    /**
     * One framebuffer per texture, paired by index.
     */
    private final int[] framebuffers;
    private final int[] textures;
    /**
     * A single depth renderbuffer is attached to every framebuffer, so ping-pong targets share one
     * depth buffer.
     */
    private final int[] depthBuffer = new int[1];
    private int current;

    /** No GL is called here; create() makes the GL objects. */
    public Framebuffer(int count, int width, int height, boolean depth) {
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.framebuffers = new int[count];
        this.textures = new int[count];
    }

    /**
     * Needs the GL context current. Ends with framebuffer 0 bound and the last texture bound to
     * TEXTURE_2D.
     */
    public void create() {
        GLES20.glGenFramebuffers(framebuffers.length, framebuffers, 0);
        GLES20.glGenTextures(textures.length, textures, 0);
        if (depth) {
            GLES20.glGenRenderbuffers(1, depthBuffer, 0);
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthBuffer[0]);
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
        }
        for (int i = 0; i < textures.length; i++) {
            TextureHolder.setup(GLES20.GL_TEXTURE_2D, textures[i]);
            // Null data allocates width by height storage without uploading; the contents start
            // undefined.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, textures[i], 0);
            if (depth) {
                GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                        GLES20.GL_RENDERBUFFER, depthBuffer[0]);
            }
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // A create after release starts again from the first target.
        current = 0;
    }

    /** Binds the current target and sets the viewport to its size. */
    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[current]);
        GLES20.glViewport(0, 0, width, height);
    }

    /** The texture of the current target. */
    public int getTextureId() {
        return textures[current];
    }

    /** Moves to the next target and binds it. */
    public void swap() {
        // With a single target, swap rebinds that same target.
        current = (current + 1) % textures.length;
        bind();
    }

    /**
     * The arrays keep the deleted names; a later create generates fresh ones.
     */
    public void release() {
        GLES20.glDeleteFramebuffers(framebuffers.length, framebuffers, 0);
        GLES20.glDeleteTextures(textures.length, textures, 0);
        if (depth) {
            GLES20.glDeleteRenderbuffers(1, depthBuffer, 0);
        }
    }
}
