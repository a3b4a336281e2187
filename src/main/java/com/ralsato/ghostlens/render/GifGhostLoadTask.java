/*
 * Loads a GIF ghost into the scene manager under a key built from the resource id's offset within
 * a fixed range; ids outside that range are ignored. The scene manager must exist when it runs.
 */
package com.ralsato.ghostlens.render;

import com.ralsato.ghostlens.BaseApplication;

import java.util.Locale;

import pl.droidsonroids.gif.InputSource;

public final class GifGhostLoadTask implements Runnable {
    final BaseComposeView view;
    final int drawableId;

    public GifGhostLoadTask( BaseComposeView vp, int param ) {
        this.view = vp;
        this.drawableId = param;
    }

    @Override
    public final void run() {
        GLSpriteManager local = this.view.sceneManager;
        int id = this.drawableId;
        if (id >= 2130837589 && id < 2130837606) {
            String key = String.format(Locale.ROOT, "gif_ghost_%d", id - 2130837589);
            local.loadGif(key, new InputSource.ResourcesSource(BaseApplication.getInstance().getResources(), id));
        }

    }
}
