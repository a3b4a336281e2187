/*
 * Feeds a background picker of 23 fixed items with no locking: a blur entry, a gallery entry and
 * 21 numbered background drawables. Every tap forwards the adapter position to the
 * OnItemSelectedListener, so positions 0 and 1 arrive like any other.
 */
package com.ralsato.ghostlens.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralsato.ghostlens.R;

/**
 * Handles background items in BackgroundAdapter
 */
public final class BackgroundAdapter extends RecyclerView.Adapter {

    /**
     * Two special items plus the numbered drawables counted from ic_bgs_01.
     */
    private final int itemCount = 23;
    OnItemSelectedListener listener = null;

    public BackgroundAdapter(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public final int getItemCount() {
        return itemCount;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_back_ground, parent, false);
        return new BackgroundViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BackgroundViewHolder transitionVH = (BackgroundViewHolder) holder;

        //Bind Item ImageView
        int r;
        if (position == 0) {
            r = R.drawable.vec_bgs_blur;
        } else if (1 == position) {
            r = R.drawable.vec_bgs_gallery;
        } else {
            // Assumes the ic_bgs_ drawables have consecutive resource ids; position 2 maps to
            // ic_bgs_01 and position 22 to ic_bgs_01 plus 20.
            r = R.drawable.ic_bgs_01 + position - 2;
        }

        transitionVH.thumbnail.setImageResource(r);
        transitionVH.thumbnail.setOnClickListener(transitionVH);
        transitionVH.itemView.setOnClickListener(transitionVH);
    }

    final class BackgroundViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView thumbnail;

        BackgroundViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.imgItem);
        }

        @Override
        public final void onClick(View v) {
            // No lock check here, unlike the ghost adapters.
            if (listener != null) {
                Log.d("BackgroundAdapter", "OnItemSelectedListener : " + getAdapterPosition());
                listener.onItemSelected(getAdapterPosition());
            }
        }
    }
}
