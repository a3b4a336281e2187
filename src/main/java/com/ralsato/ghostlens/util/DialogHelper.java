package com.ralsato.ghostlens.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Plain alert dialogs: an information notice and a yes/no confirmation.
 */
public final class DialogHelper {

    public static void showDialog(Context context, int titleRes, int messageRes, DialogInterface.OnClickListener listener) {
        // The listener may be null. Pressing OK closes the dialog either way.
        new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }

    /**
     * The confirming answer is the negative button (BUTTON_NEGATIVE, -2), which is what the
     * callers test for; the positive button only closes the dialog.
     */
    public static void showConfirmDialog(Activity activity, int titleRes, int messageRes, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setNegativeButton(android.R.string.yes, listener)
                .setPositiveButton(android.R.string.no, listener)
                .show();
    }
}
