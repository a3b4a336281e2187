/*
 * Media-scan completion listener for the still-image export that forwards the scanned file's
 * content URI as message 300.
 */
package com.ralsato.ghostlens.render;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.ralsato.ghostlens.util.MessageHelper;

final class ExportScanListener implements MediaScannerConnection.OnScanCompletedListener {
    final BaseComposeView view;

    ExportScanListener(BaseComposeView vp) {
        this.view = vp;
    }

    @Override
    public final void onScanCompleted(String path, final Uri uri) {
        MessageHelper.send(300, uri);
    }
}
