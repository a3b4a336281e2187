/*
 * Lists each video track path, then an optional background track, one per row, with a mute toggle,
 * a volume bar and a label. Row n is found by the id R.id.layout1 + n, which requires seven
 * consecutive row ids in the layout. Volume and mute changes go straight to the MediaController
 * singleton. Reset sets each track to volume 20 and unmuted.
 */
package com.ralsato.ghostlens.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralsato.ghostlens.R;
import com.ralsato.ghostlens.media2.MediaController;

import java.io.File;

public final class VolumeDialog extends Dialog
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
  private String[] volumeTracks = null;
  private String backgroundTrack = null;

  private VolumeDialog(Context context) {
    super(context, R.style.simple_dialog_style);
    setCancelable(true);
  }

  public VolumeDialog(Context context, String[] volumeSources, String sound) {
    this(context);
    volumeTracks = volumeSources;
    backgroundTrack = sound;
  }

  /**
   * The icon reflects MediaController's mute state for the path stored in the view's tag.
   */
  private static void updateToggleIcon(View iv) {
    int drawableId;
    if (MediaController.getInstance().isMute((String)iv.getTag()))
      drawableId = R.drawable.vec_sound_off;
    else {
      drawableId = R.drawable.vec_sound_on;
    }

    iv.setBackgroundResource(drawableId);
  }
  private void bindTrackRow(ViewGroup view, String file, String label) {
    View iv = view.findViewById(R.id.ivEnable);
    // The background track row gets no mute toggle; INVISIBLE keeps the toggle's space so the row
    // stays aligned.
    if (file.equals(backgroundTrack)) {
      iv.setVisibility(View.INVISIBLE);
    } else {
      iv.setTag(file);
      iv.setOnClickListener(this);
      updateToggleIcon(iv);
    }
    SeekBar sb = (SeekBar)view.findViewById(R.id.sbVolume);
    sb.setTag(file);
    sb.setOnSeekBarChangeListener(this);
    // The listener is already attached, but onProgressChanged ignores changes that are not from
    // the user, so this initial value is not written back.
    sb.setProgress(MediaController.getInstance().audioDecoder.getVolume(file));

    ((TextView)view.findViewById(R.id.tvTrackName)).setText(label + " - " + new File(file).getName());
  }

  final void resetRow(int n) {
    ViewGroup row = (ViewGroup)findViewById(R.id.layout1 + n);
    SeekBar sb = (SeekBar)row.findViewById(R.id.sbVolume);
    // Only updates the row's views; the caller sets the stored volume and mute state.
    sb.setProgress(20);

    View iv = row.findViewById(R.id.ivEnable);
    updateToggleIcon(iv);
  }

  public final void onClick(final View v) {
    // Flips the mute state of the track whose path is stored in the clicked icon's tag.
    final boolean value = !MediaController.getInstance().isMute((String)v.getTag());
    MediaController.getInstance().setMute((String)v.getTag(), value);
    updateToggleIcon(v);
  }

  protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_set_volume);
    final String videoString = getContext().getString(R.string.lbl_video);
    int row;
    if (volumeTracks != null) {
      String[] tracks = volumeTracks;
      row = 0;
      for (String path : tracks) {
        // Rows fill in order from 0, so the track count must fit the seven rows.
        bindTrackRow((ViewGroup)findViewById(R.id.layout1 + row), path, videoString);
        row++;
      }
    } else {
      row = 0;
    }
    if (backgroundTrack != null) {
      bindTrackRow((ViewGroup)findViewById(R.id.layout1 + row), backgroundTrack, getContext().getString(R.string.lbl_bkgnd_audio));
      row++;
    }

    // Hide the rows that have no track.
    for (int row2 = row; row2 < 7; row2++) {
      findViewById(R.id.layout1 + row2).setVisibility(View.GONE);
    }
    findViewById(R.id.tvSetVolumeReset).setOnClickListener(new View.OnClickListener() {
      public final void onClick(View v) {
        // Rows are reset in the same order that onCreate filled them.
        int row = 0;
        if (volumeTracks != null) {
          String[] tracks = volumeTracks;

          for (String track : tracks) {
            MediaController.getInstance().setVolume(track, 20);
            MediaController.getInstance().setMute(track, false);
            resetRow(row);
            row++;
          }
        }
        if (backgroundTrack != null) {
          MediaController.getInstance().setVolume(backgroundTrack, 20);
          MediaController.getInstance().setMute(backgroundTrack, false);
          resetRow(row);
        }
      }
    });
    findViewById(R.id.tvSetVolumeOk).setOnClickListener(new View.OnClickListener() {
      public final void onClick(View v) {
        dismiss();
      }
    });
  }

  public final void onProgressChanged(SeekBar s, int volume, boolean fromUser) {
    // Only user drags change the volume, not setProgress calls from code.
    if (fromUser)
      MediaController.getInstance().setVolume((String)s.getTag(), volume);
  }

  /**
   * Required by the listener interface; no action is needed here.
   */
  public final void onStartTrackingTouch(SeekBar s)
  {
  }

  public final void onStopTrackingTouch(SeekBar s)
  {
  }
}
