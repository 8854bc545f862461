package com.garrobex.productivityedge;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garrobex.productivityedge.content.BaseContent;

/**
 * Information relating to each tab required to setup the tabs container.
 */
public class TabInfo {
    /**
     * Shared tab state; the root, icon and container views are fixed at construction while the
     * icons can be swapped later.
     */
    public final BaseContent content;

    // Tab views: the view that holds all the tab views, the tab icon and the tab container.
    public final ViewGroup tabRootView;
    public final ImageView tabIconView;
    public final View tabContainerView;
    /**
     * Static, so one back view is shared by every TabInfo instance rather than held per tab.
     */
    public static ViewGroup tabBackView;

    // Tab icons
    public Drawable icon;
    public Drawable selectedIcon;
    public final int contentDescriptionResourceId;

    /**
     * Convenience class constructor to store the tab's information.
     */
    public TabInfo(final BaseContent content, final ViewGroup rootView, final Drawable icon, final Drawable selectedIcon, final int contentDescriptionResourceId) {
        this.content = content;
        tabRootView = rootView;
        this.icon = icon;
        this.selectedIcon = selectedIcon;
        this.contentDescriptionResourceId = contentDescriptionResourceId;
        // A null root view leaves both child views null, so callers must null-check tabIconView
        // and tabContainerView before use.
        if (null != rootView) {
            tabIconView = (ImageView) rootView.findViewById(R.id.tabIcon);
            tabContainerView = rootView.findViewById(R.id.tabContainer);
        } else {
            tabIconView = null;
            tabContainerView = null;
        }
    }
}
