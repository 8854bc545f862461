package com.garrobex.widget.viewCarousel;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A very handy widget for viewing a horizontal row of images.
 */
public class ViewCarousel extends RelativeLayout
{
    /**
     * Keys for the Bundle built in onSaveInstanceState and unpacked in onRestoreInstanceState.
     */
    private static final String SUPER_KEY = "VIEW_CAROUSEL_SUPER";
    private static final String INDEX_KEY = "VIEW_CAROUSEL_INDEX";
    
    /**
     * Values for the rtlinvert argument of setPage(int, boolean).
     */
    static final boolean RTL_DONE = true;
    static final boolean RTL_NOT_DONE = false;
    
    /**
     * Distinct bits, meant to be combined with OR and passed to setOverlayOptions; SHOW_NEXT |
     * SHOW_PREVIOUS gives 0x0003.
     */
    public static final int SHOW_NEXT        = 0x0002;
    public static final int SHOW_PREVIOUS    = 0x0001;
    public static final int SHOW_BUTTONS     = 0x0004;
    public static final int SHOW_OKGOTIT     = 0x0008;
    public static final int SHOW_SKIP        = 0x0010;
	
    public interface ViewCarouselListener {
    	public static final int GOTIT = 1;
		public static final int SKIP = 2;
    	/**
	     * Callback to indicate that the page has scrolled to a different page.
	     * 
	     * @param position The currently-selected page of this carousel.
	     * @param positionOffset The current offset from the selected page.
	     * @param positionOffsetPixels The current offset in pixels from the selected page.
	     * @see ViewPager#OnPageChangeListener for the rest of the documentation
	     */
    	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
    	/**
	     * Callback to indicate that the page has been selected.
	     * @param position The currently-selected page of this carousel.
	     * @see ViewPager#OnPageChangeListener for the rest of the documentation
	     */
    	public void onPageSelected(int position);
    	/**
	     * Callback to indicate that the state has changed.
	     * @param state The newly-entered state.
	     * @see ViewPager#OnPageChangeListener for the rest of the documentation
	     */
		public void onPageScrollStateChanged(int state);
		/**
	     * Callback to indicate that the user wants the overlay to be hidden or has seen this page.
	     * @param type The state of wanting to skip/hide. Currently supported - {@link #GOTIT}, 
	     * {@link #SKIP}.
	     */
		public void close(int type);
    }
	
	/**
	 * Overlap and margin set each page's padding to overlap/2 + margin and the pager margin to
	 * -overlap. With overlap 40 and margin 8, every side gets 28px and pages sit 40px closer
	 * together.
	 */
	private int     mOverlap = 0;
    private int     mOffscreenPageLimit = 3;	// Number of pages kept in memory on each side of the current one.
    
    private int     mMargin = 0;
	
    private ViewPager	       	mViewPager;
    private ViewCarouselAdapter     mViewCarouselAdapter;
    private ViewCarouselOverlay     mOverlay;
    private ViewCarouselClickListener mViewCarouselClickListener;
    private SwipeListener mSwipeListener;
    private GestureDetector mGestureDetector;

    
    private ViewCarouselPositionListener mPageChangeListener;
    private List<ViewPager.OnPageChangeListener> mPageChangeListeners;
    private List<ViewCarouselListener> mViewCarouselListeners;
    
    public ViewCarousel(Context context)
    {
        super(context);
        init(context);
    }

    public ViewCarousel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public ViewCarousel(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }
    
    @TargetApi(21)
    public ViewCarousel(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);
        init(context);
    }

    // The current pager position is saved and restored along with the super state.
    
    @Override
    protected Parcelable onSaveInstanceState()
    {
        Parcelable superState = super.onSaveInstanceState();
        Bundle bundle = new Bundle();
        
        bundle.putParcelable(SUPER_KEY, superState);
        // This saves the raw pager item, not the RTL-mirrored value from getCurrentPage, so the
        // restore path must use setCurrentItem directly.
        bundle.putInt(INDEX_KEY, mViewPager.getCurrentItem());
        
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable savedState)
    {
        // Only an exact Bundle is unpacked; any other Parcelable, including a Bundle subclass,
        // goes straight to the superclass.
        if(savedState.getClass() != Bundle.class)
        {
            super.onRestoreInstanceState(savedState);
        }
        else
        {
            Bundle bundle = (Bundle)savedState;
            
            super.onRestoreInstanceState(bundle.getParcelable(SUPER_KEY));
            
            // Falls back to item 0 if the key is absent. The overlay is then told the restored
            // position.
            mViewPager.setCurrentItem(bundle.getInt(INDEX_KEY, 0));
            this.notifyCurrentPage();
        }
    }

    /**
     * Sets the adapter for the carousel
     * @param adapter
     */
    public void setAdapter(Adapter adapter)
    {
        mViewCarouselAdapter.setAdapter(adapter);
        mViewPager.setAdapter(mViewCarouselAdapter);
        
        // In RTL, setPage(0) maps logical page 0 to the last pager item, so the carousel starts at
        // its right-hand end.
        if(TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL)
        {
            setPage(0);
        }
        
        // The overlay always receives the raw pager item and the page count, not the logical page.
        mOverlay.notifyCurrentPage(mViewPager.getCurrentItem(), mViewCarouselAdapter.getCount());
    }

    /**
     *  Initializes
     * @param context
     */
    private void init(Context context)
    {
    	// We need an adapter for the viewpager
        mViewCarouselAdapter = new ViewCarouselAdapter(this);
        
        // mOverlap and mMargin still hold their defaults here, so padding starts at 0 until
        // setOverlap or setMargin runs.
        mViewCarouselAdapter.setPadding(mOverlap/2 + mMargin);
        
        // Create the look of the carousel
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.addView(inflater.inflate(R.layout.view_carousel_layout, mViewPager));
        
        // Set up the viewpager
        mViewPager = (ViewPager)findViewById(R.id.slides_pager);
        mPageChangeListener = new ViewCarouselPositionListener(this);
        // setOnPageChangeListener replaces any earlier listener, so this is the only one
        // registered on the pager.
        mViewPager.setOnPageChangeListener(mPageChangeListener);
        
        mViewPager.setOffscreenPageLimit(mOffscreenPageLimit);
        // A negative page margin pulls neighbouring pages inward by mOverlap pixels.
        mViewPager.setPageMargin(mOverlap*-1);

        // And set up the overlay to change pages
        mViewCarouselClickListener = new ViewCarouselClickListener(this);
        mOverlay = (ViewCarouselOverlay)findViewById(R.id.slides_overlay);
        // The dimension resource is read in pixels and used for all four sides.
        int overlayPadding = getResources().getDimensionPixelSize(R.dimen.view_carousel_overlay_padding);
        this.setOverlayPadding(overlayPadding);
        mOverlay.setListener(mViewCarouselClickListener);
        // The default display shows the buttons only; setOverlayOptions replaces this mask.
        mOverlay.setDisplayOptions(SHOW_BUTTONS);
        
        // Setting up swipe detection for trackpad/mouse wheels
    	mSwipeListener = new SwipeListener();
    	// The detector is fed only from onGenericMotionEvent, for touchpad events.
    	mGestureDetector = new GestureDetector(this.getContext(), mSwipeListener);
    	
    	// Initialization for multiple listeners
    	mPageChangeListeners = new ArrayList<ViewPager.OnPageChangeListener>();
    	mViewCarouselListeners = new ArrayList<ViewCarouselListener>();
    }
    
    /**
     * A handy method allowing the overlay presenter to move one place forward in the carousel
     */
    void next() 
    {
        if(TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR) 
        {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
        } 
        else 
        {
        	mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
        }
    }
    
    /**
     * A handy method allowing the overlay presenter to move one place back in the carousel
     */
    void previous()
    {
        if(TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR) 
        {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
        } 
        else 
        {
        	mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
        }
    }
    
 
    /**
     * Sets current page
     * @param index Index position to jump to
     */
    public void setPage(int index) {
    	setPage(index, false);
    }
    
    /**
     * Sets current page
     * @param index Index position to jump to
     * @param rtlinvert Whether the index is already adjusted for RTL environments
     */
    void setPage(int index, boolean rtlinvert) 
    {
    	// rtlinvert marks the index as already a pager item, as the indicator buttons pass it, so
    	// no mirroring is applied.
    	if(TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR || rtlinvert) 
    	{
	        if(index < 0)
	        {
	            mViewPager.setCurrentItem(0);
	        }
	        else
	        {
	            if(index >= mViewCarouselAdapter.getCount())
	            {
	                mViewPager.setCurrentItem(mViewCarouselAdapter.getCount() - 1);
	            }
	            else
	            {
	                mViewPager.setCurrentItem(index);
	            }
	        }
	    }
	    else 
	    {
	    	 if(index < 0)
		     {
		            // A negative logical index means logical page 0, which is the last pager item
		            // in RTL.
		            mViewPager.setCurrentItem(mViewCarouselAdapter.getCount() - 1);
		     }
		        else
		        {
		            if(index >= mViewCarouselAdapter.getCount())
		            {
		                mViewPager.setCurrentItem(0);
		            }
		            else
		            {
		                mViewPager.setCurrentItem(mViewCarouselAdapter.getCount() - index - 1);
		            }
		     }
	    }
    }
    
    /**
	   * Notify the user wants the overlay to be hidden or has seen this page.
	   */
    public void close(int type){
    	// The list is iterated directly, so a listener must not add or remove listeners from
    	// inside close.
    	for (ViewCarouselListener j: mViewCarouselListeners){
    		j.close(type);
    	}
    }
    
    /**
     * Gets the number of pages. 
     */
    public int getPageCount() 
    {
    	return mViewCarouselAdapter.getCount();
    }
    
    /**
     * Gets the current page index. 
     */
    public int getCurrentPage() 
    {
        if(TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR) {
            return mViewPager.getCurrentItem();
        } else {
            // Mirrors the pager item back to a logical page. With 5 pages, item 4 is page 0.
            return (mViewCarouselAdapter.getCount() - mViewPager.getCurrentItem() - 1);
        }
    }
    
    /**
	 * Update the "presenter"/overlay with the current page index
	 */
    void notifyCurrentPage() 
    {
        // Passes the raw pager item, the same as setAdapter and setOverlayOptions.
        mOverlay.notifyCurrentPage(mViewPager.getCurrentItem(), mViewCarouselAdapter.getCount());
    }

    /**
	 * Allow PagerAdapter to access the pager
	 * @return The current instance of mViewPager
	 */
    ViewPager getViewPager() 
    {
    	return mViewPager;
    }

    
    /**
     * Sets the overlap for the carousel
     * @param overlap The amount of pixels to overlap
     */
    public void setOverlap(int overlap) 
    {
    	// A negative overlap is treated as 0.
    	if(overlap < 0){
    		overlap = 0;
    	}
    	mOverlap = overlap;
    	mViewPager.setPageMargin(mOverlap*-1);
    	// paddedView reads the padding only when it creates a frame. Pages already built keep
    	// their old padding until they are instantiated again.
    	if (mViewCarouselAdapter!=null){
    		mViewCarouselAdapter.setPadding(overlap/2 + mMargin);
        }
    }

    /**
     * Set margin for the carousel padding
     * @param margin The margin (in px) to set
     */
    public void setMargin(int margin)
    {
        mMargin = (margin < 0) ? 0 : margin;
        
        // When the margin changes, the total page width
        // effectively changes, due to calculations in setOverlap.
        //
        // Here, we call it to update the calculation.
        setOverlap(mOverlap);
    }
    
    public int getMargin()
    {
        return mMargin;
    }
    
    /**
	 * Sets the display options for the presenter
	 * @param options Options such as SHOW_NEXT, SHOW_PREVIOUS
	 */
    public void setOverlayOptions(int options)
    {
    	// A negative option mask becomes 0.
    	if(options < 0){
    		options = 0;
    	}

    	mOverlay.setDisplayOptions(options);
    	if(mViewPager != null && mViewCarouselAdapter != null){
    	    mOverlay.notifyCurrentPage(mViewPager.getCurrentItem(), mViewCarouselAdapter.getCount());
    	}

    }
    
    /**
	 * @param introSlideIndex the zero-based index of the intro slide.
	 */
    public void setIntroSlideIndex(int introSlideIndex)
    {
        mOverlay.setIntroSlideIndex(introSlideIndex);
    }
    
    /**
	 * Sets the left, top, right and bottom padding for the overlay
	 */
    public void setOverlayPadding(int padding){
    	mOverlay.setPadding(padding);
    }
    
    /**
	 * Sets the left, top, right and bottom padding for the overlay, interpreted in dp
	 */
    public void setOverlayPaddingDp(int padding){
    	mOverlay.setPaddingDp(padding);
    }
    
    /**
	 * Sets the left, top, right and bottom padding for the overlay
	 */
    public void setOverlayPadding(int left, int top, int right, int bottom){
    	mOverlay.setPadding(left, top, right, bottom);
    }
    
    /**
	 * Sets the left, top, right and bottom padding for the overlay, interpreted in dp
	 */
    public void setOverlayPaddingDp(int left, int top, int right, int bottom){
    	mOverlay.setPaddingDp(left, top, right, bottom);
    }
    
    /**
	 * Sets margin for the view below overlay
	 */
    public void setMarginBelowOverlay(int margin) {
        // Casts assume the layout keeps slides_overlay as a LinearLayout inside a FrameLayout;
        // only the bottom margin is changed.
        LinearLayout l = (LinearLayout)findViewById(R.id.slides_overlay);
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) l.getLayoutParams();
        p.setMargins(p.leftMargin, p.topMargin, p.rightMargin, margin);
        l.setLayoutParams(p);
    }
    
    /**
	 * Sets margin for the view below overlay, interpreted in dp
	 */
    public void setMarginBelowOverlayDp(int margin) {
    	DisplayMetrics metrics = getResources().getDisplayMetrics();
    	// Converts dp to px, rounding to nearest. At density 1.5, 7dp gives 10.5 + 0.5 = 11px.
    	margin = (int) (metrics.density * margin + 0.5f);
    	setMarginBelowOverlay(margin);
    }
    
    /**
	 * Gets the overlap for the carousel
	 * @return The amount of overlap between the individual carousel items
	 */
    public int getOverlap() 
    {
    	return mOverlap;
    }
    
    /**
	 * Sets the pages limit for the carousel
	 * @param limit Number of pages to keep in memory before they are to be destroyed
	 */
    public void setOffscreenPageLimit(int limit) {
        // A negative limit is stored as 0. The getter returns the stored value.
        mOffscreenPageLimit = (limit < 0) ? 0 : limit;
        mViewPager.setOffscreenPageLimit(mOffscreenPageLimit);
    }

    /**
	 * Gets the pages limit for the carousel
	 * @return Number of pages that are kept in memory before they are destroyed
	 */
    public int getOffscreenPageLimit() {
        return mOffscreenPageLimit;
    }
    
    /**
	 * navigate between items in the carousel using scrollwheel and trackpad
	 */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
        // Only touchpad input is fed to the detector, yet every generic motion event is reported
        // as consumed.
        if(event.isFromSource(InputDevice.SOURCE_TOUCHPAD))
        {
            boolean hasMoved = mGestureDetector.onTouchEvent(event);
            if(hasMoved)
            {
                // Direction codes as reported by SwipeListener
                if (mSwipeListener.getDirection() == 3)
                {
                    next();
                }
                else if (mSwipeListener.getDirection() == 4)
                {
                    previous();
                }
            }
        }
         
        return true;
    }
    
    /**
     * Add a OnPageChangeListener for this carousel.
     * The OnPageChangeListener's methods are called when each page-turn is completed.
     * This allows the user to hook into ViewPager's onPageSelected callback.
     *
     * @deprecated - Use {@link #addViewCarouselListener} instead.
     *
     * @param listener - The listener to be notified of scrolling events
     */
    @Deprecated
    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener)
    {
    	// Duplicates are not filtered; remove drops only the first matching entry.
    	mPageChangeListeners.add(listener);
    }
    
    /**
     * Removes a OnPageChangeListener for this carousel.
     *
     * @deprecated - Use {@link #removeViewCarouselListener} instead.
     *
     * @param listener - The listener to be removed
     */
    @Deprecated
    public void removeOnPageChangeListener(ViewPager.OnPageChangeListener listener)
    {
    	mPageChangeListeners.remove(listener);
    }
    
    /**
     * Removes all OnPageListeners for this carousel.
     */
    @Deprecated
    public void clearOnPageChangeListeners()
    {
    	mPageChangeListeners.clear();
    }
    
    /**
     * Returns the live list, so callers see and affect later changes.
     */
    List<ViewPager.OnPageChangeListener> getOnPageChangeListeners(){
    	return mPageChangeListeners;
    }
    
    /**
     * Add a ViewCarousel listener for this carousel.
     * The ViewCarousel listener's methods are called when each page-turn is completed.
     * This allows the user to hook into ViewPager's onPageSelected callback.
     *
     * @param listener The listener to be notified of scrolling events
     */
    public void addViewCarouselListener(ViewCarouselListener listener)
    {
    	mViewCarouselListeners.add(listener);
    }
    
    /**
     * Removes a ViewCarousel listener for this carousel.
     *
     * @param listener The listener to be removed
     */
    public void removeViewCarouselListener(ViewCarouselListener listener)
    {
    	mViewCarouselListeners.remove(listener);
    }
    
    /**
     * Removes all ViewCarousel listeners for this carousel.
     */
    public void clearViewCarouselListeners()
    {
    	mViewCarouselListeners.clear();
    }

    /**
     * Returns the live list that close and the page callbacks iterate.
     */
    List<ViewCarouselListener> getmViewCarouselListeners(){
    	return mViewCarouselListeners;
    }
    
}
