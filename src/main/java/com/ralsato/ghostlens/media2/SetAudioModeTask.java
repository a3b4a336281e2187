/*
 * Task that, when a worker executes it, sets the controller's audio decoder to the mode given at
 * construction.
 */
package com.ralsato.ghostlens.media2;

public final class SetAudioModeTask extends Task {
    final MediaController controller;
    final int mode;

    public SetAudioModeTask(MediaController mediaController, int mode) {
        this.controller = mediaController;
        this.mode = mode;
    }

    @Override
    public final int execute(WorkerThread thread) {
        this.controller.audioDecoder.setMode(this.mode);
        return 0;
    }
}
