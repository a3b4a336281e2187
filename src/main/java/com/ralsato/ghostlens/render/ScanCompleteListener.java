/*
 * Media-scan completion listener for the MP4 export that forwards the scanned file's content URI
 * as message 300, the same message the still-image path sends.
 */
package com.ralsato.ghostlens.render;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.ralsato.ghostlens.util.MessageHelper;

final class ScanCompleteListener implements MediaScannerConnection.OnScanCompletedListener {
    final BaseComposeView view;

    ScanCompleteListener( BaseComposeView param ) {
        view = param;
    }

    @Override
    public final void onScanCompleted(String path, final Uri uri) {
        MessageHelper.send(300, uri);
    }
}
