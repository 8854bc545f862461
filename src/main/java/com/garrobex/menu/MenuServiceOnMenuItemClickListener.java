/*
 * Turns a click on a menu item or a view into a launch. A details listener, if set, runs first and
 * can take over the click by returning true. Otherwise the MenuItemDetails object is started, or,
 * without one, the menu item's own intent is started. That intent starts as a service or an
 * activity, through ProfileManager when a profile is set. The constructors set every field, and
 * nothing changes them afterwards.
 */
package com.garrobex.menu;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

class MenuServiceOnMenuItemClickListener implements MenuItem.OnMenuItemClickListener, View.OnClickListener {

    /**
     * Read only by startIntent: true uses startService, false uses startActivity.
     */
    private boolean mStartAsService = false;

    private MenuItemDetails mMenuItemDetails;

    private MenuItem.OnMenuItemClickListener mOnMenuItemClickListener;

    private MenuItemDetails.OnMenuItemDetailsClickListener mOnMenuItemDetailsClickListener;

    private Context mContext;

    /**
     * Null starts the intent directly on mContext; non-null sends it through ProfileManager for
     * that profile.
     */
    private ProfileValue mProfile = null;

    @Deprecated
    public MenuServiceOnMenuItemClickListener(Context context,
                                              boolean bStartAsService) {
        mContext = context;

        mStartAsService = bStartAsService;
        mMenuItemDetails = null;
        mOnMenuItemClickListener = null;
        mProfile = null;
        mOnMenuItemDetailsClickListener = null;
    }

    @Deprecated
    public MenuServiceOnMenuItemClickListener(Context context,
                                              boolean bStartAsService,
                                              MenuItem.OnMenuItemClickListener menuItemClickListener) {
        mContext = context;

        mStartAsService = bStartAsService;
        mMenuItemDetails = null;
        mOnMenuItemClickListener = menuItemClickListener;
        mOnMenuItemDetailsClickListener = null;
        mProfile = null;
    }

    /**
     * mMenuItemDetails and mOnMenuItemDetailsClickListener are not assigned here, so they stay
     * null and a click starts the menu item's intent.
     */
    public MenuServiceOnMenuItemClickListener(Context context,
                                              boolean bStartAsService,
                                              MenuItem.OnMenuItemClickListener menuItemClickListener,
                                              ProfileValue profile) {
        mContext = context;

        mStartAsService = bStartAsService;
        mOnMenuItemClickListener = menuItemClickListener;
        mProfile = profile;
    }

    public MenuServiceOnMenuItemClickListener(Context context,
                                              boolean bStartAsService,
                                              MenuItemDetails.OnMenuItemDetailsClickListener menuItemClickListener,
                                              ProfileValue profile,
                                              MenuItemDetails menuItemDetails) {
        mContext = context;

        mStartAsService = bStartAsService;

        mMenuItemDetails = menuItemDetails;
        mOnMenuItemClickListener = null;
        mProfile = profile;
        mOnMenuItemDetailsClickListener = menuItemClickListener;
    }

    /**
     * No listener or details object is kept, so a click only starts the menu item's intent, in the
     * given profile.
     */
    public MenuServiceOnMenuItemClickListener(Context context,
                                              boolean bStartAsService,
                                              ProfileValue profile) {
        mContext = context;

        mStartAsService = bStartAsService;
        mOnMenuItemClickListener = null;
        mProfile = profile;
    }

    MenuItemDetails getMenuItemDetails() {
        return mMenuItemDetails;
    }

    @Deprecated
    private boolean startIntent(Intent intent) {
        boolean result = false;

        if (null == intent) {
            result = false;

        } else {
            result = true;

            if (mStartAsService) {
                if (null == mProfile) {
                    mContext.startService(intent);

                } else {
                    ProfileManager.startService(mContext, mProfile, intent);
                }

            } else {
                if (null == mProfile) {
                    mContext.startActivity(intent);

                } else {
                    ProfileManager.startActivity(mContext, mProfile, intent);
                }
            }

        }

        return result;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        boolean result = false;
        boolean dismiss_popup = false;

        // A true return means the details listener handled the click, so nothing is started and
        // mOnMenuItemClickListener is not called.
        if (null != mOnMenuItemDetailsClickListener) {
            dismiss_popup = mOnMenuItemDetailsClickListener.onMenuItemDetailsClick(mMenuItemDetails);
        }

        if (dismiss_popup) {
            result = true;

        } else {
            // A details object takes precedence over the intent attached to the menu item.
            if (null != mMenuItemDetails) {
                result = mMenuItemDetails.start(mContext);

            } else {
                result = startIntent(menuItem.getIntent());
            }

            // The chained item listener runs only after a successful start, and its return value
            // is ignored; the result comes from the start alone.
            if (result && null != mOnMenuItemClickListener) {
                mOnMenuItemClickListener.onMenuItemClick(menuItem);
            }
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        boolean dismiss_popup = false;

        // Same veto as in onMenuItemClick, but a view has no MenuItem, so the launch relies on
        // mMenuItemDetails alone and no item listener is called.
        if (null != mOnMenuItemDetailsClickListener) {
            dismiss_popup = mOnMenuItemDetailsClickListener.onMenuItemDetailsClick(mMenuItemDetails);
        }

        if (!dismiss_popup) {
            mMenuItemDetails.start(mContext);
        }
    }

}
