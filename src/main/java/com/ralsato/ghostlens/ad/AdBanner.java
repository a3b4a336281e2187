// Stand-in for the ad SDK's banner (not served): the banner is a plain empty view that counts as loaded at once.
package com.ralsato.ghostlens.ad;

import android.app.Activity;
import android.view.View;

public final class AdBanner {

    public interface Listener {
        void onLoaded(AdBanner ad);
    }

    public View bannerView;

    public AdBanner(Activity activity, Listener listener) {
        bannerView = new View(activity);
        bannerView.setVisibility(View.GONE);
        // Called before the constructor returns. The listener must use its argument, not a field
        // the caller is still assigning.
        listener.onLoaded(this);
    }

    public void show() {
        bannerView.setVisibility(View.VISIBLE);
    }
}
