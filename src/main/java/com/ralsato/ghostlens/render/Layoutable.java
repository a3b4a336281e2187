/*
 * Contract for layers placed by a layout: each reports its span through LayoutInfo, a measured
 * size per index, drawing with a Painter, and per-edge size changes.
 */
package com.ralsato.ghostlens.render;

import com.ralsato.ghostlens.gl.Painter;

interface Layoutable {
    LayoutInfo getLayoutInfo();

    int measure(int index);

    void draw(Painter painter, float[] matrix);

    void setSize(int edge, int value);

    final class LayoutInfo {
        int[] xs;
        int[] ys;
        int width;
        int height;

        LayoutInfo(int rowSpan, int colSpan) {
            // rowSpan is stored as width and colSpan as height.
            this.width = rowSpan;
            this.height = colSpan;
            this.xs = null;
            this.ys = null;
        }
    }
}
