package com.ralsato.ghostlens.render;

/**
 * Removes one clip and reports the new count.
 */
public final class RemoveClipTask implements Runnable {
    final BaseComposeView view;
    final RenderPass clip;

    public RemoveClipTask( BaseComposeView vp, RenderPass cp ) {
        this.view = vp;
        this.clip = cp;
    }

    @Override
    public final void run() {
        this.view.removeClip(this.clip);
        this.view.logCount();
    }
}
