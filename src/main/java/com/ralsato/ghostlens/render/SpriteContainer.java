/*
 * Touchable layer whose effect is drawn with the given matrix by applyTransform and reset by
 * prepare; both do nothing without an effect.
 */
package com.ralsato.ghostlens.render;

import com.ralsato.ghostlens.controllers.RecordController;

public class SpriteContainer extends TouchableLayer {
    public void applyTransform(float[] mtx, RecordController recorder) {
        if (this.effect != null) {
            this.effect.draw(mtx);
        }
    }

    final void prepare() {
        if (this.effect != null) {
            this.effect.reset();
        }
    }
}
