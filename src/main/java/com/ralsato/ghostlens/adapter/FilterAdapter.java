/*
 * Feeds the filter strip: position 0 is an unfiltered Normal entry, and each later position shows
 * FilterFactory's filter at index position minus one. It tracks one selected position, highlights
 * it, and colors the other rows by whether LockManager reports their filter id unlocked. A tap on
 * a locked filter asks LockManager to unlock it. A tap on an unlocked one moves the selection and
 * reports the adapter position to the listener, which can map it with toFilterId.
 */
package com.ralsato.ghostlens.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsato.ghostlens.BaseApplication;
import com.ralsato.ghostlens.R;
import com.ralsato.ghostlens.filters.FilterFactory;
import com.ralsato.ghostlens.util.LockManager;
import com.makeramen.roundedimageview.RoundedImageView;

/**
 * Handles filter items on filter list
 */
public final class FilterAdapter extends RecyclerView.Adapter {

    private final int typeNormal = 0;
    private final int typeFilter = 1;
    OnItemSelectedListener listener = null;
    /**
     * Adapter position of the highlighted row; starts at the Normal entry.
     */
    int selectedPosition = 0;

    public FilterAdapter(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Position 0 maps to id 0 for Normal, and position 3 maps to FilterFactory.getFilterType(2);
     * negative positions also give 0.
     */
    public static int toFilterId(int position) {
        int id = 0;

        if (position > 0) {
            id = FilterFactory.getFilterType(position - 1);
        }

        return id;
    }

    @Override
    public final int getItemCount() {
        // One extra row for Normal ahead of the factory's filters.
        return 1 + FilterFactory.getFilterCount();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter, parent, false);
        return new FilterViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        FilterViewHolder vh = (FilterViewHolder) holder;
        // Bind Item Filter Text
        if (position <= 0) {
            vh.filterName.setText("Normal");
        } else {
            vh.filterName.setText(FilterFactory.getFilterName(position - 1));
        }

        // Bind Item Filter Image
        int resid = R.drawable.ic_filter_000 + position;

        // The icon id is ic_filter_000 plus the position, which assumes consecutive ic_filter_
        // resource ids with ic_filter_000 for Normal.
        vh.filterImage.setImageResource(resid);
        vh.filterName.setOnClickListener(vh);
        vh.filterImage.setOnClickListener(vh);
        vh.itemView.setOnClickListener(vh);

        // Bind Item View selection state
        if (position == selectedPosition) {
            int selectedColor = BaseApplication.getContext().getResources().getColor(R.color.btn_text_highlight);
            vh.filterImage.setBorderColor(selectedColor);
            vh.filterName.setBackgroundColor(selectedColor);
        } else {
            // Lock state is looked up by filter id; locked rows get a dark grey border and a gray
            // label.
            if (LockManager.getInstance().isUnlocked(toFilterId(position))) {
                int unselectedColor = BaseApplication.getContext().getResources().getColor(R.color.soft_blue);
                vh.filterImage.setBorderColor(unselectedColor);
                vh.filterName.setBackgroundColor(unselectedColor);
            } else {
                int unselectedColor = BaseApplication.getContext().getResources().getColor(R.color.dark_grey);
                vh.filterImage.setBorderColor(unselectedColor);
                vh.filterName.setBackgroundColor(Color.GRAY);
            }
        }
    }

    /**
     * Rebinds the old row to clear its highlight, then the new one, so moving from 0 to 3
     * refreshes rows 0 and 3; picking the current row just rebinds it.
     */
    public final void setSelectedPosition(int position) {
        int oldPos = this.selectedPosition;

        if (position != oldPos) {
            notifyItemChanged(oldPos);
            selectedPosition = position;
        }

        notifyItemChanged(selectedPosition); // Selected
    }

    public final class FilterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        RoundedImageView filterImage;
        TextView filterName;

        public FilterViewHolder(View itemView) {
            super(itemView);
            filterImage = (RoundedImageView) itemView.findViewById(R.id.imgFilterItem);
            filterName = (TextView) itemView.findViewById(R.id.txtFilterItem);
        }

        @Override
        public final void onClick(View v) {

            int position = getAdapterPosition();
            int filterId = toFilterId(position);

            // A locked filter is not selected and the listener is not called.
            if (!LockManager.getInstance().isUnlocked(filterId)) {
                LockManager.getInstance().requestUnlock(filterId, v.getContext());
            } else {
                setSelectedPosition(position);

                if (listener != null) {
                    Log.d("FilterAdapter", "OnItemSelectedListener : " + selectedPosition);
                    // Reports the adapter position, not the filter id.
                    listener.onItemSelected(selectedPosition);
                }
            }
        }
    }
}
