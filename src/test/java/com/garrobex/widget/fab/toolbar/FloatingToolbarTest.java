/*
 * Drives a FloatingToolbar, set bottom-aligned in a RelativeLayout, through expanding and
 * collapsing. It watches the clipping rect's width, the icons bar's visibility, the circle's
 * colour and icon alpha, and the listeners' events. The three listeners share mEvents, so one list
 * shows the order of button clicks, state changes and menu clicks. The looper is paused, so each
 * state change is followed by idle(), which lets its animation finish before anything is checked.
 */
package com.garrobex.widget.fab.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garrobex.widget.fab.FloatingButton;
import com.garrobex.widget.fab.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The floating button that expands into a bar of icons from a menu. */
@RunWith(RobolectricTestRunner.class)
public class FloatingToolbarTest {
    /**
     * Holds, in arrival order, the Boolean of each expanded change, the title of each clicked menu
     * item and "button" for each collapsed-button click; the tests compare the whole list at once.
     */
    private final List<Object> mEvents = new ArrayList<>();
    private FloatingToolbar mToolbar;
    private ClippingRect mRect;
    private IconsBar mBar;
    private FloatingButton mCircle;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout parent = new RelativeLayout(activity);
        // The two colours are given as attributes; the tests later compare getColor() against the
        // same ARGB ints, 0xFF00FF00 collapsed and 0xFF0000FF expanded.
        mToolbar = new FloatingToolbar(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fabToolbarCollapsedColor, "#FF00FF00")
                .addAttribute(R.attr.fabToolbarExpandedColor, "#FF0000FF").build());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The toolbar must be attached and laid out before its widths mean anything; getWidth() is
        // 0 until then.
        parent.addView(mToolbar, params);
        activity.setContentView(parent);
        mRect = mToolbar.findViewById(R.id.clipping_rect);
        mBar = mToolbar.findViewById(R.id.icons_bar_instance);
        mCircle = mToolbar.findViewById(R.id.circle_instance);
        mToolbar.setOnExpandedChangedListener(mEvents::add);
        mToolbar.setOnMenuItemClickListener(item -> mEvents.add(item.getTitle()));
        mToolbar.setOnCollapsedButtonClickListener(v -> mEvents.add("button"));
        // Lets the first layout and any posted setup run, so the tests start from the settled
        // collapsed state.
        idle();
    }

    private static void idle() {
        // Runs every main-looper task due within the next second of simulated time, which is
        // enough for the expand and collapse animations to end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private ImageView icon(int index) {
        return (ImageView) mBar.getChildAt(index);
    }

    @Test
    public void buttonExpandsIntoTheMenuIconsAndCollapsesBack() {
        Menu menu = mToolbar.getMenu();
        menu.add(0, 1, 0, "Call").setIcon(R.drawable.ic_add_grey600_24dp);
        menu.add(0, 2, 1, "Mail").setIcon(R.drawable.ic_close_grey600_18dp);
        // The items are added straight to the Menu, so the bar only rebuilds its icons after
        // invalidateMenu(); collapsedWidth is read before anything expands.
        mToolbar.invalidateMenu();
        int collapsedWidth = mRect.getWidth();
        assertEquals(View.GONE, mBar.getVisibility());
        assertEquals(0xFF00FF00, mCircle.getColor());

        mCircle.performClick();
        assertTrue(mToolbar.expand());
        idle();
        assertEquals(List.of("button", true), mEvents);
        assertEquals(mToolbar.getWidth(), mRect.getWidth());
        assertEquals(View.VISIBLE, mBar.getVisibility());
        assertEquals(0xFF0000FF, mCircle.getColor());
        assertEquals(0f, mCircle.getIconAlpha(), 0f);
        assertEquals("Call", icon(0).getContentDescription());
        assertEquals(View.VISIBLE, icon(1).getVisibility());
        // Two items fill slots 0 and 1; slot 2 exists but is GONE, because the bar keeps a fixed
        // set of icon views, as the third test shows.
        assertEquals(View.GONE, icon(2).getVisibility());
        icon(1).performClick();
        // Index 2, because "button" and true were recorded first.
        assertEquals("Mail", mEvents.get(2));

        assertTrue(mToolbar.collapse());
        idle();
        assertEquals(List.of("button", true, "Mail", false), mEvents);
        assertEquals(collapsedWidth, mRect.getWidth());
        assertEquals(View.GONE, mBar.getVisibility());
        assertEquals(0xFF00FF00, mCircle.getColor());
        assertEquals(1f, mCircle.getIconAlpha(), 0f);
    }

    @Test
    public void aChangeOfStateIsRefusedWhileAnotherRunsAndReportedOnce() {
        assertTrue(mToolbar.expand());
        // A collapse is refused while the expansion runs, but a repeated expand() is accepted, and
        // only one true is reported for both.
        assertFalse(mToolbar.collapse());
        assertTrue(mToolbar.expand());
        idle();
        assertEquals(List.of(true), mEvents);
        assertTrue(mToolbar.collapse());
        // The same holds in reverse: the second collapse() during the collapse returns true, yet
        // only one false follows.
        assertTrue(mToolbar.collapse());
        idle();
        assertEquals(List.of(true, false), mEvents);
    }

    @Test
    public void iconsBarShowsFiveMenuItemsAtMostAndKeepsASlotForAHiddenOne() {
        Menu menu = mToolbar.getMenu();
        for (int i = 0; i < 6; i++) {
            menu.add(0, i, i, "Item " + i).setIcon(R.drawable.ic_add_grey600_24dp);
        }
        menu.getItem(1).setVisible(false);
        mToolbar.invalidateMenu();
        // Six visible-or-not items yield five icon views, so the sixth item (Item 5) has no icon.
        assertEquals(5, mBar.getChildCount());
        // The hidden item keeps its slot as INVISIBLE rather than GONE, so the later items stay at
        // their own indexes and slot 4 still holds Item 4.
        assertEquals(View.INVISIBLE, icon(1).getVisibility());
        assertEquals("Item 4", icon(4).getContentDescription());
        icon(4).performClick();
        assertEquals(List.of("Item 4"), mEvents);
    }
}
