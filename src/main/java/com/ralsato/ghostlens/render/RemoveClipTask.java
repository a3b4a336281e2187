/*
 * Removes one given clip through removeClip, with its renumbering and controller reset, and then
 * reports the new clip count.
 */
package com.ralsato.ghostlens.render;

public final class RemoveClipTask implements Runnable {
    final BaseComposeView view;
    final SpriteContainer clip;

    public RemoveClipTask( BaseComposeView vp, SpriteContainer cp ) {
        this.view = vp;
        this.clip = cp;
    }

    @Override
    public final void run() {
        this.view.removeClip(this.clip);
        this.view.logCount();
    }
}
