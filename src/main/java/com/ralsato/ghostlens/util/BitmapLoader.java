package com.ralsato.ghostlens.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.ralsato.ghostlens.media2.MediaInput;
import com.ralsato.ghostlens.render.CanvasPool;

import java.io.IOException;
import java.io.InputStream;

public final class BitmapLoader {

    public static final class SampleLevel {

        public static final int LEVEL_1 = 1;
        public static final int LEVEL_2 = LEVEL_1 << 1;
        public static final int LEVEL_3 = 3;

        private static final int[] LEVELS = new int[] {
            LEVEL_1, LEVEL_2, LEVEL_3
        };

        protected SampleLevel() { }

    }

    /**
     * Halves the size until it reaches 3584 or less, but never doubles the sample when a halving
     * drops below 2048. For example, 8000 gives 4000 and then 2000, for a sample size of 2.
     */
    private static int computeSampleSize(int viewSize) {
        int sampleSize = 1;
        while (viewSize > 3584) {
            viewSize /= 2;
            if (viewSize < 2048) {
                break;
            }
            sampleSize *= 2;
        }

        return sampleSize;
    }

    /**
     * Decodes bytes, a MediaInput stream or a file path. The result is at most 3584 per side,
     * with both dimensions multiples of 4; it returns null when decoding fails.
     */
    public static Bitmap loadBitmap(final Object data) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        // The first pass reads only the dimensions, so the decision below needs no pixel memory.
        options.inJustDecodeBounds = true;
        BitmapLoader.decodeSource(data, options);
        options.inJustDecodeBounds = false;

        // Images already within the limit and aligned to 4 are decoded once with no resampling.
        if (options.outWidth <= 3584 &&
                options.outHeight <= 3584 &&
                0 == (options.outWidth & 0x3) &&
                0 == (options.outHeight & 0x3)) {
            return BitmapLoader.decodeSource(data, options);
        }

        if (options.outWidth >= options.outHeight) {
            options.inSampleSize = BitmapLoader.computeSampleSize(options.outWidth);
        } else {
            options.inSampleSize = BitmapLoader.computeSampleSize(options.outHeight);
        }

        final Bitmap bmp = BitmapLoader.decodeSource(data, options);
        if (null == bmp) return null;

        final int bmpWidth = bmp.getWidth();
        final int bmpHeight = bmp.getHeight();
        // Sampling can leave the size within the limit but unaligned; then the image is redrawn
        // into a canvas cropped down to a multiple of 4.
        if (bmpWidth <= 3584 &&
                bmpHeight <= 3584) {
            if (0 == (bmpWidth & 0x3) &&
                    0 == (bmpHeight & 0x3)) {
                return bmp;
            }

            // Clears the low two bits, for example 1023 becomes 1020.
            final int canvasWidth = bmpWidth & ~0x3;
            final int canvasHeight = bmpHeight & ~0x3;

            final Bitmap bitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);

            final Canvas canvas = CanvasPool.obtain();
            canvas.setBitmap(bitmap);
            // The destination rect is the source size, so the few extra pixels fall outside the
            // smaller bitmap and are cut off instead of scaled.
            canvas.drawBitmap(bmp, null, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), null);
            bmp.recycle();
            CanvasPool.recycle(canvas);
            return bitmap;
        }

        int canvasWidth, canvasHeight;
        if (bmpWidth >= bmpHeight) {
            canvasWidth = 3584;
            canvasHeight = bmpHeight * 3584 / bmpWidth;
        } else {
            canvasHeight = 3584;
            canvasWidth = bmpWidth * 3584 / bmpHeight;
        }

        final Bitmap bitmap = Bitmap.createBitmap(canvasWidth & ~0x3, canvasHeight & ~0x3, Bitmap.Config.ARGB_8888);

        final Canvas canvas = CanvasPool.obtain();
        canvas.setBitmap(bitmap);
        // Scaled down into the smaller canvas.
        canvas.drawBitmap(bmp, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
        bmp.recycle();
        CanvasPool.recycle(canvas);
        return bitmap;
    }

    /**
     * Returns null for unsupported data types. In bounds-only mode the result is null even on
     * success.
     */
    private static Bitmap decodeSource(final Object data, final BitmapFactory.Options options) {
        Bitmap bitmap = null;

        if (data instanceof byte[]) {
            final byte[] bytes = (byte[]) data;
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } else if (data instanceof MediaInput) {
            InputStream stream = null;
            try {
                stream = ((MediaInput) data).openStream();
                bitmap = BitmapFactory.decodeStream(stream, null, options);
            } finally {
                if (null != stream) {
                    try {
                        stream.close();
                    } catch (IOException ie) {
                        ie.printStackTrace();
                    }
                }
            }
        } else if (data instanceof String) {
            bitmap = BitmapFactory.decodeFile((String) data, options);
        }

        return bitmap;
    }

}
