package com.ralsato.ghostlens.gl;

import java.nio.FloatBuffer;

/**
 * A vertex or texture-coordinate array: the coordinates, their vertex count, the range they span
 * and flags (bit 0: the texture is turned a quarter, so width and height swap).
 */
public final class FrameFilterUtil {

    /** Clip-space quad, -1..1. */
    public static final FrameFilterUtil clipQuad = quad(-1f, 1f, 0);
    /** Unit quad, 0..1, for sprite positions. */
    public static final FrameFilterUtil vertices = quad(0f, 1f, 0);
    /** Texture coordinates matching the quads, 0..1. */
    public static final FrameFilterUtil texCoords = quad(0f, 1f, 0);
    /** Texture coordinates turned upside down, for offscreen results. */
    public static final FrameFilterUtil flippedTexCoords = fromCoords(new float[]{0, 1, 1, 1, 0, 0, 1, 0}, 0);
    /** Texture coordinates of untextured line meshes. */
    public static final FrameFilterUtil LINES = fromCoords(new float[]{0, 0, 1, 1}, 0);

    /** Texture coordinates per mode: quarter turns in bits 0-1, mirrored in bit 2. */
    private static final FrameFilterUtil[] MODES = new FrameFilterUtil[8];

    public final FloatBuffer data;
    public final int count;
    public final float min;
    public final float max;
    public final int flags;

    public FrameFilterUtil(FloatBuffer data, int count, float min, float max, int flags) {
        this.data = data;
        this.count = count;
        this.min = min;
        this.max = max;
        this.flags = flags;
    }

    private static FrameFilterUtil quad(float min, float max, int flags) {
        return fromCoords(new float[]{min, min, max, min, min, max, max, max}, flags);
    }

    private static FrameFilterUtil fromCoords(float[] coords, int flags) {
        FloatBuffer buffer = FilterConfig.allocateFloatBuffer(coords.length);
        // put leaves the position at the end; rewinding lets GL read from the first coordinate.
        buffer.put(coords).position(0);
        // Two floats per vertex, so eight coordinates give a count of 4. The range is always 0..1
        // whatever the quad spans, so clipQuad.contains tests 0..1, not -1..1.
        return new FrameFilterUtil(buffer, coords.length / 2, 0f, 1f, flags);
    }

    public final boolean contains(float value) {
        return value >= min && value <= max;
    }

    /** Texture coordinates for a mode; odd quarter turns set flag bit 0. */
    public static synchronized FrameFilterUtil getTexCoords(int mode) {
        // Only the low three bits count, so mode 9 gives the same coordinates as mode 1.
        mode &= 7;
        if (MODES[mode] == null) {
            // Corners in strip order: (0,0) (1,0) (0,1) (1,1); each quarter turn moves them round.
            float[][] corners = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
            // Maps strip position to ring position: strip (0,0) (1,0) (0,1) (1,1) is ring 0, 1, 3,
            // 2.
            int[] order = {0, 1, 3, 2};
            float[] coords = new float[8];
            for (int i = 0; i < 4; i++) {
                // Each quarter turn walks every vertex one step round the ring. For example, mode
                // 1 gives the first vertex (1,0).
                float[] c = corners[(order[i] + (mode & 3)) % 4];
                // Mirroring flips only x, after the turn.
                coords[i * 2] = (mode & 4) != 0 ? 1f - c[0] : c[0];
                coords[i * 2 + 1] = c[1];
            }
            MODES[mode] = fromCoords(coords, mode & 1);
        }
        return MODES[mode];
    }

    /** A clip's mode turned further by the media's rotation in degrees; mirroring is kept. */
    public static int modeFor(int rotation, int mode) {
        // rotation / 90 truncates, so 270 adds three turns and 45 adds none. Example: mode 5
        // (mirrored, one turn) with rotation 90 gives 4 | 2 = 6.
        return (mode & 4) | ((mode + rotation / 90) & 3);
    }

    /** The same mode, mirrored left to right. */
    public static int mirror(int mode) {
        // Applying it twice gives the mode back.
        return mode ^ 4;
    }
}
