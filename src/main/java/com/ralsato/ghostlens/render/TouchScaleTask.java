/*
 * Scales the selected scene sprite by one factor on both axes on the render thread; with no
 * selection it does nothing.
 */
package com.ralsato.ghostlens.render;

public final class TouchScaleTask implements Runnable {
    final BaseComposeView view;
    final float factor;

    public TouchScaleTask( BaseComposeView vp, float f ) {
        this.view = vp;
        this.factor = f;
    }

    @Override
    public final void run() {
        GLSpriteManager local = this.view.sceneManager;
        if (local.current != null) {
            local.current.scale(this.factor, this.factor);
        }
    }
}
