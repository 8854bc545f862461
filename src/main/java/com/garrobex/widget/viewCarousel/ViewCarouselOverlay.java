/*
 * A LinearLayout overlay for a carousel that inflates a fixed layout holding Next, Previous,
 * OkGotIt and Skip controls plus a row of page dots. setDisplayOptions turns the controls on or
 * off through a bitmask. notifyCurrentPage then shows or hides each enabled control for the
 * current page and passes on to setDots, which grows or trims the dot row and moves the selected
 * image. Under a right-to-left default locale the arrow images are swapped and pages are counted
 * from the other end, so page index i sits at child count - i - 1. The click listener given
 * through setListener is shared by the fixed controls and by every dot made after it is set.
 */
package com.garrobex.widget.viewCarousel;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class ViewCarouselOverlay extends LinearLayout {

    /**
     * Passing this as the current page to notifyCurrentPage or setDots leaves every dot
     * unselected, because the selection step in setDots skips negative indexes.
     */
    public static final int NO_SELECTION = -1;

    /**
     * Kept so that dots built later in setDots get the same listener as the fixed controls.
     */
    private ViewCarouselClickListener mListener;

    private ImageButton mNext;
    private ImageButton mPrevious;
    private TextView mOkGotIt;
    private TextView mSkip;
    private LinearLayout mDots;
    /**
     * View ids generated for the dots, added and removed as dots are added and removed.
     */
    private ArrayList<Integer> mButtonIds;
    /**
     * Page last passed to setDots; the next call reads it back to reset the old selected dot.
     */
    private int mIndex = 0;
    /**
     * Each mShow flag starts true and is then set from the options bitmask; mShowButtons governs
     * the dot row, and the others govern their matching control.
     */
    private boolean mShowButtons;
    private boolean mShowNext;
    private boolean mShowPrevious;
    private boolean mShowOkGotIt;
    private boolean mShowSkip;
    /**
     * Page on which Skip is shown, counted from the start in left-to-right order and from the end
     * otherwise.
     */
    private int mIntroSlideIndex;

    public ViewCarouselOverlay(final Context context) {
        super(context);
        init(context);
    }

    public ViewCarouselOverlay(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewCarouselOverlay(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public ViewCarouselOverlay(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(final Context context) {
        final LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so root layout params in the XML are not applied; the result is
        // added as a child, and its controls are then found through this view.
        addView(mInflater.inflate(R.layout.view_carousel_overlay, null));

        mButtonIds = new ArrayList<>();
        mNext = (ImageButton) findViewById(R.id.slidesOverlayButtonNext);
        mPrevious = (ImageButton) findViewById(R.id.slidesOverlayButtonPrevious);
        mOkGotIt = (TextView) findViewById(R.id.slidesOverlayButtonOkGotIt);
        mDots = (LinearLayout) findViewById(R.id.slidesOverlayDots);
        mSkip = (TextView) findViewById(R.id.slidesOverlayButtonSkip);
        mListener = null;

        mShowButtons = true;
        mShowNext = true;
        mShowPrevious = true;
        mShowOkGotIt = true;
        mShowSkip = true;

        mIntroSlideIndex = 0;

        // In a right-to-left locale Next points left and Previous points right, matching the
        // mirrored page order used in notifyCurrentPage and setDots.
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
            mNext.setImageDrawable(getResources().getDrawable(R.drawable.view_carousel_left));
            mPrevious.setImageDrawable(getResources().getDrawable(R.drawable.view_carousel_right));
        }

        // Setup the touch feedback ripples
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setBackgroundPreservingPadding(mNext, R.drawable.view_carousel_ripple);
            setBackgroundPreservingPadding(mPrevious, R.drawable.view_carousel_ripple);
            setBackgroundPreservingPadding(mOkGotIt, R.drawable.view_carousel_ripple);
            setBackgroundPreservingPadding(mSkip, R.drawable.view_carousel_ripple);
        } else {
            mNext.setBackgroundColor(Color.TRANSPARENT);
            mPrevious.setBackgroundColor(Color.TRANSPARENT);
            mOkGotIt.setBackgroundColor(Color.TRANSPARENT);
            mSkip.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * setBackgroundResource can replace the view's padding with the drawable's own, so the four
     * values are saved first and put back afterwards.
     */
    private void setBackgroundPreservingPadding(final View v, final int id) {
        final int bottom = v.getPaddingBottom();
        final int left = v.getPaddingLeft();
        final int right = v.getPaddingRight();
        final int top = v.getPaddingTop();
        v.setBackgroundResource(id);
        v.setPadding(left, top, right, bottom);
    }

    /**
     * Dots already in mDots keep the listener they were given when created; only the four fixed
     * controls and dots made later get this one.
     */
    public void setListener(final ViewCarouselClickListener listener) {
        mListener = listener;
        mNext.setOnClickListener(listener);
        mPrevious.setOnClickListener(listener);
        mOkGotIt.setOnClickListener(listener);
        mSkip.setOnClickListener(listener);
    }

    /**
     * Sets left and right to the same pixel value and keeps the current top and bottom.
     */
    public void setPadding(final int padding) {
        setPadding(padding, getPaddingTop(), padding, getPaddingBottom());
    }

    /**
     * Converts dp to pixels, rounding half up: at density 1.5, 5 dp gives 7.5 + 0.5 = 8 px.
     */
    public void setPaddingDp(final int padding) {
        final float density = getResources().getDisplayMetrics().density;
        final int px = (int) (padding * density + 0.5f);
        setPadding(px);
    }

    /**
     * Uses the same rounding as the single-value form, applied to each side separately, then sets
     * all four sides in pixels.
     */
    public void setPaddingDp(final int left, final int top, final int right, final int bottom) {
        final float density = getResources().getDisplayMetrics().density;
        final int pxLeft = (int) (left * density + 0.5f);
        final int pxTop = (int) (top * density + 0.5f);
        final int pxRight = (int) (right * density + 0.5f);
        final int pxBottom = (int) (bottom * density + 0.5f);
        setPadding(pxLeft, pxTop, pxRight, pxBottom);
    }

    /**
     * A negative value is treated as 0, which turns every option off. Next, Previous and the dot
     * row change visibility at once; OkGotIt and Skip only record their flag, which
     * notifyCurrentPage applies the next time it runs.
     */
    public void setDisplayOptions(int options) {
        if (options < 0) {
            options = 0;
        }

        if ((options & ViewCarousel.SHOW_NEXT) == ViewCarousel.SHOW_NEXT) {
            mShowNext = true;
            mNext.setVisibility(VISIBLE);
        } else {
            mShowNext = false;
            mNext.setVisibility(INVISIBLE);
        }

        if ((options & ViewCarousel.SHOW_OKGOTIT) == ViewCarousel.SHOW_OKGOTIT) {
            mShowOkGotIt = true;
        } else {
            mShowOkGotIt = false;
        }

        if ((options & ViewCarousel.SHOW_SKIP) == ViewCarousel.SHOW_SKIP) {
            mShowSkip = true;
        } else {
            mShowSkip = false;
        }

        if ((options & ViewCarousel.SHOW_PREVIOUS) == ViewCarousel.SHOW_PREVIOUS) {
            mShowPrevious = true;
            mPrevious.setVisibility(VISIBLE);
        } else {
            mShowPrevious = false;
            mPrevious.setVisibility(INVISIBLE);
        }

        if ((options & ViewCarousel.SHOW_BUTTONS) == ViewCarousel.SHOW_BUTTONS) {
            mShowButtons = true;
            mDots.setVisibility(VISIBLE);
        } else {
            mShowButtons = false;
            mDots.setVisibility(INVISIBLE);
        }
    }

    /**
     * Returns early when current is past max or max is negative; current equal to max gets through
     * here, but setDots then rejects it. In left-to-right order the last page is max - 1: with max
     * 5 and current 4, Next is GONE and OkGotIt is VISIBLE. A control whose flag is off is not
     * touched here, so it keeps the visibility setDisplayOptions gave it; Skip is the exception
     * and is forced INVISIBLE.
     */
    void notifyCurrentPage(final int current, final int max) {
        if (max < current || max < 0) {
            return;
        }

        // Next and OkGotIt are switched with GONE, which frees their layout space, while Previous
        // and Skip use INVISIBLE and keep theirs.
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR) {
            if (mShowNext) {
                if (current >= max - 1) {
                    mNext.setVisibility(View.GONE);
                } else {
                    mNext.setVisibility(View.VISIBLE);
                }
            }
            if (mShowOkGotIt) {
                if (current >= max - 1) {
                    mOkGotIt.setVisibility(View.VISIBLE);
                } else {
                    mOkGotIt.setVisibility(View.GONE);
                }
            }
            if (mShowPrevious) {
                if (current == 0) {
                    mPrevious.setVisibility(View.INVISIBLE);
                } else {
                    mPrevious.setVisibility(View.VISIBLE);
                }
            }
            if (mShowSkip) {
                if (current == mIntroSlideIndex) {
                    mSkip.setVisibility(View.VISIBLE);
                } else {
                    mSkip.setVisibility(View.INVISIBLE);
                }
            } else {
                mSkip.setVisibility(View.INVISIBLE);
            }
        } else {
            // Right-to-left: page 0 is the last page, so every test is mirrored; with max 5 and
            // intro index 0, Skip shows when current is 4 and OkGotIt shows when current is 0.
            if (mShowNext) {
                if (current > 0) {
                    mNext.setVisibility(View.VISIBLE);
                } else {
                    mNext.setVisibility(View.GONE);
                }
            }
            if (mShowOkGotIt) {
                if (current == 0) {
                    mOkGotIt.setVisibility(View.VISIBLE);
                } else {
                    mOkGotIt.setVisibility(View.GONE);
                }
            }
            if (mShowPrevious) {
                if (current >= max - 1) {
                    mPrevious.setVisibility(View.INVISIBLE);
                } else {
                    mPrevious.setVisibility(View.VISIBLE);
                }
            }
            if (mShowSkip) {
                if (current == max - 1 - mIntroSlideIndex) {
                    mSkip.setVisibility(View.VISIBLE);
                } else {
                    mSkip.setVisibility(View.INVISIBLE);
                }
            } else {
                mSkip.setVisibility(View.INVISIBLE);
            }
        }

        setDots(current, max);
    }

    /**
     * Rejects current at or past max and a negative max. mIndex is updated before the hidden-dots
     * check, so getIndex tracks the page even while no dots are shown.
     */
    void setDots(final int current, final int max) {
        if (current >= max || max < 0) {
            return;
        }

        final int previous = mIndex;
        mIndex = current;

        // With dots turned off the row is emptied, so getMax then returns 0.
        if (!mShowButtons) {
            if (mDots.getChildCount() != 0) {
                mDots.removeAllViews();
                mButtonIds.clear();
            }
            return;
        }

        // Dots are trimmed from the end that holds the highest page indexes: the last child in
        // left-to-right order, and the first child otherwise, because new dots are inserted at the
        // front there.
        while (mDots.getChildCount() > max) {
            if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR) {
                mDots.removeViewAt(mDots.getChildCount() - 1);
                mButtonIds.remove(mButtonIds.size() - 1);
            } else {
                mDots.removeViewAt(0);
                mButtonIds.remove(0);
            }
        }
        // Each new dot takes the current child count as its page index, so the dots cover indexes
        // 0 to max - 1; its description uses the 1-based number.
        while (mDots.getChildCount() < max) {
            final IndexedImageButton button = new IndexedImageButton(getContext());
            button.setImageDrawable(getResources().getDrawable(R.drawable.view_carousel_dot));

            Integer id = generateViewId();
            mButtonIds.add(id);
            button.setId(id);

            button.setIndex(mDots.getChildCount());
            button.setOnClickListener(mListener);
            button.setContentDescription(getResources().getString(R.string.view_carousel_button_description, (button.getIndex() + 1)));

            // Setup the touch feedback ripples
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setBackgroundPreservingPadding(button, R.drawable.view_carousel_ripple);
            } else {
                button.setBackgroundColor(Color.TRANSPARENT);
            }

            // Set after the background, so these horizontal paddings, with zero top and bottom,
            // are the padding the dot ends up with.
            final int spacing = getResources().getDimensionPixelOffset(R.dimen.view_carousel_overlay_horizontal_spacing);
            button.setPadding(spacing, 0, spacing, 0);

            if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR) {
                mDots.addView(button);
            } else {
                mDots.addView(button, 0);
            }
        }

        // The old dot is reset before the new one is marked, so when current equals the previous
        // index the dot still ends up selected. A previous index at or past max is skipped, as
        // happens after the row has shrunk past it.
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR) {
            if (previous < max && previous >= 0) {
                final IndexedImageButton unselectedPrevious = (IndexedImageButton) mDots.getChildAt(previous);
                unselectedPrevious.setImageResource(R.drawable.view_carousel_dot);
                unselectedPrevious.setContentDescription(getResources().getString(R.string.view_carousel_button_description, (previous + 1)));
            }

            if (mIndex >= 0) {
                final IndexedImageButton selectedIndex = (IndexedImageButton) mDots.getChildAt(mIndex);
                selectedIndex.setImageResource(R.drawable.view_carousel_selected_dot);
                selectedIndex.setContentDescription(getResources().getString(R.string.view_carousel_button_description_selected, (mIndex + 1)));
            }
        } else {
            // Right-to-left rows are reversed, so page i sits at child count - i - 1: with 4 dots,
            // page 1 is child 2.
            if (previous < max && previous >= 0) {
                final IndexedImageButton unselectedPrevious = (IndexedImageButton) mDots.getChildAt(mDots.getChildCount() - previous - 1);
                unselectedPrevious.setImageResource(R.drawable.view_carousel_dot);
                unselectedPrevious.setContentDescription(getResources().getString(R.string.view_carousel_button_description, (previous + 1)));
            }

            if (mIndex >= 0) {
                final IndexedImageButton selectedIndex = (IndexedImageButton) mDots.getChildAt(mDots.getChildCount() - mIndex - 1);
                selectedIndex.setImageResource(R.drawable.view_carousel_selected_dot);
                selectedIndex.setContentDescription(getResources().getString(R.string.view_carousel_button_description_selected, (mIndex + 1)));
            }
        }
    }

    /**
     * Takes effect at the next notifyCurrentPage.
     */
    void setIntroSlideIndex(final int introSlideIndex) {
        mIntroSlideIndex = introSlideIndex;
    }

    int getIndex() {
        return mIndex;
    }

    /**
     * Returns the number of dots, not the page count passed in; it is 0 while dots are turned off.
     */
    int getMax() {
        return mDots.getChildCount();
    }

    /**
     * index is a child position in the dot row, which in right-to-left order is the mirrored page
     * index; performClick sends the click to that dot's listener.
     */
    void clickButton(final int index) {
        mDots.getChildAt(index).performClick();
    }
}
