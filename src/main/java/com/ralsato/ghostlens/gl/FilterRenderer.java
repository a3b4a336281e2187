package com.ralsato.ghostlens.gl;

/**
 * The painters by type, each built on first use on the GL thread.
 */
public final class FilterRenderer {
    /**
     * One slot per painter type, 0 to 8. A slot stays null until its type is first asked for.
     */
    private static final Painter[] painters = new Painter[9];

    /** The painter of a type (see Painter), or null for an unknown type. */
    public static synchronized Painter getPainter(int type) {
        // Out-of-range types return null without touching the array, so they never reach
        // Painter.create.
        if (type < 0 || type >= painters.length) {
            return null;
        }
        if (painters[type] == null) {
            painters[type] = Painter.create(type);
        }
        return painters[type];
    }

    /** Deletes every program; the painters rebuild them on their next draw. */
    public static synchronized void releaseAll() {
        // The painters stay in their slots, so getPainter returns the same objects after this.
        for (Painter painter : painters) {
            if (painter != null) {
                painter.release();
            }
        }
    }
}
