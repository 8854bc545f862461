/*
 * Checks FanLayout, which holds a root floating action button at child 0 and two to five action
 * buttons after it. Tapping the root, or pressing Enter on it, opens or closes the fan, reports
 * opening, closing and progress to a listener, and shows or hides the actions. Layout tests
 * measure each action's centre against an arc centre and compare the angle and distance with
 * values from resources or attributes. Every helper idles the main looper for a second, so
 * animations finish before the assertions.
 */
package com.garrobex.widget.fab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The fan of floating action buttons that the app's profile toolbar shows. */
@RunWith(RobolectricTestRunner.class)
public class FanLayoutTest {
    /**
     * Ordered opening, closing and click events; showFan clears it after setup.
     */
    private final List<String> mEvents = new ArrayList<>();
    private Activity mActivity;
    /**
     * The last progress the listener reported: 1 when fully open, 0 when closed.
     */
    private float mProgress;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private FloatingActionButton inflateButton(FanLayout fan) {
        // Not attached to the fan yet, so the caller can add it as the root or as an action.
        return (FloatingActionButton) mActivity.getLayoutInflater()
                .inflate(com.garrobex.productivityedge.R.layout.content_floating_profile, fan, false);
    }

    /** A fan of three actions in the bottom-left corner, its root button set in by the margins given. */
    private FanLayout bottomLeftFan(String bottomMargin, String leftMargin) {
        // Margins are given as dimension strings such as "10px".
        return showFan(new FanLayout(mActivity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fanPosition, "BottomLeft")
                .addAttribute(R.attr.fabRootButtonBottomMargin, bottomMargin)
                .addAttribute(R.attr.fabRootButtonLeftMargin, leftMargin).build()), 3);
    }

    private FanLayout showFan(FanLayout fan, int buttons) {
        for (int i = 0; i < buttons; i++) {
            FloatingActionButton button = inflateButton(fan);
            // The tag is the action's index, so a click on the second action logs "click 1".
            button.setTag(i);
            button.setOnClickListener(v -> mEvents.add("click " + v.getTag()));
            fan.addView(button);
        }
        fan.setOnOpenStateChangeListener(new FanLayout.OnOpenStateChangeListener() {
            public void onFanOpening() { mEvents.add("opening"); }
            public void onOpenProgressChanged(float progress) { mProgress = progress; }
            public void onFanClosing() { mEvents.add("closing"); }
        });
        // Attaches a 320 by 400 fan only if it is not already in a layout, as it is in the toolbar
        // test.
        if (fan.getParent() == null) {
            mActivity.setContentView(fan, new FrameLayout.LayoutParams(320, 400));
        }
        idle();
        // Clears whatever setup logged, so each test sees only its own events.
        mEvents.clear();
        return fan;
    }

    private static void idle() {
        // One second is taken as long enough for the open and close animations to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point, 50 ms apart.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * Centres come from layout bounds in the fan's coordinates, so they can serve directly as
     * touch points on the fan.
     */
    private static float centreX(View v) { return v.getLeft() + v.getWidth() / 2f; }

    private static float centreY(View v) { return v.getTop() + v.getHeight() / 2f; }

    @Test
    public void rootButtonOpensAndClosesTheFanAndAnActionClosesItThenClicks() {
        RelativeLayout toolbar = (RelativeLayout) mActivity.getLayoutInflater()
                .inflate(com.garrobex.productivityedge.R.layout.content_floating_toolbar, null);
        mActivity.setContentView(toolbar);
        FanLayout fan = toolbar.findViewById(com.garrobex.productivityedge.R.id.content_toolbar_action_fan);
        FloatingActionButton root = inflateButton(fan);
        // The root is set before the actions are added, so it sits at child 0 and getChildAt(2) is
        // the action tagged 1.
        fan.setRootButtonToView(root);
        showFan(fan, 3);
        View action = fan.getChildAt(2);
        // Actions stay invisible while the fan is closed.
        assertEquals(View.INVISIBLE, action.getVisibility());

        tap(fan, centreX(root), centreY(root));
        assertEquals(List.of("opening"), mEvents);
        assertEquals(1f, mProgress, 0f);
        assertEquals(View.VISIBLE, action.getVisibility());

        tap(fan, centreX(root), centreY(root));
        assertEquals(List.of("opening", "closing"), mEvents);
        assertEquals(0f, mProgress, 0f);
        assertEquals(View.INVISIBLE, action.getVisibility());

        // Enter on the focused root opens the fan, the same as a tap.
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
        assertEquals(1f, mProgress, 0f);
        mEvents.clear();
        tap(fan, centreX(action), centreY(action));
        // Tapping an action closes the fan first and then runs its click.
        assertEquals(List.of("closing", "click 1"), mEvents);
        assertEquals(0f, mProgress, 0f);
        assertEquals(View.INVISIBLE, action.getVisibility());
    }

    @Test
    public void bottomFanSpreadsTheButtonsOnAnArcByTheAngleStepForTheirCount() {
        Resources res = mActivity.getResources();
        int radius = res.getDimensionPixelSize(R.dimen.fan_radius);
        int margin = res.getDimensionPixelSize(R.dimen.fan_root_default_margin);
        // The arc centre y: 400 minus the root's bottom offset, plus the fan offset, minus the
        // default margin.
        float arcY = 400 - res.getDimensionPixelSize(R.dimen.fan_root_bottom_offset)
                + res.getDimensionPixelSize(R.dimen.fan_offset) - margin;
        int[] steps = res.getIntArray(R.array.fan_ang_steps);
        // Step counts are indexed from 2 buttons, so steps[count - 2] is the angle between
        // neighbours for this count.
        for (int count = 2; count <= 5; count++) {
            FanLayout fan = showFan(new FanLayout(mActivity), count);
            assertEquals(FanLayout.FanPosition.BOTTOM, fan.getFanPosition());
            for (int i = 0; i < count; i++) {
                View button = fan.getChildAt(i + 1);
                // The angle is taken from the arc centre at x 160, half the 320 width, with y
                // flipped so that up is positive.
                double angle = Math.toDegrees(Math.atan2(arcY - centreY(button), centreX(button) - 160));
                // Symmetric around straight up, with the first button furthest left: for 3
                // buttons, i = 0 gives 90 + steps[1], i = 1 gives 90 and i = 2 gives 90 -
                // steps[1], each within 1 degree.
                assertEquals(90 + steps[count - 2] * ((count - 1) / 2.0 - i), angle, 1);
                assertEquals(radius, Math.hypot(centreX(button) - 160, arcY - centreY(button)), 1);
            }
            // The default fan puts its root on the horizontal centre line.
            assertEquals(160, centreX(fan.getRootButton()), 0);
        }
    }

    @Test
    public void cornerFanFromItsAttributesRunsAQuarterCircleFromAboveTheRootToItsSide() {
        FanLayout fan = bottomLeftFan("10px", "20px");
        int offset = mActivity.getResources().getDimensionPixelSize(R.dimen.fan_root_bottom_offset);
        // The root centre is the bottom offset plus the 20px left margin from the left, and the
        // offset plus the 10px margin up from the bottom.
        float rootX = offset + 20;
        float rootY = 400 - offset - 10;
        View root = fan.getRootButton();
        assertEquals(rootX, centreX(root), 0.5);
        assertEquals(rootY, centreY(root), 0.5);
        // For 3 buttons the radius is 3 × 1.25 × half the large diameter, which is 1.875
        // diameters.
        double radius = 3 * 1.25 * mActivity.getResources().getDimensionPixelSize(R.dimen.fab_large_button_diameter) / 2;
        for (int i = 0; i < 3; i++) {
            View button = fan.getChildAt(i + 1);
            // The angles are 90, 45 and 0 degrees for i = 0, 1, 2: the first action is straight
            // above the root and the last is level with it, to its right.
            assertEquals(Math.cos(Math.PI / 2 - i * Math.PI / 4) * radius, centreX(button) - rootX, 1);
            assertEquals(Math.sin(Math.PI / 2 - i * Math.PI / 4) * radius, rootY - centreY(button), 1);
        }
    }

    @Test
    public void liftingOverAnActionAfterPressingTheRootClicksItWithRootMargins() {
        FanLayout fan = bottomLeftFan("40px", "40px");
        View root = fan.getRootButton();
        View action = fan.getChildAt(2);

        long now = SystemClock.uptimeMillis();
        // The press on the root is held, and the idle that follows lets the fan open before the
        // lift.
        fan.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                centreX(root), centreY(root), 0));
        idle();
        fan.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP,
                centreX(action), centreY(action), 0));
        idle();
        // Lifting over an action logs opening, then closing, then that action's click.
        assertEquals(List.of("opening", "closing", "click 1"), mEvents);
    }

    @Test
    public void aFanNeedsTwoToFiveActionButtons() {
        FanLayout fan = showFan(new FanLayout(mActivity), 1);
        tap(fan, centreX(fan.getRootButton()), centreY(fan.getRootButton()));
        // With one action the root tap does nothing: no events, and the action stays hidden.
        assertTrue(mEvents.isEmpty());
        assertEquals(View.INVISIBLE, fan.getChildAt(1).getVisibility());

        for (int i = 0; i < 4; i++) {
            // Four more make five actions.
            fan.addView(inflateButton(fan));
        }
        // A sixth action is refused, and so is a plain View.
        assertThrows(IllegalArgumentException.class, () -> fan.addView(inflateButton(fan)));
        assertThrows(IllegalArgumentException.class, () -> fan.addView(new View(mActivity)));
    }
}
