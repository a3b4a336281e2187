/*
 * Puts the compose view back in preview mode and shows the play and audio-delete buttons while
 * hiding pause, for callers that post it as a Runnable.
 */
package com.ralsato.ghostlens.activity;

import android.view.View;

public final class ResetPlaybackRunnable implements Runnable {
    final RecordActivity activity;

    public ResetPlaybackRunnable(RecordActivity recordActivity) {
        activity = recordActivity;
    }

    @Override
    public final void run() {
        activity.mediaController.enterPreviewMode();

        activity.btnVideoPlay.setVisibility(View.VISIBLE);
        activity.btnVideoPause.setVisibility(View.INVISIBLE);
        activity.btnAudioDelete.setVisibility(View.VISIBLE);
    }
}
