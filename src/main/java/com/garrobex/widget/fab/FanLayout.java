package com.garrobex.widget.fab;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * The FanLayout is a layout element that acts as a container for a number of FloatingActionButtons
 * arranged in a fan arrangement where the children appear in an arc pattern from the center of the
 * view.
 * <p/>
 * The default root button which initiates the reveal of the child action buttons can be styled by
 * adding FloatingActionButton attributes to the FanLayout node:
 * <p/>
 * <code>
 * <pre>
 * <com.garrobex.widget.fab.FanLayout
 *          android:layout_width="match_parent"
 *          android:layout_height="match_parent"
 *          fab:fanPosition="bottom"
 *          fab:fabBackgroundColor="#44FFFFFF"
 *          fab:fabColor="#ccbbbb"
 *          fab:fabIconColor="#2222ff"
 *          fab:fabIcon="@drawable/ic_create_green_24dp"
 *          fab:fabHighlightColor="#eeffaa"
 *          fab:bbFabSize="large"
 *          xmlns:fab="http://schemas.android.com/apk/res-auto">
 *      ...
 * </com.garrobex.widget.fab.FanLayout>
 * </pre>
 * </code>
 * This can be overridden by setting a separate root button by calling setRootButtonToChild()
 * and passing in the resource id of one of the child FABs, or calling setRootButtonToView(), passing
 * in the FAB. This can be an existing view, e.g. declared in a layout XML and then referred to in
 * Java code using the findViewById() method.
 * <p/>
 * Please note, this implementation uses properties like elevation which are not
 * supported in versions of Android prior to Lollipop (API 21).
 */
public class FanLayout extends ViewGroup implements FloatingActionButton.InternalClickHandler,
        FloatingActionButton.InternalKeyPressHandler {
    static final int MIN_NUMBER_OF_CHILD_FABS = 2;
    static final int MAX_NUMBER_OF_CHILD_FABS = 5;
    private static final String TAG = FanLayout.class.getSimpleName();
    @SuppressWarnings({"CanBeFinal", "WeakerAccess"})
    private static double CORNER_LAYOUT_SCALE = 1.25;
    private final Rect mRootLayoutRect = new Rect();
    private final GradientDrawable mGradient;
    private final RootButtonDefaultSettings mRootButtonDefaultSettings;
    private FloatingActionButton mRoot;
    private OnOpenStateChangeListener mListener;
    private Layouter mLayout;
    private Item[] mItems;
    private ShowHideAnimator mAnimator;
    private int mBackgroundColor;
    private float mFABRadius;
    private boolean mIsTrackingInceptionUp;
    private FanPosition mFanPosition;

    // Default padding at bottom of the root button in pixels
    private int mRootFabBottomMargin;

    // Default padding left of the root button in pixels
    private int mRootFabLeftMargin;

    // Default padding right of the root button in pixels
    private int mRootFabRightMargin;

    // Default padding start of the root button in pixels if supported by the platform
    private int mRootFabStartMargin;

    // Default padding end of the root button in pixels if supported by the platform
    private int mRootFabEndMargin;

    // Indicates if the background should be shown when fanned out.
    private boolean mBackgroundEnabled;

    // Resource id for a child view that is to act as the root button instead of the default
    private int mRootButtonViewId;

    // Resource id for a layout (holding a FloatingActionButton) that is to act as the root
    // button
    private int mRootButtonLayoutId;

    /**
     * Constructor box for subclassing.
     *
     * @param context the current context.
     */
    public FanLayout(Context context) {
        this(context, null, 0, 0);
    }

    /**
     * Constructor box for subclassing.
     *
     * @param context the current context.
     * @param attrs   The attributes for this container.
     */
    public FanLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    /**
     * Constructor box for subclassing.
     *
     * @param context  the current context.
     * @param attrs    The attributes for this container.
     * @param defStyle Reference to a style resource that contains the default values for the
     *                 attributes in the event they are not set in the parameter attributes.
     */
    public FanLayout(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    /**
     * Constructor box for subclassing which calls the super classes constructor of ViewGroup
     * with the same parameters in order to obtain attributes for this container.
     * <p/>
     * Please note, if the fanPosition attribute is set to an illegal value, the fan position will
     * not be modified from the default value.
     *
     * @param context      the current context.
     * @param attrs        The attributes for this container.
     * @param defStyleAttr Reference to an attribute resource that contains the default values for
     *                     the attributes in the event they are not set in the parameter attributes.
     * @param defStyleRes  Reference to a style declaration that contains the default values for
     *                     the attributes in the event they are not set in the parameter attributes
     *                     or any attribute set in the parameter defStyleAttr.
     */
    public FanLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        int defaultMargin =
                getContext().getResources().getDimensionPixelOffset(R.dimen.fan_root_default_margin);
        mRootFabBottomMargin = defaultMargin;
        mRootFabLeftMargin = defaultMargin;
        mRootFabRightMargin = defaultMargin;
        // -1 means "start/end margin not set". Layouter.layout then falls back to the left or
        // right margin, so a real margin of -1 px cannot be expressed.
        mRootFabStartMargin = -1;
        mRootFabEndMargin = -1;

        // START OF FANLAYOUT XML ATTRIBUTE EXTRACTION
        int backgroundColor = -1;
        // 0 is the ordinal of BOTTOM, the position used when the attribute is absent.
        int tmpFanPositionInt = 0;
        mBackgroundEnabled = true;
        TypedArray fanLayoutAttributesArray = null;
        if (attrs != null) {
            fanLayoutAttributesArray =
                    context.obtainStyledAttributes(attrs, R.styleable.FanLayout, defStyleAttr,
                            defStyleRes);
        }
        if (fanLayoutAttributesArray != null) {
            backgroundColor = fanLayoutAttributesArray
                    .getColor(R.styleable.FanLayout_fabBackgroundColor, backgroundColor);
            // Check if background is to be enabled
            mBackgroundEnabled = fanLayoutAttributesArray
                    .getBoolean(R.styleable.FanLayout_fabBackgroundEnabled, mBackgroundEnabled);

            // Check if fan position has been set via XML
            tmpFanPositionInt = fanLayoutAttributesArray
                    .getInt(R.styleable.FanLayout_fanPosition, tmpFanPositionInt);

            // Obtain the default margins at the bottom, right and left of the root button
            // even if no value has been set
            mRootFabBottomMargin = fanLayoutAttributesArray.getDimensionPixelOffset(
                    R.styleable.FanLayout_fabRootButtonBottomMargin, defaultMargin);
            mRootFabLeftMargin = fanLayoutAttributesArray.getDimensionPixelOffset(
                    R.styleable.FanLayout_fabRootButtonLeftMargin, defaultMargin);
            mRootFabRightMargin = fanLayoutAttributesArray.getDimensionPixelOffset(
                    R.styleable.FanLayout_fabRootButtonRightMargin, defaultMargin);


            // Check if start or end margins have been specifically set, otherwise set to -1
            mRootFabStartMargin = fanLayoutAttributesArray
                    .getDimensionPixelOffset(R.styleable.FanLayout_fabRootButtonStartMargin, -1);
            mRootFabEndMargin = fanLayoutAttributesArray
                    .getDimensionPixelOffset(R.styleable.FanLayout_fabRootButtonEndMargin, -1);

            // Check if the alternative root button view is set ...
            // Suppress this in Android Studio's IDE since it raises an invalid warning.
            if (!isInEditMode()) {
                //noinspection ResourceType
                mRootButtonViewId = fanLayoutAttributesArray
                        .getResourceId(R.styleable.FanLayout_fabRootButtonViewId, 0);

                //noinspection ResourceType
                mRootButtonLayoutId = fanLayoutAttributesArray
                        .getResourceId(R.styleable.FanLayout_fabRootButtonLayoutId, 0);

                // ... Unable to wire them up at this point, but let's perform the XML attribute
                // extraction and do the work when the view has been fully inflated.
            }
            fanLayoutAttributesArray.recycle();
        }
        // END FANLAYOUT XML ATTRIBUTE EXTRACTION

        // Check if the fan position value is in valid range
        if (tmpFanPositionInt >= 0 && tmpFanPositionInt < FanPosition.values().length) {
            mFanPosition = FanPosition.values()[tmpFanPositionInt];
        }

        // Allow onDraw to be called on this container
        setWillNotDraw(false);

        // Prepare background gradient
        mGradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{backgroundColor, backgroundColor});
        // Set the background color and create the gradient
        // to avoid having to do it in onDraw
        setBackgroundColor(backgroundColor);

        // Instantiate the layout helper.
        int[] angstp;
        if (isInEditMode()) {
            // Give this a dummy value when rendering in the designer
            angstp = null;
        } else {
            angstp = getResources().getIntArray(R.array.fan_ang_steps);
        }
        mLayout = new Layouter(
                getResources().getDimensionPixelSize(R.dimen.fan_radius),
                getResources().getDimensionPixelSize(R.dimen.fan_offset),
                angstp,
                getResources().getDimensionPixelSize(R.dimen.fab_large_button_diameter),
                getResources().getDimensionPixelSize(R.dimen.fan_root_bottom_offset),
                // Check if the layout direction is RTL
                getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);

        // Instantiate the animator.
        mAnimator = new ShowHideAnimator();

        // Calculate the FAB radius -- not reading the actual button diameter in
        // order for animations to be smooth ...
        mFABRadius = 0.5f * getResources().
                getDimensionPixelSize(R.dimen.fab_large_button_diameter);

        // Create a default root button to be used in case the user doesn't want to apply his own
        TypedArray rootButtonAttributesArray =
                context.obtainStyledAttributes(attrs, R.styleable.FloatingActionButton);
        mRootButtonDefaultSettings = new RootButtonDefaultSettings(getResources(), rootButtonAttributesArray);
        rootButtonAttributesArray.recycle();
        setRootButtonToDefault();
    }

    /**
     * Use a specific button container as the root button.
     * <p/>
     * Please note, in the event that the root button is being changed and an existing button
     * is being removed, this method does not check to see if the root button had been a child
     * view previously. This is to cater for the setting of the root button in
     * {@link #overrideDefaultRootButtonFromXML()} method where it may refer to the FAB associated
     * with the current root button.
     *
     * @param button The button to set as the root button.
     */
    public void setRootButtonToView(FloatingActionButton button) {
        if (button == null) {
            throw new IllegalArgumentException("button cannot be null. To restore default button, use setRootButtonToDefault()");
        }

        if (mRoot != null) {
            // Remove the listener references from the existing button
            mRoot.setInternalClickHandler(null);
            mRoot.setInternalKey(null);

            // We're going to need to remove the existing FAB from the layout - the new one to use will be set
            removeViewInLayout(mRoot);
        }

        mRoot = button;

        // We need to listen for key presses on the new root button
        mRoot.setInternalKey(this);

        // Since the new button will not have been added previously, we need to add it
        // to the view. This is added as the first item in the list of children.
        addViewWithoutValidation(mRoot, 0, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
    }

    /**
     * Restore the default root button.
     */
    public void setRootButtonToDefault() {
        FloatingActionButton button = new FloatingActionButton(getContext());

        // Set the button properties
        button.setColor(mRootButtonDefaultSettings.color);
        button.setIcon(mRootButtonDefaultSettings.iconResId);
        button.setHighlightColor(mRootButtonDefaultSettings.highlightColor);
        button.setIconColor(mRootButtonDefaultSettings.iconColor);
        button.setSize(mRootButtonDefaultSettings.size);

        setRootButtonToView(button);
    }

    /**
     * Instruct the layout to inflate the resource specified and use it as the root button in this
     * fanned layout.
     *
     * @param layoutResourceId A layout containing one FloatingActionButton instance.
     */
    public void setRootButtonToInflatedResource(int layoutResourceId) {
        Log.i(TAG, "setRootButton:: Inflating " + getResourceIdName(layoutResourceId));
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is not attached here. setRootButtonToView adds it and replaces its layout
        // params with WRAP_CONTENT.
        View view = inflater.inflate(layoutResourceId, this, false);
        if (view == null) {
            throw new IllegalStateException("Attempted to inflate the root button from " + getResourceIdName(layoutResourceId) + " but failed to do so. Please verify the resource id");
        }

        // Ensure the returned view is the right class
        if (!(view instanceof FloatingActionButton)) {
            throw new IllegalStateException("Attempted to inflate the root button from " + getResourceIdName(layoutResourceId) + " but the content is not an instance of the FloatingActionButton class");
        }

        setRootButtonToView((FloatingActionButton) view);
    }

    /**
     * Instruct the layout to use an existing child view as the root button. This child view is removed
     * from the list of child views, and to the layout, it is invisible.
     *
     * @param viewId The resource id of the view to use as the root button.
     * @throws IllegalStateException Thrown if the view id as no associated view in the children.
     */
    public void setRootButtonToChild(int viewId) {
        View view = findViewById(viewId);
        if (view == null) {
            throw new IllegalStateException("The root button has been specified as " + getResourceIdName(viewId) + " but no view with this ID could be found in the FanLayout. Please make sure it is added as a child.");
        }

        // Ensure the returned view is the right class
        if (!(view instanceof FloatingActionButton)) {
            throw new IllegalStateException("The root button has been set as " + getResourceIdName(viewId) + " but this is not an instance of the FloatingActionButton class");
        }

        // The view is *currently* part of the child hierarchy. Let's remove it.
        removeView(view);
        setRootButtonToView((FloatingActionButton) view);
        Log.d(TAG, getResourceIdName(viewId) + " set as root button");
    }

    /**
     * Access the instance of {@link FloatingActionButton} currently being used as the root button.
     *
     * @return An instance of {@link FloatingActionButton}.
     */
    public FloatingActionButton getRootButton() {
        return mRoot;
    }


    private String getResourceIdName(int id) {
        String name;
        try {
            // Ids that do not resolve, for example 0, are reported as their number.
            name = getResources().getResourceName(id);
        } catch (Resources.NotFoundException e) {
            name = Integer.toString(id);
        }
        return name;
    }

    /**
     * Obtain the current fan position.
     *
     * @return A {@link FanPosition} enumerator value.
     */
    public FanPosition getFanPosition() {
        return mFanPosition;
    }

    /**
     * Change the fan position to cater for the root button being placed in a different location.
     * <p/>
     * Please note, this is conceptually different from the gravity setting on the root button
     * itself. This concerns the position on the screen where the fan should be placed whereas
     * the root button is free to be placed in another position using the gravity settings in
     * the usual way.
     *
     * @param fanPosition The position of the fan on the screen.
     */
    @SuppressWarnings("unused")
    public void setFanPosition(FanPosition fanPosition) {
        if (mFanPosition != fanPosition) {
            mFanPosition = fanPosition;

            // Calculate new layout order positions
            requestLayout();
        }
    }

    /**
     * This looks at the current XML attributes for this view to see what was specified in terms of
     * overriding the standard root button.
     * <p/>
     * If a resource id of a view is set, and the root button is not currently this view, this
     * view is used as the root button (typically this view is already a child view, but may not be
     * if it was specified by XML). If a resource id of a layout containing a compatible root button
     * is specified, this layout is inflated and used as the root button.
     */
    private void overrideDefaultRootButtonFromXML() {
        // A layout id takes priority over a view id when both are given.
        if (mRootButtonLayoutId > 0) {
            setRootButtonToInflatedResource(mRootButtonLayoutId);
        } else if (mRootButtonViewId > 0) {
            // No point having a root button specified as a view if the current one is
            // set to the specified view
            if (mRoot == null || mRoot.getId() != mRootButtonViewId) {
                setRootButtonToChild(mRootButtonViewId);
            }
        }
    }

    /**
     * Set the listener for open state changes. This is a convenience
     * method that sets the same listener for both opening and closing
     * operations.
     *
     * @param listener The listener to call back when the state changes.
     */
    public void setOnOpenStateChangeListener(OnOpenStateChangeListener listener) {
        mListener = listener;
    }

    @SuppressWarnings({"SimplifiableIfStatement", "RedundantIfStatement"})
    @Override
    public void requestLayout() {
        // This kicks off the view layout logic. This public class follows a lazy approach and
        // will just mark itself as invalid.
        if (mLayout != null) {
            // mLayout stays null until the constructor assigns it, so a layout request that
            // arrives earlier only reaches the superclass.
            mLayout.invalidate();
        }
        super.requestLayout();
    }

    @Override
    public void setBackgroundColor(int color) {
        // Save the background color
        int backgroundColorBottom = Color.argb(Math.round(0.7f * 255), Color.red(color),
                Color.green(color), Color.blue(color));
        int backgroundColorTop = Color.argb(0, Color.red(color),
                Color.green(color), Color.blue(color));
        int[] gradColors = new int[]{backgroundColorBottom, backgroundColorTop};
        mGradient.setColors(gradColors);
        mBackgroundColor = color;
        invalidate();
    }

    @SuppressWarnings("unused")
    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    @SuppressWarnings("unused")
    public void setBackgroundEnabled(boolean backgroundEnabled) {
        mBackgroundEnabled = backgroundEnabled;
        invalidate();
    }

    @SuppressWarnings("unused")
    public boolean isBackgroundEnabled() {
        return mBackgroundEnabled;
    }

    @SuppressWarnings("unused")
    public void setOpenCloseButtonColor(int color) {
        mRoot.setColor(color);
    }

    @SuppressWarnings("unused")
    public int getOpenCloseButtonColor() {
        return mRoot.getColor();
    }

    @SuppressWarnings("unused")
    public void setOpenCloseButtonHighlightColor(int highlightColor) {
        mRoot.setHighlightColor(highlightColor);
    }

    @SuppressWarnings("unused")
    public int getOpenCloseButtonHighlightColor() {
        return mRoot.getHighlightColor();
    }

    @SuppressWarnings("unused")
    public void setOpenCloseButtonIconColor(int color) {
        mRoot.setIconColor(color);
    }

    @SuppressWarnings("unused")
    public int getOpenCloseButtonIconColor() {
        return mRoot.getIconColor();
    }

    @SuppressWarnings("unused")
    public void setOpenCloseButtonIcon(int newIconResId) {
        // 0 restores this library's default icon.
        if (newIconResId != 0) {
            mRoot.setIcon(newIconResId);
        } else {
            // Try use the original default
            mRoot.setIcon(R.drawable.ic_add_grey600_24dp);
        }
    }

    @SuppressWarnings("unused")
    public void setOpenCloseButtonIcon(Resources newIconResources, int newIconResId) {
        // For 0, the default icon comes from this library's resources, not from newIconResources.
        if (newIconResId != 0) {
            mRoot.setIcon(newIconResources, newIconResId);
        } else {
            // Try use the original default
            mRoot.setIcon(R.drawable.ic_add_grey600_24dp);
        }
    }

    @SuppressWarnings("unused")
    public int getOpenCloseButtonIcon() {
        return mRoot.getIcon();
    }

    @Override
    public void informKeyUp(View v) {
        // If we're here, a key has been released on the root button.
        // If this happens when the fan is fully open, we should close it.
        // If it is closed, we should open it.
        if (v == mRoot) {
            // During an animation a key release is ignored. Only a fully open or fully closed fan
            // toggles.
            if (mAnimator.isFullyOpen()) {
                mAnimator.triggerHideActions();
            } else if (mAnimator.isClosed()) {
                mAnimator.triggerShowActions();
            }
        }
    }

    @Override
    public void addView(@NonNull View child, int index, LayoutParams params) {
        validateChildObject(child);
        super.addView(child, index, params);
        mLayout.invalidate();
    }

    @Override
    public void addView(@NonNull View child) {
        validateChildObject(child);
        super.addView(child);
        mLayout.invalidate();
    }

    private void addViewWithoutValidation(@NonNull View child, int index, LayoutParams params) {
        super.addView(child, index, params);
    }

    private void validateChildObject(View child) {
        if (!(child instanceof FloatingActionButton)) {
            throw new IllegalArgumentException("Only instances of FloatingActionButton can be added to the FanLayout");
        }
        // The count excludes the root and the child named as root in XML. That allows five action
        // buttons plus one root, and the sixth action button throws.
        if (getNumberOfChildFABs() >= MAX_NUMBER_OF_CHILD_FABS) {
            throw new IllegalArgumentException("The FanLayout supports a maximum of " + MAX_NUMBER_OF_CHILD_FABS + " FloatingActionButtons");
        }
        FloatingActionButton fab = (FloatingActionButton) child;
        // removeAllViews re-adds the root through addView. This keeps the root from being
        // registered as an action button.
        if (!fab.equals(mRoot)) {
            // ... don't register for events on an alternative root button, if set
            fab.setInternalClickHandler(this);
        }
    }

    /**
     * Calculate the number of FAB children excluding the root view or alternative.
     *
     * @return The number of FABs in the container.
     */
    int getNumberOfChildFABs() {
        int nbr = getChildCount();
        int nbrOfChildFabs = 0;
        for (int i = 0; i < nbr; i++) {
            View child = getChildAt(i);
            // A child with the XML root id is excluded even before onAttachedToWindow moves it out
            // of the children.
            if (child != mRoot
                    && child.getId() != mRootButtonViewId
                    && child instanceof FloatingActionButton) {
                nbrOfChildFabs++;
            }
        }
        return nbrOfChildFabs;
    }

    @Override
    public void removeView(@NonNull View view) {
        super.removeView(view);
        if (view instanceof FloatingActionButton) {
            (((FloatingActionButton) view)).setInternalClickHandler(null);
        }
        mLayout.invalidate();
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        if (mRoot != null) {
            // The root is put back after clearing, so getChildCount() - 1 still counts action
            // buttons. It passes validation because the root is excluded from the count.
            addView(mRoot, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // We're being told that the view has been inflated so by this point we should be able
        // to refer to any child view by id if we've been asked to use one of these as the
        // root button. Let's do the wiring up:
        overrideDefaultRootButtonFromXML();

        createItemsIfNeeded();
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (mBackgroundEnabled) {
            mGradient.setAlpha((int) (255 * mAnimator.getBackgroundFadeFactor()));
            mGradient.setBounds(c.getClipBounds());
            mGradient.draw(c);
        }
    }

    private void createItemsIfNeeded() {
        // This assumes exactly one root among the children. The bounds 2 and 5 match MIN_ and
        // MAX_NUMBER_OF_CHILD_FABS.
        int count = getChildCount() - 1; // Minus the root button
        if (count < 2 || count > 5) {
            // We now have an invalid count, reset if necessary
            mItems = null;
        } else {
            // Create the internal items array if necessary
            if (mItems == null || mItems.length != count) {
                mItems = new Item[count];
            }

            int idx = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (!child.equals(mRoot)) {
                    // New Item objects are created each time, so their positions are lost. The
                    // calculateLayout_* methods call this before writing positions.
                    mItems[idx] = new Item();
                    mItems[idx].mView = child;
                    idx++;
                }
            }
            mLayout.invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //parent width and height
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        //iterating over the view to measure them
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            // Children may use up to the full parent size. The container always reports the spec
            // sizes as its own size, whatever the mode.
            int wms = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec),
                    MeasureSpec.AT_MOST);

            int hms = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec),
                    MeasureSpec.AT_MOST);

            child.measure(wms, hms);

        }
        //setting measured dimensions
        setMeasuredDimension(w, h);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // This method can probably not be used. The reason for this is the order of events.
        // This method is called repeatedly for each event. However, it is not guaranteed that it
        // is called prior to actions are performed.
        // E.g. calling triggerShowActions in response to having received a DOWN action will indeed
        // set the views to visible and register with them for touch events,
        // but then a click would happen on the views too. This hence means that the fan opens as
        // soon as the user touches the FAB, interrupting the actual touch event which means that
        // the GestureDetector will not detect a click.
        // So, returning false here in order for the view children to receive the touch events
        // and my overriding onTouchEvent I can monitor for edge cases.

        // If the device is in power save mode we cannot rely on standard event animations to
        // know when a particular action is happening in this View and require the user to tap to
        // show the animations (because the animations are restricted). We therefore monitor the
        // open state to determine this and cancel.
        boolean powerSave = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // isPowerSaveMode exists from Lollipop on, so older versions always behave as if power
            // save were off.
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            if (pm.isPowerSaveMode()) {
                powerSave = true;
            }
        }

        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            // Touching the root while closed starts opening and arms tracking, so lifting the
            // finger over an action (drag to select) triggers that action.
            if (mLayout.rootHit(e.getX(), e.getY())) {
                if (mAnimator.isClosed()) {
                    mAnimator.triggerShowActions();
                    mIsTrackingInceptionUp = true;
                } else if (powerSave) {
                    mAnimator.triggerHideActions();
                }
            }
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            // We may now be in the process of having to trigger an action
            // But only if we were tracking this from the point where the Hit had occurred.
            // This is to prevent us from interfering with external buttons
            View action = null;
            // Actions fire on UP only when this gesture's DOWN started the opening. A gesture that
            // began elsewhere never triggers an action here.
            if (mIsTrackingInceptionUp) {
                action = mLayout.hitTestAction(e.getX(), e.getY());
            }
            if (action != null) {
                // An action was hit
                action.setPressed(true);
                action.performClick();
            } else if (!powerSave && mAnimator.isFullyOpen() && mLayout.rootHit(e.getX(), e.getY())) {
                // The root button was hit and we're open, and we aren't in power save mode
                // . Close the fan.
                mAnimator.triggerHideActions();
            }
            // Reset the tracking indicator.
            mIsTrackingInceptionUp = false;
        }

        // Always returning false lets children keep receiving every touch event. This method only
        // observes.
        return false;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent e) {
        // We get this event if the fan is fully up and the event wasn't consumed
        // by a child view -- this means the event invalidates the 'fan up' state.
        // Lower the fan.
        // NOTE: The reason for not using onInterceptTouchEvent instead is because
        // this event is rerun several times and actions would get triggered again
        // before they'd been done; e.g. we do hitTestAction and someone calls triggerHideActions,
        // the views get hidden and no longer receive MotionEvents, but if the user hasn't
        // lifted his finger yet, the next event also get delivered to onInterceptTouchEvent,
        // causing a second action to be taken.
        boolean res = super.onTouchEvent(e);
        if (!res) {
            // A DOWN that no child consumed while fully open is a tap on the background. Returning
            // true claims the gesture after starting the close.
            if (mAnimator.isFullyOpen()) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    mAnimator.triggerHideActions();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void informButtonClicked(View v) {
        if (!v.equals(mRoot)) {
            // Since FABs carry on highlighting even after they've been clicked and the
            // view's OnClick handler is called, let's reset it.
            v.setPressed(false);

            // Start the hide action
            int idx = -1;
            for (int i = 0; mItems != null && i < mItems.length; ++i) {
                if (mItems[i].mView.equals(v)) {
                    idx = i;
                    break;
                }
            }
            // A clicked child that is missing from mItems throws. This happens when mItems is null
            // because the count is outside [2, 5].
            if (idx < 0) {
                throw new IllegalStateException("FanLayout: Child view not present.");
            }
            // The selected-hide animation is started on the item's position in mItems, which
            // follows the child order with the root skipped.
            mAnimator.triggerSelectedActionHide(idx);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // View is ready for laying out its children at this point.
        if (!changed) {
            // Even if the view itself has not moved or been resized, the amount of children may have
            // changed
            if (!mLayout.isValid(r - l, b - t)) {
                changed = true;
            }
        }
        if (changed) {
            // Calculate the positions of each child
            mLayout.calculateLayout(r - l, b - t);

            // Trigger an animation update from the current settings
            // (changing the layout doesn't interrupt visibility
            // or anything, it just impacts change of positions).
            mAnimator.updateVisibility(true);
            mAnimator.recalculateOrder();

            // Layout all child views.
            mLayout.layout();
        }
    }

    @SuppressWarnings("SameParameterValue")
    public void setRootButtonBottomMargin(int bottomMargin) {
        // Don't trigger the layout size to change, but just trigger a re-layout
        mRootFabBottomMargin = bottomMargin;
        // This places the children again using the cached positions and does not request a new
        // measure.
        mLayout.layout();
    }

    @SuppressWarnings("SameParameterValue")
    public void setRootButtonLeftMargin(int leftMargin) {
        // Don't trigger the layout size to change, but just trigger a re-layout
        mRootFabLeftMargin = leftMargin;
        mLayout.layout();
    }

    @SuppressWarnings("SameParameterValue")
    public void setRootButtonRightMargin(int rightMargin) {
        // Don't trigger the layout size to change, but just trigger a re-layout
        mRootFabRightMargin = rightMargin;
        mLayout.layout();
    }

    @SuppressWarnings("SameParameterValue")
    public void setRootButtonStartMargin(int startMargin) {
        // Don't trigger the layout size to change, but just trigger a re-layout
        mRootFabStartMargin = startMargin;
        mLayout.layout();
    }

    @SuppressWarnings("SameParameterValue")
    public void setRootButtonEndMargin(int endMargin) {
        // Don't trigger the layout size to change, but just trigger a re-layout
        mRootFabEndMargin = endMargin;
        mLayout.layout();
    }

    public int getRootButtonBottomMargin() {
        return mRootFabBottomMargin;
    }

    public int getRootButtonLeftMargin() {
        return mRootFabLeftMargin;
    }

    public int getRootButtonRightMargin() {
        return mRootFabRightMargin;
    }

    public int getRootButtonStartMargin() {
        return mRootFabStartMargin;
    }

    @SuppressWarnings("SameParameterValue")
    public int getRootButtonEndMargin() {
        return mRootFabEndMargin;
    }

    final List<FloatingActionButton> getFannedButtons() {
        List<FloatingActionButton> buttonList = new ArrayList<>(getChildCount());
        for (int i = 0; i < getChildCount(); ++i) {
            View view = getChildAt(i);
            // Only the current root is left out, so children beyond the visible five are still
            // returned.
            if (view != mRoot && view instanceof FloatingActionButton) {
                buttonList.add((FloatingActionButton) view);
            }
        }
        return buttonList;
    }

    final Drawable getBackgroundGradient() {
        return mGradient;
    }

    public enum FanPosition {
        BOTTOM,
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
        BOTTOM_START,
        BOTTOM_END
    }

    /**
     * Implement this interface to be notified of open state changes.
     * <p/>
     * Note that due to the fact that this container may be added and removed as children
     * to other view containers, any registrations for this type of events <em>must</em> be
     * unregistered as appropriate.
     */
    public interface OnOpenStateChangeListener {
        /**
         * Notification that the opening animation has started.
         */
        void onFanOpening();

        /**
         * Notification that the opening of the fan has progressed by
         * the current amount.
         *
         * @param openProgress The percentage of the the open action
         *                     that has been performed, as a value between
         *                     0 and 1.
         */
        void onOpenProgressChanged(float openProgress);

        /**
         * Notification that the closing animation has started.
         */
        void onFanClosing();
    }

    private static final class RootButtonDefaultSettings {
        final int color;
        final int iconResId;
        final int highlightColor;
        final int iconColor;
        final AbstractFloatingButton.Size size;

        RootButtonDefaultSettings(Resources res, TypedArray ta) {
            int tmpColor = res.getColor(R.color.fab_default_color);
            int tmpIconResId = R.drawable.ic_add_grey600_24dp;
            int tmpHighlightColor = res.getColor(R.color.fab_default_highlight);
            int tmpIconColor = res.getColor(R.color.fab_default_icon_color);
            int tmpSizeInt = 0;

            if (ta != null) {
                tmpColor = ta.getColor(R.styleable.FloatingActionButton_fabColor, tmpColor);
                tmpIconResId = ta.getResourceId(R.styleable.FloatingActionButton_fabIcon, tmpIconResId);
                tmpHighlightColor = ta.getColor(R.styleable.FloatingActionButton_fabHighlightColor, tmpHighlightColor);
                tmpIconColor = ta.getColor(R.styleable.FloatingActionButton_fabIconColor, tmpIconColor);
                tmpSizeInt = ta.getInt(R.styleable.FloatingActionButton_bbFabSize, tmpSizeInt);
            }

            color = tmpColor;
            iconResId = tmpIconResId;
            highlightColor = tmpHighlightColor;
            iconColor = tmpIconColor;

            // 1 selects SMALL. Every other value, including absent attributes, falls back to
            // LARGE.
            switch (tmpSizeInt) {
                case 0:
                default:
                    size = AbstractFloatingButton.Size.LARGE;
                    break;
                case 1:
                    size = AbstractFloatingButton.Size.SMALL;
                    break;
            }
        }
    }

    /**
     * Internal class used to define the relative position of the fan component given whether
     * the fan is positioned on the left side or the right side of the UI component.
     */
    private enum AbsFanPosition {
        ABS_BOTTOM,
        ABS_BOTTOM_LEFT,
        ABS_BOTTOM_RIGHT
    }

    /**
     * Inner private class used to maintain order in which child actions should be displayed.
     * - during the up phase, they appear in order of top to bottom.
     */
    private static class Item {
        View mView;
        int mItemOrder;
        double mX;
        double mY;
    }

    /**
     * Inner private class used to handle the more complicated layout logic.
     */
    private class Layouter {
        int mRootButtonXTranslation = 0;
        float mRootButtonMidpointX;
        float mRootButtonMidpointY;
        float mFanLayoutWidth;
        float mFanLayoutHeight;
        int mChildFabCount;
        boolean mValid;
        final float mFanRadius;
        final float mFanOffset;
        final int[] mAngSteps;
        final float mFabDiameter;
        final float mOffset;
        boolean mIsLayoutRTL;

        Layouter(float fanRadius, float fanOffset, int[] angStep, float fabDiameter,
                 float offset, boolean isLayoutRTL) {
            mFanRadius = fanRadius;
            mFanOffset = fanOffset;
            mAngSteps = angStep;
            mFabDiameter = fabDiameter;
            mOffset = offset;
            mIsLayoutRTL = isLayoutRTL;
        }

        /**
         * @see View#invalidate()
         */
        void invalidate() {
            mValid = false;
        }

        /**
         * @param width  Measured width of container
         * @param height Measured height of container
         * @return true if the layout has been created for this number of
         * children and measured width and height, false otherwise.
         */
        boolean isValid(int width, int height) {
            // The stored sizes are floats and are rounded before the compare. The child count
            // excludes exactly one root, so this stays invalid whenever children are added or
            // removed.
            return (mValid
                    && Math.round(mFanLayoutWidth) == width
                    && Math.round(mFanLayoutHeight) == height
                    // number of child FABs is all children excluding root button
                    && mChildFabCount == getChildCount() - 1);
        }

        /**
         * @return true if the layout has been calculated and not invalidated since, false otherwise.
         */
        boolean isValid() {
            return mValid;
        }

        /**
         * Calculate the relative positions of the FloatingActionButton, given the current geometry
         * of the root button.
         *
         * @param width  The measured width of the container.
         * @param height The measured height of the container.
         */
        void calculateLayout(int width, int height) {
            // This recalculates only when invalid, so a call with unchanged size and child count
            // keeps the positions already held in mItems.
            if (!isValid(width, height)) {
                mChildFabCount = getChildCount() - 1;
                mFanLayoutWidth = width;
                mFanLayoutHeight = height;

                switch (mFanPosition) {
                    case BOTTOM:
                        calculateLayout_bottom();
                        break;
                    case BOTTOM_LEFT:
                        calculateLayout_bottomLeft();
                        break;
                    case BOTTOM_RIGHT:
                        calculateLayout_bottomRight();
                        break;
                    case BOTTOM_START:
                        // BOTTOM_START and BOTTOM_END resolve to a physical corner using the
                        // direction read once in the constructor. For example, BOTTOM_START in RTL
                        // uses the bottom-right corner.
                        if (!mIsLayoutRTL) {
                            calculateLayout_bottomLeft();
                        } else {
                            calculateLayout_bottomRight();
                        }
                        break;
                    case BOTTOM_END:
                        if (!mIsLayoutRTL) {
                            calculateLayout_bottomRight();
                        } else {
                            calculateLayout_bottomLeft();
                        }
                        break;
                    default:
                        throw new IllegalStateException("Illegal mFanPosition value: " + mFanPosition.toString());
                }
            }
        }

        private void calculateLayout_bottomLeft() {
            mRootButtonMidpointX = mOffset;
            mRootButtonMidpointY = (mFanLayoutHeight) - mOffset;
            // Steps are spread evenly over a quarter circle. With 3 children the step is PI/4,
            // giving 90, 45 and 0 degrees (up to right). With one child this divides by zero,
            // which yields Infinity for a double and is never used, because calculateLayout_corner
            // rejects that count.
            final double incrementMagnitude = Math.PI / 2.0d / (mChildFabCount - 1);
            calculateLayout_corner(Math.PI / 2.0d, -incrementMagnitude, CORNER_LAYOUT_SCALE);
        }

        private void calculateLayout_bottomRight() {
            mRootButtonMidpointX = (mFanLayoutWidth) - mOffset;
            mRootButtonMidpointY = (mFanLayoutHeight) - mOffset;
            // This goes from PI (pointing left) down to PI/2 (pointing up) in count - 1 equal
            // steps, so the fan opens away from the right edge.
            calculateLayout_corner(Math.PI, -(Math.PI / 2.0d / (mChildFabCount - 1)), CORNER_LAYOUT_SCALE);
        }

        private void calculateLayout_corner(double startAngle, double incrementAngle, double sizeMultiplier) {
            // Item creation and positioning happen only after the count check, because
            // createItemsIfNeeded sets mItems to null outside [2, 5].
            if (isChildCountValid()) {
                // The radius grows with the number of buttons. With 3 children, a 28 px button
                // radius and a scale of 1.25, it is 3 * 28 * 1.25 = 105 px.
                double fanRadius = mChildFabCount * mFABRadius * sizeMultiplier;
                createItemsIfNeeded();
                for (int i = 0; i < mChildFabCount; i++) {
                    mItems[i].mX = mRootButtonMidpointX + (Math.cos(startAngle + (i * incrementAngle)) * fanRadius);
                    // Sine is subtracted because screen y grows downward, so positive angles place
                    // the buttons above the root.
                    mItems[i].mY = mRootButtonMidpointY - (Math.sin(startAngle + (i * incrementAngle)) * fanRadius);
                }
                // mValid becomes true only when the child count is in [2, 5]. With any other count
                // the layout stays invalid, and onLayout recalculates on every pass.
                mValid = true;
            }
        }

        private void calculateLayout_bottom() {
            // Set this value before the check in case it is first invoked in Layout Editor.
            mRootButtonMidpointX = 0.5f * mFanLayoutWidth;
            mRootButtonMidpointY = (mFanLayoutHeight) - mOffset;

            if (isChildCountValid()) {
                // The step per button is read from fan_ang_steps at index count - 2, so 2..5
                // children use entries 0..3 and the array needs at least four entries. With an
                // entry of 40 and 3 children, the fan spans 80 degrees and the buttons sit at 130,
                // 90 and 50 degrees. In edit mode the array is null, so every button lands
                // straight above the centre.
                float fanSection = (mAngSteps == null) ? 0 :
                        ((mAngSteps)[mChildFabCount - 2]) * (mChildFabCount - 1);
                final float angStep = fanSection / (mChildFabCount - 1);
                float fStartAng = 90.0f + (fanSection / 2.0f);
                PointF fanCenter = new PointF(mRootButtonMidpointX, mRootButtonMidpointY);
                // Positive y points down the screen, so this moves the centre of the arc below the
                // root's midpoint and flattens the arc the buttons sit on.
                fanCenter.offset(0.0f, mFanOffset);

                createItemsIfNeeded();
                for (int i = 0; i < mChildFabCount; i++) {
                    mItems[i].mX =
                            fanCenter.x + (mFanRadius * (float) Math.cos(Math.toRadians(fStartAng)));
                    mItems[i].mY =
                            fanCenter.y - (mFanRadius * (float) Math.sin(Math.toRadians(fStartAng)));

                    fStartAng -= angStep;
                }
                mValid = true;
            }
        }

        private boolean isChildCountValid() {
            final boolean isValid = (MIN_NUMBER_OF_CHILD_FABS <= mChildFabCount
                    && mChildFabCount <= MAX_NUMBER_OF_CHILD_FABS);
            if (!isValid) {
                Log.e("FanLayout", "doLayout() number of child views should be [2,5]. Current: "
                        + mChildFabCount);
            }
            return isValid;
        }

        /**
         * Actually perform the layout operation of the child views according to the previously
         * calculated positions.
         */
        void layout() {
            /*
             * Determine the correct screen position for the root button based on containers
             * layout position attributes as well as children if necessary (e.g. fanPosition)
             */
            AbsFanPosition rootButtonScreenPosition = getAbsFanPosition();
            if (rootButtonScreenPosition == AbsFanPosition.ABS_BOTTOM) {
                mRootButtonXTranslation = 0;
            } else if (rootButtonScreenPosition == AbsFanPosition.ABS_BOTTOM_RIGHT) {
                if (mIsLayoutRTL) {
                    // Right-side fans shift left by the margin. In RTL the start margin belongs to
                    // the right edge, and -1 means "unset" and falls back to the right margin.
                    mRootButtonXTranslation =
                            -(mRootFabStartMargin != -1 ? mRootFabStartMargin : mRootFabRightMargin);
                } else {
                    mRootButtonXTranslation =
                            -(mRootFabEndMargin != -1 ? mRootFabEndMargin : mRootFabRightMargin);
                }
            } else { // rootButtonScreenPosition == ABS_BOTTOM_LEFT
                if (mIsLayoutRTL) {
                    // Left-side fans shift right by the margin. In RTL the end margin belongs to
                    // the left edge, and -1 falls back to the left margin.
                    mRootButtonXTranslation =
                            mRootFabEndMargin != -1 ? mRootFabEndMargin : mRootFabLeftMargin;
                } else {
                    mRootButtonXTranslation =
                            mRootFabStartMargin != -1 ? mRootFabStartMargin : mRootFabLeftMargin;
                }
            }

            /*
             * Lay out children and root button.
             */
            layoutChildren();
            layoutRootButton();
        }

        /**
         * Gets the {@code AbsFanPosition} based on the value of the {@code mFanPosition} and
         * {@code mIsLayoutRTL}.
         *
         * @return the absolute position for the fan which is independent of the {@code mIsLayoutRTL}.
         */
        private AbsFanPosition getAbsFanPosition() {
            // This maps logical positions to physical sides. START is left in LTR and right in
            // RTL, END is the opposite, and BOTTOM ignores direction.
            return (mFanPosition == FanPosition.BOTTOM) ?
                    AbsFanPosition.ABS_BOTTOM : (mIsLayoutRTL) ?
                    ((mFanPosition == FanPosition.BOTTOM_RIGHT ||
                            mFanPosition == FanPosition.BOTTOM_START) ?
                            AbsFanPosition.ABS_BOTTOM_RIGHT
                            : AbsFanPosition.ABS_BOTTOM_LEFT) :
                    ((mFanPosition == FanPosition.BOTTOM_RIGHT ||
                            mFanPosition == FanPosition.BOTTOM_END) ?
                            AbsFanPosition.ABS_BOTTOM_RIGHT
                            : AbsFanPosition.ABS_BOTTOM_LEFT);
        }

        private void layoutChildren() {
            for (int i = 0; mItems != null && i < mItems.length; ++i) {
                View v = mItems[i].mView;
                int w = v.getMeasuredWidth();
                int h = v.getMeasuredHeight();

                // Children get the same horizontal shift and bottom margin as the root, so the
                // whole fan moves with the root button.
                int l = Math.round((float) (mItems[i].mX - (w * 0.5f)) + mRootButtonXTranslation);
                int r = l + w;
                int t = Math.round((float) (mItems[i].mY - (h * 0.5f)) - mRootFabBottomMargin);
                int b = t + h;

                mItems[i].mView.layout(l, t, r, b);
            }
        }

        private void layoutRootButton() {
            if (mRoot == null) {
                throw new IllegalStateException("No root button");
            }
            int targetWidth = mRoot.getMeasuredWidth();
            int targetHeight = mRoot.getMeasuredHeight();

            mRootLayoutRect.left = Math.round(mRootButtonMidpointX - 0.5f * targetWidth)
                    + mRootButtonXTranslation;
            mRootLayoutRect.right = mRootLayoutRect.left + targetWidth;
            mRootLayoutRect.top = Math.round(mRootButtonMidpointY - 0.5f * targetHeight)
                    - mRootFabBottomMargin;
            mRootLayoutRect.bottom = mRootLayoutRect.top + targetHeight;
            mRoot.layout(mRootLayoutRect);
        }

        boolean rootHit(float x, float y) {
            // The root's hit centre is its calculated midpoint plus the same shift and margin used
            // in layoutRootButton. Squared distances are compared to avoid a square root.
            float distanceToRoot = (float) (Math.pow(x - mRootButtonMidpointX - mRootButtonXTranslation, 2.0)
                    + Math.pow(y - mRootButtonMidpointY + mRootFabBottomMargin, 2.0));
            // The hit radius is half the large-button diameter, not the root's measured size, so a
            // small root still answers to the large circle.
            return distanceToRoot <= Math.pow(mFABRadius, 2.0);
        }

        View hitTestAction(float x, float y) {
            // Given the geometry of the layout, a hit test is trivial.
            View res = null;
            for (int i = 0; mItems != null && i < mItems.length; ++i) {
                float distance = (float) (Math.pow(x - mItems[i].mX - mRootButtonXTranslation, 2.0)
                        + Math.pow(y - mItems[i].mY + mRootFabBottomMargin, 2.0));
                // The first item within one button radius wins. Items never overlap in the
                // computed layouts, so at most one can match.
                if (distance <= Math.pow(mFABRadius, 2.0)) {
                    res = mItems[i].mView;
                    break;
                }
            }
            return res;
        }
    }

    /**
     * Inner class used to handle showing and hiding animations.
     * NOTE: Must not be static in order to access FanLayout members.
     */
    private class ShowHideAnimator implements ValueAnimator.AnimatorUpdateListener {
        float mOpenProgress = 0.0f;
        int mSetVisibility = -1;
        ValueAnimator mCurrentAnimation = null;
        LinearInterpolator mLinearInterpolator = new LinearInterpolator();
        int mSegmentCount;
        OvershootInterpolator mOvershootInterpolator = new OvershootInterpolator(2);
        @SuppressWarnings({"deprecation", "SpellCheckingInspection"})
        float mElevationBump =
                (getResources().getDimensionPixelSize(R.dimen.fab_pressed_elevation)
                        - getResources().getDimensionPixelSize(R.dimen.fab_default_elevation));

        /**
         * Convenience method for setting the current visibility of all child views based on the
         * animation progress.
         * NOTE: Only the INVISIBLE and VISIBLE states are used.
         *
         * @param force true to force update, false to only change if required.
         */
        void updateVisibility(boolean force) {
            // Children are INVISIBLE only at exactly zero progress. Any progress above zero shows
            // them.
            int desiredVisibility = (mOpenProgress <= 0.0f) ? View.INVISIBLE : View.VISIBLE;
            if (force || desiredVisibility != mSetVisibility) {
                int count = getChildCount() - 1; // Root should be first item in list, but exclude
                // With fewer than the minimum number of children, all of them are kept hidden
                // whatever the progress.
                if (count < MIN_NUMBER_OF_CHILD_FABS) {
                    desiredVisibility = View.INVISIBLE;
                }
                int numOfChildren = 0;
                for (int i = 0; i < getChildCount(); i++) {
                    if (!getChildAt(i).equals(mRoot)) {
                        // Determine whether the FAB child should be visible according to the
                        // number of available FABs (exclude root) -- if the count is 5 or under,
                        // we can draw it.
                        if (numOfChildren < MAX_NUMBER_OF_CHILD_FABS) {
                            getChildAt(i).setVisibility(desiredVisibility);
                        } else {
                            // Only the first five non-root children can ever be shown. Any beyond
                            // that stay INVISIBLE.
                            getChildAt(i).setVisibility(View.INVISIBLE);
                        }
                        ++numOfChildren;
                    }
                }
                // The initial -1 matches no visibility constant, so the first call always applies.
                mSetVisibility = desiredVisibility;
            }
        }

        boolean isClosed() {
            return mOpenProgress <= 0.0f;
        }

        boolean isFullyOpen() {
            return mOpenProgress >= 1.0f;
        }

        /**
         * NOTE: This call does not ensure that the layout is complete,
         * and if not, the animation may compute incorrect values.
         */
        void triggerShowActions() {
            Log.d("FAN", "Starting show");
            startAnimation(true, -1);
        }

        /**
         * NOTE: This call does not ensure that the layout is complete,
         * and if not, the animation may compute incorrect values.
         */
        void triggerHideActions() {
            Log.d("FAN", "Starting hide");
            startAnimation(false, -1);
        }

        void triggerSelectedActionHide(int idx) {
            startAnimation(false, idx);
        }

        private void setSelectAnimationOrder(int idx) {
            if (mItems != null) {
                for (int i = 0; i < mItems.length; ++i) {
                    // Normal order for non-matching.
                    mItems[i].mItemOrder = 0;
                    if (i == idx) {
                        // Single-animate special for matching.
                        mItems[i].mItemOrder = -1;
                    }
                }
                // With one segment, every non-selected item has order 0 and fades together in
                // segment 0.
                mSegmentCount = 1;
            }
        }

        private void setSelectionCascadingStyle(int idx) {
            // The selected item goes out first, then the items around it, one step further
            // away from the selection per segment.
            if (mItems != null) {
                int count = mItems.length;
                int numSegments = Math.max(idx + 1, count - idx);
                for (int dist = 0; dist < numSegments; ++dist) {
                    int top = idx + dist;
                    int bottom = idx - dist;

                    Item topItem;
                    Item bottomItem;
                    topItem = bottomItem = null;

                    if (top < count) {
                        topItem = mItems[top];
                    }

                    if (bottom >= 0) {
                        bottomItem = mItems[bottom];
                    }

                    // Complex animation case, but look on the bright side: only 5 items total.
                    if (topItem != null) {
                        topItem.mItemOrder = dist;
                    }

                    if (bottomItem != null) {
                        bottomItem.mItemOrder = dist;
                    }
                }
                mSegmentCount = numSegments;
            }
        }

        private void setStandardOrder() {
            if (mItems != null) {
                for (int i = 0; i < mItems.length; ++i) {
                    mItems[i].mItemOrder = i;
                }
                // In standard order, item i animates in segment i, so buttons appear one after
                // another in child order.
                mSegmentCount = mItems.length;
            }
        }

        void recalculateOrder() {
            // This runs on every layout pass and replaces any selection order set earlier.
            setStandardOrder();
        }

        private void startAnimation(boolean dirShow, int selection) {
            // When we start, we set intermediate values; some on the entire group,
            // some on the individual slices.
            // The prospect being that depending on the segmentCount,
            // a different animation is done.

            int duration;
            float target;
            if (dirShow) {
                // Duration is scaled by the distance left to travel, so reversing part way stays
                // at the same speed. With a 500 ms long-animation time, showing from 0.4 takes 300
                // ms.
                duration = Math.round((1.0f - mOpenProgress)
                        * getResources().getInteger(android.R.integer.config_longAnimTime));
                target = 1.0f;
            } else {
                duration = Math.round(mOpenProgress
                        * getResources().getInteger(android.R.integer.config_longAnimTime));
                target = 0.0f;
            }

            // If for some reason either we're not set to an animation or running an invalid animation
            // then don't perform it because it will be unpredictable
            if (duration >= 0 && mItems != null
                    && mItems.length >= MIN_NUMBER_OF_CHILD_FABS
                    && mItems.length <= MAX_NUMBER_OF_CHILD_FABS) {

                // We have an open time, which means we won't be done in this call.
                // We prepare our temp variables for an additional update.
                if (!dirShow && selection >= 0) {
                    // From the start, we're executing the special select animation which makes
                    // one of the buttons the animation point, and the rest just hide.
                    setSelectAnimationOrder(selection);

                    // Make the click a little bit in the future.
                    FloatingActionButton fab = (FloatingActionButton) mItems[selection].mView;

                    // A certain percentage of the way into the animation, we force a click
                    // on the button so it goes out.
                    int delay = Math.round(duration * 0.4f);
                    fab.postDelayed(new DelayedClick(fab), delay);

                } else {
                    setStandardOrder();
                }

                ValueAnimator va = ValueAnimator.ofFloat(mOpenProgress, target)
                        .setDuration(duration);
                va.addUpdateListener(this);
                va.setInterpolator(mLinearInterpolator);
                // The running animation is cancelled before the new one starts. The new one begins
                // from the current mOpenProgress, so direction changes continue smoothly.
                if (mCurrentAnimation != null) {
                    mCurrentAnimation.cancel();
                }
                mCurrentAnimation = va;
                va.start();

                if (mListener != null) {
                    if (dirShow) {
                        mListener.onFanOpening();
                    } else {
                        mListener.onFanClosing();
                    }
                }
            }
        }

        float getBackgroundFadeFactor() {
            // By fading really quickly, we let the buttons shine a bit brighter
            // and all empty corners of the fan to have good contrast.
            return Math.min(mOpenProgress / 0.5f, 1.0f);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // We're not ready to animate?
            if (mItems == null || !mLayout.isValid()) {
                return;
            }

            // Store the current progress and update the visibility accordingly.
            mOpenProgress = (Float) animation.getAnimatedValue();
            updateVisibility(false);

            // It's complicated.
            float secLength = 1.0f + ((mSegmentCount - 1) * 0.5f);

            // Each segment starts half a section after the previous one, so the sections overlap.
            // For example, with 3 segments each section occupies 50% of the total runtime.
            float fullSecLength = 1.0f / secLength;

            // Animate every item to the scale that is proper for them
            float fanProgress = Math.min(Math.max(0, mOpenProgress - 0.4f)
                    / (1.0f - 0.4f), 1.0f);
            for (int i = 0; i < mSegmentCount; ++i) {
                float progStart = i * fullSecLength * 0.5f;
                // This is the local progress of segment i, clamped to [0, 1]. With 5 segments at
                // fanProgress 0.5, segment 1 (start 1/6) is at (0.5 - 1/6) * 3 = 1.0 and segment 3
                // (start 3/6) is still at 0.
                float thisProg = Math.min(1.0f, Math.max(0.0f, fanProgress - progStart)
                        / fullSecLength);

                // Pipe it through the overshoot animation
                float overShootProg = mOvershootInterpolator.getInterpolation(thisProg);

                // The overshoot interpolator passes 1.0 before settling, so the scale briefly
                // rises above 1.0 on its way from 0.7 to 1.0.
                float scale = 0.7f + 0.3f * overShootProg;
                float elevation = mElevationBump * (1.0f - overShootProg);

                // And perform a drop-in animation from the actual layout position.
                for (int k = 0; k < mItems.length; ++k) {
                    // An item is animated only in the segment whose index equals its mItemOrder.
                    // Order -1 marks the selected item, which is never faded and is only enlarged
                    // in the branch below.
                    if (mItems[k].mItemOrder == i) {
                        mItems[k].mView.setAlpha(thisProg);
                        mItems[k].mView.setScaleX(scale);
                        mItems[k].mView.setScaleY(scale);
                        mItems[k].mView.setElevation(elevation);
                    } else if (mItems[k].mItemOrder < 0) {
                        // Slightly enlarge the selected item while the fan closes.
                        float factor = Math.min((1.0f - mOpenProgress) / 0.3f, 1.0f);
                        factor = 1.0f + (0.05f * factor);
                        mItems[k].mView.setScaleX(factor);
                        mItems[k].mView.setScaleY(factor);
                    }
                }
            }

            // Deal with the root separately here
            float rootProgress = Math.min(mOpenProgress / 0.7f, 1.0f);
            mRoot.setCloseState(rootProgress);
            invalidate();

            if (mListener != null) {
                mListener.onOpenProgressChanged(mOpenProgress);
            }
        }
    }

    /**
     * Helper class that will force a click on a certain FAB after some time.
     * <p/>
     * Instances of this class should be associated with a call to postDelayed on the correct
     * FAB.
     */
    private class DelayedClick implements Runnable {
        FloatingActionButton mFab;

        DelayedClick(FloatingActionButton fab) {
            mFab = fab;
        }

        @Override
        public void run() {
            if (mFab != null) {
                // The click is delivered straight to the button rather than through a touch event.
                mFab.internalSignalClicked();
            }
        }
    }
}
