package com.garrobex.widget.fab.toolbar;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.garrobex.widget.fab.FloatingButton;
import com.garrobex.widget.fab.R;

/**
 * Floating Toolbar implements material design floating button
 * which expands into a toolbar that can hold up to five actions.
 *
 * Implemented as two views, a circle in the background and an icon bar in the foreground.
 *
 * The icons bar is implemented as set of ImageViews too hold icons. Layout defined in icons_bar.xml
 * In order to define state changing animation, the following Animator elements are defined at the res folder:
 * - animator/icons_bar_show.xml: animate the menu icons showing
 * - animator/icons_bar_hide.xml: animate the menu icons hiding
 */
public class FloatingToolbar extends RelativeLayout {

    /**
     * Read from the fabToolbarInitialState attribute with getInt, so these values must match that
     * attribute's values.
     */
    public static final int INITIAL_STATE_EXPANDED = 0;
    public static final int INITIAL_STATE_COLLAPSED = 1;

    /**
     * Define the button position - at the start, centered, or at the end
     * relative to the container.
     * The supported container sub classes are:
     *  - android.widget.RelativeLayout
     */
    public static final int BUTTON_POS_START = 0;
    /**
     * Read from the fabToolbarButtonPosition attribute with getInt; any unknown value falls back
     * to centering in setButtonPosition.
     */
    public static final int BUTTON_POS_CENTER = 1;
    public static final int BUTTON_POS_END = 2;

    private OnExpandedChangedListener mExpandedChangedListener;

    private FloatingButton mCircle;
    private IconsBar mIcons;
    private ClippingRect mClippingRect;
    private View mTopShadow;
    private View mBottomShadow;
    /**
     * Records whether the top shadow's height was added to the clipping rect's top padding, so
     * only padding that was added is ever taken away.
     */
    private boolean mPaddingWasAddedForShadows = false;
    private View.OnClickListener mOnClickListener;
    private View.OnClickListener mOnCollapsedClickListener;
    private int mExpandedColor;
    private int mCollapsedColor;
    private int mExpandedHighlightColor;
    private int mExpandedIconColor;
    private int mCollapsedIconColor;
    private boolean mIsExpanded;
    private boolean mNeedsExpand;
    private boolean mNeedsExpandSkipAnimation;
    private boolean mIsTransitioning; //monitors animation between states
    private AdjustAnimationSpace mSpaceAdjuster = new AdjustAnimationSpace();
    private int mButtonPosition = BUTTON_POS_CENTER;
    /**
     * A value of zero or less means the width is not known yet; expandInternal then defers the
     * expansion until onMeasure.
     */
    private int mMaxWidth = -1;
    private int mInitialState = INITIAL_STATE_COLLAPSED;

    /**
     * Constructors all passing through the one below to get/set attributes,
     * Null AttributeSet should only happen when constructed in code.
     */
    public FloatingToolbar(Context context) {
        this(context, null);
    }

    public FloatingToolbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingToolbar(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    /**
     * Will allocate and set all FloatingToolbar elements
     */
    public FloatingToolbar(Context context, AttributeSet attrs, int defStyle, int defStyleTheme) {
        super(context, attrs, defStyle, defStyleTheme);

        LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.toolbar, this, true);

        //Acquire all views to modify them by ID.
        mClippingRect = (ClippingRect) view.findViewById(R.id.clipping_rect);
        mCircle = (FloatingButton) view.findViewById(R.id.circle_instance);
        mIcons = (IconsBar) view.findViewById(R.id.icons_bar_instance);
        mTopShadow = findViewById(R.id.shadow_top);
        mBottomShadow = findViewById(R.id.shadow_bottom);

        //Set defaults.
        int iconResourceId = 0;
        int menuResourceId = 0;
        boolean is_focusable = true;
        int position = BUTTON_POS_CENTER;
        int initialState = INITIAL_STATE_COLLAPSED;
        // Defaults are applied before the attributes are read because every attribute lookup below
        // falls back to the value already set here.
        setExpandedColor(getResources().getColor(R.color.fab_default_expanded_color));
        setCollapsedColor(getResources().getColor(R.color.fab_default_collapsed_color));
        setExpandedIconColor(getResources().getColor(R.color.fab_default_expanded_icon_color));
        setCollapsedIconColor(getResources().getColor(R.color.fab_default_collapsed_icon_color));
        // The collapsed highlight has no field of its own; it lives only in mCircle and is read
        // back from there.
        setCollapsedHighlightColor(getResources().getColor(R.color.fab_toolbar_default_collapsed_highlight));
        setExpandedHighlightColor(getResources().getColor(R.color.fab_toolbar_default_expanded_highlight));

        //Read parameters from the attribute set passed to this constructor.
        TypedArray a = null;
        if(attrs != null) {
            a = context.obtainStyledAttributes(attrs, R.styleable.FloatingToolbar, defStyle, defStyleTheme);
            //this is the specific attribute we want to get in runtime.
            is_focusable = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "focusable", true);
        }

        if(a != null) {
            iconResourceId = a.getResourceId(R.styleable.FloatingToolbar_fabToolbarButtonIcon, 0);
            menuResourceId = a.getResourceId(R.styleable.FloatingToolbar_fabToolbarMenu, 0);
            setExpandedColor(a.getColor(R.styleable.FloatingToolbar_fabToolbarExpandedColor, mExpandedColor));
            setCollapsedColor(a.getColor(R.styleable.FloatingToolbar_fabToolbarCollapsedColor, mCollapsedColor));
            setExpandedIconColor(a.getColor(R.styleable.FloatingToolbar_fabToolbarExpandedIconColor, mExpandedIconColor));
            setCollapsedIconColor(a.getColor(R.styleable.FloatingToolbar_fabToolbarCollapsedIconColor, mCollapsedIconColor));
            setCollapsedHighlightColor(a.getColor(R.styleable.FloatingToolbar_fabToolbarCollapsedHighlightColor, getCollapsedHighlightColor()));
            setExpandedHighlightColor(a.getColor(R.styleable.FloatingToolbar_fabToolbarExpandedHighlightColor, getExpandedHighlightColor()));
            position = a.getInt(R.styleable.FloatingToolbar_fabToolbarButtonPosition, BUTTON_POS_CENTER);
            initialState = a.getInt(R.styleable.FloatingToolbar_fabToolbarInitialState, INITIAL_STATE_COLLAPSED);

            //This element needs to be recycled manually by code.
            a.recycle();
        }

        //Set attributes read for the XML based attributes and everything acquired by this view
        mCircle.setFocusable(is_focusable);
        setIcon(iconResourceId);
        // Clicks on the circle always go through this adapter, which picks the listener by
        // expanded state; setOnClickListener on this view only stores a listener.
        mCircle.setOnClickListener(mOnClickListenerAdapter);
        if(menuResourceId != 0) {
            MenuInflater menuInflater = new MenuInflater(context);
            // Items are inflated into the icons bar's menu; invalidateMenu then maps them onto the
            // icon views by index.
            menuInflater.inflate(menuResourceId, getMenu());
            invalidateMenu();
        }
        // The content description read from this view's XML attributes moves to the inner button.
        mCircle.setContentDescription(getContentDescription());
        //Keep the inner button's content description for accessibility but remove the one on this view.
        setContentDescription(null);
        setButtonPosition(position);
        // The view is not attached yet here, so an expanded initial state is only deferred
        // (mMaxWidth is still -1), and collapsing is a no-op. The listener is still null, so
        // nothing is notified.
        setInitialState(initialState);
        mExpandedChangedListener = null;
    }

    /**
     * Get the toolbar's button position
     */
    public int getButtonPosition() {
        return mButtonPosition;
    }

    /**
     * Set the toolbar's button position
     */
    public void setButtonPosition(int newButtonPosition) {
        // Equal positions are ignored, so for the default center position the inflated layout's
        // own rules stay in place.
        if(mButtonPosition != newButtonPosition) {
            mButtonPosition = newButtonPosition;

            RelativeLayout.LayoutParams circlePosition = (RelativeLayout.LayoutParams) mClippingRect.getLayoutParams();
            // Absolute left/right rules are cleared so they cannot conflict with the start/end
            // rules set below.
            circlePosition.removeRule(ALIGN_PARENT_LEFT);
            circlePosition.removeRule(ALIGN_PARENT_RIGHT);
            switch (mButtonPosition) {
                case BUTTON_POS_START: {
                    circlePosition.addRule(ALIGN_PARENT_START);
                    circlePosition.removeRule(CENTER_HORIZONTAL);
                    circlePosition.removeRule(ALIGN_PARENT_END);
                }
                break;
                case BUTTON_POS_END: {
                    circlePosition.removeRule(ALIGN_PARENT_START);
                    circlePosition.removeRule(CENTER_HORIZONTAL);
                    circlePosition.addRule(ALIGN_PARENT_END);
                }
                break;
                case BUTTON_POS_CENTER:
                default: {
                    circlePosition.removeRule(ALIGN_PARENT_START);
                    circlePosition.addRule(CENTER_HORIZONTAL);
                    circlePosition.removeRule(ALIGN_PARENT_END);
                }
                break;
            }
            // The params are set again so the changed rules trigger a new layout.
            mClippingRect.setLayoutParams(circlePosition);
        }
    }

    /**
     * Returns if the FloatingToolbar is in expanded state
     */
    public boolean isExpanded() {
        return mIsExpanded;
    }

    /**
     * Return the primary color when attached (expanded) to an action bar.
     */
    public int getExpandedColor() {
        return mExpandedColor;
    }

    /**
     * Update the expanded color.
     */
    public void setExpandedColor(int newExpandedColor) {
        // The circle only takes the color of the state it is in now; otherwise the value is used
        // by the next expand or contract color animation.
        if (mExpandedColor != newExpandedColor) {
            mExpandedColor = newExpandedColor;
            if(isExpanded()) {
                mCircle.setColor(mExpandedColor);
            }
        }
    }

    /**
     * Get the collapsed color.
     */
    public int getCollapsedColor() {
        return mCollapsedColor;
    }

    /**
     * Update the collapsed color.
     */
    public void setCollapsedColor(int newCollapsedColor)
    {
        // Same rule as setExpandedColor: the circle is recolored only while collapsed.
        if (mCollapsedColor != newCollapsedColor) {
            mCollapsedColor = newCollapsedColor;
            if(!isExpanded()) {
                mCircle.setColor(mCollapsedColor);
            }
        }
    }

    /**
     * Return the expanded icon color.
     */
    public int getExpandedIconColor() {
        return mExpandedIconColor;
    }

    /**
     * Update the expanded icon color.
     */
    public void setExpandedIconColor(int newExpandedIconColor) {
        if(mExpandedIconColor != newExpandedIconColor) {
            mExpandedIconColor = newExpandedIconColor;
            mIcons.setIconColor(mExpandedIconColor);
        }
    }

    /**
     * Return the collapsed icon color.
     */
    public int getCollapsedIconColor() {
        return mCollapsedIconColor;
    }

    /**
     * Set the collapsed icon color.
     */
    public void setCollapsedIconColor(int newCollapsedIconColor) {
        //Alpha is unsupported for collapsed state.
        int color = Color.argb(
                !isExpanded() ? 0xff : 0,
                Color.red(newCollapsedIconColor),
                Color.green(newCollapsedIconColor),
                Color.blue(newCollapsedIconColor));

        // The stored value keeps the forced alpha, e.g. 0x80FF0000 while collapsed becomes
        // 0xFFFF0000, and while expanded it becomes 0x00FF0000.
        if(mCollapsedIconColor != color) {
            mCollapsedIconColor = color;
            mCircle.setIconColor(mCollapsedIconColor);
        }
    }

    /**
     * Set the collapsed highlight color.
     *
     * @param highlightColor the color of the highlight circle
     */
    public void setCollapsedHighlightColor(int highlightColor) {
        mCircle.setHighlightColor(highlightColor);
    }

    /**
     * Get the collapsed highlight color.
     *
     * @return The color of the highlight circle.
     */
    public int getCollapsedHighlightColor() {
        return mCircle.getHighlightColor();
    }

    /**
     * Set the expanded highlight color.
     *
     * @param expandedHighlightColor the color of the highlight around the expanded menu
     */
    public void setExpandedHighlightColor(int expandedHighlightColor) {
        // Applied to the icons right away, whatever the current state.
        if(mExpandedHighlightColor != expandedHighlightColor) {
            mExpandedHighlightColor = expandedHighlightColor;
            mIcons.setIconHighlightColor(mExpandedHighlightColor);
        }
    }

    /**
     * Get the expanded highlight color.
     *
     * @return The color of the highlight around the expanded menu.
     */
    public int getExpandedHighlightColor() {
        return mExpandedHighlightColor;
    }

    /**
     * Set the icon image resource.
     */
    public void setIcon(int drawableResId) {
        mCircle.setIcon(drawableResId);
    }

    /**
     * Set the icon image resource
     */
    public void setIcon(Resources res, int id) {
        mCircle.setIcon(res, id);
    }

    /**
     * Get the icon image resource
     */
    public int getIcon() {
        return mCircle.getIcon();
    }

    /**
     * Set the click listener triggered upon clicking the button when the toolbar is expanded.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Deliberately not passed to super; it is invoked only by mOnClickListenerAdapter while
        // the toolbar is expanded.
        mOnClickListener = l;
    }

    /**
     * Set the click listener triggered upon clicking the button when the toolbar is collapsed.
     */
    public void setOnCollapsedButtonClickListener(View.OnClickListener l) {
        mOnCollapsedClickListener = l;
    }

    /**
     * Set the callback for expanded state changes.
     */
    public void setOnExpandedChangedListener(OnExpandedChangedListener onExpandedChangedListener) {
        mExpandedChangedListener = onExpandedChangedListener;
    }

    /**
     * Update expanded state.
    */
    private void setIsExpanded(boolean isExpanded) {
        // The listener fires only on a real change, never for a repeated value.
        if(isExpanded != mIsExpanded) {
            mIsExpanded = isExpanded;
            if(mExpandedChangedListener != null) {
                mExpandedChangedListener.onExpandedChanged(mIsExpanded);
            }
        }
    }

    /**
     * Get the expanded state's icons menu.
     */
    public Menu getMenu() {
        return mIcons.getMenu();
    }

    /**
     * Redraw the expanded state's menu.
     * This should be called after changing its content.
     */
    public void invalidateMenu() { mIcons.invalidateMenu(); }

    /**
     * Menu click listener for expanded state's menu.
     */
    public void setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener l) {
        mIcons.setOnMenuItemClickListener(l);
    }

    private Animator createCircleExpandAnimation() {
        AnimatorSet set = new AnimatorSet();
        //Get the ratio between the full expanded width to the current one and add some space.
        int ratio = 1 + Math.round(mMaxWidth / (float)mCircle.getMeasuredWidth());
        ObjectAnimator growX = ObjectAnimator.ofFloat(mCircle, "scaleX", ratio);
        ObjectAnimator growY = ObjectAnimator.ofFloat(mCircle, "scaleY", ratio);
        ObjectAnimator circleColorChange = ObjectAnimator.ofArgb(mCircle, "color", mCollapsedColor, mExpandedColor);
        // Centered, both axes run 350 ms. Otherwise X starts 75 ms late and runs 275 ms, so both
        // end at 350 ms. The color animator has no duration set and uses the animator default.
        if(mButtonPosition == BUTTON_POS_CENTER) {
            growX.setDuration(350);
            growY.setDuration(350);
        } else {
            growX.setStartDelay(75);
            growX.setDuration(275);
            growY.setDuration(275);
        }

        set.setTarget(mCircle);
        set.play(growX).with(growY).with(circleColorChange);
        return set;
    }

    private Animator createCircleContractAnimation() {
        AnimatorSet set = new AnimatorSet();

        ObjectAnimator growX = ObjectAnimator.ofFloat(mCircle, "scaleX", 1f);
        ObjectAnimator growY = ObjectAnimator.ofFloat(mCircle, "scaleY", 1f);
        ObjectAnimator circleColorChange = ObjectAnimator.ofArgb(mCircle, "color", mExpandedColor, mCollapsedColor);
        if(mButtonPosition == BUTTON_POS_CENTER) {
            growX.setDuration(375);
            growY.setDuration(375);
        } else {
            growX.setDuration(275);
            growY.setDuration(275);
        }
        set.setTarget(mCircle);
        set.play(growX).with(growY).with(circleColorChange);
        return set;
    }

    public boolean expand() {
        return expandInternal(false);
    }

    private boolean expandInternal(boolean skipAnimation) {
        boolean result = true;
        if (!isExpanded()) {
            // A transition already in progress refuses the request and returns false; the caller
            // must retry later.
            if(mIsTransitioning) {
                // The deferred case still returns true although the toolbar is not expanded yet.
                result = false;
            } else if(mMaxWidth <= 0) {
                //We don't know the max width yet, so wait to expand until our onMeasure is triggered (Happening on init mostly).
                mNeedsExpand = true;
                mNeedsExpandSkipAnimation = skipAnimation;
            } else {
                mIsTransitioning = true;
                AnimatorSet set = new AnimatorSet();
                // mSpaceAdjuster clears mIsTransitioning on end or cancel. Without it, every later
                // expand or collapse would be refused.
                set.addListener(mSpaceAdjuster);
                AnimatorSet circleRect = mClippingRect.getShowAnimatorSet(mMaxWidth);
                Animator circleAnim = createCircleExpandAnimation();
                // The cast requires the root of fab_icon_hide to be a set.
                AnimatorSet circleHide = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.fab_icon_hide);
                circleHide.setTarget(mCircle);
                AnimatorSet iconsShow = mIcons.getShowAnimatorSet();
                set.play(circleRect).with(circleAnim).with(iconsShow).with(circleHide);
                set.start();

                //Setting is expanded after we both start the animation and avoid fail states.
                setIsExpanded(true);
                // While expanded, the circle is hidden from accessibility so that focus goes to
                // the icons.
                mCircle.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

                if(skipAnimation) {
                    // end() jumps to the final values and runs the end listeners, so
                    // mIsTransitioning is cleared before returning.
                    set.end();
                }
            }
        }
        return result;
    }

    public boolean collapse() {
        return collapseInternal(false);
    }

    private boolean collapseInternal(boolean skipAnimation) {
        boolean result = true;
        if (isExpanded()) {
            if(mIsTransitioning) {
                result = false;
            } else {
                //If we are waiting to expand, but change state to collapse, we should not expand.
                mNeedsExpand = false;

                mIsTransitioning = true;
                AnimatorSet set = new AnimatorSet();
                // As in expandInternal, this listener is what clears mIsTransitioning.
                set.addListener(mSpaceAdjuster);
                AnimatorSet circleRect = mClippingRect.getHideAnimatorSet();
                Animator circleAnim = createCircleContractAnimation();
                AnimatorSet circleShow = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.fab_icon_show);
                circleShow.setTarget(mCircle);
                AnimatorSet iconsHide = mIcons.getHideAnimatorSet();
                set.play(circleRect).with(circleAnim).with(iconsHide).with(circleShow);
                set.start();

                //Setting is expanded after we both start the animation and avoid fail states.
                setIsExpanded(false);
                // The circle becomes reachable by accessibility again once collapsed.
                mCircle.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_AUTO);

                if(skipAnimation) {
                    set.end();
                }
            }
        }
        return result;
    }

    /**
     * This should be called before setOnExpandedChangedListener, otherwise the listener will be notified of the initial state.
     */
    public void setInitialState(int initialState) {
        mInitialState = initialState;
        // After attachment, the value is only recorded and the current state is left alone.
        if(!isAttachedToWindow()) {
            if(mInitialState == INITIAL_STATE_EXPANDED) {
                expandInternal(true);
            } else {
                collapseInternal(true);
            }
        }
    }

    /**
     * Get the initial state for the toolbar
     *
     * @return {@link #INITIAL_STATE_EXPANDED} or {@link #INITIAL_STATE_COLLAPSED}
     */
    public int getInitialState() {
        return mInitialState;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        //This is called upon multiple triggers that possibly should indicate we should restart the padding of the shadows.
        setShadowVisibility();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The flag is cleared first because expandInternal can set it again if the width is still
        // unknown.
        if(mNeedsExpand) {
            mNeedsExpand = false; //avoid this being called again
            // The target width is the window's visible display frame, not this view's own width.
            mMaxWidth = getVisibleDisplayWidth();
            expandInternal(mNeedsExpandSkipAnimation);
        }
    }

    private int getVisibleDisplayWidth() {
        Rect chromeLessRect = new Rect();
        getWindowVisibleDisplayFrame(chromeLessRect);
        return chromeLessRect.width();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Refreshed on every size change, so later expansions use the current frame width.
        mMaxWidth = getVisibleDisplayWidth();

        //if we changed size while expanded, we need to re-animate as the parent view size might have changed.
        if(isExpanded() && oldw > 0 && oldw != w) {
            // The field is written directly so expandInternal does not short-circuit. This
            // bypasses setIsExpanded, so the listener never sees the transient false.
            mIsExpanded = false;
            expandInternal(false);
        }
    }

    @Override
    public void invalidate() {
        // The icons bar's invalidate rebuilds its icons from the menu.
        super.invalidate();
        mIcons.invalidate();
    }

    private void setShadowVisibility() {
        // The cast requires the parent to be a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();

        boolean alignTop = params.getRules()[RelativeLayout.ALIGN_PARENT_TOP] == RelativeLayout.TRUE;
        boolean alignBottom = params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM] == RelativeLayout.TRUE;

        // The visibility checks make each branch act once per alignment change, even though
        // onMeasure calls this repeatedly.
        if (alignTop && mTopShadow.getVisibility() != View.GONE) {
            mTopShadow.setVisibility(View.GONE);
            mBottomShadow.setVisibility(View.VISIBLE);
            if (mPaddingWasAddedForShadows) {
                int shadowHeight = getResources().getDimensionPixelSize(R.dimen.fab_toolbar_shadow_height);
                // Removes only the padding that was added earlier for the top shadow.
                modifyClippingRectPadding(-shadowHeight);
                mPaddingWasAddedForShadows = false;
            }
        } else if (alignBottom && mBottomShadow.getVisibility() != View.GONE) {
            mTopShadow.setVisibility(View.VISIBLE);
            mBottomShadow.setVisibility(View.GONE);
            int shadowHeight = getResources().getDimensionPixelSize(R.dimen.fab_toolbar_shadow_height);
            // Room is made above the bar for the top shadow shown when aligned to the bottom.
            modifyClippingRectPadding(shadowHeight);
            mPaddingWasAddedForShadows = true;
        }
    }

    /**
     * Only the top padding changes; a negative value takes padding away.
     */
    private void modifyClippingRectPadding(int padding) {
        int left = mClippingRect.getPaddingLeft();
        int top = mClippingRect.getPaddingTop() + padding;
        int right = mClippingRect.getPaddingRight();
        int bottom = mClippingRect.getPaddingBottom();
        mClippingRect.setPadding(left, top, right, bottom);
    }

    final private View.OnClickListener mOnClickListenerAdapter = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!mIsExpanded) {
                if(mOnCollapsedClickListener != null) {
                    mOnCollapsedClickListener.onClick(v);
                }
            } else {
                if(mOnClickListener != null) {
                    mOnClickListener.onClick(v);
                }
            }
        }
    };

    private class AdjustAnimationSpace implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            //The button is clickable only in collapsed state.
            mCircle.setClickable(!isExpanded());
            mIsTransitioning = false;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // A cancel is handled as an end so that mIsTransitioning never stays set.
            onAnimationEnd(animation);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // The animators used here must never repeat.
            throw new IllegalStateException("repeat is unexpected");
        }
    }
}
