/*
 * Hudson look as a DualMapFilter given the blackboard and hudson_map drawables, in that order.
 */
package com.ralsato.ghostlens.filters;

import android.content.Context;

import com.ralsato.ghostlens.R;

public final class HudsonFilter extends DualMapFilter {
    public HudsonFilter(Context ctx) {
        super(ctx, R.drawable.blackboard, R.drawable.hudson_map);
    }
}
