package com.garrobex.productivityedge;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import stubs.Host;

/**
 * The screen of the device, as its user sees and touches it: the app's overlay windows, touches
 * that go to the topmost window under the finger, and keys.
 */
public class Screen {
    private final Host mHost;

    public Screen(Host host) {
        mHost = host;
    }

    public static List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(WindowManager.class))).getViews();
    }

    /**
     * @return the window's place on the screen, from its gravity and offsets.
     */
    public static Rect frame(View window) {
        int width = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        int height = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels;
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) window.getLayoutParams();
        int x = (lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT
                ? width - window.getWidth() - lp.x : lp.x;
        int y = (lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM
                ? height - window.getHeight() - lp.y : lp.y;
        return new Rect(x, y, x + window.getWidth(), y + window.getHeight());
    }

    /**
     * @return the topmost shown window at that point, or null.
     */
    public static View windowAt(int x, int y) {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View window = windows.get(i);
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) window.getLayoutParams();
            if (window.getVisibility() == View.VISIBLE
                    && (lp.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0
                    && frame(window).contains(x, y)) {
                return window;
            }
        }
        return null;
    }

    /**
     * A finger down at the first point, moved through the others, lifted at the last, 10 ms apart.
     */
    public Screen gesture(int... xy) throws Exception {
        long t = SystemClock.uptimeMillis();
        View window = windowAt(xy[0], xy[1]);
        if (window == null) {
            throw new IllegalStateException("no window at " + xy[0] + "," + xy[1]);
        }
        Rect frame = frame(window);
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(t, t + i * 5, action, xy[i], xy[i + 1], 0);
            event.offsetLocation(-frame.left, -frame.top);
            window.dispatchTouchEvent(event);
            event.recycle();
            if (i == 0) {
                mHost.idle();
            }
        }
        SystemClock.sleep(10L * xy.length);
        settle();
        return this;
    }

    public Screen tap(int x, int y) throws Exception {
        return gesture(x, y, x, y);
    }

    /**
     * Taps the middle of a view that is shown.
     */
    public Screen tap(View view) throws Exception {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        Rect frame = frame(view.getRootView());
        return tap(frame.left + at[0] + view.getWidth() / 2, frame.top + at[1] + view.getHeight() / 2);
    }

    /**
     * Holds a finger on the middle of a shown view for a second, then lifts it.
     */
    public Screen longPress(View view) throws Exception {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        Rect frame = frame(view.getRootView());
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action,
                    frame.left + at[0] + view.getWidth() / 2, frame.top + at[1] + view.getHeight() / 2, 0);
            event.offsetLocation(-frame.left, -frame.top);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper())
                    .idleFor(java.time.Duration.ofSeconds(1));
        }
        return settle();
    }

    /**
     * Pulls the edge handle across the screen, as its user opens the drawer.
     */
    public Screen pullHandle() throws Exception {
        View tab = window(MainView.class);
        Rect frame = frame(tab);
        int width = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        int x = frame.centerX();
        int y = frame.centerY();
        int to = x < width / 2 ? width * 3 / 4 : width / 4;
        int[] xy = new int[12];
        for (int i = 0; i < 6; i++) {
            xy[2 * i] = x + (to - x) * i / 5;
            xy[2 * i + 1] = y;
        }
        return gesture(xy);
    }

    /**
     * Opens the drawer as a new user does: pulls the handle, dismisses the hints and skips the
     * intro until the drawer stays open with no hint over it.
     */
    public Screen openDrawer() throws Exception {
        for (int i = 0; i < 10 && !(window(MainView.class).isDrawerOpen()
                && window(MainView.class).getContentView().isIntroComplete()
                && window(com.garrobex.productivityedge.content.intro.HintView.class) == null); i++) {
            if (window(com.garrobex.productivityedge.content.intro.HintView.class) != null) {
                tap(1, 1);
            } else if (find("Skip") != null) {
                tap(find("Skip"));
            } else {
                pullHandle();
            }
        }
        return this;
    }

    /**
     * Opens the drawer and taps the tab of that panel (its description: "calendar", "messages",
     * "tasks", "contacts", "widgets" or "Settings").
     */
    public Screen openPanel(String name) throws Exception {
        openDrawer();
        return tap(find(name));
    }

    /**
     * @return the shown view whose text or description is that, or null.
     */
    public static View find(String text) {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View found = find(windows.get(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (text.contentEquals(view instanceof TextView ? ((TextView) view).getText() : "")
                || text.contentEquals(view.getContentDescription() == null ? ""
                        : view.getContentDescription())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Presses Back: the key goes to the topmost shown window that takes focus.
     */
    public Screen pressBack() throws Exception {
        View window = null;
        for (View w : windows()) {
            if (w.getVisibility() == View.VISIBLE && (((WindowManager.LayoutParams) w.getLayoutParams()).flags
                    & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                window = w;
            }
        }
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return settle();
    }

    /**
     * Lets animations and posted work finish.
     */
    public Screen settle() throws Exception {
        mHost.idle();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper())
                .idleFor(java.time.Duration.ofSeconds(2));
        mHost.idle();
        return this;
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T window(Class<T> type) {
        for (View window : windows()) {
            if (type.isInstance(window)) {
                return (T) window;
            }
        }
        return null;
    }

    /**
     * @return the shown text views of all windows, top window last.
     */
    public static List<TextView> texts() {
        List<TextView> texts = new ArrayList<>();
        for (View window : windows()) {
            collect(window, texts);
        }
        return texts;
    }

    private static void collect(View view, List<TextView> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * @return the shown text view with exactly that text.
     */
    public static TextView text(String text) {
        for (TextView view : texts()) {
            if (view.getText().toString().equals(text)) {
                return view;
            }
        }
        throw new AssertionError("not shown: " + text + " in " + texts());
    }
}
