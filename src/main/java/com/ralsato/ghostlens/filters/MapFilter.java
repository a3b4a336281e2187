package com.ralsato.ghostlens.filters;

import android.content.Context;
import android.opengl.GLES20;

import com.ralsato.ghostlens.gl.TextureHolder;

/**
 * A filter whose shader looks colours up in drawables, bound as inputReferenceTexture0..N-1 on
 * texture units 3 and up.
 */
public class MapFilter extends Filter {
    private final Context context;
    private final TextureHolder[] references;

    public MapFilter(String fragmentShader, Context context, int referenceCount) {
        super(fragmentShader);
        this.context = context;
        this.references = new TextureHolder[referenceCount];
    }

    /** Builds the program, then loads the maps (also when run inside a FilterGroup). */
    @Override
    public void initialize() {
        super.initialize();
        loadTextures();
    }

    /** Drops maps already loaded; subclasses load theirs after calling this. */
    public void loadTextures() {
        releaseReferences();
    }

    private void releaseReferences() {
        for (int i = 0; i < references.length; i++) {
            // Slots never loaded stay null. They are skipped here and when drawing.
            if (references[i] != null) {
                references[i].release();
                references[i] = null;
            }
        }
    }

    /**
     * slot must be below the referenceCount given to the constructor. Subclasses call this from
     * loadTextures after super.loadTextures(), which has already freed the old maps.
     */
    protected final void loadReferenceTexture(int slot, int drawableRes) {
        references[slot] = TextureHolder.load(context.getResources(), drawableRes);
    }

    @Override
    protected void onPreDraw() {
        for (int i = 0; i < references.length; i++) {
            if (references[i] != null) {
                // Reference i sits on unit 3 + i, so the sampler uniform gets the unit number 3 +
                // i, not the texture id.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3 + i);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, references[i].id);
                GLES20.glUniform1i(location("inputReferenceTexture" + i), 3 + i);
            }
        }
    }

    @Override
    public void destroy() {
        releaseReferences();
        super.destroy();
    }
}
