/*
 * Rotates the selected scene sprite by the given value on the render thread; with no selection it
 * does nothing.
 */
package com.ralsato.ghostlens.render;

public final class TouchOffsetTask implements Runnable {
    final BaseComposeView view;
    final float value;

    public TouchOffsetTask( BaseComposeView vp, float f ) {
        this.view = vp;
        this.value = f;
    }

    @Override
    public final void run() {
        GLSpriteManager local = this.view.sceneManager;
        if (local.current != null) {
            local.current.rotate(this.value);
        }
    }
}
