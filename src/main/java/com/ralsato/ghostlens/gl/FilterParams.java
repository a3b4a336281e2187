package com.ralsato.ghostlens.gl;

import android.opengl.Matrix;

/**
 * A drawable quad or mesh: its vertex and texture-coordinate arrays, texture, colour and its
 * placement in view pixels (centre offset, depth, rotation, scale).
 */
public class FilterParams {

    /** The placement saved by the first apply(), which reset restores. */
    public static final class InitialState {
        public float x;
        public float y;
        public float scaleX;
        public float scaleY;
        public float scale = 1f;
    }

    /**
     * bounds starts as these vertices; hit tests use bounds.
     */
    public final FrameFilterUtil vertices;
    /** Texture coordinates. */
    public FrameFilterUtil texCoords;
    /** The range the vertices span, used for hit tests. */
    public FrameFilterUtil bounds;
    public final float[] color = {1f, 1f, 1f, 1f};
    public int textureId;
    /** True: the quad is placed in view pixels and sized by scale times the view size. */
    public boolean viewSized = true;
    public boolean textured = true;
    public boolean blending = true;
    public float edgeScale = 1f;
    /** False after any change to the placement. */
    public boolean updated;
    public float translateX;
    public float translateY;
    public float z;
    public float angle;
    public float scaleX = 1f;
    public float scaleY = 1f;
    public float viewWidth;
    public float viewHeight;
    public InitialState initialState;
    private final float[] modelMatrix = new float[16];
    /** The model matrix needs rebuilding from the placement. */
    private boolean dirty = true;

    public FilterParams(FrameFilterUtil vertices, FrameFilterUtil texCoords) {
        this.vertices = vertices;
        this.texCoords = texCoords;
        this.bounds = vertices;
        // Sprites made before the screen size is set are measured in a 1 by 1 view.
        resize(FilterConfig.getScreenWidth(), FilterConfig.getScreenHeight());
    }

    public final void setColor(float r, float g, float b, float a) {
        color[0] = r;
        color[1] = g;
        color[2] = b;
        color[3] = a;
    }

    public final void setPosition(float x, float y, float z) {
        translateX = x;
        translateY = y;
        this.z = z;
        // updated is cleared for whoever watches the placement. dirty makes getModelMatrix
        // rebuild.
        updated = false;
        dirty = true;
    }

    /** Moves by the given offsets. */
    public static void translate(FilterParams p, float x, float y, float z) {
        p.setPosition(p.translateX + x, p.translateY + y, p.z + z);
    }

    public final void setRotation(float degrees) {
        angle = degrees;
        updated = false;
        dirty = true;
    }

    public final void scale(float x, float y) {
        scaleX = x;
        scaleY = y;
        updated = false;
        dirty = true;
    }

    /** Sets the view size the placement is measured in. */
    public final void resize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        updated = false;
        dirty = true;
    }

    public final boolean hasInitialState() {
        return initialState != null;
    }

    /** Rebuilds the model matrix from the placement; the first call saves it as the initial one. */
    public final void apply() {
        // Only the first apply records the initial state; later calls keep it.
        if (initialState == null) {
            initialState = new InitialState();
            initialState.x = translateX;
            initialState.y = translateY;
            initialState.scaleX = scaleX;
            initialState.scaleY = scaleY;
        }
        computeMatrix();
    }

    /**
     * View-sized sprites are measured in view pixels: centred on the view plus the
     * offset, sized scale x view size. Others use their vertices as they are: moved, turned and
     * scaled about the origin.
     */
    private synchronized void computeMatrix() {
        Matrix.setIdentityM(modelMatrix, 0);
        if (viewSized) {
            // One centre serves both axes, so bounds 0..1 are shifted by -0.5 on x and y before
            // scaling.
            float centre = (bounds.max + bounds.min) / 2f;
            // Steps apply to vertices in reverse: centre, scale to pixels, rotate, move. Rotating
            // after scaling to pixels keeps a quad rectangular.
            Matrix.translateM(modelMatrix, 0, viewWidth / 2f + translateX, viewHeight / 2f + translateY, z);
            Matrix.rotateM(modelMatrix, 0, angle, 0f, 0f, 1f);
            // With bounds 0..1, a view 1080 wide, scaleX 0.5 and translateX 0, vertex x = 1 lands
            // at (1 - 0.5) × 540 + 540 = 810.
            Matrix.scaleM(modelMatrix, 0, scaleX * viewWidth, scaleY * viewHeight, 1f);
            Matrix.translateM(modelMatrix, 0, -centre, -centre, 0f);
        } else {
            Matrix.translateM(modelMatrix, 0, translateX, translateY, z);
            Matrix.rotateM(modelMatrix, 0, angle, 0f, 0f, 1f);
            Matrix.scaleM(modelMatrix, 0, scaleX, scaleY, 1f);
        }
        dirty = false;
    }

    /**
     * The model matrix itself (not a copy), rebuilt first if the placement changed; a caller may
     * then build it by hand, and it stays so until the placement changes again.
     */
    public final synchronized float[] getModelMatrix() {
        // The array returned is the live matrix. A hand-built matrix stays until a placement
        // setter marks it dirty.
        if (dirty) {
            computeMatrix();
        }
        return modelMatrix;
    }

    /** Whether the view point (x, y) falls inside the quad. */
    public final synchronized boolean hitTest(float x, float y) {
        float[] inverse = new float[16];
        float[] point = {x, y, 0f, 1f};
        float[] local = new float[4];
        // A matrix that cannot be inverted, such as one with zero scale, never reports a hit.
        if (!Matrix.invertM(inverse, 0, getModelMatrix(), 0)) {
            return false;
        }
        Matrix.multiplyMV(local, 0, inverse, 0, point, 0);
        // The point is mapped back into vertex space, so rotation and scale count. x and y are
        // both tested against the same bounds range.
        return bounds.contains(local[0]) && bounds.contains(local[1]);
    }
}
