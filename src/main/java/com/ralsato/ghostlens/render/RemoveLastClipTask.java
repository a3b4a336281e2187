/*
 * Removes the last clip in the list, the most recently added one, and reports the new count; with
 * an empty list it does nothing.
 */
package com.ralsato.ghostlens.render;

public final class RemoveLastClipTask implements Runnable {
    final BaseComposeView view;

    public RemoveLastClipTask( BaseComposeView vp ) {
        this.view = vp;
    }

    @Override
    public final void run() {
        int size = this.view.clips.size();
        if (size > 0) {
            this.view.removeClip(this.view.clips.get(size - 1));
            this.view.logCount();
        }

    }
}
