/*
 * Moves the selected scene sprite by the given offsets on the render thread; with no selection it
 * does nothing. The scene manager must exist when it runs.
 */
package com.ralsato.ghostlens.render;

public final class TouchMoveTask implements Runnable {
    final BaseComposeView view;
    final float dx;
    final float dy;

    public TouchMoveTask( BaseComposeView vp, float dx, float dy ) {
        this.view = vp;
        this.dx = dx;
        this.dy = dy;
    }

    @Override
    public final void run() {
        GLSpriteManager local = this.view.sceneManager;
        if (local.current != null) {
            local.current.translate(this.dx, this.dy);
        }
    }
}
