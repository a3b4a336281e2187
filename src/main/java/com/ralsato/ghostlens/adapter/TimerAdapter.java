/*
 * Lists every TimerDuration as a RecyclerView row and tracks one selected row. Each row takes its
 * label from the string array by position and sends clicks to its ViewHolder. The ViewHolder moves
 * the selection, refreshes the old and new rows so only one indicator shows, and reports the index
 * to the listener. getSelectedDelay turns the current selection into milliseconds.
 */
package com.ralsato.ghostlens.adapter;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralsato.ghostlens.R;
import com.ralsato.ghostlens.media.TimerDuration;

public final class TimerAdapter extends RecyclerView.Adapter {

    OnItemSelectedListener listener;
    /**
     * Starts at 0, the first TimerDuration, and indexes both labels and durations.
     */
    int selectedIndex = 0;
    String[] labels;
    private TimerDuration[] durations;

    public TimerAdapter(Resources resources) {
        this.durations = TimerDuration.values();
        // Labels are read by the same position as durations, so this array needs at least as many
        // entries as TimerDuration.values(), in the same order; a shorter array throws when a
        // later row binds.
        this.labels = resources.getStringArray(R.array.enum_timer);
        this.listener = null;
    }

    @Override
    public final int getItemCount() {
        return durations.length;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_timer, parent, false));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.timerButton.setText(labels[position]);
        viewHolder.timerButton.setOnClickListener(viewHolder);
        // Rebinding is how the indicator moves: only the row equal to selectedIndex shows it, and
        // setting GONE on the others also clears recycled holders.
        if (position == selectedIndex) {
            viewHolder.selectionIndicator.setVisibility(View.VISIBLE);
        } else {
            viewHolder.selectionIndicator.setVisibility(View.GONE);
        }
    }

    public final int getSelectedDelay() {
        // Converts seconds to milliseconds, e.g. SECOND_10 gives 10 * 1000 = 10000 and OFF gives
        // 0.
        return durations[selectedIndex].seconds * 1000;
    }

    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView selectionIndicator;
        Button timerButton;

        ViewHolder(View itemView) {
            super(itemView);
            this.selectionIndicator = (TextView) itemView.findViewById(R.id.viewSelection);
            this.timerButton = (Button) itemView.findViewById(R.id.btnTimerItem);
            timerButton.setBackgroundResource(android.R.color.transparent);
        }

        @Override
        public final void onClick(View v) {
            TimerAdapter adapter = TimerAdapter.this;
            // Position comes from getAdapterPosition(); it is stored as the new selectedIndex, so it
            // must match the adapter position used when binding.
            int position = getAdapterPosition();
            if (position != adapter.selectedIndex) {
                // The previously selected row is passed to notifyItemChanged() before the index
                // changes so its indicator can be hidden.
                adapter.notifyItemChanged(adapter.selectedIndex);
                adapter.selectedIndex = position;
            }
            // This runs even when the already selected row is tapped again, and the listener then
            // gets the unchanged index.
            adapter.notifyItemChanged(adapter.selectedIndex);
            if (TimerAdapter.this.listener != null) {
                TimerAdapter.this.listener.onItemSelected(TimerAdapter.this.selectedIndex);
            }
        }
    }
}
