/*
 * Runs the carousel from the app's intro layout with three text pages and every overlay option on.
 * It turns pages by the overlay's buttons, its dots, setPage and touchpad swipes. A listener
 * records "page N" for each selected page and "close T" for each close, so the event list shows
 * which moves really changed the page. frames() stands in for the passing of time: it idles the
 * looper and draws the carousel again and again, so that scrolls finish. overlay() turns the
 * buttons' visibilities and the selected dot into one string.
 */
package com.garrobex.widget.viewCarousel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The carousel of pages with its overlay of buttons and dots, as the app's intro uses it. */
@RunWith(RobolectricTestRunner.class)
public class ViewCarouselTest {
    private final List<String> mEvents = new ArrayList<>();
    private ViewCarousel mCarousel;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The layout and the carousel's id come from the app's R, while the overlay's own views
        // are found by the widget's R.
        View intro = activity.getLayoutInflater().inflate(com.garrobex.productivityedge.R.layout.intro_view, null);
        activity.setContentView(intro);
        mCarousel = intro.findViewById(com.garrobex.productivityedge.R.id.carousel_intro);
        List<View> pages = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            TextView page = new TextView(activity);
            page.setText("Page " + i);
            pages.add(page);
        }
        // The SHOW_* flags are bits, combined with OR; the second test later replaces them with
        // SHOW_SKIP alone.
        mCarousel.setOverlayOptions(ViewCarousel.SHOW_NEXT | ViewCarousel.SHOW_PREVIOUS | ViewCarousel.SHOW_BUTTONS
                | ViewCarousel.SHOW_OKGOTIT | ViewCarousel.SHOW_SKIP);
        mCarousel.setAdapter(new ArrayAdapter<>(activity, 0, pages));
        mCarousel.addViewCarouselListener(new ViewCarousel.ViewCarouselListener() {
            public void onPageScrolled(int position, float offset, int offsetPixels) { }
            public void onPageSelected(int position) { mEvents.add("page " + position); }
            public void onPageScrollStateChanged(int state) { }
            public void close(int type) { mEvents.add("close " + type); }
        });
        // Lets the first page settle so the tests start on page 0 with a drawn overlay.
        frames();
    }

    /** Lets the pager settle: it scrolls only while it is drawn. */
    private void frames() {
        shadowOf(Looper.getMainLooper()).idle();
        // Bitmap.createBitmap rejects a zero width or height, so the carousel must already be laid
        // out when frames() runs.
        Canvas canvas = new Canvas(Bitmap.createBitmap(mCarousel.getWidth(), mCarousel.getHeight(), Bitmap.Config.ARGB_8888));
        // Fifty 20 ms steps give one second of simulated time, each with a draw so the pager keeps
        // scrolling.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            mCarousel.draw(canvas);
        }
    }

    private void click(int id) {
        mCarousel.findViewById(id).performClick();
        frames();
    }

    private int visibility(int id) {
        return mCarousel.findViewById(id).getVisibility();
    }

    private LinearLayout dots() {
        return mCarousel.findViewById(R.id.slidesOverlayDots);
    }

    /** Visibilities of previous, skip, OK got it and next, then the selected dot. */
    private String overlay() {
        int selected = -1;
        for (int i = 0; i < dots().getChildCount(); i++) {
            // The selected dot is told apart by a content description ending in "selected"; with
            // none it stays -1, and if several match the last one wins.
            if (dots().getChildAt(i).getContentDescription().toString().endsWith("selected")) {
                selected = i;
            }
        }
        // Each visibility is View's int: 0 VISIBLE, 4 INVISIBLE, 8 GONE. For example, "4 0 8 0 dot
        // 0" on page 0 reads: previous invisible, skip visible, OK got it gone, next visible,
        // first dot selected.
        return visibility(R.id.slidesOverlayButtonPrevious) + " " + visibility(R.id.slidesOverlayButtonSkip) + " "
                + visibility(R.id.slidesOverlayButtonOkGotIt) + " " + visibility(R.id.slidesOverlayButtonNext)
                + " dot " + selected;
    }

    private void swipe(float fromX, float toX) {
        long t = android.os.SystemClock.uptimeMillis();
        // A down, two moves and an up, 10 ms apart; x goes in thirds, so a swipe from 250 to 50
        // passes 250, 183.3, 116.7 and 50 at a fixed y of 100.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent event = MotionEvent.obtain(t, t + i * 10, actions[i], fromX + (toX - fromX) * i / 3, 100, 0);
            // Marked as touchpad input and sent as generic motion events rather than touch events.
            event.setSource(InputDevice.SOURCE_TOUCHPAD);
            mCarousel.dispatchGenericMotionEvent(event);
        }
        frames();
    }

    @Test
    public void overlayButtonsDotsAndSwipesTurnThePagesAndCloseTheCarousel() {
        assertEquals(3, dots().getChildCount());
        assertEquals("4 0 8 0 dot 0", overlay());

        click(R.id.slidesOverlayButtonNext);
        assertEquals(1, mCarousel.getCurrentPage());
        // On a middle page both arrows show and skip hides.
        assertEquals("0 4 8 0 dot 1", overlay());
        click(R.id.slidesOverlayButtonPrevious);
        assertEquals(0, mCarousel.getCurrentPage());

        dots().getChildAt(2).performClick();
        frames();
        assertEquals(2, mCarousel.getCurrentPage());
        // On the last page OK got it shows and next goes.
        assertEquals("0 4 0 8 dot 2", overlay());

        // A swipe towards a next page on the last page stays put and records no event; the next
        // two swipes move to page 1 and back to 2.
        swipe(250, 50);
        assertEquals(2, mCarousel.getCurrentPage());
        swipe(50, 250);
        assertEquals(1, mCarousel.getCurrentPage());
        swipe(250, 50);
        // The five page events come from next, previous, the dot, and the two swipes that moved.
        assertEquals(List.of("page 1", "page 0", "page 2", "page 1", "page 2"), mEvents);

        click(R.id.slidesOverlayButtonOkGotIt);
        mCarousel.setPage(0);
        frames();
        click(R.id.slidesOverlayButtonSkip);
        // The closes report their type: GOTIT for OK got it and SKIP for skip, with the setPage(0)
        // selection in between; subList(5, 8) skips the five earlier events.
        assertEquals(List.of("close " + ViewCarousel.ViewCarouselListener.GOTIT, "page 0",
                "close " + ViewCarousel.ViewCarouselListener.SKIP), mEvents.subList(5, 8));
    }

    @Test
    public void pagesStopAtTheEndsAndSkipShowsOnlyOnTheIntroSlide() {
        click(R.id.slidesOverlayButtonPrevious);
        assertEquals(0, mCarousel.getCurrentPage());
        // An index past the end is clamped to the last page, 2, and -1 to the first, 0.
        mCarousel.setPage(99);
        frames();
        assertEquals(2, mCarousel.getCurrentPage());
        click(R.id.slidesOverlayButtonNext);
        // Next on the last page and previous on the first page are ignored, so only the two
        // setPage moves were recorded.
        assertEquals(2, mCarousel.getCurrentPage());
        mCarousel.setPage(-1);
        frames();
        assertEquals(0, mCarousel.getCurrentPage());
        assertEquals(List.of("page 2", "page 0"), mEvents);

        mCarousel.setIntroSlideIndex(1);
        mCarousel.setOverlayOptions(ViewCarousel.SHOW_SKIP);
        // With SHOW_SKIP alone and the intro slide at 1, page 0 shows no button and no selected
        // dot.
        assertEquals("4 4 8 4 dot -1", overlay());
        mCarousel.setPage(1);
        frames();
        // On the intro slide, page 1, skip becomes visible.
        assertEquals("4 0 8 4 dot -1", overlay());
    }
}
