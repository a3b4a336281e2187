package com.ralsato.ghostlens.util.scaling;

/**
 * How a bitmap is fitted to a target size: stretched to it, centre-cropped to its aspect, or
 * scaled to its width keeping the source aspect.
 */
public final class ScaleMode {
    /**
     * Plain int codes 0 to 2, in the order the class comment lists them.
     */
    public static final int STRETCH = 0;
    public static final int CROP = 1;
    public static final int FIT_WIDTH = 2;
}
