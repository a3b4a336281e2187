package com.ralsato.ghostlens.render;

import com.ralsato.ghostlens.controllers.RecordController;

public class SpriteContainer extends TouchableLayer {
    /**
     * The recorder is not used here; the matrix only reaches the effect when one is attached.
     */
    public void applyTransform(float[] mtx, RecordController recorder) {
        if (this.effect != null) {
            this.effect.applyMatrix(mtx);
        }
    }

    final void flush() {
        if (this.effect != null) {
            this.effect.flush();
        }
    }
}
