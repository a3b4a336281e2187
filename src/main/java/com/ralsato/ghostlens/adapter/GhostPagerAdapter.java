package com.ralsato.ghostlens.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.m;
import android.support.v4.app.p;

import com.ralsato.ghostlens.fragments.FrameListFragment;
import com.ralsato.ghostlens.media.Effect;

/**
 * Handles frame list pagination
 */
public final class GhostPagerAdapter extends p {

    private boolean animated;

    public GhostPagerAdapter(m fm, boolean animated) {
        super(fm);
        this.animated = animated;
    }

    @Override
    public final Fragment a(int position) {
        return FrameListFragment.newInstance(position, animated);
    }

    @Override
    public final int c() {

        // The animated pager counts all effects. The static pager counts only the available ones.
        int numEffects = 0;

        if (animated) {
            numEffects = Effect.getAllEffects().size();
        } else {
            numEffects = Effect.getAvailableEffects().size();
        }

        // 12 items per page, rounded up
        return (numEffects + 12 - 1) / 12;
    }
}
