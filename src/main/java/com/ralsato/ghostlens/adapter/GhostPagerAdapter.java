package com.ralsato.ghostlens.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ralsato.ghostlens.fragments.FrameListFragment;
import com.ralsato.ghostlens.media.Effect;

/**
 * Handles frame list pagination
 */
public final class GhostPagerAdapter extends FragmentPagerAdapter {

    private boolean forImage;

    public GhostPagerAdapter(FragmentManager fm, boolean forImage) {
        super(fm);
        this.forImage = forImage;
    }

    @Override
    public final Fragment getItem(int position) {
        return FrameListFragment.newInstance(position, forImage);
    }

    @Override
    public final int getCount() {

        // The image pager counts all effects. The video pager counts only the available ones.
        int numEffects = 0;

        if (forImage) {
            numEffects = Effect.getAllEffects().size();
        } else {
            numEffects = Effect.getAvailableEffects().size();
        }

        // 12 items per page, rounded up
        return (numEffects + 12 - 1) / 12;
    }
}
