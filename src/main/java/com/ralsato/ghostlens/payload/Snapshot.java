/*
 * Pairs a captured bitmap with a file path; both fields start as null.
 */
package com.ralsato.ghostlens.payload;

import android.graphics.Bitmap;

public final class Snapshot {

    public Bitmap bitmap;
    public String path;
}
