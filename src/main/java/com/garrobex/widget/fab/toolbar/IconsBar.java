/*
 * Shows menu items as icon buttons in a horizontal bar inflated from a layout resource, and sends
 * icon clicks to a menu item listener. The icon views are looked up once, at construction, into a
 * fixed array whose index matches the menu item index. invalidateMenu copies each item's
 * visibility, icon and title into the view with the same number, and onClick maps a clicked view
 * back to its item. Show and hide animator sets, loaded from resources, target the bar itself.
 * Their listeners make it visible before the show animation, move focus to the first non-null icon
 * after it, and set the bar GONE after the hide animation.
 */
package com.garrobex.widget.fab.toolbar;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.internal.view.menu.ActionMenu;
import com.garrobex.widget.fab.R;

/**
 * Icons bar contains set of icons and their on click listeners.
 */
public class IconsBar extends LinearLayout implements View.OnClickListener {

    private ShowAnimatorListener mShowListener = new ShowAnimatorListener();
    private HideAnimatorListener mHideListener = new HideAnimatorListener();
    /**
     * The order of these IDs decides which view shows which item: slot i shows menu item i, and
     * the array length of five caps how many items can appear.
     */
    private static int[] sIconResources = {R.id.fab_toolbar_icon_0, R.id.fab_toolbar_icon_1, R.id.fab_toolbar_icon_2, R.id.fab_toolbar_icon_3, R.id.fab_toolbar_icon_4};
    /**
     * A slot stays null when findViewById finds no view with its ID in the inflated layout.
     */
    private ImageView[] mIcons = new ImageView[sIconResources.length];
    private ActionMenu mMenu;
    private MenuItem.OnMenuItemClickListener mMenuItemClickListener;

    /**
     * Constructors passing through this function.
     * Null AttributeSet should only happen when constructed in code.
     */
    public IconsBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconsBar(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public IconsBar(Context context, AttributeSet attrs, int defStyle, int defStyleTheme) {
        super(context, attrs, defStyle, defStyleTheme);
        LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.icons_bar, this, true);
        // Icon lookup must follow the inflate call, because it searches the children that
        // inflation just added.
        initializeIcons();
        initializeMenu(context);
    }

    public IconsBar(Context context) {
        this(context, null);
    }

    private void initializeIcons() {
        for(int i=0; i<mIcons.length; ++i) {
            mIcons[i] = (ImageView) findViewById(sIconResources[i]);
            if(mIcons[i] != null) {
                mIcons[i].setOnClickListener(this);
            }
        }
    }

    private void initializeMenu(Context context) {
        mMenu = new ActionMenu(context);
    }

    public void setIconColor(int newExpandedIconColor) {
        for(ImageView icon: mIcons) {
            if(icon != null) {
                // One color filter is applied to every present icon view, whatever drawable it
                // currently shows.
                icon.setColorFilter(newExpandedIconColor);
            }
        }
    }

    public void setIconHighlightColor(int highlightColor) {
        ColorStateList highlightColorList = ColorStateList.valueOf(highlightColor);

        for(ImageView icon: mIcons) {
            if(icon != null) {
                // The cast expects each icon's background to be a RippleDrawable; only its ripple
                // color is replaced.
                RippleDrawable ripple = (RippleDrawable) icon.getBackground();
                ripple.setColor(highlightColorList);
            }
        }
    }

    public Menu getMenu() {
        return mMenu;
    }

    /**
     * Example: with three menu items where item 1 is hidden, views 0 and 2 become VISIBLE, view 1
     * becomes INVISIBLE and keeps its space, and views 3 and 4 become GONE.
     */
    public void invalidateMenu() {
        for(int i=0; i<mIcons.length; ++i) {
            if(i < mMenu.size()) {
                MenuItem menuItem = mMenu.getItem(i);
                if (menuItem.isVisible()) {
                    mIcons[i].setVisibility(View.VISIBLE);
                } else {
                    //Invisible should be with empty space filled so will be off center.
                    mIcons[i].setVisibility(View.INVISIBLE);
                }
                mIcons[i].setImageDrawable(menuItem.getIcon());
                mIcons[i].setContentDescription(getContentDescription(menuItem));
            } else {
                //Gone will remove the view from layout, so others will be centered.
                mIcons[i].setVisibility(View.GONE);
            }
        }
    }

    private CharSequence getContentDescription(MenuItem menuItem) {
        CharSequence title = menuItem.getTitle();
        // Falls back to the condensed title when the full title is null or empty; the returned
        // value can still be null.
        if(title == null || title.length() <= 0) {
            title = menuItem.getTitleCondensed();
        }
        return title;
    }

    /**
     * Move focus to the first icon
     */
    public void requestAccessibleFocus() {
        // Focus goes only to the first non-null slot, and the loop stops there.
        for(ImageView icon: mIcons) {
            if(icon != null) {
                icon.requestFocus();
                icon.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                break;
            }
        }
    }

    public void setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener l) {
        mMenuItemClickListener = l;
    }

    /**
     * Each call loads a new set from the resource, so the caller can nest it in its own set; the
     * listener object is shared by every set created here.
     */
    AnimatorSet getShowAnimatorSet() {
        //Fade in and unhide
        AnimatorSet animatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.icons_bar_show);
        animatorSet.setTarget(this);
        animatorSet.addListener(mShowListener);
        return animatorSet;
    }

    AnimatorSet getHideAnimatorSet() {
        //Fade out and hide
        AnimatorSet animatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.icons_bar_hide);
        animatorSet.setTarget(this);
        animatorSet.addListener(mHideListener);
        return animatorSet;
    }

    @Override
    public void onClick(View v) {
        if(mMenuItemClickListener != null) {
            // The clicked view is matched by identity. Bounding the loop by the menu size means
            // icons with no matching item never report a click. Clicks are dropped while no
            // listener is set.
            for(int i = 0; i < mMenu.size() && i < mIcons.length; ++i) {
                if(mIcons[i] == v) {
                    mMenuItemClickListener.onMenuItemClick(mMenu.getItem(i));
                    break;
                }
            }
        }
    }

    @Override
    public void invalidate() {
        // Rebuilds the icon views from the menu in place of the superclass implementation;
        // FloatingToolbar.invalidate calls into this.
        invalidateMenu();
    }

    class ShowAnimatorListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {
            //Make the bar visible before it fades in.
            setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            //At this phase the IconsBar can accept a11y focus.
            requestAccessibleFocus();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // A cancel is handled like a normal end, so the bar still takes focus even when the
            // show animation is cut short.
            onAnimationEnd(animation);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // The inflated animators are not expected to repeat, so a repeat throws.
            throw new IllegalStateException("repeat is unexpected");
        }
    }

    class HideAnimatorListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            //We use alpha so this view should be hidden when all icons are hidden.
            setVisibility(View.GONE);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // A cancelled hide still leaves the bar GONE, the same as a finished hide.
            onAnimationEnd(animation);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            throw new IllegalStateException("repeat is unexpected");
        }
    }
}
