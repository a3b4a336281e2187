/*
 * On the render thread, turns a drawable id in a fixed range into a new selected ghost sprite,
 * keyed by the id's offset within that range. A texture is loaded once and cached under that key;
 * a null load result is cached as is, while a loaded texture is kept only when FilterConfig.isGlOk
 * reports success. Otherwise the texture is released, the out-of-memory notice is shown and no
 * sprite is created. Ids outside the range are ignored.
 */
package com.ralsato.ghostlens.render;

import android.content.res.Resources;

import com.ralsato.ghostlens.BaseApplication;
import com.ralsato.ghostlens.gl.FilterConfig;
import com.ralsato.ghostlens.gl.FilterParams;
import com.ralsato.ghostlens.gl.TextureHolder;

import java.util.Locale;

public final class GhostTextureLoadTask implements Runnable {
    final BaseComposeView view;
    final int drawableId;

    public GhostTextureLoadTask(BaseComposeView vp, int dw) {
        this.view = vp;
        this.drawableId = dw;
    }

    @Override
    public final void run() {
        GLSpriteManager local = this.view.sceneManager;
        int id = this.drawableId;
        if (id >= 2130837830 && id < 2130837894) {
            String key = String.format(Locale.ROOT, "ghost_%d", id - 2130837830);
            TextureHolder tex = local.textureCache.get(key);
            if (null == tex) {
                Resources res = BaseApplication.getInstance().getResources();

                tex = TextureHolder.load(res, id);
                if ((null != tex && FilterConfig.isGlOk()) || null == tex) {
                    local.textureCache.put(key, tex);
                } else {
                    tex.release();

                    GLSpriteManager.showOutOfMemory();
                    return;
                }
            }

            FilterParams ghost = local.createMesh(tex);
            GLSpriteManager.SpriteItem item = local.new SpriteItem(ghost, key);
            local.setCurrent(item);
        }

    }
}
