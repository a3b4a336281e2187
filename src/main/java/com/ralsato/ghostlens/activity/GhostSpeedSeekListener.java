/*
 * Sends the ghost speed chosen on its seek bar to the scene as a signed value centred on zero, and
 * only for changes the user makes.
 */
package com.ralsato.ghostlens.activity;

import android.widget.SeekBar;

final class GhostSpeedSeekListener implements SeekBar.OnSeekBarChangeListener {
    final RecordActivity activity;

    GhostSpeedSeekListener(RecordActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean changed) {
        if (changed) {
            // The bar has no negative range, so 8 is subtracted: progress 8 sends 0, 0 sends -8
            // and 12 sends 4. onSpriteEvent adds the 8 back.
            activity.mediaController.sendSceneEvent("SPRITE_SPEED", Integer.valueOf(progress - 8));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
