package com.garrobex.productivityedge.content.reorderlist;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.productivityedge.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of panel labels and icons in edge position order, reordered by dragging a row's handle.
 * The arrays are indexed by panel, and positions[i] is panel i's position on the edge, so the
 * positions must be a permutation of 0 to n - 1. Each row keeps the old position of the panel it
 * shows: after A, B, C at 0, 1, 2 are reordered to C, A, B, getItemPosition gives 2, 0, 1 for
 * the rows.
 */
public class RecyclerListAdapter extends RecyclerView.Adapter<RecyclerListAdapter.ItemViewHolder>
        implements ItemTouchHelperAdapter {
    private static final int SELECTED_ROW_COLOUR = 0x40808080;

    private final OnStartDragListener mDragStartListener;
    private final LayoutInflater mInflater;
    private final String[] mLabels;
    private final Drawable[] mIcons;
    private final List<Integer> mItems = new ArrayList<>();

    public RecyclerListAdapter(OnStartDragListener dragStartListener, Context context, String[] labels,
                               Drawable[] icons, int[] positions) {
        mDragStartListener = dragStartListener;
        mInflater = LayoutInflater.from(context);
        // Labels and icons are kept by old position, which is what each row stores.
        mLabels = new String[positions.length];
        mIcons = new Drawable[positions.length];
        for (int i = 0; i < positions.length; i++) {
            mLabels[positions[i]] = labels[i];
            mIcons[positions[i]] = icons[i];
            mItems.add(i);
        }
    }

    /**
     * The old edge position of the panel shown in the given row.
     */
    public int getItemPosition(int row) {
        return mItems.get(row);
    }

    /**
     * The label of the panel that held the given old edge position.
     */
    public String getItemLabel(int position) {
        return mLabels[position];
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(mInflater.inflate(R.layout.panels_reorder_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int row) {
        int position = mItems.get(row);
        holder.label.setText(mLabels[position]);
        holder.icon.setImageDrawable(mIcons[position]);
        holder.handle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mDragStartListener.onStartDrag(holder);
                }
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        mItems.add(toPosition, mItems.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    /**
     * Every panel keeps a row, so a swiped row is put back.
     */
    @Override
    public void onItemDismiss(int position) {
        notifyItemChanged(position);
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        public final ImageView icon;
        public final TextView label;
        public final View handle;

        public ItemViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.panels_reorder_icon);
            label = (TextView) itemView.findViewById(R.id.panels_reorder_label);
            handle = itemView.findViewById(R.id.panels_reorder_handle);
        }

        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(SELECTED_ROW_COLOUR);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
