/*
 * Drives playback scrubbing from the main video seek bar and keeps the time label, audio bar and
 * blend slider in step with every change. This covers changes made by playback updates as well as
 * user drags, though only user drags seek. Touch start and stop use the same pause-and-resume
 * handling as the ghost position bar, through the activity's shared flag.
 */
package com.ralsato.ghostlens.activity;

import android.view.View;
import android.widget.SeekBar;

import com.ralsato.ghostlens.media2.MediaController;

import java.util.Locale;

final class VideoSeekListener implements SeekBar.OnSeekBarChangeListener {
    final RecordActivity activity;

    VideoSeekListener(RecordActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean changed) {
        new StringBuilder("seek changed ").append(seekBar.getProgress());
        // Only user drags seek and stamp lastSeekTime. Programmatic updates from
        // updateVideoPosition just refresh the displays below.
        if (changed) {
            activity.lastSeekTime = System.currentTimeMillis();
            activity.mediaController.seekTo(progress);
        }
        // The audio bar's max is set in updateAudioProgress, so the same position fills it in
        // proportion.
        activity.prgAudio.setProgress(progress);

        // Progress is divided by 1,000,000 to get seconds: 75,000,000 gives 75, shown as "01:15".
        int second = progress / 1000000;
        activity.txtVideoTime.setText(String.format(Locale.ROOT, "%02d:%02d", second / 60, second % 60));

        // The blend slider is resynced at each position change, reading the sprite's value when
        // one is selected and the scene's otherwise.
        if (activity.blendAlpha.getVisibility() == View.VISIBLE) {
            if (activity.ghostSprite == null) {
                activity.blendAlpha.setProgress(activity.mediaController.getBlendValue());
            } else {
                activity.blendAlpha.setProgress(activity.ghostSprite.getBlendValue());
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        new StringBuilder("seek start ").append(seekBar.getProgress());
        activity.wasPlayingBeforeSeek = activity.mediaController.isPlaying();
        if (activity.wasPlayingBeforeSeek) {
            activity.mediaController.enterRecordMode();
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        new StringBuilder("seek stop ").append(seekBar.getProgress());
        if (activity.wasPlayingBeforeSeek) {
            activity.mediaController.play(true);
        } else {
            // Playback was stopped before the drag, so one frame is drawn at the new position
            // instead of resuming play.
            MediaController.getInstance().playNextFrame();
        }
    }
}
