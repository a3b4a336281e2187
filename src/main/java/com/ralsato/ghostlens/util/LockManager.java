package com.ralsato.ghostlens.util;

import android.content.Context;

import com.ralsato.ghostlens.AppState;

/**
 * Gates content by lock category: 0 is free, every other category (1 and 2 for frames and ghosts,
 * the filter type for filters) needs the "unlock all" purchase.
 */
public final class LockManager {

    private static LockManager instance;

    /** Set once the store listing was opened to rate the app. */
    public boolean rated = false;

    private LockManager() {
    }

    public static LockManager getInstance() {
        if (instance == null)
            instance = new LockManager();
        return instance;
    }

    public boolean isUnlocked(int category) {
        // One purchase unlocks every nonzero category, negative values included. No state is kept
        // per category.
        return category == 0 || AppState.getInstance().isUnlocked();
    }

    /**
     * Asks the screen to open the purchase prompt (CodeMessage 0).
     */
    public void requestUnlock(int category, Context context) {
        MessageHelper.send(0);
    }
}
