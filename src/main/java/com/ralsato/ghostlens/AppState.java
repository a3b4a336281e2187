package com.ralsato.ghostlens;

import com.ralsato.ghostlens.util.SettingsStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Purchase state. The app is unlocked only when billing has reported the "unlock all" product,
 * either as a purchase (the ';'-separated purchase list) or as an owned product on restore.
 */
public final class AppState {

    private static AppState instance;

    /** Set when the share chooser was opened for an exported file. */
    public boolean shareStarted = false;

    /**
     * null until the first isUnlocked call loads it from SettingsStore; setPurchaseList replaces
     * it from then on.
     */
    private String purchaseList = null;
    private List<String> purchases = new ArrayList<>();

    private AppState() {
    }

    public static AppState getInstance() {
        if (instance == null)
            instance = new AppState();
        return instance;
    }

    /**
     * The Play licence key that BillingProcessor checks purchase signatures with. None is made
     * here: the app carries no key.
     */
    public String getLicenseKey() {
        return null;
    }

    public String getProductId() {
        return "unlock_all";
    }

    public String getPurchaseList() {
        return purchaseList;
    }

    public void setPurchaseList(String list) {
        purchaseList = list;
    }

    public void setPurchases(List<String> owned) {
        purchases = owned;
    }

    public boolean isUnlocked() {
        if (purchaseList == null)
            purchaseList = new SettingsStore().getPurchaseList();
        // Either source unlocks: the owned list reported on restore, or the stored ';'-separated
        // purchase list.
        return purchases.contains(getProductId())
                || Arrays.asList(purchaseList.split(";")).contains(getProductId());
    }

    /**
     * Ads are on exactly while the app is locked.
     */
    public boolean isAdsEnabled() {
        return !isUnlocked();
    }
}
