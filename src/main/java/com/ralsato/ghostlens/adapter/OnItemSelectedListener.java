/*
 * Receives the adapter position that a picker's view holder reports as tapped.
 */
package com.ralsato.ghostlens.adapter;

public interface OnItemSelectedListener {
    public void onItemSelected(int position);
}
