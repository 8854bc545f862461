/*
 * Shows a set of items as tiles in a RecyclerView, using parallel arrays of titles, package names
 * and icons indexed by adapter position. The same layout is inflated for every tile and arranged
 * either as a horizontal list row or as a vertical grid cell, depending on the flag given at
 * construction. The tile whose package matches the selected item, ignoring case, gets a highlight
 * background. Taps are passed with their position to the registered ItemClickListener.
 */
package com.garrobex.productivityedge.content.settings;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.productivityedge.R;
import com.garrobex.productivityedge.Utilities;
import com.garrobex.productivityedge.service.EdgeService;

public class RecyclerGridAdapter extends RecyclerView.Adapter<RecyclerGridAdapter.ViewHolder> {

    /**
     * The item count comes from this array, so the package and icon arrays must be at least as
     * long.
     */
    private String[] mItems = null;
    private String[] mPackages = null;
    private Drawable[] mIcons;
    private boolean mIsList;
    private ItemClickListener mClickListener;
    private EdgeService mService;
    private String mSelectedItem;

    // data is passed into the constructor
    public RecyclerGridAdapter(String[] titles, String[] packages, Drawable[] icons, boolean isList, EdgeService service, String selectedItem) {
        this.mItems = titles;
        this.mPackages = packages;
        this.mIcons = icons;
        this.mIsList = isList;
        this.mService = service;
        this.mSelectedItem = selectedItem;
    }

    // inflates the grid item layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_griditem, parent, false);
        ViewHolder viewHolder= new ViewHolder(view);
        // With recycling turned off, a holder is not reused for another position, so the highlight
        // set in onBindViewHolder is not carried over to other tiles.
        viewHolder.setIsRecyclable(false);
        return viewHolder;
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.textView.setText(mItems [position]);
        holder.imageView.setImageDrawable(mIcons[position]);
        // Only the matching tile gets a background colour; the rest keep the layout's default.
        if(mPackages[position].equalsIgnoreCase(mSelectedItem)) {
            holder.recyclerlayout.setBackgroundColor(mService.getResources().getInteger(R.color.selected_tile_background_colour));
        }
    }

    // total number of grid items
    @Override
    public int getItemCount() {
        return mItems.length;
    }


    // holds the views of a single grid item
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView textView;
        private ImageView imageView;
        private LinearLayout recyclerlayout;

        public ViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.text);
            imageView = (ImageView) itemView.findViewById(R.id.icon);
            recyclerlayout = (LinearLayout) itemView.findViewById(R.id.recyclerlayout);
            // The list form lays out icon and text side by side across the full width. The left
            // margin uses list_layout_marginleft and the other three sides all use
            // list_layout_marginright, each converted from dp to pixels.
            if(mIsList) {
                recyclerlayout.setOrientation(LinearLayout.HORIZONTAL);
                recyclerlayout.setGravity(Gravity.LEFT);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int marginLeft = Utilities.dpToPx(mService.getResources().getInteger(R.integer.list_layout_marginleft));
                int marginRight = Utilities.dpToPx(mService.getResources().getInteger(R.integer.list_layout_marginright));
                params.setMargins(marginLeft, marginRight, marginRight, marginRight);
                recyclerlayout.setLayoutParams(params);
                // Text padding follows the same pattern: the left side comes from one resource,
                // and the top, right and bottom sides from the other.
                int textLeftPadding = Utilities.dpToPx(mService.getResources().getInteger(R.integer.text_layout_marginleft));
                int textTopPadding = Utilities.dpToPx(mService.getResources().getInteger(R.integer.text_layout_marginright));
                textView.setPadding(textLeftPadding, textTopPadding, textTopPadding, textTopPadding);
            } else {
                recyclerlayout.setOrientation(LinearLayout.VERTICAL);
                // The grid form stacks the icon above the text and centres the text.
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
            }

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Taps made before a listener is set are ignored; getAdapterPosition can return
            // RecyclerView.NO_POSITION if the holder is no longer bound.
            if (mClickListener != null){
                mClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    // allows clicks events to be caught
    public void setClickListener (ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // implemented by callers to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
