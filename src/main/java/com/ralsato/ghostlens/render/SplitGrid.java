/*
 * Lays out a rows-by-columns grid of child layers, draws the lines between them, and lets a drag
 * move those lines to resize neighbouring rows or columns. getLayoutInfo takes each row's and
 * column's largest child size as weights, setBounds splits the grid's bounds by those weights, and
 * setSize moves one outer edge and forwards it to the children on that edge. One float buffer,
 * shared with the line mesh, holds every line's endpoints. The two inner divider classes read it
 * to find a touched line, keep its index from hitTest for the following onScroll, and clamp the
 * drag with the children's measure results.
 */
package com.ralsato.ghostlens.render;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;

import com.ralsato.ghostlens.R;
import com.ralsato.ghostlens.gl.FilterConfig;
import com.ralsato.ghostlens.gl.FilterParams;
import com.ralsato.ghostlens.gl.FrameFilterUtil;
import com.ralsato.ghostlens.gl.Painter;
import com.ralsato.ghostlens.util.Dimens;

import java.nio.FloatBuffer;

final class SplitGrid extends TouchableLayer implements Layoutable {
    /**
     * Row-major, indexed row × columns + column. Every entry must also implement Layoutable,
     * because layout, drawing and measuring cast to it.
     */
    private TouchableLayer[] cells;
    private int rows;
    private int columns;
    /**
     * Four floats per line. Slots 0 to rows − 2 hold the row lines as (left, y, right, y), and the
     * next columns − 1 slots hold the column lines as (x, top, x, bottom).
     */
    private FloatBuffer vertices;
    private FilterParams lineMesh;
    /**
     * Read only when a grid is built, so loadSplitColor must run before construction for the lines
     * to take the resource color.
     */
    private static int splitColor;
    /**
     * Height reserved at the bottom. setBounds leaves it out of the row unit, and RowDivider adds
     * it to the limit of a child that reaches the screen bottom.
     */
    private static int bottomInset;

    /**
     * Half-width, in pixels, of the band around a line within which a touch grabs that line.
     */
    private static final int touchSlop = (int) Dimens.dpToPx(30);

    static {
        bottomInset = (int) Dimens.dpToPx(60);
    }

    private ColumnDivider columnDivider;
    private RowDivider rowDivider;

    SplitGrid(int rows, int columns) {
        // Without given cells, each slot gets a new ClipSprite.
        TouchableLayer[] cells = new TouchableLayer[rows * columns];
        for (int v = 0; v < cells.length; v++) {
            ClipSprite clipSprite = new ClipSprite();
            cells[v] = clipSprite;
        }
        initialize(rows, columns, cells);
    }

    SplitGrid(int rows, int columns, TouchableLayer[] cells) {
        initialize(rows, columns, cells);
    }

    private void initialize(int rows, int columns, TouchableLayer[] cells) {
        this.rows = rows;
        this.columns = columns;
        this.cells = cells;
        // A grid has rows − 1 lines between rows and columns − 1 between columns, with two
        // vertices per line. A 3×2 grid gives 3 lines, 12 floats and 6 vertices.
        int lines = rows + columns - 2;
        vertices = FilterConfig.allocateFloatBuffer(lines * 4);
        rowDivider = new RowDivider();
        columnDivider = new ColumnDivider();
        lineMesh = new FilterParams(new FrameFilterUtil(vertices, lines * 2, 0f, sharedRect.height(), 0), FrameFilterUtil.LINES);
        lineMesh.setPosition(0f, 0f, 10.01f);
        lineMesh.setColor(Color.red(splitColor) / 255f, Color.green(splitColor) / 255f, Color.blue(splitColor) / 255f, Color.alpha(splitColor) / 255f);
        lineMesh.textured = false;
    }

    public static void loadSplitColor(Context context) {
        Resources resources = context.getResources();
        splitColor = resources.getColor(R.color.split_line);
    }

    public static void setBottomInset(int value) {
        bottomInset = value;
    }

    private float getVerticalLineX(int i) {
        // Reads the x of column line i, which is stored after the rows − 1 row-line slots.
        return vertices.get((rows - 1 + i) * 4);
    }

    /**
     * Writes row-line slot i as (bounds.left, x, bounds.right, x). getHorizontalLineY reads the
     * same slot back.
     */
    private void setVerticalLine(int i, float x) {
        int offset = i * 4;
        vertices.put(offset, bounds.left);
        vertices.put(offset + 1, x);
        vertices.put(offset + 2, bounds.right);
        vertices.put(offset + 3, x);
    }

    private float getHorizontalLineY(int i) {
        // Reads the y of row line i, the second float of its slot.
        return vertices.get(i * 4 + 1);
    }

    /**
     * Writes column-line slot i, placed after the row lines, as (y, bounds.top, y, bounds.bottom).
     * getVerticalLineX reads it back.
     */
    private void setHorizontalLine(int i, float y) {
        int offset = (rows - 1 + i) * 4;
        vertices.put(offset, y);
        vertices.put(offset + 1, bounds.top);
        vertices.put(offset + 2, y);
        vertices.put(offset + 3, bounds.bottom);
    }

    private TouchableLayer getCell(int row, int column) {
        return cells[row * columns + column];
    }

    // Directions: 1 left, 2 right, 4 top, 8 bottom.
    @Override
    public int measure(int direction) {
        // Returns the grid's extent in that direction, adjusted by the difference between the edge
        // child's own measure and its current size. Only one child is consulted: top-left for left
        // and top, top-right for right, and bottom-left for bottom. Example: width 600, child
        // width 200 and child measure(1) of 120 give 600 + 120 − 200 = 520. Any other direction
        // returns 0.
        int myMeasure = 0;
        TouchableLayer cell = null;
        int cellMeasure = 0;
        switch (direction) {
            case 1:
                cell = getCell(0, 0);
                cellMeasure = cell.bounds.width();
                myMeasure = bounds.width();
                break;
            case 4:
                cell = getCell(0, 0);
                cellMeasure = cell.bounds.height();
                myMeasure = bounds.height();
                break;
            case 2:
                cell = getCell(0, columns - 1);
                cellMeasure = cell.bounds.width();
                myMeasure = bounds.width();
                break;
            case 8:
                cell = getCell(rows - 1, 0);
                cellMeasure = cell.bounds.height();
                myMeasure = bounds.height();
                break;
        }
        if (cell != null) {
            myMeasure += ((Layoutable) cell).measure(direction) - cellMeasure;
        }
        return myMeasure;
    }

    @Override
    public TouchableLayer hitTest(int x, int y) {
        // Points outside the grid's own bounds are rejected before any line or child is tried.
        if (super.hitTest(x, y) == null) {
            return null;
        }
        // Lines take priority over children, and row lines are tried before column lines. A
        // divider hit also stores the line index that its onScroll uses next.
        TouchableLayer divider = rowDivider.hitTest(x, y);
        if (divider != null) {
            return divider;
        }
        divider = columnDivider.hitTest(x, y);
        if (divider != null) {
            return divider;
        }
        for (int h = 0; h < cells.length; h++) {
            TouchableLayer cell = cells[h];
            TouchableLayer touchableLayer = cell.hitTest(x, y);
            if (touchableLayer != null) {
                return touchableLayer;
            }
        }
        return null;
    }

    @Override
    public void draw(Painter painter, float[] matrix) {
        // Lines are painted before the children, with the same matrix.
        painter.draw(lineMesh, matrix);
        for (TouchableLayer cell : cells) {
            ((Layoutable) cell).draw(painter, matrix);
        }
    }

    @Override
    public boolean accept(Visitor visitor) {
        // Children get the visitor first. The first one that returns true stops the walk, and the
        // grid itself is then not visited.
        if (cells != null) {
            for (TouchableLayer touchableLayer : cells)
                if (touchableLayer.accept(visitor)) {
                    return true;
                }
        }
        return visitor.visit(this);
    }

    @Override
    public void setSize(int direction, int size) {
        // Moves one outer edge. The new coordinate goes to each child on that edge, and the lines
        // that run across that edge are rewritten from their stored positions so their endpoints
        // follow the new bound.
        int row, column;
        switch (direction) {
            case 1:
                bounds.left = size;
                for (row = 0; row < rows - 1; row++) {
                    ((Layoutable) getCell(row, 0)).setSize(1, size);
                    // Row lines span from left to right, so a change to either side rewrites each
                    // one with its own y.
                    setVerticalLine(row, getHorizontalLineY(row));
                }
                ((Layoutable) getCell(row, 0)).setSize(1, size);
                break;
            case 4:
                bounds.top = size;
                for (column = 0; column < columns - 1; column++) {
                    ((Layoutable) getCell(0, column)).setSize(4, size);
                    // Column lines span from top to bottom, so each one is rewritten with its own
                    // x.
                    setHorizontalLine(column, getVerticalLineX(column));
                }
                ((Layoutable) getCell(0, column)).setSize(4, size);
                break;
            case 2:
                bounds.right = size;
                for (row = 0; row < rows - 1; row++) {
                    ((Layoutable) getCell(row, columns - 1)).setSize(2, size);
                    setVerticalLine(row, getHorizontalLineY(row));
                }
                ((Layoutable) getCell(row, columns - 1)).setSize(2, size);
                break;
            case 8:
                bounds.bottom = size;
                for (column = 0; column < columns - 1; column++) {
                    ((Layoutable) getCell(rows - 1, column)).setSize(8, size);
                    setHorizontalLine(column, getVerticalLineX(column));
                }
                ((Layoutable) getCell(rows - 1, column)).setSize(8, size);
                break;
        }
    }

    @Override
    public void setBounds(Rect bounds) {
        super.setBounds(bounds);
        // Weights come from the children as they are now. The total weights must be positive,
        // because zero makes the unit division throw ArithmeticException.
        LayoutInfo layoutInfo = getLayoutInfo();
        int width = bounds.width();
        int height = bounds.height();
        if (bounds.bottom == sharedRect.bottom) {
            // A grid that reaches the shared rect's bottom leaves bottomInset out of the space
            // used for the unit. The last row still ends at bounds.bottom, so it takes up the
            // inset.
            height -= bottomInset;
        }
        // Rounded-up division: a width of 1000 over a total weight of 3 gives (1000 + 2) / 3 = 334
        // pixels per unit.
        int xunit = (width + layoutInfo.width - 1) / layoutInfo.width;
        int yunit = (height + layoutInfo.height - 1) / layoutInfo.height;
        int sum = 0;
        for (int r = 0; r < rows - 1; r++) {
            sum += layoutInfo.xs[r];
            // Each row line sits at the total weight of the rows above it, times the unit.
            setVerticalLine(r, bounds.top + sum * yunit);
        }
        sum = 0;
        for (int d = 0; d < columns - 1; d++) {
            sum += layoutInfo.ys[d];
            setHorizontalLine(d, bounds.left + sum * xunit);
        }
        int sumc = 0;
        for (int j = 0; j < rows; j++) {
            int top = bounds.top + sumc * yunit;
            // The last row and the last column end at the bounds edge, so they absorb rounding.
            // With top 0, height 1000, inset 60 and two rows of weight 1, yunit is 470 and the
            // rows span 0–470 and 470–1000.
            int bottom = j + 1 == rows ? bounds.bottom : top + layoutInfo.xs[j] * yunit;
            int suml = 0;
            for (int i = 0; i < columns; i++) {
                int left = bounds.left + suml * xunit;
                int right = i + 1 == columns ? bounds.right : left + layoutInfo.ys[i] * xunit;
                getCell(j, i).setBounds(new Rect(left, top, right, bottom));
                suml += layoutInfo.ys[i];
            }
            sumc += layoutInfo.xs[j];
        }
    }

    @Override
    public LayoutInfo getLayoutInfo() {
        // xs gets one entry per row, holding the tallest child height in it, and ys gets one per
        // column, holding the widest child width. Height and width are their sums. Example: rows
        // with child heights 1, 2 and 1, 1 give xs {2, 1} and height 3.
        LayoutInfo layoutInfo = new LayoutInfo(0, 0);
        layoutInfo.ys = new int[columns];
        layoutInfo.xs = new int[rows];
        for (int i = 0; i < columns; i++) {
            layoutInfo.ys[i] = 0;
        }
        for (int j = 0; j < rows; j++) {
            layoutInfo.xs[j] = 0;
            for (int i = 0; i < columns; i++) {
                LayoutInfo info = ((Layoutable) getCell(j, i)).getLayoutInfo();
                if (layoutInfo.ys[i] < info.width) {
                    layoutInfo.ys[i] = info.width;
                }
                if (layoutInfo.xs[j] < info.height) {
                    layoutInfo.xs[j] = info.height;
                }
            }
            layoutInfo.height += layoutInfo.xs[j];
        }
        for (int v = 0; v < columns; v++) {
            layoutInfo.width += layoutInfo.ys[v];
        }
        return layoutInfo;
    }

    private final class RowDivider extends TouchableLayer {
        /**
         * hitTest sets this to the touched row line, or to −1 when there is none. onScroll acts
         * only on this stored index.
         */
        private int index;

        private RowDivider() {
        }

        @Override
        public TouchableLayer hitTest(int x, int y) {
            // The band is open at both ends. When bands overlap, the first line within touchSlop
            // of y wins.
            for (index = 0; index < rows - 1; index++) {
                boolean includes = false;
                if (getHorizontalLineY(index) - touchSlop < y && getHorizontalLineY(index) + touchSlop > y) {
                    includes = true;
                }
                if (includes) {
                    return this;
                }
            }
            index = -1;
            return null;
        }

        @Override
        public void onScroll(float x, float y, float distanceY, float distanceX) {
            // Does nothing unless the preceding hitTest found a line.
            if (index < 0) {
                return;
            }
            float preY = getHorizontalLineY(index);
            float dur = y - preY;
            // Moving up, the line stops at the upper child's top plus its measure(8), and only
            // column 0 is checked. Example: a top of 100 and a measure of 80 keep y at 180 or
            // more.
            if (0 > dur) {
                TouchableLayer prevCell = getCell(index, 0);
                Rect bounds = prevCell.bounds;
                int top = ((Layoutable) prevCell).measure(8);
                if (bounds.top + top > y) {
                    y = bounds.top + top;
                }
            } else if (0 < dur) {
                TouchableLayer nextCell = getCell(index + 1, 0);
                Rect bounds = nextCell.bounds;
                int bottom = ((Layoutable) nextCell).measure(4);
                // A lower child whose bottom is the screen height adds bottomInset to its limit,
                // so the line stays clear of the reserved strip.
                if (bounds.bottom == FilterConfig.getScreenHeight()) {
                    bottom += bottomInset;
                }
                if (bounds.bottom - bottom < y) {
                    y = bounds.bottom - bottom;
                }
            }
            // The line keeps the float position, and the children get it truncated to int. In
            // every column, the upper row's bottom and the lower row's top both move to it.
            if (y != preY) {
                setVerticalLine(index, y);
                int i;
                for (i = 0; i < columns; i++) {
                    ((Layoutable) getCell(index, i)).setSize(8, (int) y);
                    ((Layoutable) getCell(index + 1, i)).setSize(4, (int) y);
                }
            }
        }
    }

    private final class ColumnDivider extends TouchableLayer {
        private int index;

        private ColumnDivider() {
        }

        @Override
        public TouchableLayer hitTest(int x, int y) {
            // Same search as in RowDivider, but on x against the column lines.
            for (index = 0; index < columns - 1; index++) {
                boolean includes = false;
                if (getVerticalLineX(index) - touchSlop < x && getVerticalLineX(index) + touchSlop > x) {
                    includes = true;
                }
                if (includes) {
                    return this;
                }
            }
            index = -1;
            return null;
        }

        @Override
        public void onScroll(float x, float y, float distanceY, float distanceX) {
            if (index < 0) {
                return;
            }
            float preX = getVerticalLineX(index);
            float dur = x - preX;
            // Moving left, the line stops at the left child's left edge plus its measure(2).
            // Moving right, it stops at the right child's right edge minus its measure(1). Only
            // row 0 is checked, and no bottom inset applies.
            if (0 > dur) {
                TouchableLayer prevCell = getCell(0, index);
                Rect bounds = prevCell.bounds;
                int r = ((Layoutable) prevCell).measure(2);
                if (bounds.left + r > x) {
                    x = bounds.left + r;
                }
            } else if (0 < dur) {
                TouchableLayer nextCell = getCell(0, index + 1);
                Rect bounds = nextCell.bounds;
                int l = ((Layoutable) nextCell).measure(1);
                if (bounds.right - l < x) {
                    x = bounds.right - l;
                }
            }
            // In every row, the children on both sides of the line have their shared edge moved to
            // the truncated x.
            if (x != preX) {
                setHorizontalLine(index, x);
                for (int i = 0; i < rows; i++) {
                    ((Layoutable) getCell(i, index)).setSize(2, (int) x);
                    ((Layoutable) getCell(i, index + 1)).setSize(1, (int) x);
                }
            }
        }
    }
}
