package com.garrobex.widget.viewCarousel;

import android.view.View;

/**
 * Click listener for navigating forward or backwards through
 * the carousel (if the overlay buttons are present).
 *
 */
class ViewCarouselClickListener implements View.OnClickListener
{
    private ViewCarousel mViewCarousel;
    
    public ViewCarouselClickListener(ViewCarousel viewCarousel)
    {
        mViewCarousel = viewCarousel;
    }
    
    public void onClick(View view)
    {
        // Overlay buttons are matched by id. Any other view falls through to the indicator-button
        // check.
        if(view.getId() == R.id.slidesOverlayButtonNext)
        {
            mViewCarousel.next();
        }
        else if(view.getId() == R.id.slidesOverlayButtonPrevious)
        {
            mViewCarousel.previous();
        }
        else if (view.getId() == R.id.slidesOverlayButtonOkGotIt)
        {
            // Close the carousel for good (its seen once)
        	mViewCarousel.close(ViewCarousel.ViewCarouselListener.GOTIT);
        }
        else if (view.getId() == R.id.slidesOverlayButtonSkip)
        {
        	// Close the carousel for good
        	mViewCarousel.close(ViewCarousel.ViewCarouselListener.SKIP);
        }
        else if(view.getClass() == IndexedImageButton.class)
        {
            mViewCarousel.setPage(((IndexedImageButton) view).getIndex(), true);
        }
    }
}
