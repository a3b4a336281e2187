/*
 * Releases the scene manager but keeps the reference, unlike onRelease, which also sets it to
 * null.
 */
package com.ralsato.ghostlens.render;

public final class ResetSceneTask implements Runnable {
    final BaseComposeView view;

    public ResetSceneTask( BaseComposeView vp ) {
        this.view = vp;
    }

    @Override
    public final void run() {
        this.view.sceneManager.release();
    }
}
