/*
 * Shows the loading layout in the simple dialog style as a non-cancellable dialog, so only code
 * can close it.
 */
package com.ralsato.ghostlens.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.ralsato.ghostlens.R;

public final class LoadingDialog extends Dialog
{
  public LoadingDialog(Context context)
  {
    super(context, R.style.simple_dialog_style);
    setCancelable(false);
  }

  protected final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_loading);
  }
}
