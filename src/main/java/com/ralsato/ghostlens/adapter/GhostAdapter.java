/*
 * Feeds the still-ghost picker: each position shows a drawable from a fixed table and belongs to
 * one of three lock categories. The first entry is a gallery icon, and the rest are numbered ghost
 * drawables in a custom order, so position and drawable number differ. Binding dims items in
 * locked categories. A tap either asks LockManager to unlock the category or sends the adapter
 * position to the OnItemSelectedListener, and getGhostIcon exposes the same table so a selected
 * position can be turned back into its drawable.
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
 * Handles ghost items on ghost list
 */
public final class GhostAdapter extends RecyclerView.Adapter {

    /**
     * Array order is the display order and the index used by getGhostIcon; reordering changes the
     * category each drawable falls in.
     */
    private static int[] ghostIcons = {
            R.drawable.vec_ghost_gallery,                       R.drawable.ic_ghost_27,
            R.drawable.ic_ghost_28,         R.drawable.ic_ghost_29, R.drawable.ic_ghost_30,
            R.drawable.ic_ghost_31,         R.drawable.ic_ghost_32, R.drawable.ic_ghost_33,
            R.drawable.ic_ghost_34,         R.drawable.ic_ghost_35, R.drawable.ic_ghost_36,
            R.drawable.ic_ghost_37,         R.drawable.ic_ghost_38, R.drawable.ic_ghost_39,
            R.drawable.ic_ghost_40,         R.drawable.ic_ghost_41, R.drawable.ic_ghost_42,
            R.drawable.ic_ghost_43,         R.drawable.ic_ghost_44, R.drawable.ic_ghost_45,
            R.drawable.ic_ghost_46,         R.drawable.ic_ghost_47, R.drawable.ic_ghost_48,
            R.drawable.ic_ghost_49,         R.drawable.ic_ghost_50, R.drawable.ic_ghost_51,
            R.drawable.ic_ghost_52,         R.drawable.ic_ghost_53, R.drawable.ic_ghost_54,
            R.drawable.ic_ghost_55,         R.drawable.ic_ghost_56, R.drawable.ic_ghost_57,
            R.drawable.ic_ghost_58,         R.drawable.ic_ghost_59, R.drawable.ic_ghost_60,
            R.drawable.ic_ghost_61,         R.drawable.ic_ghost_62, R.drawable.ic_ghost_63,
            R.drawable.ic_ghost_64,             R.drawable.ic_ghost_01, R.drawable.ic_ghost_08,
            R.drawable.ic_ghost_09,         R.drawable.ic_ghost_10, R.drawable.ic_ghost_11,
            R.drawable.ic_ghost_12,         R.drawable.ic_ghost_13, R.drawable.ic_ghost_14,
            R.drawable.ic_ghost_15,         R.drawable.ic_ghost_16, R.drawable.ic_ghost_17,
            R.drawable.ic_ghost_18,         R.drawable.ic_ghost_19, R.drawable.ic_ghost_20,
            R.drawable.ic_ghost_21,         R.drawable.ic_ghost_22, R.drawable.ic_ghost_23,
            R.drawable.ic_ghost_24,         R.drawable.ic_ghost_25, R.drawable.ic_ghost_26,
            R.drawable.ic_ghost_06,                     R.drawable.ic_ghost_02,
            R.drawable.ic_ghost_03,         R.drawable.ic_ghost_04, R.drawable.ic_ghost_05,
            R.drawable.ic_ghost_07
    };

    private OnItemSelectedListener listener = null;
    public GhostAdapter(OnItemSelectedListener listener) { this.listener = listener; }

    /**
     * No bounds check: an index past the table throws ArrayIndexOutOfBoundsException.
     */
    public static int getGhostIcon(int position) { return ghostIcons[position]; }

    @Override
    public final int getItemCount() {
        return ghostIcons.length;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ghost, parent, false);
        return new GhostViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GhostViewHolder vh = (GhostViewHolder)holder;

        //Bind Item Ghost Image
        int category = 0;
        // Positions 1 to 9 are category 0 and 10 to 19 category 1, so position 15 gives category
        // 1. Position 0, the gallery entry, fails the first test and falls into category 2 along
        // with positions 20 and up. onClick repeats this mapping.
        if (position > 0 && position < 10)
            category = 0;
        else if (10 <= position && position < 20)
            category = 1;
        else
            category = 2;

        // Locked items keep their icon and only get the disabled background.
        if (LockManager.getInstance().isUnlocked(category)) {
            vh.ghostImage.setBackgroundResource(R.drawable.rounded_corner);
        } else {
            vh.ghostImage.setBackgroundResource(R.drawable.rounded_corner_disable);
        }

        vh.ghostImage.setImageResource(ghostIcons[position]);
        vh.ghostImage.setOnClickListener(vh);
        vh.itemView.setOnClickListener(vh);
    }

    public final class GhostViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView ghostImage;

        public GhostViewHolder(View itemView) {
            super(itemView);
            ghostImage = (ImageView) itemView.findViewById(R.id.imgGhostItem);
        }

        @Override
        public final void onClick(View v) {
            // The category is recomputed from the live adapter position, with the same bounds as
            // in binding.
            int position = getAdapterPosition();
            int category = 0;
            if (position > 0 && position < 10)
                category = 0;
            else if (10 <= position && position < 20)
                category = 1;
            else
                category = 2;


            // A tap in a locked category goes to LockManager and does not reach the listener; the
            // gallery entry follows category 2.
            if (!LockManager.getInstance().isUnlocked(category)) {
                LockManager.getInstance().requestUnlock(category, v.getContext());
            } else {
                if (listener != null) {
                    Log.d("GhostAdapter", "OnItemSelectedListener : " + getAdapterPosition());
                    listener.onItemSelected(getAdapterPosition());
                }
            }
        }
    }
}
