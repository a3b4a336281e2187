package com.ralsato.ghostlens.render;

/**
 * Removes one sprite on the render thread. It gives back the sprite's texture references, drops it
 * from the list and selects the last remaining item, or none.
 */
final class RemoveSpriteTask implements Runnable {
    final GLSpriteManager manager;
    final GLSpriteManager.SpriteItem item;

    @Override
    public final void run() {
        GLSpriteManager mgr = this.manager;
        GLSpriteManager.SpriteItem item = this.item;
        item.releaseTexture();
        mgr.items.remove(item);
        if (mgr.items.isEmpty()) {
            mgr.setCurrent(null);
        } else {
            mgr.setCurrent(mgr.items.get(mgr.items.size() - 1));
        }
    }

    RemoveSpriteTask(GLSpriteManager manager, GLSpriteManager.SpriteItem item) {
        this.manager = manager;
        this.item = item;
    }
}
