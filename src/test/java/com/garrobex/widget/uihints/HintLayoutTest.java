/*
 * Checks how a HintLayout places, dismisses and replaces callouts, and how an overlay lets touches
 * through. A Callout is given a point in screen coordinates, while the bubble's getX()/getY() are
 * relative to the layout. mTop, the layout's top on screen, converts between the two. mEvents
 * records anchor clicks as "anchor" and each dismissal under the name passed to show(), so one
 * list shows whether a touch reached the view beneath or closed a callout.
 */
package com.garrobex.widget.uihints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Callouts and overlays over a HintLayout, as the app's hints show them. */
@RunWith(RobolectricTestRunner.class)
public class HintLayoutTest {
    private final List<String> mEvents = new ArrayList<>();
    private Activity mActivity;
    private HintLayout mLayout;
    private View mAnchor;
    /**
     * Example: with the layout at screen y mTop, the point mTop + 200 lands at layout y 200.
     */
    private int mTop;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mLayout = new HintLayout.Builder(mActivity).build();
        mAnchor = new View(mActivity);
        mAnchor.setOnClickListener(v -> mEvents.add("anchor"));
        // The anchor fills the layout's top-left 100 x 50 pixels, which gives the numbers expected
        // for a callout below it and for the overlay's highlight.
        mLayout.addView(mAnchor, new FrameLayout.LayoutParams(100, 50));
        mActivity.setContentView(mLayout);
        // Layout must finish before getLocationOnScreen reports the layout's real position.
        idle();
        int[] location = new int[2];
        mLayout.getLocationOnScreen(location);
        mTop = location[1];
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * A down and then an up 50 ms later at the same layout coordinates make a click; idle() lets
     * any dismissal posted by the touch run.
     */
    private void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        mLayout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        mLayout.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * Registers the dismiss listener before showing, so a dismissal is recorded under name; the
     * bubble is read back after idle(), once it has been laid out.
     */
    private HintTextView show(Callout callout, String name) {
        callout.addOnDismissListener(() -> mEvents.add(name));
        mLayout.showCallout(callout);
        idle();
        return callout.getCalloutView(mActivity);
    }

    @Test
    public void calloutPointsAtAScreenPointOrBelowAViewAndGoesOnATouchOrAKey() {
        Callout atPoint = new Callout(100, mTop + 200, "At a point");
        HintTextView bubble = show(atPoint, "point");
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals(200, bubble.getY(), 0);
        // The bubble is centred on x 100; its half-width may fall on a half pixel, hence the 0.5
        // tolerance.
        assertEquals(100, bubble.getX() + bubble.getWidth() / 2f, 0.5);

        // (10, 300) lies below the anchor, so the tap dismisses the callout without clicking
        // anything.
        tap(10, 300);
        assertEquals(List.of("point"), mEvents);
        assertFalse(mLayout.hasVisibleCallout());
        assertFalse(atPoint.isVisible());
        // Only the anchor is left, so the dismissed bubble was removed from the layout, not just
        // hidden.
        assertEquals(1, mLayout.getChildCount());

        Callout atView = new Callout.Builder(mAnchor).withText("Below a view").build();
        bubble = show(atView, "view");
        // A callout below a view starts at the anchor's bottom (50) and is centred on its middle
        // (x 50).
        assertEquals(50, bubble.getY(), 0);
        assertEquals(50, bubble.getX() + bubble.getWidth() / 2f, 0.5);
        // The layout holds focus while a callout shows, so a key sent to the decor view reaches it
        // and dismisses the callout.
        assertTrue(mLayout.hasFocus());
        mActivity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals(List.of("point", "view"), mEvents);
        assertFalse(mLayout.hasVisibleCallout());
        assertEquals(1, mLayout.getChildCount());
    }

    @Test
    public void calloutWithNoRoomBelowItsPointSitsAboveIt() {
        // The point lies 10 pixels above the layout's bottom, too close for a bubble below it, so
        // the bubble's bottom edge is expected at that point instead.
        HintTextView bubble = show(new Callout(100, mTop + mLayout.getHeight() - 10, "Near the bottom"), "low");
        assertEquals(mLayout.getHeight() - 10, bubble.getY() + bubble.getHeight(), 0);
    }

    @Test
    public void dismissListenersAreToldOnceUnlessRemovedAndAnotherCalloutReplacesTheShownOne() {
        Callout first = new Callout(10, mTop + 10, "First");
        OnCalloutDismissListener removed = () -> mEvents.add("removed");
        first.addOnDismissListener(removed);
        // A listener removed before the dismissal is never called, so "removed" never appears.
        first.removeOnDismissListener(removed);
        first.addOnDismissListener(new OnCalloutDismissListener() {
            @Override
            public void onCalloutDismiss() {
                // A listener that removes itself while the listeners are being told; it is still
                // expected to run exactly once.
                first.removeOnDismissListener(this);
                mEvents.add("self-removing");
            }
        });
        show(first, "first");
        // Showing a second callout dismisses the first; "self-removing" comes before "first"
        // because it was added before show() added its own listener.
        show(new Callout(10, mTop + 10, "Second"), "second");
        assertEquals(List.of("self-removing", "first"), mEvents);

        // This callout is refused with IllegalStateException, yet the shown "Second" has already
        // been dismissed, and no callout is left visible.
        assertThrows(IllegalStateException.class, () -> mLayout.showCallout(new Callout(10, 10, "")));
        assertEquals(List.of("self-removing", "first", "second"), mEvents);
        assertFalse(mLayout.hasVisibleCallout());
        tap(10, 300);
        // With no callout shown, a tap away from the anchor records nothing, so the size stays 3.
        assertEquals(3, mEvents.size());
    }

    @Test
    public void overlayDimsTheLayoutAndLetsTouchesThroughItsHighlightsOnly() {
        Overlay overlay = new Overlay(mActivity, "Title", "Text")
                .addHighlight(new Rect(0, 0, 100, 50), Overlay.HighlightShape.RECTANGLE);
        mLayout.showOverlay(overlay);
        idle();
        OverlayView view = overlay.getOverlayView();
        assertEquals(View.VISIBLE, view.getVisibility());
        // After idle() the highlight's animation has run to its end, progress 1.
        assertEquals(1f, ((HighlightItem) view.getChildAt(0)).getAnimationProgress(), 0f);

        // The first tap falls inside the highlight and reaches the anchor; the second, at y 75,
        // lies below both highlight and anchor, so only one "anchor" is expected.
        tap(50, 25);
        tap(50, 75);
        assertEquals(List.of("anchor"), mEvents);

        mLayout.removeVisibleOverlay();
        assertFalse(mLayout.hasVisibleOverlay());
        // Removing the overlay takes its view out of the layout, leaving just the anchor.
        assertEquals(1, mLayout.getChildCount());
        tap(50, 75);
        assertEquals(List.of("anchor"), mEvents);
    }
}
