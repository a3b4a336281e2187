package com.ralsato.ghostlens.gl;

/**
 * State shared by the collage painters (3 and 4), read as uniforms on each draw.
 */
public final class GlState {
    /** The clip's area on the target: x, y, width, height in pixels. */
    static final float[] viewport = new float[4];
    /** 2 for the first clip (drawn solid), 1 for the others (edges feathered). */
    static int drawMode = 1;
    /** The feather width as a fraction of the view width. */
    static float edgeWidth;
    /** Crop edges of the current clip: left, bottom, right, top as fractions; 0 = no feather. */
    static final float[] cropEdges = new float[4];

    /**
     * Values are in target pixels, matched against gl_FragCoord in the collage shader.
     */
    public static void setViewport(float x, float y, float width, float height) {
        viewport[0] = x;
        viewport[1] = y;
        viewport[2] = width;
        viewport[3] = height;
    }

    public static void setDrawMode(int mode) {
        drawMode = mode;
    }

    public static void setEdgeWidth(float width) {
        edgeWidth = width;
    }

    /** Sets the crop edges of the clip drawn next. */
    public static void setCropEdges(float[] edges) {
        // Copies exactly four values, so edges must hold at least four.
        System.arraycopy(edges, 0, cropEdges, 0, 4);
    }
}
