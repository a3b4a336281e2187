/*
 * Task that sets the controller's video decoder mode when a worker executes it, then sends message
 * 0 with no data through MessageHelper.
 */
package com.ralsato.ghostlens.media2;

import com.ralsato.ghostlens.util.MessageHelper;

public final class SetVideoModeTask extends Task {
    final MediaController controller;
    final int mode;

    public SetVideoModeTask(MediaController mediaController, int mode) {
        this.controller = mediaController;
        this.mode = mode;
    }

    @Override
    public final int execute(WorkerThread thread) {
        this.controller.videoSource.setMode(this.mode);
        MessageHelper.sendData(0, null);
        return 0;
    }
}
