/*
 * Texture-backed layers: the constructor makes a TextureHolder for the target getTextureTarget
 * returns, links its id into the params and picks texture coordinates by mode. Subclasses load
 * pixels into the texture and then call prepare, which corrects aspect and offset for the screen
 * and only then creates the animator. flipped swaps reported width and height, so setMode must run
 * before anything sizes the layer. release unlinks and frees the texture.
 */
package com.ralsato.ghostlens.render.content;

import android.opengl.GLES20;

import com.ralsato.ghostlens.gl.FilterConfig;
import com.ralsato.ghostlens.gl.FilterParams;
import com.ralsato.ghostlens.gl.FilterRenderer;
import com.ralsato.ghostlens.gl.FrameFilterUtil;
import com.ralsato.ghostlens.gl.Painter;
import com.ralsato.ghostlens.gl.TextureHolder;
import com.ralsato.ghostlens.render.EffectLayer;

/**
 * Elements to be drawn by painter objects.
 */
public abstract class TextureClip extends EffectLayer {

    protected TextureHolder texture;
    /**
     * Set from bit 0 of the chosen texture coordinates' flags; when true, getWidth and getHeight
     * swap the texture's sides.
     */
    boolean flipped; // portrait -- landscape

    TextureClip(int layerIndex, int programId) {
        this(layerIndex, programId, 0);
    }

    protected TextureClip(int layerIndex, int programId, int mode) {
        super(layerIndex, programId);
        this.texture = new TextureHolder(getTextureTarget());
        this.transform.textureId = this.texture.id;
        this.setMode(mode);
    }

    public final void drawTo(float[] transform, FilterParams params) {
        // GL_TEXTURE_2D content is drawn with painter 1, anything else, such as an external video
        // texture, with painter 2.
        int type = GLES20.GL_TEXTURE_2D == getTextureTarget() ? 1 : 2;
        Painter painter = FilterRenderer.getPainter(type);
        if (painter != null) {
            params.texCoords = this.transform.texCoords;
            params.textureId = this.transform.textureId;
            // Scales the given params by height over width: a 1920x1080 clip gives 0.5625.
            params.scale(1f, getHeight() / (float) getWidth());
            painter.draw(params, transform);
        }
    }

    /**
     * @param mode to be set
     */
    public final void setMode(int mode) {
        FrameFilterUtil texCoords = FrameFilterUtil.getTexCoords(mode);
        this.flipped = (texCoords.flags & 0x01) != 0;
        this.transform.texCoords = texCoords;
    }

    @Override
    public long getTimestamp() {
        return 0;
    }

    @Override
    public final void destroy() {
        release();
    }

    @Override
    public void release() {
        // The params lose their texture id first; once texture is null, the base getWidth and
        // getHeight return 0.
        this.transform.textureId = -1;
        if (this.texture != null) {
            this.texture.release();
            this.texture = null;
        }
        super.release();
    }

    final void prepare() {
        FilterConfig.trace("RenderContent");
        if (FilterConfig.needsAspectFix()) {
            // Runs before initAnimator, so scale and translate change the params directly.
            // Example: a 1080x1080 texture on a 1080x1920 screen gives 1080*1080 / (1080*1920) =
            // 0.5625.
            scale(1f, getHeight() * (float) FilterConfig.getScreenWidth() /
                    (getWidth() * FilterConfig.getScreenHeight()));
        }
        if (FilterConfig.needsOffset()) {
            // With a 1080x1920 screen this shifts y by (1920 - 1080) / -2 = -420.
            translate(
                    0f, (FilterConfig.getScreenHeight() - FilterConfig.getScreenWidth()) / -2, 0f);
        }
        this.transform.apply();
        this.initAnimator();
    }

    public final int getTextureId() {
        return this.texture.id;
    }

    public int getTextureTarget() {
        return GLES20.GL_TEXTURE_2D;
    }

    public int getWidth() {
        // 0 when there is no texture; otherwise the side that flipped selects.
        return this.texture == null ? 0 : (flipped ? texture.height : texture.width);
    }

    public int getHeight() {
        return this.texture == null ? 0 : (flipped ? texture.width : texture.height);
    }
}
