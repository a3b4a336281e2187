package com.ralsato.ghostlens.media;

/**
 * Output shape chosen on the edit stage.
 */
public final class ProcessMode {
    /**
     * NONE is 0, the value of an int field never assigned.
     */
    public static final int NONE = 0;
    public static final int NORMAL = 1;
    public static final int SQUARE = 2;
}
