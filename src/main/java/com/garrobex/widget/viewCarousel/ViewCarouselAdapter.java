package com.garrobex.widget.viewCarousel;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.FrameLayout;

import java.util.Locale;

/**
 * Carousel adapter for the view pages
 *
 */
class ViewCarouselAdapter extends PagerAdapter
{
    /**
     * Applied to all four sides of every page frame created by paddedView.
     */
    int mPadding = 0;

    Adapter mAdapter = null;
    /**
     * The pager is searched for stale frames before an adapter view is wrapped again.
     */
    ViewGroup mPager = null;

    /** Constructor
     */
    ViewCarouselAdapter(ViewPager pager) 
    {
        mPager = pager;
    }

    /** Constructor
     */
    ViewCarouselAdapter(ViewCarousel viewCarousel) 
    {
        mPager = viewCarousel.getViewPager();
    }

    /**
     * Sets the internal Adapter
     * @param adapter
     */
    void setAdapter(Adapter adapter) 
    {
        mAdapter = adapter;
        this.notifyDataSetChanged();
    }
    
    /**
	 * Getter for  number of items to sit in the carousel
	 */
    @Override
    public int getCount() 
    {
    	// No adapter means zero pages.
    	return (mAdapter == null)?0:mAdapter.getCount();
    }

    /**
	 * Whether the view object is contained
	 * @param view		the view to be compared
	 * @param object	the view to be compared to
	 */
    @Override
    public boolean isViewFromObject(View view, Object object) 
    {
        // object is the padding frame returned by instantiateItem, compared by identity.
        return ((View)object == view);
    }
    
    /**
	 * Instantiate the item for the specific position
	 * @param container	viewgroup where the object is contained
	 * @param position	position within the object
	 */
    @Override
    public Object instantiateItem(ViewGroup container, int position) 
    {
        View view = null;

        if(mAdapter != null && mAdapter.getCount() > 0)
        {
            if(TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) 
            {
                // Pager positions run reversed in RTL. With 5 items, pager position 0 shows
                // adapter item 4.
                position = mAdapter.getCount() - position - 1;
            }

            // Remove any frame in the pager still holding this item.
            if(mPager != null)
            {
            	// Adapter views are reused as-is, and a View can have only one parent, so any
            	// frame still holding this item is emptied and removed first.
            	removeView(mPager, position);                   
            }
    
            view = paddedView((View)mAdapter.getItem(position));
            container.addView(view);
        }
        
        // Null is returned when there is no adapter or it has no items.
        return view;
    }

    /**
	 * This function is called to remove an item from the carousel
	 * @param container	viewgroup where the object is contained
	 * @param position	position within the object
	 * @param object	object itself (not used)
	 */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        if(mAdapter != null) 
        {
            if(TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) 
            {
                // Uses the same mirroring as instantiateItem, so the frame holding the same
                // adapter item is found.
                position = mAdapter.getCount() - position - 1;
            }
            removeView(container, position);
        }
    }
    
    /**
     * Sets the internal padding
     * @param padding
     */
    public void setPadding(int padding)
    {
    	mPadding = padding;
    }
    
    /**
	 * Gives the slides on the carousel the same padding
	 */
    protected View paddedView(View view) 
    {
        FrameLayout frame = new FrameLayout(view.getContext());
        
        frame.setPadding(mPadding, mPadding, mPadding, mPadding);
        frame.addView(view);
        
        return frame;
    }
    
    private void removeView(ViewGroup container, int position)
    {
        for (int i = 0; i < container.getChildCount(); ++i)
        {
        	// Every child is expected to be a padding frame holding one adapter view at index 0.
        	ViewGroup paddingFrame = (ViewGroup)container.getChildAt(i);

        	if(paddingFrame != null && paddingFrame.getChildAt(0).equals(mAdapter.getItem(position)))
        	{
        		// Detaching the adapter view lets it be wrapped in a new frame later. Only the
        		// first matching frame is removed.
        		paddingFrame.removeAllViews();
        		container.removeView(paddingFrame);
        		break;
        	}
        }    	
    }
}
