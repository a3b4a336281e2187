/*
 * Chains several filters into one. Each member's output texture becomes the next member's input
 * through a single shared Framebuffer. Setup, size changes and teardown are forwarded to every
 * member in the order they were added.
 */
package com.ralsato.ghostlens.filters;

import com.ralsato.ghostlens.gl.Framebuffer;

import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.List;

public class FilterGroup extends Filter {
    protected List<Filter> filters = null;

    public FilterGroup() {
        filters = new LinkedList<Filter>();
    }

    @Override
    public final void initialize() {
        for (Filter aFilter : filters) {
            aFilter.initialize();
        }
    }

    @Override
    public final void onSizeChanged(int width, int height) {
        for (Filter aFilter : filters) {
            aFilter.onSizeChanged(width, height);
        }
    }

    public final void addFilter(Filter filter) {
        filters.add(filter);
    }

    @Override
    public final void render(Framebuffer fb, int tex, FloatBuffer cube, FloatBuffer uv, Runnable callback) {
        // An empty group draws nothing and never runs the callback. Otherwise each earlier filter
        // renders into fb, its texture id becomes the next input, and fb is swapped before the
        // next pass. Only the last filter receives the callback.
        if (filters == null || filters.isEmpty()) {
            return;
        }
        for (int i = 0; i < filters.size() - 1; i++) {
            filters.get(i).render(fb, tex, cube, uv, null);
            tex = fb.getTextureId();
            fb.swap();
        }
        // On last loop, pass the callback to filter
        filters.get(filters.size() - 1).render(fb, tex, cube, uv, callback);
    }

    @Override
    public final void destroy() {
        for (Filter aFilter : filters) {
            aFilter.destroy();
        }
        // Clearing after destroy leaves an empty group, so a later render returns at once.
        filters.clear();
    }
}
