package com.garrobex.widget.uihints;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * The HintLayout class enhances the FrameLayout by adding the Callout to the layout.
 * It's usually used as a root layout which is set as the content layout. It can be
 * used programmatically or in a layout xml file
 * (<code>com.garrobex.widget.uihints.HintLayout</code>).
 */
public class HintLayout extends FrameLayout implements View.OnKeyListener {

    private Callout mVisibleCallout = null;
    private Overlay mVisibleOverlay = null;
    private Layouter mLayouter = null;

    private int mWidth;
    private int mHeight;

    /**
     * Watches the callout view. Once that view is no longer VISIBLE, the listener unregisters
     * itself and removes the callout from the layout.
     */
    private class Layouter implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            if (mVisibleCallout != null) {
                HintTextView cv = mVisibleCallout.getCalloutView(getContext());
                if (cv.getVisibility() != View.VISIBLE) {
                    // Unregistering comes before removal, so the listener stops firing for a view
                    // that is leaving the layout.
                    cv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    removeVisibleCallout();
                }
            }
        }
    }

    /**
     * Builder class for building and configuring HintLayout
     */
    public static class Builder {
        private final HintLayout mLayout;

        /**
         * Builder constructor
         * @param context context used to create the layout
         */
        public Builder(Context context) {
            // The layout starts with the default display size set by init. withWidth and
            // withHeight override that size.
            mLayout = new HintLayout(context) ;
        }

        /**
         * Set the layout width
         * @param width width of layout in pixels
         * @return the calling Builder
         */
        public Builder withWidth(int width) {
            mLayout.mWidth = width;
            return this;
        }

        /**
         * Set the layout height
         * @param height height of layout in pixels
         * @return the calling Builder
         */
        public Builder withHeight(int height) {
            mLayout.mHeight = height;
            return this;
        }

        /**
         * Build the HintLayout object.
         * The object can be used to initialize the layout, or in more complex scenarios it can be
         * added to the content View (which must be a FrameLayout or extended).
         *
         * @return the built HintLayout
         */
        public HintLayout build() {
            return mLayout;
        }
    }

    /**
     * HintLayout constructor from code
     *
     * @param context the application's context
     */
    public HintLayout(Context context) {
        super(context);
        init(context);
    }

    /**
     * HintLayout constructor from layout xml.
     *
     * @param context the application's context
     * @param attrs   the view's attributes in xml
     */
    public HintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * HintLayout constructor
     *
     * @param context  the application's context
     * @param attrs    the view's attributes in xml
     * @param defStyle the view's default style
     */
    public HintLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public HintLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // First measure the children before setting the container's size
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        // The measured size is always mWidth x mHeight, ignoring the specs from the parent.
        setMeasuredDimension(mWidth, mHeight);
    }

    private void init(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        mWidth = size.x;
        mHeight = size.y;
        mLayouter = new Layouter();

        // Let this layout draw itself
        setWillNotDraw(false);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The layout's screen y becomes the callout's decor offset. For example, a layout whose
        // top is at screen y 75 gives an offset of 75.
        int[] rc = new int[2];
        getLocationOnScreen(rc);
        if (mVisibleCallout != null) {
            mVisibleCallout.setDecorOffset(rc[1]);
        }
    }

    /**
     * Dismisses and removes the visible callout from this Hint Layout.
     */
    public void removeVisibleCallout() {
        if (mVisibleCallout != null) {
            mVisibleCallout.getCalloutView(getContext()).getViewTreeObserver().removeOnGlobalLayoutListener(mLayouter);
            removeView(mVisibleCallout.getCalloutView(getContext()));
            mVisibleCallout.dismiss();
            mVisibleCallout = null;
        }
    }

    /**
     * Dismisses and removes the visible overlay from this Hint Layout.
     */
    public void removeVisibleOverlay() {
        if (mVisibleOverlay != null) {
            OverlayView overlayView = mVisibleOverlay.getOverlayView();
            if (overlayView != null) {
                overlayView.dismiss();
                removeView(overlayView);
            }
            // The reference is dropped even when the overlay had no view.
            mVisibleOverlay = null;
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Any touch that reaches the layout removes the callout. Normal touch handling then
        // continues.
        removeVisibleCallout();
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        removeVisibleCallout();
        clearFocus();
        // Returning false leaves the key unconsumed, so default key handling still runs.
        return false;
    }

    /**
     * Displays a callout inside the layout. The callout may overlap the parent layout's boundaries.<br>
     * If the <code>callout</code> parameter is <code>null</code> any visible callout
     * in the layout will be removed.<br>
     * If a Callout with a null or zero length text is passed an IllegalStateException is thrown.
     *
     * @param callout the {@link Callout} to be displayed in the container
     */
    public void showCallout(Callout callout) {
        // At most one callout is shown. The previous one is removed first, even when the same
        // callout is passed again.
        removeVisibleCallout();
        if (callout == null) {
            mVisibleCallout = null;
        } else {
            // This check runs after the removal, so a rejected callout still leaves no callout
            // visible.
            if (callout.getText() == null || callout.getText().length() == 0) {
                throw new IllegalStateException("Callout text cannot be null or empty string.");
            }
            mVisibleCallout = callout;
            HintTextView calloutView = callout.getCalloutView(getContext());
            addView(calloutView);
            calloutView.show();
            // Lets the layout notice when the callout view stops being visible.
            calloutView.getViewTreeObserver().addOnGlobalLayoutListener(mLayouter);
            // Change focus to this so that keys can be redirected to the callout view
            // If this container didn't have focus KEY events would be sent to its parent
            // by the framework
            if (!hasFocus()) {
                setFocusable(true);
                requestFocus(); // Only after this the callout can receive key events
            }
            setOnKeyListener(this);
        }
    }

    /**
     * Displays a overlay inside the layout.<br>
     * If the <code>overlay</code> parameter is <code>null</code> any visible overlay
     * in the layout will be removed.<br>
     * If an Overlay with a null or zero length text or title is passed an IllegalStateException is thrown.
     *
     * @param overlay the {@link Overlay} to be displayed in the container
     */
    public void showOverlay(Overlay overlay) {
        // At most one overlay is shown. A rejected overlay still leaves the previous one removed.
        removeVisibleOverlay();
        if (overlay == null) {
            mVisibleOverlay = null;
        } else {
            if (overlay.getText() == null || overlay.getText().length() == 0) {
                throw new IllegalStateException("Overlay text cannot be null or empty string.");
            }
            if (overlay.getTitle() == null || overlay.getTitle().length() == 0) {
                throw new IllegalStateException("Overlay title cannot be null or empty string.");
            }
            mVisibleOverlay = overlay;
            OverlayView overlayView = overlay.getOverlayView();
            addView(overlayView);
            // Keeps the overlay above every other child, including a visible callout.
            overlayView.bringToFront();
            overlayView.show();
        }
    }

    /**
     * The method returns the callout that is currently visible.
     *
     * @return the visible instance of {@link Callout}
     */
    public Callout getVisibleCallout() {
        return mVisibleCallout;
    }

    /**
     * The method returns the overlay that is currently visible.
     *
     * @return the visible instance of {@link Overlay}
     */
    public Overlay getVisibleOverlay() {
        return mVisibleOverlay;
    }

        /**
         * Indication whether this HintLayout has a visible callout.
         *
         * @return true if there is a visible {@link Callout}, false otherwise.
         */
        public boolean hasVisibleCallout() {
            return mVisibleCallout != null;
        }

        /**
         * Indication whether this HintLayout has a visible overlay.
         *
         * @return true if there is a visible {@link Overlay}, false otherwise.
         */
        public boolean hasVisibleOverlay() {
            return mVisibleOverlay != null;
        }
    }
