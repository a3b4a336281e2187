/*
 * Feeds the animated ghost picker: a fixed list of drawables where each position belongs to one of
 * three lock categories. Binding dims items whose category LockManager reports as locked. A tap
 * either asks LockManager to unlock that category or passes the adapter position to the
 * OnItemSelectedListener. getAnimatedGhostIcon reads the same static table, so other code can turn
 * a selected position back into its drawable.
 */
package com.ralsato.ghostlens.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralsato.ghostlens.R;
import com.ralsato.ghostlens.util.LockManager;

/**
 * Handles animated ghost items on ghost list
 */
public final class AnimatedGhostAdapter extends RecyclerView.Adapter {

    /**
     * Array order is the display order; the index is both the adapter position and the argument to
     * getAnimatedGhostIcon.
     */
    private static int[] animatedGhostIcons = {
            R.drawable.ani_ghost_01, R.drawable.ani_ghost_02,R.drawable.ani_ghost_03,
            R.drawable.ani_ghost_04, R.drawable.ani_ghost_05,R.drawable.ani_ghost_06,
            R.drawable.ani_ghost_07, R.drawable.ani_ghost_08,R.drawable.ani_ghost_09,
            R.drawable.ani_ghost_10, R.drawable.ani_ghost_11,R.drawable.ani_ghost_12,
            R.drawable.ani_ghost_13, R.drawable.ani_ghost_14,R.drawable.ani_ghost_15,
            R.drawable.ani_ghost_16, R.drawable.ani_ghost_17
    };

    private OnItemSelectedListener listener = null;
    public AnimatedGhostAdapter(OnItemSelectedListener listener) { this.listener = listener; }

    /**
     * No bounds check: a position outside 0 to 16 throws ArrayIndexOutOfBoundsException.
     */
    public static int getAnimatedGhostIcon(int position) { return animatedGhostIcons[position]; }

    @Override
    public final int getItemCount() {
        return animatedGhostIcons.length;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ghost, parent, false);
        return new AnimatedGhostViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AnimatedGhostViewHolder vh = (AnimatedGhostViewHolder)holder;

        //Bind Item Ghost Image
        int category = 0;
        // Positions 0 to 2 are category 0, 3 to 7 category 1 and 8 to 16 category 2, so position 5
        // gives category 1. onClick repeats this mapping and must be kept in step.
        if (position < 3)
            category = 0;
        else if (3 <= position && position < 8)
            category = 1;
        else
            category = 2;

        // Locked items still show their icon but get the disabled background.
        if (LockManager.getInstance().isUnlocked(category)) {
            vh.ghostImage.setBackgroundResource(R.drawable.rounded_corner);
        } else {
            vh.ghostImage.setBackgroundResource(R.drawable.rounded_corner_disable);
        }

        vh.ghostImage.setImageResource(animatedGhostIcons[position]);
        // Both the image and the row forward clicks to the holder, so tapping either area counts.
        vh.ghostImage.setOnClickListener(vh);
        vh.itemView.setOnClickListener(vh);
    }

    public final class AnimatedGhostViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView ghostImage;

        public AnimatedGhostViewHolder(View itemView) {
            super(itemView);
            ghostImage = (ImageView) itemView.findViewById(R.id.imgGhostItem);
        }

        @Override
        public final void onClick(View v) {
            // Recomputes the category from the current adapter position instead of keeping it from
            // binding.
            int position = getAdapterPosition();
            int category = 0;
            if (position < 3)
                category = 0;
            else if (3 <= position && position < 8)
                category = 1;
            else
                category = 2;

            // A locked tap goes to LockManager and never reaches the listener.
            if (!LockManager.getInstance().isUnlocked(category)) {
                LockManager.getInstance().requestUnlock(category, v.getContext());
            } else {
                if (listener != null) {
                    Log.d("AnimatedGhostAdapter", "OnItemSelectedListener : " + getAdapterPosition());
                    listener.onItemSelected(getAdapterPosition());
                }
            }
        }
    }
}
