/*
 * Relays ViewPager page-change callbacks to both listener lists a ViewCarousel holds: first the
 * OnPageChangeListener list, then the ViewCarouselListener list. Under a right-to-left default
 * locale, the pager's position is replaced by the carousel's getCurrentPage before it is relayed.
 * When the scroll state changes, the carousel's notifyCurrentPage is called after every listener
 * has been told.
 */
package com.garrobex.widget.viewCarousel;

import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import java.util.List;
import java.util.Locale;

class ViewCarouselPositionListener implements ViewPager.OnPageChangeListener {

    /**
     * Source of both listener lists, which are read again on every callback rather than cached
     * here.
     */
    private ViewCarousel mViewCarousel;

    /**
     * Forwards page changes to the listeners registered on a ViewCarousel.
     * 
     * @param viewCarousel
     *            The ViewCarousel whose listeners are notified and whose current page is updated
     */
    public ViewCarouselPositionListener(final ViewCarousel viewCarousel) {
        mViewCarousel = viewCarousel;
    }

    @Override
    public void onPageScrolled(int position, final float positionOffset, final int positionOffsetPixels) {
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
            position = mViewCarousel.getCurrentPage();
        }
        final List<ViewPager.OnPageChangeListener> onPageChangeListeners = mViewCarousel.getOnPageChangeListeners();
        for (final ViewPager.OnPageChangeListener listener : onPageChangeListeners) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
        final List<ViewCarousel.ViewCarouselListener> viewCarouselListeners = mViewCarousel.getmViewCarouselListeners();
        for (final ViewCarousel.ViewCarouselListener listener : viewCarouselListeners) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
            position = mViewCarousel.getCurrentPage();
        }
        final List<ViewPager.OnPageChangeListener> onPageChangeListeners = mViewCarousel.getOnPageChangeListeners();
        for (final ViewPager.OnPageChangeListener listener : onPageChangeListeners) {
            listener.onPageSelected(position);
        }
        final List<ViewCarousel.ViewCarouselListener> viewCarouselListeners = mViewCarousel.getmViewCarouselListeners();
        for (final ViewCarousel.ViewCarouselListener listener : viewCarouselListeners) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
        final List<ViewPager.OnPageChangeListener> onPageChangeListeners = mViewCarousel.getOnPageChangeListeners();
        for (final ViewPager.OnPageChangeListener listener : onPageChangeListeners) {
            listener.onPageScrollStateChanged(state);
        }
        final List<ViewCarousel.ViewCarouselListener> viewCarouselListeners = mViewCarousel.getmViewCarouselListeners();
        for (final ViewCarousel.ViewCarouselListener listener : viewCarouselListeners) {
            listener.onPageScrollStateChanged(state);
        }
        mViewCarousel.notifyCurrentPage();
    }
}
