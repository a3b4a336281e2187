package com.ralsato.ghostlens.util;

import com.ralsato.ghostlens.widget.SimpleDialog;

/**
 * Purchase dialog, third button: closes the dialog.
 */
public final class ThirdOptionListener implements SimpleDialog.ButtonListener {

    @Override
    public void onButtonClick(SimpleDialog dialog) {
        // Only dismisses the dialog: no purchase starts and nothing else changes.
        dialog.dismiss();
    }
}
