/*
 * Runs an edge drawer as two overlay windows owned by the EdgeService: this view is the tab
 * window, and mContentContainer is a separate window holding the ContentView and its handle. A
 * touch-down on the tab expands this window to full screen. A mostly horizontal drag then goes
 * through slideDrawer, which turns the raw X into a 0..1 slide offset in setSlideOffset, and
 * updateTabVisuals and moveContent turn that offset into window sizes and translations. On
 * release, autoOpenCloseDrawer picks open or closed and moveDrawer animates there. A long press
 * instead locks the drawer and lets the tab be dragged vertically, with the position saved to
 * preferences. showEdge must add both windows before update or updateViewLayout has any effect,
 * and canShow gates whether the edge may appear at all.
 */
package com.garrobex.productivityedge;

import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.view.MotionEventCompat;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garrobex.productivityedge.content.intro.HintView;
import com.garrobex.productivityedge.content.widgets.WidgetsContent;
import com.garrobex.productivityedge.service.EdgeService;
import com.garrobex.productivityedge.telemetry.events.EdgeUseEvent;

import java.lang.reflect.Field;
import java.util.Date;

/**
 * Registers itself as the system UI visibility listener so that each change re-checks canShow and
 * either hides or re-shows the edge.
 */
public class MainView extends RelativeLayout implements View.OnSystemUiVisibilityChangeListener {

    /**
     * Vibration length in milliseconds for the long-press feedback.
     */
    private static final int HAPTIC_FEEDBACK_DURATION = 75;
    /**
     * Applied twice because the gesture detector stores its slop squared. For example, a squared
     * slop of 100 becomes 100 * 0.75 * 0.75 = 56.
     */
    private static final double TAP_SLOPPINESS_SCALER = 0.75;

    /**
     * On release, a drag that has reached at least half the content width opens the drawer.
     */
    private static float THRESHOLD_DRAWER_AUTO_OPEN = 0.5f;
    /**
     * Speed limit in the units autoOpenCloseDrawer receives, |deltaX| * 2 * 1000 / elapsed ms. For
     * example, 300 px in 500 ms gives 1200, which is above 1000 and counts as a fling.
     */
    private static float THRESHOLD_DRAWER_AUTO_DELTA = 1000.0f;
    /**
     * The offset has to move this far back from the gesture's maximum or minimum before
     * setSlideOffset flips the sliding direction. This keeps small jitter from toggling
     * mSlidingOpen and mSlidingClosed.
     */
    private static float THRESHOLD_DRAWER_REVERSE_DELTA = 0.05f;

    /**
     * setSlideOffset snaps offsets above ALMOST_OPEN to exactly 1 and offsets below ALMOST_CLOSED
     * to exactly 0, so the equality tests against OPEN and CLOSED can hold.
     */
    private static float THRESHOLD_DRAWER_OPEN = 1.0f;
    private static float THRESHOLD_DRAWER_ALMOST_OPEN = 0.975f;
    private static float THRESHOLD_DRAWER_CLOSED = 0.0f;
    private static float THRESHOLD_DRAWER_ALMOST_CLOSED = 0.025f;
    /**
     * Once the offset passes this value while opening, a widgets tab launches its activity.
     */
    private static float THRESHOLD_DRAWER_OPEN_THRESHOLD = 0.01f;

    /**
     * Animation targets overshoot past 1 and 0. Late frames then land beyond the snap bounds and
     * setSlideOffset clamps them to exactly 1 or 0.
     */
    private static float THRESHOLD_DRAWER_OPEN_ANIM = 1.05f;
    private static float THRESHOLD_DRAWER_CLOSE_ANIM = -0.05f;

    /**
     * Multiplier in the release-velocity formula, applied before comparing with
     * THRESHOLD_DRAWER_AUTO_DELTA.
     */
    private static double DRAWER_SPEED_SCALE_FACTOR = 2f;

    private static float THRESHOLD_HANDLE_MOVE = 0.2f;

    /**
     * Durations for a full swing of one offset unit; moveDrawer scales them by the distance left
     * to travel.
     */
    private static float TIME_MILLIS_DRAWER_OPEN_ANIM = 300f;
    private static float TIME_MILLIS_DRAWER_CLOSE_ANIM = 300f;
    private static double TIME_MILLIS_SECOND = 1000.0;

    /**
     * Delays in milliseconds passed to Utilities.runDelayed for reloading tabs and for showing the
     * intro.
     */
    private static int DELAY_LOAD_ALL_TABS_START_MILLIS = 50;
    private static int DELAY_SHOW_INTRO_START_MILLIS = 50;

    /**
     * Owning service; supplies preferences, the window manager, hideEdge and the edge permission
     * check.
     */
    private EdgeService mService;
    /**
     * Most recently created hint. showHint and showHintAtPosition replace it each time they are
     * called.
     */
    private HintView mHintView;

    private int mGravity; // Tab gravity (left or right)
    private WindowManager.LayoutParams mWmParams; // Parameters for Tab container
    private WindowManager.LayoutParams mContentParams; // Parameters for Content container

    /**
     * Root of the second overlay window, inflated from edge_content. It holds mContent and
     * mContentHandle, and its WindowManager.LayoutParams are stored on it and read back wherever
     * they are changed.
     */
    private ViewGroup mContentContainer;
    /**
     * Handle view inside the content window. Its X translation slides it in and out, and its Y
     * translation places it at the tab height whenever the content window is full height.
     */
    private View mContentHandle;
    /**
     * Kept in a field so that showHandle and hideHandle can attach it again after their
     * animations.
     */
    private View.OnTouchListener mContentHandleTouchListener = null;
    private ContentView mContent;

    /**
     * When set, the handle stays visible at half alpha over a fully open drawer instead of being
     * hidden.
     */
    private boolean mRevealTab = false;

    // Drawer related values
    private boolean mExpanded = false;

    /**
     * Set only if overlay permission was already granted when the view was built.
     */
    private boolean mInitCompleted = false;

    /**
     * Whether the edge is shown. isEdgeVisible recomputes it from the window width and the drawer
     * state, and moveDrawer animates only while it is true.
     */
    private boolean mVisible = false;
    /**
     * Whether this view and the content container are attached to the window manager. update and
     * the updateViewLayout calls are skipped until the matching flag is set.
     */
    private boolean mAddedWindow = false;
    private boolean mAddedContentWindow = false;

    /**
     * Handle size and vertical position in pixels. mHandleY is measured from below the status bar
     * padding, and mHandleYConfig keeps the configured value so it can be restored after the
     * keyboard avoidance moves the tab.
     */
    private float mHandleWidth;
    private float mHandleHeight;
    private int mHandleY;
    private int mHandleYConfig;

    /**
     * Raw screen coordinates of the touch-down and of the latest move on the tab window.
     */
    private int mStartX, mStartY;
    private int mLastX, mLastY;

    /**
     * While locked, moves on the tab do not start a slide and moves on the handle do not slide the
     * drawer.
     */
    private boolean mLocked = false;
    /**
     * True while a long press is dragging the tab vertically. moveContent then shifts the content
     * window by mLiftOffset, and updateTabVisuals keeps the handle at its window origin.
     */
    private boolean mMoving = false;
    /**
     * True once the current gesture has been accepted as a horizontal drawer slide.
     */
    private boolean mSliding = false;

    /**
     * mOpen means fully open. mSlidingOpen and mSlidingClosed give the direction of a partial
     * slide, and setSlideOffset keeps all three in step with mSlideOffset.
     */
    private boolean mOpen = false;
    private boolean mSlidingOpen = false;
    private boolean mSlidingClosed = false;
    private boolean mIsOpen = false;
    /**
     * mPreventLongPressAction stops the long-press handler once a drag has gone too far.
     * mIsLongPressActive routes later moves to vertical tab dragging.
     */
    private boolean mPreventLongPressAction = false;
    private boolean mIsLongPressActive = false;
    /**
     * mVKBOpen records that the tab was moved out of the keyboard's way. The check runs only when
     * mVKBCheckEnabled is set.
     */
    private boolean mVKBOpen = false;
    private boolean mVKBCheckEnabled = false;
    /**
     * Time of the touch-down, used in the release-velocity formula.
     */
    private long mStartMillis;
    /**
     * The offset before the latest change in setSlideOffset; comparing against it gives the slide
     * direction.
     */
    private float mLastSlideOffset = 0.0f;

    /**
     * Set while a drawer or handle animation runs and cleared when it finishes or when the edge is
     * shown again.
     */
    private boolean mNoSlideUpdates = false;
    /**
     * At most one drawer animation and one handle animation run at a time. Each is cancelled
     * before a new one is started.
     */
    private ValueAnimator mDrawerAnimation = null;
    private ValueAnimator mHandleAnimation = null;
    /**
     * Start and end translations of the current handle animation. The update listener compares
     * each frame with mMoveEndOffset to find the final frame.
     */
    private float mMoveStartOffset;
    private float mMoveEndOffset;
    /**
     * Fraction of the content width revealed: 0 is closed, 1 is fully open.
     */
    private float mSlideOffset = 0.0f;

    /**
     * mSlideX is mContentWidth * mSlideOffset in pixels, and mSlideDP is the same value in dp.
     */
    private int mSlideMaxDelta = 0;
    private int mSlideX;
    private int mSlideDP;

    /**
     * Ranges 0..1. Handle and content alpha are 1 - transparency.
     */
    private float mTransparency = 0f;

    /**
     * Extra width of the contracted tab window, and the content window's x offset while the tab is
     * being moved. Its square is the drag distance that starts a slide.
     */
    private int mLiftOffset;
    /**
     * Squared pixel distance compared with the squared drag distance, which avoids a square root.
     * A lift offset of 20 px gives 400.
     */
    private int mLongPressTarget;

    private GestureDetector.OnGestureListener mGestureListener;
    private GestureDetector mGestureDetector;

    /**
     * Squared touch slop read from the gesture detector. It stays 0 if the reflective read fails.
     */
    private int mMinSlideOffset;

    /**
     * Status bar padding added to mHandleY when placing the tab and handle.
     */
    private int mStatusBarHeight;

    /**
     * mSlideDP from the previous updateTabVisuals run.
     */
    private int mLastSlideDP = -10000;

    /**
     * Runs once, the next time the drawer reaches closed, and is then cleared.
     */
    private Runnable mCloseCallback;

    /**
     * -1 until the first global layout while expanded stores the full-screen width here.
     */
    private float mContentWidth = -1.0f;

    /**
     * Largest and smallest offsets reached in the current slide. They are reset whenever the
     * drawer reaches open or closed, and are used to detect a reversal.
     */
    private float mMaxSliderOffset;
    private float mMinSliderOffset;

    /**
     * Last flags passed to onSystemUiVisibilityChange.
     */
    private int mSystemUiVisibility;

    /**
     * Builds the tab window params, the gesture detector and the content window, then installs a
     * layout listener and expands. Expanding first gives a full-screen layout from which
     * mContentWidth is measured, and the listener then contracts the window to tab size.
     */
    public MainView(EdgeService context) {
        super(context);

        mService = context;

        mLiftOffset = (int) getResources().getDimension(R.dimen.edge_tab_lift_offset);
        mStatusBarHeight = (int) getResources().getDimension(R.dimen.status_bar_padding);
        // Any TabAffinity other than Left gives right gravity.
        mGravity = (mService.getPreferences().getTabAffinity() == TabAffinity.Left) ? Gravity.LEFT : Gravity.RIGHT;

        // Both variants are full-screen system alert windows that do not take key focus and let
        // touches outside their bounds pass to the windows behind. Only the keyboard-check variant
        // adds FLAG_ALT_FOCUSABLE_IM.
        if(mVKBCheckEnabled) {
            mWmParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                    PixelFormat.TRANSPARENT);
        } else {
            mWmParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSPARENT);
        }
        mWmParams.dimAmount = 0.0f;
        mWmParams.x = 0;
        mWmParams.y = 0;
        // Anchors the tab window at the top of the chosen screen edge; contractWindow later moves
        // it down by setting y.
        mWmParams.gravity = Gravity.TOP | mGravity;

        Utilities.supressMoveAnimations(mWmParams);

        // A long press starts tab repositioning, but only if no drag has cancelled it and no
        // drawer or hint is showing. Because the drawer is closed at offset 0, closeDrawer runs
        // the callback at once, and that callback calls enableMoving.
        mGestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(final MotionEvent event) {
                if (!mPreventLongPressAction && !isDrawerVisible() && !isHintVisible()) {
                    mSliding = false;
                    mCloseCallback = new Runnable() {
                        @Override
                        public void run() {
                            // Takes the Y from the long-press event as the base for the first
                            // moveHandle delta.
                            mLastY = (int) event.getRawY();

                            enableMoving();
                        }
                    };
                    closeDrawer(true);

                    // Locks the drawer so the drag that follows moves the tab instead of sliding
                    // the drawer.
                    lockDrawer();
                    mIsLongPressActive = true;

                    Vibrator v = (Vibrator)mService.getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(HAPTIC_FEEDBACK_DURATION);
                }
            }
        };

        mGestureDetector = new GestureDetector(getContext(), mGestureListener);

        // Tighten the gesture detector's touch slop via reflection
        try {
            // The detector stores the slop squared. The original value is kept in mMinSlideOffset
            // before the field is shrunk. If the field is missing or cannot be accessed, the
            // exception is ignored and the default slop stays.
            Field f = mGestureDetector.getClass().getDeclaredField("mTouchSlopSquare");
            f.setAccessible(true);
            Integer touchSlopSquare = (Integer)f.get(mGestureDetector);
            mMinSlideOffset = touchSlopSquare;
            f.set(mGestureDetector, (int)(touchSlopSquare *TAP_SLOPPINESS_SCALER *TAP_SLOPPINESS_SCALER));
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }

        // mHandleHeight is set later from preferences by setHandleHeight.
        mHandleWidth = getResources().getDimension(R.dimen.edge_handle_width);
        // Squared so it can be compared directly with a squared drag distance.
        mLongPressTarget = mLiftOffset * mLiftOffset;

        // At this point mContentWidth is still -1. createContentViews sets the content window's
        // width to 0, so the unmeasured value does not reach the screen.
        createContentViews();

        // mInitCompleted remains false when overlay permission is missing at construction.
        if (canDrawOverlay()) {
            mInitCompleted = true;
        }

        // Measure the content width once expanded, and keep the edge hidden while it may not be shown
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Runs once: the -1 check stops it after the first measurement. The contraction is
                // posted so the window resize happens after the current layout pass, and it is
                // skipped if the window is no longer expanded.
                if (mExpanded && (getWidth() > 0) && (getHeight() > 0) && (mContentWidth == -1.0f)) {
                    mContentWidth = getWidth();

                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (mExpanded) {
                                contractWindow();
                            }
                        }
                    });
                }

                // Hide ourselves if the edge may not be shown right now
                if(!canShow(true)) {
                    // Checked on every global layout, so a permission or lock-task change hides
                    // the edge at the next layout.
                    mService.hideEdge();
                }

                if(mVKBCheckEnabled) {
                    // Detect virtual keyboard and move tabs out of its way
                    Rect viewRect = new Rect();
                    // When a keyboard is shown, the bottom of the visible frame is the keyboard's
                    // top edge.
                    getWindowVisibleDisplayFrame(viewRect);
                    final int viewHeight = getResources().getDisplayMetrics().heightPixels;
                    final int keypadTop = viewRect.bottom;

                    int handleY = mHandleY;

                    // A visible frame shorter than the screen is taken to mean the keyboard
                    // opened. If the tab's bottom edge would fall below the keyboard, the tab is
                    // raised to two handle heights above it: keypadTop 1200 with handle height 100
                    // gives 1000, clamped to 0 at most.
                    if (!mVKBOpen && (viewRect.bottom != viewHeight)) {
                        if((int)mHandleHeight + mHandleY + mStatusBarHeight > keypadTop) {
                            handleY = keypadTop - (int) mHandleHeight * 2;
                            mVKBOpen = true;
                        }

                        if(handleY < 0) {
                            handleY = 0;
                        }
                    } else if(mVKBOpen && (viewRect.bottom == viewHeight)) {
                        handleY = mHandleYConfig;
                        mVKBOpen = false;
                    }

                    // Redraws only when the position actually changed. The work is posted so it
                    // runs outside the layout callback, and the contraction uses the new mHandleY.
                    if(handleY != mHandleY) {
                        mHandleY = handleY;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                updateTabVisuals();
                                if(mAddedContentWindow) {
                                    mContent.updateTabPositions();
                                }

                                if(!isDrawerOpen()) {
                                    contractWindow();
                                }
                            }
                        });
                    }
                }
            }
        });

        // Start expanded on initialization
        expandWindow(false);
    }

    /**
     * Inflates the content window and its handle, wires the handle's drag behaviour, and builds
     * the content window params. Content sits toward the screen edge and the handle toward the
     * inside: right of the content for left gravity, left of it for right gravity.
     * updateTabVisuals casts the handle's params to FrameLayout.LayoutParams, which these addView
     * calls provide.
     */
    public void createContentViews() {
        mContentContainer = (ViewGroup) inflate(mService, R.layout.edge_content, null);
        // Removes animation and layout transitions so window and view changes take effect at once.
        mContentContainer.clearAnimation();
        mContentContainer.setLayoutTransition(null);

        mContentHandle = inflate(mService, R.layout.handle, null);
        mContentHandle.setFocusable(false);
        mContentHandle.setAlpha(getHandleAlpha());

        mContentHandle.setVisibility(VISIBLE);

        // Dragging the handle slides the drawer, releasing it snaps the drawer open or closed
        mContentHandleTouchListener = new View.OnTouchListener() {
            // These shadow the outer fields, so a gesture on the handle keeps its own start point
            // and start time, separate from the tab window's.
            private long mStartMillis;
            private int mStartX;
            private int mStartY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = MotionEventCompat.getActionMasked(event);
                boolean handled = false;

                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        mStartX = (int) event.getRawX();
                        mStartY = (int) event.getRawY();

                        mStartMillis = new Date().getTime();

                        handled = true;
                    }
                    break;

                    // On release the drawer is unlocked, and if a widgets tab is active after the
                    // intro, closing the drawer will also close the widgets activity. The drawer
                    // then snaps open or closed based on the horizontal speed.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        int newX = (int) event.getRawX();
                        int newY = (int) event.getRawY();

                        int deltaX = newX - mStartX;
                        int deltaY = newY - mStartY;

                        int delta = ((newX - mStartX) * (newX - mStartX)) + ((newY - mStartY) * (newY - mStartY));

                        if (isDrawerLocked()) {
                            unlockDrawer();
                        }

                        if (getContentView().getTabView().isIntroComplete() && getContentView().getTabView().isWidgetsTabActive()) {
                            mService.getMainView().setCloseCallback(new CloseWidgetsCallback());
                        }

                        long endMillis = new Date().getTime();
                        // For example, 150 px in 200 ms gives 150 * 2 * 1000 / 200 = 1500, which
                        // is a fling. If the times are equal, the double division gives Infinity
                        // and the int cast yields Integer.MAX_VALUE.
                        autoOpenCloseDrawer((int) (Math.abs(deltaX) * DRAWER_SPEED_SCALE_FACTOR * TIME_MILLIS_SECOND / (endMillis - mStartMillis)));

                        handled = true;
                    }
                    break;

                    case MotionEvent.ACTION_MOVE: {
                        int newX = (int) event.getRawX();
                        int newY = (int) event.getRawY();

                        int deltaX = newX - mStartX;
                        int deltaY = newY - mStartY;

                        int delta = ((newX - mStartX) * (newX - mStartX)) + ((newY - mStartY) * (newY - mStartY));

                        if (!isDrawerLocked()) {
                            // Passes the raw screen X; slideDrawer converts it to an offset
                            // relative to the drawer's edge.
                            slideDrawer(newX);
                        }

                        handled = true;
                    }
                    break;

                    default:
                        break;
                }

                return handled;
            }
        };

        mContentHandle.setOnTouchListener(mContentHandleTouchListener);
        mContent = new ContentView(mService);

        // Before layout, getWidth and getHeight of the handle return 0. updateTabVisuals later
        // sets the handle's real size on these params.
        if (mGravity == Gravity.LEFT) {
            mContentContainer.addView(mContent);
            mContentContainer.addView(mContentHandle, new FrameLayout.LayoutParams(
                    mContentHandle.getWidth(), mContentHandle.getHeight(),
                    Gravity.TOP | Gravity.RIGHT));
        } else {
            mContentContainer.addView(mContentHandle, new FrameLayout.LayoutParams(
                    mContentHandle.getWidth(), mContentHandle.getHeight(),
                    Gravity.TOP | Gravity.LEFT));
            mContentContainer.addView(mContent);
        }

        // FLAG_LAYOUT_NO_LIMITS lets the window be placed off screen, which hideHandle and
        // moveContent use when they set x to -2 * width.
        mContentParams = new WindowManager.LayoutParams(
                (int)(mContentWidth + mHandleWidth),
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        Utilities.supressMoveAnimations(mContentParams);

        if (mGravity == Gravity.LEFT) {
            mContentParams.gravity = Gravity.TOP | Gravity.LEFT;
        } else {
            mContentParams.gravity = Gravity.TOP | Gravity.RIGHT;
        }
        // The content window starts at zero width, so nothing from it shows until addContentView
        // or moveContent sizes it.
        mContentParams.x = 0;
        mContentParams.width = 0;

        // The params are stored on the container so later code can read them back with
        // getLayoutParams and cast them.
        mContentContainer.setLayoutParams(mContentParams);
    }

    public ContentView getContentView() {
        return mContent;
    }

    /**
     * Returns -1 until the first expanded layout has been measured.
     */
    public float getContentWidth() {
        return mContentWidth;
    }

    /**
     * Called from showEdge before this view is added. The handle starts one handle width out of
     * view, so showHandle, which animates only when the X translation is non-zero, slides it in.
     * The window starts one handle wide with height 0.
     */
    public void addContentView() {
        if(!mAddedWindow) {
            mContentHandle.setTranslationX(-mHandleWidth);

            WindowManager.LayoutParams contentLP = (WindowManager.LayoutParams) mContentContainer.getLayoutParams();
            contentLP.x = 0;
            contentLP.width = (int) mHandleWidth;
            contentLP.height = 0;

            Utilities.supressMoveAnimations(contentLP);
            mService.getWindowManager().addView(mContentContainer, contentLP);
            mAddedContentWindow = true;
        }
    }

    /**
     * Hides the content window without detaching it, so showEdge can make it visible again.
     */
    public void hideViews() {
        if(mAddedContentWindow) {
            mContentContainer.setVisibility(GONE);
        }
    }

    /**
     * Detaches the content window and clears its flag. A later showEdge re-adds it with its stored
     * params.
     */
    public void removeViews() {
        if(mAddedContentWindow) {
            if (mService.getWindowManager() != null) {
                mService.getWindowManager().removeView(mContentContainer);
            }
            mAddedContentWindow = false;
        }
    }

    /**
     * Makes the tab window full screen so a drag can follow the finger anywhere. needFocus true
     * clears FLAG_NOT_FOCUSABLE, which lets the window take focus. Nothing happens when already
     * expanded, and with no preferences the edge is hidden instead.
     */
    private void expandWindow(boolean needFocus) {
        if(mService.getPreferences() == null) {
            mService.hideEdge();
        } else {
            if (!mExpanded) {
                mWmParams.y = 0;
                mWmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                mWmParams.height = WindowManager.LayoutParams.MATCH_PARENT;

                if (needFocus) {
                    mWmParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                } else {
                    mWmParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                }

                update();
                // Unlocks so the drag that follows a touch-down can slide the drawer.
                unlockDrawer();

                mExpanded = true;
            }
        }
    }

    /**
     * Shrinks the tab window back to the tab at its current height: handle width plus lift offset
     * wide, handle height tall (30 + 20 gives 50 px wide). While the keyboard has moved the tab,
     * it becomes a full-height strip one handle wide. With the drawer open it shrinks to 0 x 0,
     * since the content window then takes the touches.
     */
    private void contractWindow() {
        if(mService.getPreferences() == null) {
            mService.hideEdge();
        } else {
            mWmParams.y = mStatusBarHeight + mHandleY;

            if (!isDrawerOpen()) {
                mWmParams.width = (int) mHandleWidth + mLiftOffset;
                mWmParams.height = (int) mHandleHeight;

                if (mVKBOpen) {
                    mWmParams.width = (int) mHandleWidth;
                    mWmParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                }
            } else {
                mWmParams.width = 0;
                mWmParams.height = 0;
            }

            // A contracted window never takes focus.
            mWmParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

            update();

            if (mExpanded) {
                mExpanded = false;
            }

            // Locks when neither open nor sliding. The next slide needs an unlock from
            // expandWindow on touch-down or from a handle release.
            if (!isDrawerVisible()) {
                lockDrawer();
            }
        }
    }

    /**
     * Pushes mWmParams to the window manager, but only after this view has been added. Failures
     * are logged and not rethrown. The visibility listener is registered again after each update.
     */
    private void update() {
        if (mAddedWindow) {
            try {
                if (mService.getWindowManager() != null) {
                    mService.getWindowManager().updateViewLayout(this, mWmParams);

                    setOnSystemUiVisibilityChangeListener(this);
                }
            } catch (Exception x) {
                Utilities.log("Failed to update edge overlay.", x);
            }
        }
    }

    /**
     * Result of the last service query, reused when canShowEdge is called with false.
     */
    private boolean mCanShowEdge;

    /**
     * Touch paths pass false and read the cached value; layout and visibility callbacks pass true
     * to refresh it.
     */
    private boolean canShowEdge(boolean checkService) {
        if (checkService) {
            mCanShowEdge = mService.canShowEdge();
        }

        return mCanShowEdge;
    }

    /**
     * Always true while the drawer is open or sliding, so an open drawer is never hidden by these
     * checks. Otherwise the service must allow the edge, and the device must not be in lock task
     * mode.
     */
    public boolean canShow(boolean checkService) {
        boolean result = true;

        if (!isDrawerVisible()) {
            if ((canShowEdge(checkService) != true)) {
                result = false;
            } else {
                ActivityManager activityManager = (ActivityManager)mService.getSystemService(Context.ACTIVITY_SERVICE);
                int state = activityManager.getLockTaskModeState();
                if (state != ActivityManager.LOCK_TASK_MODE_NONE) {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Stores the flags for getGlobalSystemUiVisibility, then refreshes the service check to decide
     * between hiding and showing.
     */
    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        mSystemUiVisibility = visibility;

        // Hide or show the edge depending on whether it may be shown right now
        if(!canShow(true)) {
            mService.hideEdge();
        } else {
            showEdge();
        }
    }

    public int getGlobalSystemUiVisibility() {
        return mSystemUiVisibility;
    }

    /**
     * The first call adds the content window and then this view, and reads the handle height from
     * preferences in dp. Later calls re-add the content window if removeViews detached it. The
     * handle is put out of view so showHandle slides it in and then reloads all tabs. If the edge
     * is already visible, only mNoSlideUpdates is cleared.
     */
    public void showEdge() {
        if (!isEdgeVisible()) {
            setContentDescription(mService.getString(R.string.app_name));

            try {
                // Tab-sized when contracted, full width when expanded, matching contractWindow and
                // expandWindow.
                mWmParams.width = (mExpanded ? WindowManager.LayoutParams.MATCH_PARENT : (int) mHandleWidth + mLiftOffset);
                mWmParams.y = (mExpanded ? 0 : mStatusBarHeight + mHandleY);
                mWmParams.alpha = 1f;

                if(!mAddedWindow) {
                    addContentView();

                    mService.getWindowManager().addView(this, mWmParams);
                    setHandleHeight(mService.getPreferences().getHandleHeight());

                    mAddedWindow = true;
                } else {
                    if (!mAddedContentWindow) {
                        WindowManager.LayoutParams contentLP = (WindowManager.LayoutParams) mContentContainer.getLayoutParams();
                        mService.getWindowManager().addView(mContentContainer, contentLP);
                        mAddedContentWindow = true;
                    }

                    mContentHandle.setTranslationX(-mHandleWidth);

                    mContentContainer.setVisibility(VISIBLE);
                    setHandleHeight(mService.getPreferences().getHandleHeight());
                }

                update();

                mContentHandle.setVisibility(VISIBLE);

                if (!isDrawerVisible()) {
                    showHandle(true);
                }

                // Marked visible only if every add and update above succeeded; an exception leaves
                // mVisible unchanged.
                mVisible = true;
            } catch (Exception x) {
                Utilities.log("Failed to add edge overlay.", x);
            }
        } else {
            synchronized (this) {
                mNoSlideUpdates = false;
            }
        }

        setOnSystemUiVisibilityChangeListener(this);
    }

    /**
     * Does nothing to the handle while the drawer is fully open. Otherwise it slides the handle
     * out with hideHandle(true), which also hides the content window. If the edge was visible, the
     * tab window is also set to zero width and zero alpha. The canShow(true) call refreshes the
     * cached permission result for later touch checks.
     */
    public void hideEdgeHandle() {
        hideHints();

        canShow(true);

        if (!isDrawerOpen()) {
            if(mVisible) {
                try {
                    hideHandle(true);

                    mWmParams.width = 0;
                    mWmParams.alpha = 0f;

                    update();

                    mVisible = false;
                } catch (Exception x) {
                    Utilities.log("Failed to remove edge overlay.", x);
                }
            } else {
                synchronized (this) {
                    mNoSlideUpdates = false;
                }
                hideHandle(true);
            }
        }
    }

    /**
     * A zero-width tab window means hidden, and an open or sliding drawer means visible. In any
     * other state the stored flag is returned unchanged.
     */
    public boolean isEdgeVisible() {
        if (!isDrawerVisible()) {
            if (mWmParams.width == 0) {
                mVisible = false;
            }
        } else {
            mVisible = true;
        }
        return mVisible;
    }

    public boolean isWindowAdded() {
        return mAddedWindow;
    }

    public void hideHints() {
        if (mHintView != null) {
            mHintView.hide();
        }
    }

    private boolean isHintVisible() {
        return (mHintView != null && mHintView.isCalloutVisible());
    }

    /**
     * Creates a new hint each time, and shows the callout only when preferences are available.
     */
    private void showHint(String hint) {
        mHintView = new HintView(mService);
        if (mService.getPreferences() != null) {
            mHintView.showCallout(hint);
        }
    }

    public void stopListening() {
        setOnSystemUiVisibilityChangeListener(null);
    }

    /**
     * Reflects the system overlay permission that TYPE_SYSTEM_ALERT windows need.
     */
    public boolean canDrawOverlay() {
        return Settings.canDrawOverlays(mService.getApplicationContext());
    }

    public boolean isInitCompleted() {
        return mInitCompleted;
    }

    public int getHandleHeight() {
        return (int) mHandleHeight;
    }

    /**
     * Takes the height in dp, converts it to pixels, and redraws.
     */
    public void setHandleHeight(int height) {
        mHandleHeight = Utilities.dpToPx(height);
        updateTabVisuals();
    }

    public float getHandleAlpha() {
        return 1f - mTransparency;
    }

    private float getContentAlpha() {
        return 1f - mTransparency;
    }

    /**
     * Higher transparency lowers both the handle alpha and the content background alpha.
     */
    public void setHandleTransparency(float transparency) {
        mTransparency = transparency;
        mContentHandle.setAlpha(getHandleAlpha());

        updateTabVisuals();
    }

    /**
     * Takes the offset in dp and clamps it so the tab stays on screen. With a 1920 px screen, a
     * 200 px handle and 60 px status padding, the largest allowed value is 1660. mHandleYConfig
     * keeps the unclamped pixel value.
     */
    public void setHandleVerticalOffset(int offset) {
        mHandleYConfig = Utilities.dpToPx(offset);
        mHandleY = mHandleYConfig;
        if(mHandleY < 0) {
            mHandleY = 0;
        }

        if((mHandleY + (int) mHandleHeight + mStatusBarHeight) > (getResources().getDisplayMetrics().heightPixels)) {
            mHandleY = getResources().getDisplayMetrics().heightPixels - (int) mHandleHeight - mStatusBarHeight;
        }

        updateTabVisuals();

        if(mAddedContentWindow) {
            mContent.updateTabPositions();
        }
    }

    public TabAffinity getTabAffinity() {
        return mGravity == Gravity.RIGHT ? TabAffinity.Right : TabAffinity.Left;
    }

    /**
     * Rebuilds the content container with content on the new edge side and the handle on the inner
     * side, then repositions both windows and redraws. Before measurement the content width is -1,
     * which as a layout width is the same value as MATCH_PARENT.
     */
    public void setTabAffinity(TabAffinity affinity) {
        int oldGravity = mGravity;

        mGravity = affinity == TabAffinity.Left ? Gravity.LEFT : Gravity.RIGHT;
        if (mGravity == Gravity.LEFT) {
            mContentContainer.removeAllViews();
            mContentContainer.addView(mContent,
                    new FrameLayout.LayoutParams(
                            (int) mContentWidth,
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            Gravity.TOP | Gravity.LEFT));
            mContentContainer.addView(mContentHandle,
                    new FrameLayout.LayoutParams(
                            mContentHandle.getWidth(),
                            mContentHandle.getHeight(),
                            Gravity.TOP | Gravity.RIGHT));
        } else {
            mContentContainer.removeAllViews();
            mContentContainer.addView(mContent,
                    new FrameLayout.LayoutParams(
                            (int) mContentWidth,
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            Gravity.TOP | Gravity.RIGHT));
            mContentContainer.addView(mContentHandle,
                    new FrameLayout.LayoutParams(
                            mContentHandle.getWidth(),
                            mContentHandle.getHeight(),
                            Gravity.TOP | Gravity.LEFT));
        }

        mWmParams.gravity = Gravity.TOP | mGravity;
        // Recomputes the tab window the same way contractWindow and expandWindow do, and shrinks
        // it to 0 x 0 while the drawer is fully open.
        mWmParams.width = (mExpanded ? WindowManager.LayoutParams.MATCH_PARENT : (int) mHandleWidth + mLiftOffset);
        mWmParams.height = (mExpanded ? WindowManager.LayoutParams.MATCH_PARENT : (int) mHandleHeight);
        mWmParams.y = (mExpanded ? 0 : mStatusBarHeight + mHandleY);
        mWmParams.x = 0;

        if (isDrawerOpen()) {
            mWmParams.width = 0;
            mWmParams.height = 0;
        }

        update();

        WindowManager.LayoutParams contentLP = (WindowManager.LayoutParams) mContentContainer.getLayoutParams();
        contentLP.gravity = Gravity.TOP | mGravity;
        Utilities.supressMoveAnimations(contentLP);

        mContentContainer.setLayoutParams(contentLP);

        if (mAddedContentWindow && (mService.getWindowManager() != null)) {
            mService.getWindowManager().updateViewLayout(mContentContainer, contentLP);
        }

        // Tab affinity is passed on to the content only after its intro is complete.
        if (mContent.isIntroComplete()) {
            mContent.updateTabAffinity();
        }

        if (isDrawerOpen()) {
            mContentContainer.setTranslationX(0);
        }

        updateTabVisuals();
    }

    /**
     * Applies an affinity and the reveal-tab setting, then pads the content holder by the edge
     * padding on its inner side: end padding for left affinity, start padding for right.
     */
    public void updateTabVisuals(TabAffinity affinity, boolean revealTab) {
        mRevealTab = revealTab;

        setTabAffinity(affinity);
        updateTabVisuals();

        int tabPadding = (int) getResources().getDimension(R.dimen.edge_padding_width);
        mContent.setPaddingRelative(0, 0, 0, 0);

        if (affinity == TabAffinity.Left) {
            mContent.getContentHolderView().setPaddingRelative(0, 0, tabPadding, 0);
        } else {
            mContent.getContentHolderView().setPaddingRelative(tabPadding, 0, 0, 0);
        }

        update();
    }

    /**
     * Renders the current mSlideOffset. It mirrors the handle, sizes and places it, positions the
     * content window through moveContent, and sets the background alpha. When the drawer is fully
     * open it also runs the coachmark sequence and decides handle visibility. Nothing happens
     * without a window manager.
     */
    public void updateTabVisuals() {
        if (mService.getWindowManager() != null) {
            // For example, a content width of 800 at offset 0.5 gives mSlideX = 400.
            mSlideX = (int) (mContentWidth * mSlideOffset);
            mSlideDP = Utilities.pxToDp(mSlideX);

            // A scaleX of -1 mirrors the handle, and the open state uses the opposite mirroring
            // from the closed state. For a fully open drawer, an RTL layout direction flips it
            // once more.
            if (isDrawerOpen()) {
                if (mContent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    mContentHandle.setScaleX(mGravity == Gravity.LEFT ? -1f : 1f);
                } else {
                    mContentHandle.setScaleX(mGravity == Gravity.LEFT ? 1f : -1f);
                }
            } else {
                mContentHandle.setScaleX(mGravity == Gravity.LEFT ? -1f : 1f);
            }

            FrameLayout.LayoutParams cHandleLP = (FrameLayout.LayoutParams) mContentHandle.getLayoutParams();
            cHandleLP.width = (int) mHandleWidth;
            cHandleLP.height = (int) mHandleHeight;

            int handleX;
            // While moving or closed, the content window itself sits at the tab height, so the
            // handle needs no translation. When fully open, the window is full height, so the
            // handle is moved down to the tab height and one handle width outward. In RTL it is
            // moved across the content width instead.
            if (mMoving || (mSlideOffset == THRESHOLD_DRAWER_CLOSED)) {
                mContentHandle.setTranslationY(0);
                handleX = 0;
            } else {
                if (isDrawerOpen()) {
                    mContentHandle.setTranslationY(mHandleY + mStatusBarHeight);

                    if (mContent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                        if (mGravity == Gravity.LEFT) {
                            handleX = (int) (-mContentWidth + mHandleWidth);
                        } else {
                            handleX = (int) (mContentWidth - mHandleWidth);
                        }
                    } else {
                        if (mGravity == Gravity.LEFT) {
                            handleX = (int) (-mHandleWidth);
                        } else {
                            handleX = (int) mHandleWidth;
                        }
                    }
                } else {
                    mContentHandle.setTranslationY(mHandleY + mStatusBarHeight);
                    handleX = 0;
                }
            }

            // A running handle animation would overwrite the X translation set next, so it is
            // cancelled.
            if (mHandleAnimation != null) {
                if (mHandleAnimation.isRunning()) {
                    mHandleAnimation.cancel();
                }
            }
            mContentHandle.setTranslationX(handleX);
            mContentHandle.setLayoutParams(cHandleLP);

            moveContent(mSlideX);

            // When closed, the content draws no background. Otherwise the alpha byte of
            // main_background_color is split off and scaled. The >> 24 shift keeps the sign, so an
            // alpha of 0xCC comes out as -52 and +256 restores 204. At a transparency of 0.25 that
            // becomes 153.
            if (mSlideOffset == THRESHOLD_DRAWER_CLOSED) {
                mContent.getContentHolderView().setBackgroundColor(Color.TRANSPARENT);
                mContent.getTabList().setBackgroundColor(Color.TRANSPARENT);
            } else {
                int backColor = (mContentContainer.getResources().getColor(R.color.main_background_color, null) & 0x00FFFFFF);
                int backAlpha = (mContentContainer.getResources().getColor(R.color.main_background_color, null) & 0xFF000000) >> 24;
                if (backAlpha < 0) {
                    backAlpha += 256;
                }

                mContent.getContentHolderView().setBackgroundColor(((int) (backAlpha * getContentAlpha()) << 24) | backColor);
                mContent.getTabList().setBackgroundColor(((int) (backAlpha * getContentAlpha()) << 24) | backColor);
            }

            // At full open after the intro, the first and third flags trigger the settings
            // coachmark, and the first flag also arms the second one. On a later full open with no
            // hint showing, the second flag triggers the widgets coachmark and is then cleared.
            if (mSlideOffset == THRESHOLD_DRAWER_OPEN) {
                if (mService.getPreferences().isFirstTabs() || mService.getPreferences().isThirdTabs()) {
                    if(getContentView().getTabView().isIntroComplete()) {
                        if(mService.getPreferences().isFirstTabs() && getContentView().getTabView().isIntroComplete()) {
                            mService.getPreferences().setSecondTabs(true);
                        }

                        mService.getPreferences().setFirstTabs(false);
                        mService.getPreferences().setThirdTabs(false);

                        showCoachmarkForSettings();
                    }
                } else if (!isHintVisible() && !mService.getPreferences().isFirstTabs() && mService.getPreferences().isSecondTabs() &&
                        getContentView().getTabView().isIntroComplete()) {

                    mService.getPreferences().setSecondTabs(false);

                    showCoachmarkForWidgets();
                }

                if (mRevealTab) {
                    mContentHandle.setVisibility(VISIBLE);
                    mContentHandle.setAlpha(0.5f * getHandleAlpha());
                } else {
                    mContentHandle.setVisibility(GONE);
                    mContentHandle.setAlpha(0.0f);
                }
            } else {
                // Uses the cached permission result; this path runs on every animation and drag
                // frame.
                if (canShow(false)) {
                    mContentHandle.setVisibility(VISIBLE);
                    mContentHandle.setAlpha(getHandleAlpha());
                } else {
                    hideEdgeHandle();
                }
            }

            mLastSlideDP = mSlideDP;
        }
    }

    /**
     * Locks the drawer and enters tab-move mode. The redraw then places the content window at
     * mLiftOffset and the handle at its origin.
     */
    private void enableMoving() {
        if (!mMoving) {
            lockDrawer();

            mMoving = true;

            updateTabVisuals();
        }
    }

    /**
     * Leaves tab-move mode, redraws, unlocks, and contracts the tab window to the new handle
     * height. It also clears both long-press flags so the next touch starts fresh.
     */
    private void cancelMoving() {
        if (mMoving) {
            mMoving = false;

            updateTabVisuals();

            unlockDrawer();
            contractWindow();

            mPreventLongPressAction = false;
            mIsLongPressActive = false;
        }
    }

    /**
     * Shifts the tab by a pixel delta, clamps it between 0 and the screen height minus handle
     * height and status padding, and saves the result to preferences in dp.
     */
    private void moveHandle(int by) {
        mHandleY += by;

        if(mHandleY < 0) {
            mHandleY = 0;
        }

        if((mHandleY + (int) mHandleHeight + mStatusBarHeight) > (getResources().getDisplayMetrics().heightPixels)) {
            mHandleY = getResources().getDisplayMetrics().heightPixels - (int) mHandleHeight - mStatusBarHeight;
        }

        mService.getPreferences().setHandleVerticalOffset(Utilities.pxToDp(mHandleY));
    }

    public void lockDrawer() {
        mLocked = true;
    }

    public void unlockDrawer() {
        mLocked = false;
    }

    public boolean isDrawerLocked() {
        return mLocked;
    }

    public boolean isDrawerOpen() {
        return mOpen;
    }

    /**
     * True when fully open or while a slide is in either direction.
     */
    public boolean isDrawerVisible() {
        return (mOpen || mSlidingOpen || mSlidingClosed);
    }

    public boolean isDrawerSliding() {
        return (mSlidingOpen || mSlidingClosed);
    }

    /**
     * Animates from the current offset to 1.05; does nothing if already fully open.
     */
    public void openDrawer() {
        if (mSlideOffset != THRESHOLD_DRAWER_OPEN) {
            moveDrawer(mSlideOffset, THRESHOLD_DRAWER_OPEN_ANIM, TIME_MILLIS_DRAWER_OPEN_ANIM, true);
        }
    }

    /**
     * When not closed, animates to -0.05, and the animation's frame listener runs the close
     * callback and the handle handling on arrival. When already closed, the same steps run at
     * once: showHandle(false) does not reload tabs, while hideEdgeHandle hides the tab.
     */
    public void closeDrawer(boolean showHandle) {
        if(mSlideOffset != THRESHOLD_DRAWER_CLOSED) {
            moveDrawer(mSlideOffset, THRESHOLD_DRAWER_CLOSE_ANIM, TIME_MILLIS_DRAWER_CLOSE_ANIM, showHandle);
        } else {
            if(mCloseCallback != null) {
                if(isHintVisible() && mService.getPreferences().isIntroComplete()) {
                    hideHints();
                }
                mCloseCallback.run();
                mCloseCallback = null;
            }

            if(showHandle) {
                showHandle(false);
                mVisible = true;
            } else {
                hideEdgeHandle();
            }
        }
    }

    public void setCloseCallback(Runnable closeRunnable) {
        mCloseCallback = closeRunnable;
    }

    /**
     * Cancels any running drawer animation, then animates only while mVisible is set; otherwise
     * the offset does not change. Each frame goes through setSlideOffset and updateTabVisuals. On
     * reaching closed, the close callback runs once and the handle is shown or hidden.
     */
    private void moveDrawer(final float startSlideOffset, final float endSlideOffset, final float baseDuration, final boolean showHandle) {
        synchronized (this) {
            mNoSlideUpdates = true;
        }
        if(mDrawerAnimation != null) {
            mDrawerAnimation.cancel();
        }
        if(mVisible) {
            // Scaled by the distance to travel. Closing from 0.7 to -0.05 takes 0.75 * 300 = 225
            // ms.
            final long duration = (long) (Math.abs(endSlideOffset - startSlideOffset) * baseDuration);

            mDrawerAnimation = ValueAnimator.ofFloat(startSlideOffset, endSlideOffset);
            mDrawerAnimation.setDuration(duration);
            mDrawerAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator updatedAnimation) {
                    float offset = (float) updatedAnimation.getAnimatedValue();
                    setSlideOffset(offset);

                    updateTabVisuals();

                    if (mSlideOffset == endSlideOffset) {
                        synchronized (this) {
                            mNoSlideUpdates = false;
                        }
                    }

                    // The close callback is cleared after it runs, so it fires only once even if
                    // several late frames clamp to 0.
                    if (mSlideOffset == THRESHOLD_DRAWER_CLOSED) {
                        if (mCloseCallback != null) {
                            if (isHintVisible() && mService.getPreferences().isIntroComplete()) {
                                hideHints();
                            }
                            mCloseCallback.run();
                            mCloseCallback = null;
                        }

                        if (showHandle) {
                            showHandle(false);
                            mVisible = true;
                        } else {
                            hideEdgeHandle();
                        }
                    }

                    // While opening, every frame past 0.01 calls startWidgetsActivity again when
                    // the widgets tab is current.
                    if (mSlideOffset > THRESHOLD_DRAWER_OPEN_THRESHOLD && endSlideOffset > startSlideOffset) {
                        if (getContentView().getTabView().isWidgetsTabActive()) {
                            WidgetsContent widgetsContent = (WidgetsContent) getContentView().getTabView().getCurrentTab().content;
                            widgetsContent.startWidgetsActivity();

                            if (getContentView().getTabView().isIntroComplete()) {
                                mService.getMainView().setCloseCallback(new CloseWidgetsCallback());
                            }
                        }
                    }
                }
            });
            mDrawerAnimation.start();
        }
    }

    /**
     * Slides the handle from one handle width outside back to 0 over 100 ms, but only if it is not
     * already at 0. If the edge may not be shown, it hides instead. On the final frame it attaches
     * the touch listener again and, if asked, reloads all tabs after a short delay.
     */
    private void showHandle(final boolean loadAllTabs) {
        if ((mHandleAnimation != null) && mHandleAnimation.isRunning()) {
            mHandleAnimation.cancel();
        }

        final long duration = 100;

        if (!canShow(true)) {
            hideEdgeHandle();
        } else {
            if (mContentHandle.getTranslationX() != 0) {
                synchronized (this) {
                    mNoSlideUpdates = true;
                }
                if (mGravity == Gravity.LEFT) {
                    mMoveStartOffset = -mHandleWidth;
                    mMoveEndOffset = 0;
                } else {
                    mMoveStartOffset = mHandleWidth;
                    mMoveEndOffset = 0;
                }

                mHandleAnimation = ValueAnimator.ofFloat(mMoveStartOffset, mMoveEndOffset);
                mHandleAnimation.setDuration(duration);
                mHandleAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator updatedAnimation) {
                        float offset = (float) updatedAnimation.getAnimatedValue();
                        mContentHandle.setTranslationX(offset);

                        if (offset == mMoveEndOffset) {
                            mContentHandle.setOnTouchListener(mContentHandleTouchListener);
                            synchronized (this) {
                                mNoSlideUpdates = false;
                            }

                            if (loadAllTabs) {
                                Runnable loadTabs = new Runnable() {
                                    @Override
                                    public void run() {
                                        mContent.reloadAllTabs();
                                    }
                                };
                                Utilities.runDelayed(loadTabs, DELAY_LOAD_ALL_TABS_START_MILLIS);
                            }
                        }
                    }
                });
                mHandleAnimation.start();
            }
        }
    }

    /**
     * Slides the handle out over 25 ms: to one handle width off the left edge, or past the content
     * width on the right. On the final frame, skipContent hides the content window. Otherwise the
     * content window is set to 0 x 0, then to full height at x = -2 * content width, then moved
     * back to x 0 and made visible, with each step pushed to the window manager. Its focusability
     * follows whether the drawer is visible.
     */
    private void hideHandle(final boolean skipContent) {
        if ((mHandleAnimation != null) && mHandleAnimation.isRunning()) {
            mHandleAnimation.cancel();
        }

        final long duration = 25;

        synchronized (this) {
            mNoSlideUpdates = true;
        }

        if (mGravity == Gravity.LEFT) {
            mMoveStartOffset = 0;
            mMoveEndOffset = -mHandleWidth;
        } else {
            mMoveStartOffset = 0;
            mMoveEndOffset = mContentWidth + mHandleWidth;
        }

        mHandleAnimation = ValueAnimator.ofFloat(mMoveStartOffset, mMoveEndOffset);
        mHandleAnimation.setDuration(duration);
        mHandleAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator updatedAnimation) {
                float offset = (float) updatedAnimation.getAnimatedValue();
                mContentHandle.setTranslationX(offset);

                if (offset == mMoveEndOffset) {
                    if (!skipContent) {
                        WindowManager.LayoutParams contentLP = (WindowManager.LayoutParams) mContentContainer.getLayoutParams();
                        contentLP.width = 0;
                        contentLP.height = 0;
                        Utilities.supressMoveAnimations(contentLP);

                        mContentContainer.setLayoutParams(contentLP);
                        if (mAddedContentWindow && (mService.getWindowManager() != null)) {
                            mService.getWindowManager().updateViewLayout(mContentContainer, contentLP);
                        }

                        mContentHandle.setTranslationY(mHandleY + mStatusBarHeight);

                        if (offset == 0) {
                            contentLP.width = (int) mHandleWidth;
                        }
                        contentLP.height = WindowManager.LayoutParams.MATCH_PARENT;
                        contentLP.x = (int)(-mContentWidth * 2);

                        if(isDrawerVisible()) {
                            contentLP.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                        } else {
                            contentLP.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                        }

                        Utilities.supressMoveAnimations(contentLP);
                        mContentContainer.setLayoutParams(contentLP);
                        if (mAddedContentWindow && (mService.getWindowManager() != null)) {
                            mService.getWindowManager().updateViewLayout(mContentContainer, contentLP);
                        }

                        contentLP.x = 0;
                        Utilities.supressMoveAnimations(contentLP);
                        mContentContainer.setLayoutParams(contentLP);
                        if (mAddedContentWindow && (mService.getWindowManager() != null)) {
                            mService.getWindowManager().updateViewLayout(mContentContainer, contentLP);
                        }

                        if (mAddedContentWindow) {
                            mContentContainer.setVisibility(VISIBLE);
                        }
                    } else {
                        hideViews();
                    }

                    synchronized (this) {
                        mNoSlideUpdates = false;
                    }

                }

                // The touch listener is detached and attached again on every frame.
                mContentHandle.setOnTouchListener(null);
                mContentHandle.setOnTouchListener(mContentHandleTouchListener);
            }
        });
        mHandleAnimation.start();
    }

    /**
     * Opens when sliding open faster than the limit, or when at least half open while sliding open
     * or with no direction; every other case closes. For example, a slow release at 0.8 while
     * sliding closed fails each open test and falls through to close.
     */
    public void autoOpenCloseDrawer(double velocity) {
        if ((mSlideOffset > THRESHOLD_DRAWER_CLOSED) && mSlidingOpen && (velocity != 0) && (velocity > THRESHOLD_DRAWER_AUTO_DELTA)) {
            openDrawer();
        } else if ((mSlideOffset > THRESHOLD_DRAWER_CLOSED) && mSlidingOpen && (mSlideOffset >= THRESHOLD_DRAWER_AUTO_OPEN)) {
            openDrawer();
        } else if ((mSlideOffset > THRESHOLD_DRAWER_CLOSED) && !mSlidingOpen && !mSlidingClosed && (mSlideOffset >= THRESHOLD_DRAWER_AUTO_OPEN)) {
            openDrawer();
        } else if ((mSlideOffset < THRESHOLD_DRAWER_OPEN) && mSlidingClosed && (velocity != 0) && (velocity > THRESHOLD_DRAWER_AUTO_DELTA)) {
            closeDrawer(true);
        } else if ((mSlideOffset < THRESHOLD_DRAWER_OPEN) && mSlidingClosed && (mSlideOffset < THRESHOLD_DRAWER_AUTO_OPEN)) {
            closeDrawer(true);
        } else if ((mSlideOffset < THRESHOLD_DRAWER_OPEN) && !mSlidingOpen && !mSlidingClosed && (mSlideOffset < THRESHOLD_DRAWER_AUTO_OPEN)) {
            closeDrawer(true);
        } else {
            closeDrawer(true);
        }
    }

    /**
     * Converts a raw screen X into an offset. mContentWidth is the full-screen width, so with an
     * 800 px width and right gravity, X 600 gives (800 - 600) / 800 = 0.25.
     */
    public void slideDrawer(float newX) {
        slideDrawer(newX, true);
    }

    public void slideDrawer(float newX, boolean updateVisuals) {
        setSlideOffset(mGravity == Gravity.LEFT ? newX / (float) mContentWidth : (mContentWidth - newX) / (float) mContentWidth);

        if (updateVisuals) {
            updateTabVisuals();
        }

        // Starting to open with the widgets tab current launches the widgets activity. After the
        // intro, it also arranges for the activity to close when the drawer closes.
        if ((mSlideOffset > THRESHOLD_DRAWER_OPEN_THRESHOLD) && (mSlideOffset > mLastSlideOffset)) {
            if (getContentView().getTabView().isWidgetsTabActive()) {
                WidgetsContent widgetsContent = (WidgetsContent) getContentView().getTabView().getCurrentTab().content;
                widgetsContent.startWidgetsActivity();

                if (getContentView().getTabView().isIntroComplete()) {
                    mService.getMainView().setCloseCallback(new CloseWidgetsCallback());
                }
            }
        }
    }

    private class CloseWidgetsCallback implements Runnable {
        @Override
        public void run() {
            getContentView().closeWidgetsActivity();
        }
    }

    /**
     * Returns the squared touch slop read by reflection, or 0 if that read failed.
     */
    public int getMinSlideOffset() {
        return mMinSlideOffset;
    }

    private void setSlideOffset(float slideOffset) {
        setSlideOffset(slideOffset, false);
    }

    /**
     * Snaps near-end values first, then clamps: 0.98 becomes 1, 0.01 becomes 0, 1.05 becomes 1 and
     * -0.05 becomes 0. State is recomputed when the value changes, when it is 0 (so the closed
     * handling repeats), or when force is set.
     */
    private void setSlideOffset(float slideOffset, boolean force) {
        if(slideOffset < THRESHOLD_DRAWER_ALMOST_CLOSED) {
            slideOffset = THRESHOLD_DRAWER_CLOSED;
        }

        if (slideOffset > THRESHOLD_DRAWER_ALMOST_OPEN) {
            slideOffset = THRESHOLD_DRAWER_OPEN;
        }

        if(slideOffset < THRESHOLD_DRAWER_CLOSED) {
            slideOffset = THRESHOLD_DRAWER_CLOSED;
        }

        if (slideOffset > THRESHOLD_DRAWER_OPEN) {
            slideOffset = THRESHOLD_DRAWER_OPEN;
        }

        if ((mSlideOffset != slideOffset) || (slideOffset == THRESHOLD_DRAWER_CLOSED) || force) {
            mLastSlideOffset = mSlideOffset;
            mSlideOffset = slideOffset;

            if (mSlideOffset > mMaxSliderOffset) {
                mMaxSliderOffset = mSlideOffset;
            }

            if (mSlideOffset < mMinSliderOffset) {
                mMinSliderOffset = mSlideOffset;
            }

            // Reaching full open clears the direction flags, resets the extremes, sends the start
            // telemetry event after the intro, and shrinks the tab window to 0 x 0.
            if (mSlideOffset == THRESHOLD_DRAWER_OPEN) {
                mSlidingOpen = false;
                mSlidingClosed = false;

                mOpen = true;

                mMaxSliderOffset = THRESHOLD_DRAWER_OPEN;
                mMinSliderOffset = THRESHOLD_DRAWER_CLOSED;

                if (mContent.isIntroComplete()) {
                    EdgeUseEvent.fireStart(mService);
                }

                contractWindow();
            } else if (mSlideOffset == THRESHOLD_DRAWER_CLOSED) {
                mSlidingOpen = false;
                mSlidingClosed = false;

                mOpen = false;

                mMaxSliderOffset = THRESHOLD_DRAWER_CLOSED;
                mMinSliderOffset = THRESHOLD_DRAWER_CLOSED;

                if (mContent.isIntroComplete()) {
                    EdgeUseEvent.fireStop(mService);
                    mService.getPreferences().setLastOpenedTimeMillis(new Date().getTime());
                }

                contractWindow();
            } else if (mSlideOffset > 0) {
                mOpen = false;

                // The direction flips only after moving 0.05 away from the extreme. After rising
                // to 0.6, dropping to 0.57 leaves the flags unchanged, while 0.55 switches to
                // sliding closed.
                if ((mSlideOffset > mLastSlideOffset) &&
                        (mSlideOffset < THRESHOLD_DRAWER_OPEN) &&
                        (Math.abs(mSlideOffset - mMinSliderOffset) >= THRESHOLD_DRAWER_REVERSE_DELTA)) {

                    mSlidingOpen = true;
                    mSlidingClosed = false;
                } else if ((mSlideOffset < mLastSlideOffset) &&
                        (mSlideOffset > THRESHOLD_DRAWER_CLOSED) &&
                        (Math.abs(mSlideOffset - mMaxSliderOffset) >= THRESHOLD_DRAWER_REVERSE_DELTA)) {

                    mSlidingOpen = false;
                    mSlidingClosed = true;
                } else if ((mSlideOffset == mLastSlideOffset) &&
                        (mSlideOffset < THRESHOLD_DRAWER_OPEN) &&
                        (mSlideOffset > THRESHOLD_DRAWER_CLOSED)) {

                    // An unchanged mid-range offset clears both direction flags.
                    mSlidingOpen = false;
                    mSlidingClosed = false;
                }
            }
        }
    }

    /**
     * Places the content window for a revealed pixel offset. At 0 it is a handle-sized window at
     * the tab height. Otherwise it is full height, content width plus handle width wide, and
     * translated so that offset pixels of content are on screen. The first non-zero offset after
     * the handle-sized state hides everything and collapses the window first. It then parks the
     * window at -2 * content width before moving it back to x 0.
     */
    private void moveContent(int offset) {
        if ((mHandleAnimation != null) && mHandleAnimation.isRunning()) {
            mHandleAnimation.cancel();
        }

        boolean openFull = false;
        WindowManager.LayoutParams contentLP = (WindowManager.LayoutParams) mContentContainer.getLayoutParams();

        if ((contentLP.width <= (int) mHandleWidth) && (offset != 0)) {
            openFull = true;
        } else if (!mMoving && (offset != 0)) {
        }

        if (openFull) {
            mContentContainer.setVisibility(GONE);
            mContentHandle.setVisibility(GONE);
            mContentHandle.setTranslationY(5000f);

            contentLP.width = 0;
            contentLP.height = 0;
            Utilities.supressMoveAnimations(contentLP);

            mContentContainer.setLayoutParams(contentLP);
            if (mAddedContentWindow && (mService.getWindowManager() != null)) {
                mService.getWindowManager().updateViewLayout(mContentContainer, contentLP);
            }
        }

        // In tab-move mode the window is pushed out by the lift offset.
        if (mMoving) {
            contentLP.x = mLiftOffset;
        } else {
            contentLP.x = 0;
        }

        if(offset == 0) {
            contentLP.width = (int) mHandleWidth;
            contentLP.height = (int) mHandleHeight;

            contentLP.y = mStatusBarHeight + mHandleY;
        } else {
            contentLP.y = 0;
            contentLP.width = (int)(mContentWidth + mHandleWidth);
            contentLP.height = WindowManager.LayoutParams.MATCH_PARENT;
        }

        if(isDrawerVisible()) {
            contentLP.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        } else {
            contentLP.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }

        if (openFull) {
            contentLP.x = (int)(-mContentWidth * 2);
            Utilities.supressMoveAnimations(contentLP);
            mContentContainer.setLayoutParams(contentLP);
            if (mAddedContentWindow && (mService.getWindowManager() != null)) {
                mService.getWindowManager().updateViewLayout(mContentContainer, contentLP);
            }
        }

        // For left gravity, width 800 and offset 200 give a translation of -600. The content then
        // spans -600 to 200 on screen, with the handle just right of it. Right gravity mirrors
        // this with width - offset.
        if (mGravity == Gravity.LEFT) {
            // At offset 0 the content is hidden and shifted by one handle width, so only the
            // handle shows.
            if (offset == 0) {
                mContent.setTranslationX((int) (mHandleWidth));
                mContent.setVisibility(GONE);
                mContentContainer.setTranslationX(offset);
            } else {
                mContent.setTranslationX(0);
                mContent.setVisibility(VISIBLE);

                if (mRevealTab) {
                    mContentContainer.setTranslationX(-mContentWidth + offset);
                } else {
                    mContentContainer.setTranslationX(-mContentWidth + offset);
                }
            }
        } else {
            if (offset == 0) {
                mContent.setTranslationX((int) (-mHandleWidth));
                mContent.setVisibility(GONE);
                mContentContainer.setTranslationX(offset);
            } else {
                mContent.setTranslationX(0);
                mContent.setVisibility(VISIBLE);

                if (mRevealTab) {
                    mContentContainer.setTranslationX(mContentWidth - offset);
                } else {
                    mContentContainer.setTranslationX(mContentWidth - offset);
                }
            }
        }

        if ((offset != 0) && (openFull)) {
            contentLP.x = 0;
        }

        Utilities.supressMoveAnimations(contentLP);
        mContentContainer.setLayoutParams(contentLP);
        if (mAddedContentWindow && (mService.getWindowManager() != null)) {
            mService.getWindowManager().updateViewLayout(mContentContainer, contentLP);
        }

        if(offset != 0) {
            mContentHandle.setTranslationY(mHandleY + mStatusBarHeight);
        } else {
            mContentHandle.setTranslationY(0);
        }

        mContentContainer.setVisibility(VISIBLE);
        mContentHandle.setVisibility(VISIBLE);

        // Uses the cached permission result; on failure the handle is hidden.
        if (!canShow(false)) {
            hideEdgeHandle();
        }
    }

    /**
     * Runs only while visible and allowed. On touch-down it feeds the gesture detector, records
     * the start point, and either shows the first-swipe hint and intro, or expands with focus and
     * shows content or the intro. It returns true so this view handles the gesture, unless the
     * drawer is open: the locked test reduces to mOpen. Other actions only go to the detector.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = MotionEventCompat.getActionMasked(event);
        boolean result = false;

        if (mVisible && canShow(false)) {
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    mPreventLongPressAction = false;

                    mGestureDetector.onTouchEvent(event);

                    mStartX = (int) event.getRawX();
                    mStartY = (int) event.getRawY();

                    mLastX = mStartX;
                    mLastY = mStartY;

                    mStartMillis = new Date().getTime();

                    if (mHintView == null && !mService.getPreferences().isIntroComplete() && mService.getPreferences().isFirstSwipe()) {
                        showHint(getResources().getString(R.string.tutorial_swipe_coachmark));
                        mService.getPreferences().setFirstSwipe(false);

                        Runnable showIntro = new Runnable() {
                            @Override
                            public void run() {
                                mContent.showIntro();
                            }
                        };
                        // The intro starts after a short delay, following the hint.
                        Utilities.runDelayed(showIntro, DELAY_SHOW_INTRO_START_MILLIS);
                    } else {
                        if (!isDrawerOpen()) {
                            expandWindow(true);

                            if (mContent.isIntroComplete()) {
                                if (mService.getPreferences().isFirstSwipe()) {
                                    mService.getPreferences().setFirstSwipe(false);
                                }

                                mContent.showContent(false);
                                mContent.updateTabPositions();
                            } else {
                                mContent.showIntro();
                            }
                        } else {
                            synchronized (this) {
                                mNoSlideUpdates = false;
                            }
                        }
                    }

                    // This reduces to !mOpen.
                    if (!((mLocked && mOpen) || (!mLocked && mOpen))) {
                        result = true;
                    }
                }
                break;

                default: {
                    mGestureDetector.onTouchEvent(event);
                }
                break;
            }
        }

        return result;
    }

    /**
     * Handles the touch stream after the intercept. Down is claimed unless the drawer is open.
     * Release ends tab moving, finishes a slide with a velocity-based snap, or, for a tap,
     * contracts and closes. Move either drags the tab vertically or decides whether a slide starts
     * and follows it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = MotionEventCompat.getActionMasked(event);

        boolean result = false;

        if (mVisible && canShow(false)) {
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    if ((mLocked && mOpen) || (!mLocked && mOpen)) {
                    } else {
                        result = true;
                    }
                }
                break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    mGestureDetector.onTouchEvent(event);

                    // Drops any pending close callback. A slide release may then set the widgets
                    // one before snapping.
                    mCloseCallback = null;

                    if (mMoving) {
                        cancelMoving();
                    } else if (mSliding) {
                        if (mLocked) {
                            unlockDrawer();
                        }

                        int newX = (int) event.getRawX();
                        int newY = (int) event.getRawY();

                        int deltaX = newX - mStartX;

                        int delta = ((newX - mStartX) * (newX - mStartX)) + ((newY - mStartY) * (newY - mStartY));

                        if (mSliding) {
                            if(getContentView().getTabView().isIntroComplete() && getContentView().getTabView().isWidgetsTabActive()) {
                                mService.getMainView().setCloseCallback(new CloseWidgetsCallback());
                            }

                            long endMillis = new Date().getTime();
                            autoOpenCloseDrawer((int) (Math.abs(deltaX) * DRAWER_SPEED_SCALE_FACTOR * TIME_MILLIS_SECOND / (endMillis - mStartMillis)));
                        }

                        mSliding = false;
                        mPreventLongPressAction = false;
                        mIsLongPressActive = false;
                    } else if (!isDrawerOpen()) {
                        contractWindow();
                        closeDrawer(true);
                    }

                    result = true;
                }
                break;

                case MotionEvent.ACTION_MOVE: {
                    // During a long press, only vertical movement since the last event counts, and
                    // it moves the tab.
                    if(mIsLongPressActive) {
                        if (mMoving) {
                            int newY = (int) event.getRawY();

                            int deltaY = newY - mLastY;

                            // Drag the tab up or down
                            moveHandle(deltaY);

                            mLastY = newY;
                        }
                    } else {
                        int newX = (int) event.getRawX();
                        int newY = (int) event.getRawY();

                        int deltaX = newX - mStartX;
                        int deltaY = newY - mStartY;

                        // Compared with the squared lift offset. With a 20 px lift the target is
                        // 400: a move of 15,15 gives 450 and passes, but it is not mostly
                        // horizontal, so no slide starts.
                        int delta = (deltaX * deltaX) + (deltaY * deltaY);

                        if (!mLocked && !mOpen) {
                            if (delta > mLongPressTarget) {
                                // Once the drag is long enough, a long press can no longer fire.
                                mPreventLongPressAction = true;
                                mIsLongPressActive = false;

                                // Only a mostly horizontal drag starts sliding, unless a widget add is pending
                                if (Math.abs(deltaX) > Math.abs(deltaY)) {
                                    if (getContentView().getTabView().isIntroComplete() && getContentView().getTabView().isWidgetsTabActive()) {
                                        WidgetsContent widgetsContent = ((WidgetsContent) getContentView().getTabView().getCurrentTab().content);
                                        // With the widgets tab current after the intro, a slide
                                        // starts only if no widget add is pending.
                                        if (widgetsContent.warnPendingAddWidget() != true) {
                                            mSliding = true;
                                        }
                                    } else {
                                        mSliding = true;
                                    }
                                }
                            }

                            if (mSliding) {
                                synchronized (this) {
                                    // The first slide frame from closed slides the handle out with
                                    // the content window kept, so the drawer can appear.
                                    if (mSlideOffset == THRESHOLD_DRAWER_CLOSED) {
                                        if ((mHandleAnimation != null) && mHandleAnimation.isRunning()) {
                                            mHandleAnimation.cancel();
                                        }

                                        hideHandle(false);
                                    }

                                    synchronized (this) {
                                        mNoSlideUpdates = false;
                                    }

                                    slideDrawer(newX, false);

                                    // Redraws only once a handle animation exists and has
                                    // finished, because updateTabVisuals cancels a running handle
                                    // animation.
                                    if ((mHandleAnimation != null) && (!mHandleAnimation.isRunning())) {
                                        updateTabVisuals();
                                    }
                                }
                            }
                        }

                        mLastX = newX;
                        mLastY = newY;
                    }

                    result = true;
                }
                break;

                default:
                    break;
            }
        }

        return result;
    }

    /**
     * Places the settings hint a third of a tab container in from the content's far edge, one
     * container size below the settings tab's position.
     */
    public void showCoachmarkForSettings() {
        int tabContainerSize = (int) getResources().getDimension(R.dimen.tab_container_size);
        showHintAtPosition(getResources().getString(R.string.tutorial_settings_coachmark),
                (int)mService.getMainView().getContentWidth() - tabContainerSize / 3,
                getContentView().getTabView().getTabBackPosition(getContentView().getTabView().getSettingsTab()) + tabContainerSize);
    }

    /**
     * Same horizontal placement for the widgets hint, half a container size below the widgets
     * tab's position.
     */
    public void showCoachmarkForWidgets() {
        int tabContainerSize = (int) getResources().getDimension(R.dimen.tab_container_size);
        showHintAtPosition(getResources().getString(R.string.tutorial_widgets_coachmark),
                (int)mService.getMainView().getContentWidth() - tabContainerSize / 3,
                getContentView().getTabView().getTabBackPosition(getContentView().getTabView().getWidgetsTab()) + (int)(tabContainerSize * 0.5));
    }

    public void showHintAtPosition(String hint, int x, int y) {
        showHintAtPosition(hint, x, y, false);
    }

    /**
     * Replaces any earlier hint with a new one, passing noDim to it, and shows it only when
     * preferences are available.
     */
    public void showHintAtPosition(String hint, int x, int y, boolean noDim) {
        mHintView = new HintView(mService, noDim);
        if (mService.getPreferences() != null) {
            mHintView.showAtPosition(hint, x, y);
        }
    }
}
