// Stand-in for the app's ad placements (the ad SDK is not served): no ad is shown; a "shown" ad closes at once and runs its closing callback.
package com.ralsato.ghostlens.util;

import android.app.Activity;

public final class AdController {

    private static AdController instance;

    private AdController() {
    }

    public static AdController getInstance() {
        // Created on the first call and kept in the static field from then on.
        if (instance == null)
            instance = new AdController();
        return instance;
    }

    /**
     * placement: 1-3 entering capture (collage/shape/effect), 4 and 6 edit, 5 export.
     */
    public void show(Activity activity, int placement, boolean isVideo, Runnable onClosed) {
        Logger.debug("AdController", "placement " + placement + (isVideo ? ", video" : ", photo"));
        // onClosed runs before show returns, on the caller's thread. A null callback is skipped.
        if (onClosed != null)
            onClosed.run();
    }
}
