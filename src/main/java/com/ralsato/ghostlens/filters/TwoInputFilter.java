/*
 * Wraps a blend snippet in a fragment shader that samples the image and a drawable at the same
 * coordinate. initialize() builds the program through Filter and then loads the drawable.
 * onPreDraw binds the drawable on texture unit 3 once it is loaded. destroy releases the drawable
 * before the base filter is torn down.
 */
package com.ralsato.ghostlens.filters;

import android.content.Context;
import android.opengl.GLES20;

import com.ralsato.ghostlens.gl.TextureHolder;

/**
 * A filter that blends a drawable with the image: the shader gets vec4 base (the image) and
 * vec4 overlay (the drawable, stretched over it) and writes gl_FragColor.
 */
public class TwoInputFilter extends Filter {
    private final Context context;
    private final int drawableRes;
    private TextureHolder texture;

    public TwoInputFilter(String blend, Context context, int drawableRes) {
        super("precision mediump float;\n"
                + "varying highp vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "uniform sampler2D inputImageTexture2;\n"
                + "void main() {\n"
                + "  vec4 base = texture2D(inputImageTexture, textureCoordinate);\n"
                + "  vec4 overlay = texture2D(inputImageTexture2, textureCoordinate);\n"
                + blend
                + "}");
        this.context = context;
        this.drawableRes = drawableRes;
    }

    @Override
    public void initialize() {
        super.initialize();
        // Loading creates a GL texture, so it happens here, once GL is in use, rather than in the
        // constructor.
        texture = TextureHolder.load(context.getResources(), drawableRes);
    }

    @Override
    protected void onPreDraw() {
        if (texture != null) {
            // The drawable goes on unit 3. The sampler uniform inputImageTexture2 is set to that
            // unit number, not to the texture id.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.id);
            GLES20.glUniform1i(location("inputImageTexture2"), 3);
        }
    }

    @Override
    public void destroy() {
        // Nulling the holder after release makes a second destroy skip the release and stops
        // onPreDraw from binding a freed texture.
        if (texture != null) {
            texture.release();
            texture = null;
        }
        super.destroy();
    }
}
