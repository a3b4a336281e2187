package com.ralsato.ghostlens.util;

/**
 * Export sizes. Each entry is the short (width) side; the long side follows from the display
 * ratio (short side / long side, 1 in square mode), rounded up to the table's alignment. The
 * video table has one entry per CodecConfig bitrate level, highest first.
 */
public final class SizeTable {

    public static final SizeTable VIDEO_SIZES = new SizeTable(16, 720, 576, 480);
    public static final SizeTable PHOTO_SIZES = new SizeTable(2, 1440, 1080, 720);

    public final int[] entries;
    private final int align;

    private SizeTable(int align, int... entries) {
        this.align = align;
        this.entries = entries;
    }

    /**
     * The width is the table entry as it stands; displayRatio only shapes the height.
     */
    public int getWidth(int index, float displayRatio) {
        return entries[index];
    }

    public int getHeight(int index, float displayRatio) {
        int height = Math.round(entries[index] / displayRatio);
        // Rounds up to a multiple of align. For example, 1080 / 0.7 rounds to 1543, which becomes
        // 1544 with align 2.
        return (height + align - 1) / align * align;
    }
}
