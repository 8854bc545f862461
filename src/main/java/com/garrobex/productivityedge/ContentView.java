/*
 * Hosts the edge drawer's content: a tab strip beside a content holder, a status-bar spacer, a
 * handle spacer, and two animated dot hints over a dim background. Touches reach
 * onInterceptTouchEvent first. It records where the gesture starts and claims the gesture once it
 * becomes a horizontal slide, a vertical scroll, or a widget resize. onTouchEvent then moves the
 * drawer, scrolls the content or changes the widget's spans, and on release it settles the drawer,
 * flings or ends the resize. The tab view is created by init, and most public methods forward to
 * it and do nothing while it is absent. The back-key handler and the show methods all lock on this
 * view.
 */
package com.garrobex.productivityedge;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.support.v4.view.MotionEventCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garrobex.productivityedge.content.widgets.Widget;
import com.garrobex.productivityedge.content.widgets.WidgetsContent;
import com.garrobex.productivityedge.service.EdgeService;

import java.util.Date;

/**
 * View containing edge content.
 */
public class ContentView extends FrameLayout {
    /**
     * The service that created this view; it supplies the preferences and the main view that owns
     * the drawer.
     */
    private EdgeService mService;
    /**
     * Created by init and null until then; forwarding methods check it, while touch and key
     * handlers assume it exists.
     */
    private TabView mTabView;
    /**
     * Set in onTouchEvent once a vertical drag wins. It stays set until ACTION_UP or
     * ACTION_CANCEL, and it is never set while mSliding is set.
     */
    private boolean mScrolling = false;
    /**
     * Set in onTouchEvent once a horizontal drag toward the tab side wins. It stays set until
     * release, and it is never set while mScrolling is set.
     */
    private boolean mSliding = false;
    /**
     * Raw screen coordinates of ACTION_DOWN, the origin of every delta measured during the
     * gesture.
     */
    private int mStartX;
    private int mStartY;
    /**
     * Raw coordinates of the previous event; the difference from these gives the per-event scroll
     * step.
     */
    private int mLastX;
    private int mLastY;
    /**
     * The editable widget's spans when the resize drag is intercepted; new spans are computed from
     * these plus whole cells dragged.
     */
    private int mStartColumnSpan;
    private int mStartRowSpan;
    /**
     * Wall-clock time of ACTION_DOWN, used as the start of the interval when computing release
     * velocities.
     */
    private long mStartMillis;
    /**
     * Total vertical displacement since ACTION_DOWN during a scroll, used for the fling velocity.
     */
    private int mScrollY = 0;
    /**
     * Vertical step of the latest move event; on release it is both replayed as one more scroll
     * and tested against the fling threshold.
     */
    private int mLastScrollY = 0;
    /**
     * Width given to the tab list, read from the tab view by updateTabWidth.
     */
    private int mTabWidth;
    /**
     * Widget being resized. Only one at a time: setEditableWidget ignores new items until release
     * clears this.
     */
    private Widget mEditableWidget = null;
    /**
     * A Gravity constant naming the edge being dragged: BOTTOM and TOP change the row span, RIGHT
     * changes the column span.
     */
    private int mEditDirection;
    /**
     * While true, a widget owns the gesture, so slides and scrolls are not intercepted or are
     * cancelled.
     */
    private boolean mWidgetHasFocus = false;
    private boolean mNoSlideUpdates = false;
    private boolean mVisible = false;
    private ValueAnimator mSwipeUpAnimation = null;
    private float mSlideOffset = 0;

    /* views */
    private ViewGroup mContentHolderView;
    private ViewGroup mStatusSpacer;
    private ViewGroup mHandleSpacer;
    private ViewGroup mTabList;
    private ImageView mYellowImage;
    private ImageView mYellowImage2;
    private View mDimBackground;
    /**
     * Converts a distance per millisecond into a distance per second in the velocity formulas.
     */
    private static double TIME_MILLIS_SECOND = 1000.0;
    /**
     * Extra multiplier applied to drag speed before it is passed on as a velocity.
     */
    private static double DRAWER_SPEED_SCALE_FACTOR = 2.0;
    /**
     * Smallest last-step size in pixels that turns the end of a scroll into a fling.
     */
    private static double THRESHOLD_FLING_DELTA_Y = 20.0;
    /**
     * Looping two-phase animation for the first dot; it restarts itself until endAnimations
     * removes its listener.
     */
    private AnimatorSet mAnimateSlideCircle;
    /**
     * Same looping animation for the second dot.
     */
    private AnimatorSet mAnimateSlideCircle2;
    /**
     * Phases of each loop: Down moves the dot below its base offset and Up moves it above; each
     * phase fades in, moves and fades out.
     */
    private AnimatorSet mAnimateSlideCircleUp;
    private AnimatorSet mAnimateSlideCircle2Up;
    private AnimatorSet mAnimateSlideCircleDown;
    private AnimatorSet mAnimateSlideCircle2Down;

    /**
     * Inflates the layout and resolves its child views, defaults the resize edge to BOTTOM, and
     * builds the dot animations at offset zero. The tab view is created only if the intro is
     * already complete; otherwise showIntro or showContent creates it later through init.
     */
    public ContentView(EdgeService context) {
        super(context);
        mService = context;
        setFocusable(true);
        setFocusableInTouchMode(true);
        inflate(context, R.layout.content_layout, this);
        mContentHolderView = (ViewGroup) findViewById(R.id.content_holder);
        mStatusSpacer = (ViewGroup) findViewById(R.id.status_bar_spacer);
        mHandleSpacer = (ViewGroup) findViewById(R.id.handle_spacer);
        mTabList = (ViewGroup) findViewById(R.id.content_tab_list);
        mYellowImage = (ImageView) findViewById(R.id.content_YellowDot);
        mYellowImage2 = (ImageView) findViewById(R.id.content_YellowDot2);
        mDimBackground = findViewById(R.id.dimBackground);
        mEditableWidget = null;
        mEditDirection = Gravity.BOTTOM;
        initAnimations(0);

        if  (mService.getPreferences().isIntroComplete()) {
            init();
        }
    }

    /**
     * Safe to call repeatedly: the tab view is created and added only once, and later calls only
     * take focus again. The tab list width is first set from mTabWidth, then updateTabWidth
     * replaces it with the tab view's own width. Taking focus is what lets onKeyUp receive the
     * back key.
     */
    public void init() {
        if (mTabView == null) {
            mTabView = new TabView(mService, this);
            mTabList.addView(mTabView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
            mTabList.setLayoutParams(new RelativeLayout.LayoutParams(mTabWidth, RelativeLayout.LayoutParams.MATCH_PARENT));
            updateTabWidth();
        }
        setFocusable(true);
        setFocusableInTouchMode(true);
        this.requestFocus();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        boolean result;

        // Back handling, first match wins: in settings, leave an attached web page, otherwise go
        // back to the content; in widgets with the all-widgets list showing, refresh the widgets
        // view; in widgets reorder mode, save and show; otherwise close the drawer. The key is
        // consumed in every case.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // back navigates within the content or closes the drawer
            synchronized (this) {

                if (mTabView.isIntroComplete() &&
                        mTabView.isSettingsTabActive()) {
                    if (mTabView.isSettingsTabActive() &&
                            mTabView.getSettingsContent().isWebViewAttached()) {
                        mTabView.getSettingsContent().returnToSettings();
                    } else {
                        mTabView.showContent(false);
                    }
                } else if (mTabView.isIntroComplete() &&
                        mTabView.isWidgetsTabActive() &&
                        ((WidgetsContent)mTabView.getCurrentTab().content).isAllWidgetsViewActive()) {
                    ((WidgetsContent)mTabView.getCurrentTab().content).updateFABButton();
                    ((WidgetsContent)mTabView.getCurrentTab().content).refresh(true);
                } else if (mTabView.isIntroComplete() &&
                        mTabView.isWidgetsTabActive() &&
                        !((WidgetsContent)mTabView.getCurrentTab().content).isAllWidgetsViewActive() &&
                        ((WidgetsContent)mTabView.getCurrentTab().content).mReorderMode) {
                    ((WidgetsContent)mTabView.getCurrentTab().content).saveAndView(true);
                } else {
                    // The callback is set before closing so the drawer runs it when the close
                    // finishes and shuts the widgets down.
                    mService.getMainView().setCloseCallback(new CloseWidgetsCallback());
                    mService.getMainView().closeDrawer(true);
                }
                result = true;
            }
        } else {
            result = super.onKeyUp(keyCode, keyEvent);
        }
        return result;
    }

    /**
     * Runnable handed to the main view as its close callback; it forwards to closeWidgetsActivity.
     */
    private class CloseWidgetsCallback implements Runnable {

        @Override
        public void run() {
            // be sure widgets are properly shut down
            closeWidgetsActivity();
        }
    }

    /**
     * Lays out tabs and content for the main view's tab side. Every relevant rule is removed first
     * so that switching sides leaves no rule from the old side behind. With the Left side, the
     * tabs sit at the start, and the content and status spacer fill from the tabs to the end. With
     * the Right side, the tabs sit at the end and the content fills from the start up to the tabs.
     * The layout direction comes from the configuration, not from the view.
     */
    public void updateTabAffinity() {

        int direction;

        getLayoutDirection();

        if (getResources().getConfiguration().getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            direction = LAYOUT_DIRECTION_RTL;
        } else {
            direction = LAYOUT_DIRECTION_LTR;
        }

        TabAffinity affinity = mService.getMainView().getTabAffinity();

        RelativeLayout.LayoutParams contentLP = (RelativeLayout.LayoutParams)mContentHolderView.getLayoutParams();
        RelativeLayout.LayoutParams tabLP = (RelativeLayout.LayoutParams)mTabList.getLayoutParams();
        LayoutParams tabViewLP = (LayoutParams)mTabView.getLayoutParams();
        RelativeLayout.LayoutParams statusSpacerLP = (RelativeLayout.LayoutParams)mStatusSpacer.getLayoutParams();
        RelativeLayout.LayoutParams handleSpacerLP = (RelativeLayout.LayoutParams) mHandleSpacer.getLayoutParams();
        LayoutParams parentLP = (LayoutParams)getLayoutParams();

        // The whole view takes the drawer's content width from the main view.
        parentLP.width = (int) (mService.getMainView().getContentWidth());

        statusSpacerLP.removeRule(RelativeLayout.START_OF);
        statusSpacerLP.removeRule(RelativeLayout.END_OF);
        statusSpacerLP.removeRule(RelativeLayout.ALIGN_PARENT_START);
        statusSpacerLP.removeRule(RelativeLayout.ALIGN_PARENT_END);
        handleSpacerLP.removeRule(RelativeLayout.ALIGN_PARENT_START);
        handleSpacerLP.removeRule(RelativeLayout.ALIGN_PARENT_END);
        handleSpacerLP.removeRule(RelativeLayout.START_OF);
        handleSpacerLP.removeRule(RelativeLayout.END_OF);
        handleSpacerLP.removeRule(RelativeLayout.BELOW);
        contentLP.removeRule(RelativeLayout.ALIGN_PARENT_START);
        contentLP.removeRule(RelativeLayout.ALIGN_PARENT_END);
        contentLP.removeRule(RelativeLayout.START_OF);
        contentLP.removeRule(RelativeLayout.END_OF);
        contentLP.removeRule(RelativeLayout.BELOW);
        tabLP.removeRule(RelativeLayout.ALIGN_PARENT_START);
        tabLP.removeRule(RelativeLayout.ALIGN_PARENT_END);
        tabLP.removeRule(RelativeLayout.BELOW);

        if (affinity == TabAffinity.Left) {
            //tab view gravity
            tabViewLP.gravity = Gravity.LEFT;

            //tab container
            tabLP.setLayoutDirection(direction);
            tabLP.addRule(RelativeLayout.ALIGN_PARENT_START);
            tabLP.addRule(RelativeLayout.BELOW,R.id.status_bar_spacer);

            //putting content in right direction(also same for text)
            contentLP.setLayoutDirection(direction);
            contentLP.setMarginStart(0);
            contentLP.setMarginEnd(0);
            contentLP.addRule(RelativeLayout.ALIGN_PARENT_END);
            contentLP.addRule(RelativeLayout.END_OF,R.id.content_tab_list);
            contentLP.addRule(RelativeLayout.BELOW,R.id.status_bar_spacer);

            //position status spacer
            statusSpacerLP.setLayoutDirection(direction);
            statusSpacerLP.addRule(RelativeLayout.END_OF, R.id.content_tab_list);
            statusSpacerLP.addRule(RelativeLayout.ALIGN_PARENT_END);
            statusSpacerLP.setMarginStart(0);
            // The thin horizontal padding goes on the outer edge, the one away from the tabs.
            statusSpacerLP.setMarginEnd((int)getResources().getDimension(R.dimen.list_item_padding_horizontal_thin));

            //position handle spacer
            handleSpacerLP.setLayoutDirection(direction);
            handleSpacerLP.addRule(RelativeLayout.ALIGN_PARENT_END);
            handleSpacerLP.addRule(RelativeLayout.BELOW,R.id.status_bar_spacer);
            handleSpacerLP.addRule(RelativeLayout.START_OF,R.id.content_holder);

        } else {
            //tab view gravity
            tabViewLP.gravity = Gravity.RIGHT;

            //tab container
            tabLP.setLayoutDirection(direction);
            tabLP.addRule(RelativeLayout.ALIGN_PARENT_END);
            tabLP.addRule(RelativeLayout.BELOW,R.id.status_bar_spacer);

            //putting content in right direction(also same for text)
            contentLP.setLayoutDirection(direction);
            contentLP.setMarginStart(0);
            contentLP.setMarginEnd(0);
            contentLP.addRule(RelativeLayout.ALIGN_PARENT_START);
            contentLP.addRule(RelativeLayout.START_OF,R.id.content_tab_list);
            contentLP.addRule(RelativeLayout.BELOW,R.id.status_bar_spacer);

            //position status spacer
            statusSpacerLP.setLayoutDirection(direction);
            statusSpacerLP.addRule(RelativeLayout.START_OF,R.id.content_tab_list);
            statusSpacerLP.addRule(RelativeLayout.ALIGN_PARENT_START);
            statusSpacerLP.setMarginStart((int)getResources().getDimension(R.dimen.list_item_padding_horizontal_thin));
            statusSpacerLP.setMarginEnd(0);

            //position handle spacer
            handleSpacerLP.setLayoutDirection(direction);
            handleSpacerLP.addRule(RelativeLayout.ALIGN_PARENT_START);
            handleSpacerLP.addRule(RelativeLayout.BELOW, R.id.status_bar_spacer);
            handleSpacerLP.addRule(RelativeLayout.END_OF,R.id.content_holder);
        }

        // The changed parameter objects are set back on the views so the layout picks up the new
        // rules.
        mTabList.setLayoutParams(tabLP);
        mTabView.setLayoutParams(tabViewLP);
        mContentHolderView.setLayoutParams(contentLP);
        mStatusSpacer.setLayoutParams(statusSpacerLP);
        this.setLayoutParams(parentLP);

        // The tab view then updates its own parts for the new side, and this view takes focus
        // again for back-key handling.
        mTabView.updateTabAffinity();
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.requestFocus();
    }

    /**
     * INVISIBLE, not GONE, keeps the spacer's space, so views placed below it do not move.
     */
    public void hideStatusSpacer(boolean hide) {
        if (hide) {
            mStatusSpacer.setVisibility(INVISIBLE);
        } else {
            mStatusSpacer.setVisibility(VISIBLE);
        }
    }

    /**
     * Uses INVISIBLE like hideStatusSpacer.
     */
    public void hideHandleSpacer(boolean hide) {
        if (hide) {
            mHandleSpacer.setVisibility(INVISIBLE);
        } else {
            mHandleSpacer.setVisibility(VISIBLE);
        }
    }



    public View getContentHolderView() {
        return mContentHolderView;
    }

    public TabView getTabView() {
        return mTabView;
    }

    public View getTabList() {
        return mTabList;
    }

    public void updateTabPositions() {
        if (mTabView != null) {
            mTabView.updateTabPositions();
        }
    }

    /**
     * Copies the tab view's width into the tab list's layout params. It does nothing until the tab
     * view exists or while the tab list has no layout params.
     */
    public void updateTabWidth() {
        if (mTabView != null) {
            mTabWidth = mTabView.getTabWidth();
            RelativeLayout.LayoutParams tabLP = (RelativeLayout.LayoutParams) mTabList.getLayoutParams();
            if (tabLP != null) {
                tabLP.width = mTabWidth;
                mTabList.setLayoutParams(tabLP);
            }
        }
    }

    /**
     * GONE removes the tab strip from the layout entirely, unlike the spacer methods.
     */
    public void setTabsVisible(boolean visible) {
        mTabList.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Always returns true; content is shown only when the intro is complete.
     */
    private synchronized boolean show() {
        if (isIntroComplete()) {
            mTabView.showContent(true);
        }
        return true;
    }

    /**
     * Does nothing when there is no main view or it refuses to show. Otherwise it makes sure the
     * tab view exists, and shows the content only when the tab view's showIntro returns true.
     */
    public synchronized void showIntro() {
        if (mService.getMainView() != null) {
            boolean canShow = mService.getMainView().canShow(true);

            if (canShow) {
                init();

                if (mTabView.showIntro()) {
                    show();
                }
            }
        }
    }

    /**
     * False until the tab view exists, so callers need no null check of their own.
     */
    public boolean isIntroComplete() {
        return mTabView != null && mTabView.isIntroComplete();
    }

    public void finishIntro() {
        mTabView.finishIntro();
    }

    /**
     * Creates the tab view if needed, so this can be the first call after construction when the
     * intro was incomplete.
     */
    public synchronized void showContent(boolean scrollToTop) {
        if (mService.getMainView() != null) {
            init();
            mTabView.showContent(scrollToTop);
        }
    }

    public void clearTabs() {
        if (mTabView != null) {
            mTabView.clearTabs();
        }
    }

    /**
     * Reports the configuration's direction, RTL or LTR, instead of the direction the view
     * resolved from its parent.
     */
    @Override
    public int getLayoutDirection() {
        int direction;

        if (getResources().getConfiguration().getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            direction = LAYOUT_DIRECTION_RTL;
        } else {
            direction = LAYOUT_DIRECTION_LTR;
        }

        return direction;
    }

    /**
     * Sets the content holder's direction from the configuration, then lets the tab view update
     * its own parts.
     */
    public void localeChanged() {
        if (getResources().getConfiguration().getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            mContentHolderView.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        } else {
            mContentHolderView.setLayoutDirection(LAYOUT_DIRECTION_LTR);
        }
        if (mTabView != null) {
            mTabView.localeChanged();
        }
    }

    public void forceReload() {
        if (mTabView != null) {
            mTabView.forceReload();
        }
    }

    public void loadAllTabs() {
        if (mTabView != null) {
            mTabView.loadAllTabs();
        }
    }

    public void reloadAllTabs() {
        if (mTabView != null) {
            mTabView.reloadAllTabs();
        }
    }

    public void closeWidgetsActivity() {
        if (mTabView != null) {
            mTabView.closeWidgetsActivity();
        }
    }

    public Widget getEditableWidget() {
        return mEditableWidget;
    }

    /**
     * Takes the widget only when none is being resized; later calls are ignored until release
     * clears it. The item is shown at full opacity while it is edited.
     */
    public void setEditableWidget(Widget item, int direction) {

        if (mEditableWidget == null) {
            mEditableWidget = item;
            mEditDirection = direction;
            // un-grey item
            mEditableWidget.viewHolder.widgetContainer.setAlpha(1.0f);
        }
    }

    public boolean isScrollingOrSliding() {
        return mSliding || mScrolling;
    }

    public void setWidgetHasFocus(boolean focus) {
        mWidgetHasFocus = focus;
    }

    /**
     * Decides whether this view takes the gesture from its children. During the intro tab it never
     * does. On down it records the start point and time. On move it takes the gesture while the
     * drawer is open and unlocked and no web view is active, when a widget is being resized, or
     * when the drag is a slide or scroll and no widget has focus.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = MotionEventCompat.getActionMasked(ev);
        boolean intercept = false;

        if (!mTabView.isIntroTabActive()) {
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    mStartX = (int) ev.getRawX();
                    mStartY = (int) ev.getRawY();
                    mLastX = (int) ev.getRawX();
                    mLastY = (int) ev.getRawY();
                    mStartMillis = (new Date()).getTime();

                    // The widgets tab and web views keep the down event for themselves; otherwise
                    // the default FrameLayout decision applies.
                    if (mService.getMainView().isDrawerOpen() &&
                            !mService.getMainView().isDrawerLocked() &&
                            !(mTabView.isIntroComplete() &&
                                    (mTabView.isWidgetsTabActive() || mTabView.isWebViewActive()))) {
                        intercept = super.onInterceptTouchEvent(ev);
                    }
                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    // Release always unlocks the drawer and clears widget focus, even when the
                    // gesture was never taken from the children.
                    mService.getMainView().unlockDrawer();
                    // clear focus
                    mWidgetHasFocus = false;
                    ContentView.this.setFocusable(true);
                    ContentView.this.setFocusableInTouchMode(true);
                    ContentView.this.requestFocus();
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    mLastX = (int) ev.getRawX();
                    mLastY = (int) ev.getRawY();

                    int deltaX = mLastX - mStartX;
                    int deltaY = mLastY - mStartY;
                    // Squared distance, compared directly with getMinSlideOffset. For example a
                    // drag of 30 px right and 40 px down gives 2500.
                    int delta = (deltaX * deltaX + deltaY * deltaY);
                    boolean sliding = false;
                    boolean scrolling = false;

                    if (mService.getMainView().isDrawerOpen() &&
                            !mService.getMainView().isDrawerLocked() &&
                            !(mTabView.isIntroComplete() && mTabView.isWebViewActive())) {
                        TabAffinity affinity = mService.getMainView().getTabAffinity();

                        // A slide counts only toward the tab side: right-handed tabs need deltaX
                        // >= 0, left-handed need deltaX < 0. It must also pass the threshold and
                        // be more horizontal than vertical.
                        if (deltaX >= 0 && affinity == TabAffinity.Right) {
                            if (delta > mService.getMainView().getMinSlideOffset() && Math.abs(deltaX) > Math.abs(deltaY)) {
                                sliding = true;
                            }
                        } else if (deltaX < 0 && affinity == TabAffinity.Left) {
                            if (delta > mService.getMainView().getMinSlideOffset() && Math.abs(deltaX) > Math.abs(deltaY)) {
                                sliding = true;
                            }
                        }

                        // A scroll needs the same threshold and a mostly vertical drag; the drag
                        // direction does not matter.
                        if (delta > mService.getMainView().getMinSlideOffset() && Math.abs(deltaY) > Math.abs(deltaX)) {
                            scrolling = true;
                        }

                        // The start spans are captured here because the resize in onTouchEvent
                        // measures from the moment of interception.
                        if (mEditableWidget != null) {
                            // intercept the touch event- we are dragging
                            mStartColumnSpan = mEditableWidget.getColumnSpan();
                            mStartRowSpan = mEditableWidget.getRowSpan();
                            intercept = true;
                        } else if (sliding && !mWidgetHasFocus) {
                            // intercept the touch event - we are sliding from edge
                            intercept = true;
                        } else if (scrolling && !mWidgetHasFocus) {
                            // intercept the touch event - we are scrolling (up or down)
                            intercept = true;
                        }
                    }

                    break;
                }
            }
        }

        return intercept;
    }

    /**
     * Handles the gesture once it is taken. Down returns true so the rest of the gesture keeps
     * coming here. Move picks between slide, scroll and resize and applies it. Up and cancel
     * settle the drawer or fling, finish the resize, and reset all gesture state.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = MotionEventCompat.getActionMasked(ev);
        boolean result = false;

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                result = true;
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                int endX = (int) ev.getRawX();
                int endY = (int) ev.getRawY();

                int deltaX = endX - mStartX;
                int deltaY = endY - mStartY;
                int delta = (deltaX * deltaX + deltaY * deltaY);

                if (mService.getMainView().isDrawerLocked()) {
                    mService.getMainView().unlockDrawer();
                }

                if (mSliding) {
                    if (mTabView.isIntroComplete() && mTabView.isWidgetsTabActive()) {
                        // Leaving the widgets tab by sliding also shuts the widgets down when the
                        // drawer closes.
                        mService.getMainView().setCloseCallback(new CloseWidgetsCallback());
                    }

                    long endMillis = (new Date()).getTime();
                    // Speed is the straight-line distance times the scale factor, per second of
                    // gesture. Example: a 300,400 drag is 500 px; 500 × 2 × 1000 / 250 ms gives
                    // 4000.
                    mService.getMainView().autoOpenCloseDrawer((int)((Math.sqrt(delta) * DRAWER_SPEED_SCALE_FACTOR * TIME_MILLIS_SECOND) / (endMillis - mStartMillis)));
                    mSliding = false;
                }

                if (mScrolling) {
                    // see if we should fling
                    scrollContentBy(0, -mLastScrollY);
                    if (Math.abs(mLastScrollY) > THRESHOLD_FLING_DELTA_Y) {
                        long endMillis = (new Date()).getTime();
                        // Uses the total vertical displacement, not the last step. Example:
                        // mScrollY −300 over 150 ms gives −4000, so flingContent gets 4000, the
                        // same negation as scrollContentBy.
                        int velocityY = (int)(((mScrollY * DRAWER_SPEED_SCALE_FACTOR * TIME_MILLIS_SECOND) / (endMillis - mStartMillis)));
                        mTabView.flingContent(0, -velocityY);
                    }

                    mLastScrollY = 0;
                    mScrollY = 0;
                    mScrolling = false;
                }

                // Ends the resize: the widget is refreshed at its final spans, greyed to 0.75
                // alpha, and released for the next setEditableWidget.
                if (mEditableWidget != null) {
                    mTabView.refreshItem(mEditableWidget);
                    // grey out item
                    mEditableWidget.viewHolder.widgetContainer.setAlpha(0.75f);
                    mEditableWidget = null;
                }

                // clear focus
                mWidgetHasFocus = false;
                ContentView.this.setFocusable(true);
                ContentView.this.setFocusableInTouchMode(true);
                ContentView.this.requestFocus();

                result = true;

                break;
            }

            case MotionEvent.ACTION_MOVE: {
                int endX = (int) ev.getRawX();
                int endY = (int) ev.getRawY();

                int deltaX = endX - mStartX;
                int deltaY = endY - mStartY;
                int delta = (deltaX * deltaX + deltaY * deltaY);
                // Per-event step since the previous move, unlike deltaY, which is measured from
                // the gesture start.
                int deltaScrollY = endY - mLastY;
                boolean sliding = false;
                boolean scrolling = false;

                TabAffinity affinity = mService.getMainView().getTabAffinity();
                if (deltaX >= 0 && affinity == TabAffinity.Right) {
                    if (delta > mService.getMainView().getMinSlideOffset() && Math.abs(deltaX) > Math.abs(deltaY)) {
                        sliding = true;
                    }
                } else if (deltaX < 0 && affinity == TabAffinity.Left) {
                    if (delta > mService.getMainView().getMinSlideOffset() && Math.abs(deltaX) > Math.abs(deltaY)) {
                        sliding = true;
                    }
                }

                if (delta > mService.getMainView().getMinSlideOffset() && Math.abs(deltaY) > Math.abs(deltaX)) {
                    scrolling = true;
                }

                // The first mode to qualify stays for the gesture. A slide also needs the drawer
                // visible and unlocked; a scroll needs the drawer not already sliding and the drag
                // not to qualify as a slide.
                if (!mSliding && !mScrolling && mService.getMainView().isDrawerVisible() && !mService.getMainView().isDrawerLocked() && sliding) {
                    mSliding = true;
                }

                if (!mScrolling && !mSliding && !mService.getMainView().isDrawerSliding() && !sliding && scrolling) {
                    mScrolling = true;
                }

                // Resizing overrides both slide and scroll. The minimum spans come from the
                // provider's minimum resize size in whole cells, at least one each.
                if (mEditableWidget != null) {
                    int sizeAdjusted = 0;
                    mScrolling = false;
                    mSliding = false;
                    int minColumnSpan = mEditableWidget.getProviderInfo().minResizeWidth / WidgetsContent.getDesktopCellWidthPx();
                    int minRowSpan = mEditableWidget.getProviderInfo().minResizeHeight / WidgetsContent.getDesktopCellHeightPx();
                    if (minRowSpan < 1) {
                        minRowSpan = 1;
                    }
                    if (minColumnSpan < 1) {
                        minColumnSpan = 1;
                    }

                    int newRowSpan = mStartRowSpan;
                    if (mEditDirection == Gravity.BOTTOM) {
                        // dragging bottom
                        sizeAdjusted = deltaY / WidgetsContent.getDesktopCellHeightPx();
                        newRowSpan = mStartRowSpan + sizeAdjusted;
                        if (newRowSpan < minRowSpan) {
                            newRowSpan = minRowSpan;
                        }
                    } else if (mEditDirection == Gravity.TOP) {
                        // dragging top
                        sizeAdjusted = -deltaY / WidgetsContent.getDesktopCellHeightPx();
                        newRowSpan = mStartRowSpan + sizeAdjusted;
                        if (newRowSpan < minRowSpan) {
                            newRowSpan = minRowSpan;
                        }
                    }

                    int newColumnSpan = mStartColumnSpan;
                    if (mEditDirection == Gravity.RIGHT) {
                        // dragging right
                        sizeAdjusted = deltaX / WidgetsContent.getDesktopCellWidthPx();
                        newColumnSpan = mStartColumnSpan + sizeAdjusted;
                        if (newColumnSpan < minColumnSpan) {
                            newColumnSpan = minColumnSpan;
                        }
                        // The column span is limited by the desktop's column count; the row span
                        // has no upper limit here.
                        if (newColumnSpan > WidgetsContent.getDesktopColumns()) {
                            newColumnSpan = WidgetsContent.getDesktopColumns();
                        }
                    }

                    // The widget's spans are changed only when they differ, so repeated moves
                    // inside one cell change nothing.
                    if (newColumnSpan != mEditableWidget.getColumnSpan() || newRowSpan != mEditableWidget.getRowSpan()) {
                        mEditableWidget.setColumnSpan(newColumnSpan);
                        mEditableWidget.setRowSpan(newRowSpan);
                        mTabView.refreshItem(mEditableWidget);
                    }
                    mTabView.refreshItem(mEditableWidget);
                    // keep item un-greyed while resizing
                    mEditableWidget.viewHolder.widgetContainer.setAlpha(1.0f);
                }

                // Runs after mode selection, so a focused widget cancels a slide or scroll even if
                // one was already active.
                if (mWidgetHasFocus) {
                    // a focused widget keeps the gesture
                    mScrolling = false;
                    mSliding = false;
                }

                if (mSliding) {
                    // With right-handed tabs the offset is the drag distance. With left-handed
                    // tabs it is the content width plus the negative drag: width 800 and deltaX
                    // −120 give 680.
                    if (deltaX >= 0 && affinity == TabAffinity.Right) {
                        mService.getMainView().slideDrawer(deltaX);
                    } else if (deltaX < 0 && affinity == TabAffinity.Left) {
                        mService.getMainView().slideDrawer(mService.getMainView().getContentWidth() + deltaX);
                    }
                    result = true;
                }
                if (mScrolling) {
                    // Content moves opposite to the finger, and the step and total are saved for
                    // the fling check on release.
                    scrollContentBy(0, -deltaScrollY);
                    mLastScrollY = deltaScrollY;
                    mScrollY = deltaY;
                    result = true;
                }

                // Saved after the scroll so the next move measures its step from this event.
                mLastX = endX;
                mLastY = endY;

                break;
            }
        }

        return result;
    }

    public void scrollContentBy(int delta, int deltaY) {
        mTabView.scrollContentBy(delta, deltaY);
    }

    /**
     * Rebuilds all six dot animator sets around the vertical base offset y. Each circle runs a
     * Down phase and then an Up phase; each phase fades in, moves by the circle translation
     * dimension over 1000 ms, and fades out. The outer set restarts itself from a posted runnable,
     * so it loops until endAnimations removes that listener.
     */
    public void initAnimations(int y) {
        Animator animFadeInRight;
        Animator animTranslateRightUp;
        Animator animTranslateRightDown;
        Animator animFadeOutRight;

        //animations
        animFadeInRight = ObjectAnimator.ofFloat(mYellowImage, "alpha", 0.0f, 1.0f);
        animTranslateRightUp = ObjectAnimator.ofFloat(mYellowImage, "translationY", y, (y - getResources().getDimension(R.dimen.popup_widget_circle_translation)));
        animTranslateRightUp.setInterpolator(new DecelerateInterpolator());
        animTranslateRightUp.setDuration(1000);

        animTranslateRightDown = ObjectAnimator.ofFloat(mYellowImage, "translationY", y, (y + getResources().getDimension(R.dimen.popup_widget_circle_translation)));
        animTranslateRightDown.setInterpolator(new DecelerateInterpolator());
        animTranslateRightDown.setDuration(1000);

        animFadeOutRight = ObjectAnimator.ofFloat(mYellowImage, "alpha", 1.0f, 0.0f);
        animFadeOutRight.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator anim) {
                super.onAnimationEnd(anim);
                // Each fade-out puts the dot back at the base offset y, so the next phase starts
                // from there.
                mYellowImage.setTranslationY(y);
            }
        });

        mAnimateSlideCircleUp = new AnimatorSet();
        mAnimateSlideCircleUp.playSequentially(animFadeInRight, animTranslateRightUp, animFadeOutRight);

        mAnimateSlideCircleDown = new AnimatorSet();
        mAnimateSlideCircleDown.playSequentially(animFadeInRight, animTranslateRightDown, animFadeOutRight);

        mAnimateSlideCircle = new AnimatorSet();
        mAnimateSlideCircle.playSequentially(mAnimateSlideCircleDown, mAnimateSlideCircleUp);

        mAnimateSlideCircle.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The restart is posted so it runs after the end callback has returned.
                mYellowImage.post(new Runnable() {
                    @Override
                    public void run() {
                        mAnimateSlideCircle.start();
                    }
                });

            }
        });

        //second circle
        animFadeInRight = ObjectAnimator.ofFloat(mYellowImage2, "alpha", 0.0f, 1.0f);
        animTranslateRightUp = ObjectAnimator.ofFloat(mYellowImage2, "translationY", y, (y - getResources().getDimension(R.dimen.popup_widget_circle_translation)));
        animTranslateRightUp.setInterpolator(new DecelerateInterpolator());
        animTranslateRightUp.setDuration(1000);

        animTranslateRightDown = ObjectAnimator.ofFloat(mYellowImage2, "translationY", y, (y + getResources().getDimension(R.dimen.popup_widget_circle_translation)));
        animTranslateRightDown.setInterpolator(new DecelerateInterpolator());
        animTranslateRightDown.setDuration(1000);

        animFadeOutRight = ObjectAnimator.ofFloat(mYellowImage2, "alpha", 1.0f, 0.0f);
        animFadeOutRight.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator anim) {
                super.onAnimationEnd(anim);
                mYellowImage2.setTranslationY(y);
            }
        });

        mAnimateSlideCircle2Up = new AnimatorSet();
        mAnimateSlideCircle2Up.playSequentially(animFadeInRight, animTranslateRightUp, animFadeOutRight);

        mAnimateSlideCircle2Down = new AnimatorSet();
        mAnimateSlideCircle2Down.playSequentially(animFadeInRight, animTranslateRightDown, animFadeOutRight);

        mAnimateSlideCircle2 = new AnimatorSet();
        mAnimateSlideCircle2.playSequentially(mAnimateSlideCircle2Down, mAnimateSlideCircle2Up);
        mAnimateSlideCircle2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mYellowImage2.post(new Runnable() {
                    @Override
                    public void run() {
                        mAnimateSlideCircle2.start();
                    }
                });

            }
        });
    }

    /**
     * Listeners are removed before end() so ending the loop does not post another restart. Both
     * dots and the dim background are then hidden. It requires initAnimations to have run, which
     * the constructor does.
     */
    public void endAnimations() {
        mAnimateSlideCircle.removeAllListeners();
        mAnimateSlideCircle.end();
        mAnimateSlideCircle.cancel();
        mAnimateSlideCircleUp.end();
        mAnimateSlideCircleUp.cancel();
        mAnimateSlideCircleDown.end();
        mAnimateSlideCircleDown.cancel();
        mAnimateSlideCircle2.removeAllListeners();
        mAnimateSlideCircle2.end();
        mAnimateSlideCircle2.cancel();
        mAnimateSlideCircle2Up.end();
        mAnimateSlideCircle2Up.cancel();
        mAnimateSlideCircle2Down.end();
        mAnimateSlideCircle2Down.cancel();
        mYellowImage.setVisibility(View.GONE);
        mYellowImage2.setVisibility(View.GONE);
        mDimBackground.setVisibility(View.GONE);
    }

    /**
     * Places the first dot at the horizontal offset deltaX and rebuilds the animations around y
     * before starting the loop. Any touch on the dim background stops it, and the listener returns
     * false so the touch still reaches other handlers.
     */
    public void swipeUpAndDownAnimation(int deltaX, int y) {

        mYellowImage.setTranslationX(deltaX);
        initAnimations(y);

        mYellowImage.setVisibility(View.VISIBLE);
        mDimBackground.setVisibility(View.VISIBLE);

        mAnimateSlideCircle.start();
        mDimBackground.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                endAnimations();
                return false;
            }
        });
    }

    /**
     * Two-dot form of swipeUpAndDownAnimation: deltaX places the first dot, deltaT the second, and
     * both loops start together.
     */
    public void swipeUpAndDownAnimations(int deltaX, int deltaT, int y) {
        mYellowImage.setTranslationX(deltaX);
        mYellowImage2.setTranslationX(deltaT);
        initAnimations(y);

        mYellowImage.setVisibility(View.VISIBLE);
        mYellowImage2.setVisibility(View.VISIBLE);
        mDimBackground.setVisibility(View.VISIBLE);

        mAnimateSlideCircle.start();
        mAnimateSlideCircle2.start();

        mDimBackground.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                endAnimations();
                return false;
            }
        });
    }
}
