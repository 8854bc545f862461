package com.garrobex.productivityedge;

import android.content.Context;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * RecyclerView whose own touch handling is switched off while items are editable or scrollable, so
 * touches go to the item views instead.
 */
public class ContentRecyclerView extends RecyclerView{
    private boolean mItemsEditable = false;
    private boolean mItemsScrollable = false;

    public ContentRecyclerView(Context context, GestureDetector.OnGestureListener gestureListener) {
        super(context);
    }

    public ContentRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean areListItemsEditable() {
        return mItemsEditable;
    }

    /**
     * Make edge content items clickable.
     *
     * @param itemsEditable true if the items should be editable
     */
    public void setListItemsEditable(boolean itemsEditable) {
        mItemsEditable = itemsEditable;
    }

    /**
     * Allow edge content items to be reordered.
     *
     * @param itemsReorderable true if the items should be reorderable
     */
    public void setListItemsReorderable(boolean itemsReorderable) {
        // Scrolling is switched off either way. Reorder mode clears both flags so the RecyclerView
        // handles touches itself, and leaving it puts the items back in editable mode.
        if (itemsReorderable) {
            mItemsEditable = false;
            mItemsScrollable = false;
        } else {
            mItemsEditable = true;
            mItemsScrollable = false;
        }
    }

    /**
     * Make edge content items scrollable.
     *
     * @param itemsScrollable true if the items should be scrollable
     */
    public void setListItemsScrollable(boolean itemsScrollable) {
        mItemsScrollable = itemsScrollable;
    }

    /**
     * Scrolls the contents of the recyclerview in a safe way (usually when the user isn't
     * interacting with the UI directly).
     *
     * @param x the amount of horizontal scroll to request
     * @param y the amount of vertical scroll to request
     */
    public void safeScrollBy (int x, int y) {
        // Any scroll or fling in progress is stopped first, so the requested offset is not
        // combined with motion already under way.
        stopScroll();
        scrollBy(x, y);
    }

    /**
     * Flings the contents of the recyclerview in a safe way (usually when the user isn't
     * interacting with the UI directly).
     *
     * @param velocityX the initial horizontal velocity
     * @param velocityY the initial vertical velocity
     */
    public void safeFling(int velocityX, int velocityY) {
        // Only the vertical velocity is clamped into [-max, max]. With a max of 8000, 12000
        // becomes 8000 and -12000 becomes -8000. Horizontal velocity is passed on unchanged.
        if (velocityY > getMaxFlingVelocity()) {
            velocityY = getMaxFlingVelocity();
        }
        if (-velocityY > getMaxFlingVelocity()) {
            velocityY = -getMaxFlingVelocity();
        }
        // A speed at or below the minimum does nothing and leaves any current scroll running.
        if (Math.abs(velocityY) > getMinFlingVelocity()) {
            stopScroll();
            fling(velocityX, velocityY);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;

        final int action = MotionEventCompat.getActionMasked(ev);

        // With either flag set, this returns false for every action, so child views always receive
        // the whole gesture.
        if (mItemsEditable || mItemsScrollable) {

            // Touches are not intercepted while items are editable or scrollable.
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                default:
                    break;
            }
        } else {
            result = super.onInterceptTouchEvent(ev);
        }

        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;

        final int action = MotionEventCompat.getActionMasked(event);

        // Editable but not scrollable: the RecyclerView still handles the event. Scrollable: the
        // event is reported as not consumed.
        if (mItemsEditable || mItemsScrollable) {

            // While items are scrollable the recyclerview itself ignores the event.
            switch (action) {
                default:
                    if (!mItemsScrollable) {
                        result = super.onTouchEvent(event);
                    }
                    break;
            }
        } else {
            result = super.onTouchEvent(event);
        }

        return result;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }
}
