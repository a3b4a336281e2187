/*
 * Shows the progress layout in a dialog and exposes its ring view and text view as public fields;
 * the caller can update these once onCreate has run. Back presses and taps on the dialog body both
 * go to onAbortRequested. That method turns a quick second request into message 303 through
 * MessageHelper.
 */
package com.ralsato.ghostlens.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralsato.ghostlens.R;
import com.ralsato.ghostlens.util.MessageHelper;
import com.google.firebase.crash.FirebaseCrash;
import com.timqi.sectorprogressview.ColorfulRingProgressView;

public final class ProgressDialog extends Dialog
        implements View.OnClickListener
{
  public TextView progressText;
  public ColorfulRingProgressView progressView;
  /**
   * Starts at 0, so the first abort request always counts as the first tap and shows the hint.
   */
  private long lastAbortTime = 0L;

  public ProgressDialog(Context context)
  {
    super(context, R.style.simple_dialog_style);
    setCancelable(true);
  }

  // The first request only shows a hint; a second one within 1.5 s aborts.
  private void onAbortRequested()
  {
    long now = System.currentTimeMillis();
    // For example, a request at t shows the hint, and one at t+1000 sends 303. After a request at
    // t, a request at t+2000 shows the hint again and restarts the window. Sending 303 does not
    // update lastAbortTime.
    if (lastAbortTime + 1500L < now) {
      MessageHelper.send(1, Integer.valueOf(R.string.dialog_abort_operation));
      lastAbortTime = now;
    } else {
      MessageHelper.send(303);
    }
  }

  /**
   * Does not call super, so the back key never cancels the dialog even though it is cancelable.
   */
  public final void onBackPressed() {
    onAbortRequested();
  }

  public final void onClick(View view) {
    onAbortRequested();
  }

  protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_progress);
    try
    {
      progressView = ((ColorfulRingProgressView)findViewById(R.id.progressView));
      progressText = ((TextView)findViewById(R.id.progressText));
      // android.R.id.content is the dialog body, so a tap on it also counts as an abort
      // request.
      getWindow().getDecorView().findViewById(android.R.id.content).setOnClickListener(this);
    } catch (NullPointerException ex) {
      // If a view lookup fails, the crash is reported and any fields not yet assigned stay null.
      FirebaseCrash.report(ex);
    }
  }
}
