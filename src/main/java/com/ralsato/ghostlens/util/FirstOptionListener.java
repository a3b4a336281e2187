/*
 * Click handler for the purchase dialog's first button: it closes the dialog, then hands off to
 * the BillingActivity, which runs the purchase.
 */
package com.ralsato.ghostlens.util;

import com.ralsato.ghostlens.activity.BillingActivity;
import com.ralsato.ghostlens.widget.SimpleDialog;

/**
 * Purchase dialog, first button: buys the "unlock all" product.
 */
public final class FirstOptionListener implements SimpleDialog.ButtonListener {

    /**
     * Receives launchPurchase on each click; the dialog itself is only dismissed.
     */
    private final BillingActivity activity;

    public FirstOptionListener(BillingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onButtonClick(SimpleDialog dialog) {
        dialog.dismiss();
        activity.launchPurchase();
    }
}
