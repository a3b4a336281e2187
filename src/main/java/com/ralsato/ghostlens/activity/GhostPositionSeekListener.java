/*
 * Lets the user drag the ghost's start position and scrubs playback to match. Each user move
 * records the time in the activity, sends the new start in whole seconds to the scene, seeks the
 * compose view and copies the value onto the main video bar. A touch that starts during playback
 * drops into record mode, and releasing it either resumes playback or steps one frame.
 */
package com.ralsato.ghostlens.activity;

import android.widget.SeekBar;

import com.ralsato.ghostlens.media2.MediaController;

final class GhostPositionSeekListener implements SeekBar.OnSeekBarChangeListener {
    final RecordActivity activity;

    GhostPositionSeekListener(RecordActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean changed) {
        // Programmatic changes, such as onSpriteEvent restoring a saved start, skip this block, so
        // they never echo back as a scene event.
        if (changed) {
            // updateVideoPosition ignores playback updates for 300 ms after this time, so the bar
            // is not pulled back under the user's finger.
            activity.lastSeekTime = System.currentTimeMillis();
            // The start is sent as whole seconds, truncated: a progress of 2500 sends 2, and
            // onSpriteEvent later restores it as 2000.
            activity.mediaController.sendSceneEvent("SPRITE_START_TIME", Integer.valueOf(progress / 1000));
            activity.mediaController.seekTo(progress);
            activity.skbVideoPosition.setProgress(progress);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        // The flag is shared with VideoSeekListener through the activity, and onStopTrackingTouch
        // reads it to decide how to resume.
        activity.wasPlayingBeforeSeek = activity.mediaController.isPlaying();
        if (activity.wasPlayingBeforeSeek) {
            activity.mediaController.enterRecordMode();
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        if (activity.wasPlayingBeforeSeek) {
            activity.mediaController.play(true);
        } else {
            // Playback was already stopped, so one frame is drawn to show the new position instead
            // of resuming play.
            MediaController.getInstance().playNextFrame();
        }
    }
}
