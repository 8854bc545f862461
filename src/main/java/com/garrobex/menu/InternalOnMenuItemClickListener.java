package com.garrobex.menu;

import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Default onClick handler for Item and FullView.
 */
class InternalOnMenuItemClickListener implements MenuItem.OnMenuItemClickListener, View.OnClickListener,
        MenuItemDetails.OnMenuItemDetailsClickListener {

    private ArrayList<MenuItem.OnMenuItemClickListener> mOnMenuItemClickListeners = null;

    private ArrayList<View.OnClickListener> mOnViewClickListeners = null;

    private ArrayList<MenuItemDetails.OnMenuItemDetailsClickListener> mOnMenuItemDetailsClickListeners = null;

    /**
     * All three lists are created here and never reassigned, so they are never null after
     * construction.
     */
    InternalOnMenuItemClickListener() {
        mOnMenuItemClickListeners = new ArrayList<>();
        mOnViewClickListeners = new ArrayList<>();
        mOnMenuItemDetailsClickListeners = new ArrayList<>();
    }

    /*
     * (non-Javadoc)
     * @see android.view.MenuItem.OnMenuItemClickListener#onMenuItemClick(android.view.MenuItem)
     */
    @Override
    public boolean onMenuItemClick(final MenuItem item) {

        // Listeners run in the order they were added, and the same listener added twice runs
        // twice. A listener that adds or removes entries on this list during dispatch makes the
        // iteration throw ConcurrentModificationException.
        for (final MenuItem.OnMenuItemClickListener listener : mOnMenuItemClickListeners) {
            listener.onMenuItemClick(item);
        }
        // Listener return values are ignored, and the click is always reported as not consumed.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View view) {

        for (final View.OnClickListener listener : mOnViewClickListeners) {
            listener.onClick(view);
        }
    }

    /* (non-Javadoc)
     * @see com.garrobex.menu.MenuItemDetails.OnMenuItemDetailsClickListener#onMenuItemDetailsClick(com.garrobex.menu.MenuItemDetails)
     */
    @Override
    public boolean onMenuItemDetailsClick(MenuItemDetails menuItem) {

        boolean result = false;
        // Every listener is called even after one returns true. Short-circuiting here, for example
        // with result || ..., would skip the later listeners.
        for (final MenuItemDetails.OnMenuItemDetailsClickListener listener : mOnMenuItemDetailsClickListeners) {
            if (listener.onMenuItemDetailsClick(menuItem)) {
                result = true;
            }
        }

        // True if any listener consumed the click. An empty list gives false.
        return result;
    }

    /**
     * Set an on menu item click listener this removes all existing listeners.
     *
     * @param listener the listener to define as the only MenuItemClickListener
     */
    public void setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener listener) {
        // The listener must not be null: a null entry is kept and throws NullPointerException on
        // the next click.
        mOnMenuItemClickListeners.clear();
        mOnMenuItemClickListeners.add(listener);
    }

    /**
     * Set an on view click listener this removes all existing listeners.
     *
     * @param listener the listener to define as the only SetOnViewClickListener
     */
    public void setOnViewClickListener(View.OnClickListener listener) {
        mOnViewClickListeners.clear();
        mOnViewClickListeners.add(listener);
    }

    /**
     * Get the first On Menu Item Click Listener.
     *
     * @return the first on menu item click listener, or null if there is none
     * @deprecated use getter {@link #getOnMenuItemClickListeners()} instead.
     */
    @Deprecated
    public MenuItem.OnMenuItemClickListener getOnMenuItemClickListener() {
        // An empty list gives null rather than an exception from get(0).
        if (mOnMenuItemClickListeners.isEmpty()) {
            return null;
        }
        return mOnMenuItemClickListeners.get(0);
    }

    /**
     * Add an on menu item click listener to click the list of menu items clicked.
     *
     * @param listener listener to be called after the click operation
     */
    public void addOnMenuItemClickListener(MenuItem.OnMenuItemClickListener listener) {
        mOnMenuItemClickListeners.add(listener);
    }

    /**
     * Add an on view click listener to click the list of views clicked.
     *
     * @param listener listener to be called after the click operation
     */
    public void addOnViewClickListener(View.OnClickListener listener) {
        mOnViewClickListeners.add(listener);
    }

    /**
     * Add an on menu item details click listener to click the list of menu items clicked.
     *
     * @param listener listener to be called after the click operation
     */
    public void addOnMenuItemDetailsClickListener(MenuItemDetails.OnMenuItemDetailsClickListener listener) {
        mOnMenuItemDetailsClickListeners.add(listener);
    }

    /**
     * Add an on menu item details click listener to click the list of menu items clicked.
     *
     * @param listeners listeners to be called after the click operation
     */
    public void addOnMenuItemDetailsClickListener(List<MenuItemDetails.OnMenuItemDetailsClickListener> listeners) {
        // Copies the entries in order. A null list throws NullPointerException, and duplicates are
        // kept.
        mOnMenuItemDetailsClickListeners.addAll(listeners);
    }

    /**
     * Add an set of on menu item click listeners to click the list of menu items clicked.
     *
     * @param listeners listeners to be called after the click operation
     */
    public void addOnMenuItemClickListeners(List<MenuItem.OnMenuItemClickListener> listeners) {
        mOnMenuItemClickListeners.addAll(listeners);
    }

    /**
     * Add an set of on view click listeners to click the list of views clicked. 
     *
     * @param listeners listeners to be called after the click operation
     */
    public void addOnViewClickListeners(List<View.OnClickListener> listeners) {
        mOnViewClickListeners.addAll(listeners);
    }

    /**
     * Get the list of onMenuItemClick listeners.
     *
     * @return the listener list
     */
    public List<MenuItem.OnMenuItemClickListener> getOnMenuItemClickListeners() {
        // Returns the live internal list, not a copy, so changes made by the caller alter who is
        // called on the next click.
        return mOnMenuItemClickListeners;
    }

    /**
     * Get the list of view click listeners.
     *
     * @return the listener list
     */
    public List<View.OnClickListener> getOnViewClickListeners() {
        return mOnViewClickListeners;
    }

    /**
     * Get the list of menu item details click listeners.
     *
     * @return the listener list
     */
    public List<MenuItemDetails.OnMenuItemDetailsClickListener> getOnMenuItemDetailsClickListeners() {
        return mOnMenuItemDetailsClickListeners;
    }


    /**
     * Clear On MenuItemClickListeners.
     */
    public void clearOnMenuItemClickListeners() {
        mOnMenuItemClickListeners.clear();
    }

    /**
     * Clear OnViewClickListeners.
     */
    public void clearOnViewClickListeners() {
        mOnViewClickListeners.clear();
    }

    /**
     * Clear OnMenuitemDetailsClickListeners.
     */
    public void clearOnMenuItemDetailsClickListeners() {
        mOnMenuItemDetailsClickListeners.clear();
    }
}
