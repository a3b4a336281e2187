/*
 * Connects the anjlab BillingProcessor to an activity and keeps an unlocked flag for each activity
 * in step with billing callbacks. A subclass calls setupBilling, which seeds the flag from
 * AppState, creates the processor once and binds it; onBillingInitialized then asks for owned
 * purchases. Purchase and restore callbacks set the flag and record products in AppState, a
 * billing error clears it, and each flip of the flag calls the subclass hook
 * onPurchaseStateChanged once. launchPurchase, restorePurchases and showPurchaseDialog do nothing
 * until a processor exists, and onActivityResult routes results through the processor first.
 */
package com.ralsato.ghostlens.activity;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.ralsato.ghostlens.AppState;
import com.ralsato.ghostlens.R;
import com.ralsato.ghostlens.util.FirstOptionListener;
import com.ralsato.ghostlens.util.SecondOptionListener;
import com.ralsato.ghostlens.util.SettingsStore;
import com.ralsato.ghostlens.util.ThirdOptionListener;
import com.ralsato.ghostlens.widget.SimpleDialog;

import java.util.ArrayList;

public abstract class BillingActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    /**
     * Null until setupBilling succeeds; every public billing action checks it first.
     */
    private BillingProcessor billingHelper;
    /**
     * Local copy of the unlock state; the callbacks compare against it so onPurchaseStateChanged
     * fires only when the value changes.
     */
    private boolean unlocked = false;
    static boolean premiumOverride = false;

    /**
     * Turns on the static override flag
     */
    public static void enablePremiumOverride() {
        premiumOverride = true;
    }

    @Override
    public final void onProductPurchased(String productId, TransactionDetails details) {

        AppState appstate = AppState.getInstance();
        SettingsStore store = new SettingsStore();

        // The purchase list is one semicolon-terminated string in AppState, loaded from
        // SettingsStore the first time it is found null.
        if (appstate.getPurchaseList() == null) {
            appstate.setPurchaseList(store.getPurchaseList());
        }

        // contains is a substring test over the whole string; a new id is appended with its
        // semicolon and saved, so with "a;" stored and productId "b" the list becomes "a;b;".
        if (!appstate.getPurchaseList().contains(productId)) {
            appstate.setPurchaseList(appstate.getPurchaseList() + productId);
            appstate.setPurchaseList(appstate.getPurchaseList() + ";");
            store.setPurchaseList(appstate.getPurchaseList()).apply();
        }

        if (!unlocked) {
            unlocked = true;
            onPurchaseStateChanged();
        }
    }

    @Override
    public final void onBillingError(int errorCode, Throwable error) {

        // Only a change from unlocked to locked notifies the subclass; repeated errors while
        // already locked do nothing.
        if (unlocked) {
            unlocked = false;
            onPurchaseStateChanged();
        }
    }

    @Override
    public final void onBillingInitialized() {
        // Runs once the service is bound after initialize() and refreshes owned purchases from
        // Google Play.
        billingHelper.loadOwnedPurchasesFromGoogle();
    }

    @Override
    public final void onPurchaseHistoryRestored() {

        AppState appstate = AppState.getInstance();
        // Replaces AppState's purchases with the processor's owned product ids; unlocked is then
        // set without looking at that list.
        appstate.setPurchases(new ArrayList<String>(billingHelper.listOwnedProducts()));

        if (!unlocked) {
            unlocked = true;
            onPurchaseStateChanged();
        }
    }

    /**
     * Subclass hook, called from the callbacks above each time unlocked flips.
     */
    public abstract void onPurchaseStateChanged();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The processor sees every result first, and super runs only for results it does not
        // handle; when billingHelper is null, neither runs.
        if (billingHelper != null && !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        // Unbinds only while bound with a live connection; release() logs unbind errors so
        // teardown continues.
        if (billingHelper != null) {
            // Unbind from the billing service
            billingHelper.release();
        }
        super.onDestroy();
    }

    /**
     * Initializes billing system
     */
    public final void setupBilling() {

        // Seeding from AppState means a later purchase or restore callback notifies the subclass
        // only if the app was not already unlocked.
        unlocked = AppState.getInstance().isUnlocked();

        if (billingHelper == null) {
            try {
                // Created only on the first call; later calls reuse it and just initialize again.
                // On any exception a toast is shown and initialize is skipped, leaving
                // billingHelper null so purchase actions stay no-ops.
                billingHelper = BillingProcessor.newBillingProcessor(this, AppState.getInstance().getLicenseKey(), this);
            } catch (Exception ex) {
                billingHelper = null;
                Toast.makeText(this, R.string.dialog_inapp_purchase_init_failed, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Bind to the Play Store billing service; a failed bind is reported through onBillingError.
        billingHelper.initialize();
    }

    /**
     * Shows purchase dialog
     */
    public final void showPurchaseDialog() {
        if (billingHelper != null) {
            // Shown only once billing is set up; the three buttons hand off to listener classes,
            // and the first two receive this activity.
            new SimpleDialog(BillingActivity.this)
                    .setHeading(getString(R.string.dialog_inapp_purchase_title))
                    .setMessage(getString(R.string.dialog_inapp_purchase_subtitle))
                    .setFirstButton(getString(R.string.dialog_inapp_purchase_option_first), new FirstOptionListener(this))
                    .setSecondButton(getString(R.string.dialog_inapp_purchase_option_second), new SecondOptionListener(this))
                    .setThirdButton(getString(R.string.dialog_inapp_purchase_option_third), new ThirdOptionListener())
                    .show();
        }
    }

    /**
     * Launches purchase.
     */
    public final void launchPurchase() {
        if (billingHelper != null) {
            // Starts the Play purchase flow for the product id held in AppState.
            billingHelper.purchase(this, AppState.getInstance().getProductId());
        }
    }

    /**
     * Restores previous purchases.
     */
    public final void restorePurchases() {
        if (billingHelper != null) {
            // Same refresh that runs after initialization; does nothing when setup failed.
            billingHelper.loadOwnedPurchasesFromGoogle();
        }
    }
}
