/*
 * Shows one page for each entry of a fixed array of layout resources, inflating each page from its
 * own layout and binding nothing afterwards.
 */
package com.Pririro.FC_App;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class PagerAdapter extends RecyclerView.Adapter<PagerAdapter.ViewHolder> {

    private final LayoutInflater layoutInflater;
    private final int[] layouts;

    public PagerAdapter(Context context, int[] layouts) {
        this.layoutInflater = LayoutInflater.from(context);
        this.layouts = layouts;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the position (see getItemViewType), so this picks the page's own layout,
        // e.g. position 1 inflates layouts[1].
        View view = layoutInflater.inflate(layouts[viewType], parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Pages are static layouts; nothing to bind
    }
    @Override
    public int getItemCount() {
        // An empty array gives no pages.
        return layouts.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
    // Each position uses its own layout as view type
    @Override
    public int getItemViewType(int position) {
        // No two positions share a type, so a holder inflated for one page is never reused for
        // another.
        return position;
    }
}
