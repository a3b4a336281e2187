/*
 * Click handler for the purchase dialog's second button: it closes the dialog, then asks the
 * BillingActivity to restore purchases made before.
 */
package com.ralsato.ghostlens.util;

import com.ralsato.ghostlens.activity.BillingActivity;
import com.ralsato.ghostlens.widget.SimpleDialog;

/**
 * Purchase dialog, second button: restores earlier purchases.
 */
public final class SecondOptionListener implements SimpleDialog.ButtonListener {

    /**
     * Receives restorePurchases on each click; the dialog itself is only dismissed.
     */
    private final BillingActivity activity;

    public SecondOptionListener(BillingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onButtonClick(SimpleDialog dialog) {
        dialog.dismiss();
        activity.restorePurchases();
    }
}
