package com.garrobex.widget.viewCarousel;

//---------------------------------------------------------------
// This listener is useful for testing purposes. Here you can query if 
// certain functions are called or not. 
//---------------------------------------------------------------

public class MyListener implements ViewCarousel.ViewCarouselListener
{
	/**
	 * Each flag is set by the first matching callback and never reset here, so tests read them
	 * directly after acting.
	 */
	public boolean closeCalled=false;
	public boolean onPageSelectedCalled = false;
	public boolean onPageScrollStateChangedCalled = false;
	public boolean onPageScrolledCalled = false;

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
	{
		onPageScrolledCalled = true;
	}

	public void onPageSelected(int position) 
	{
		onPageSelectedCalled = true;
	}

	public void onPageScrollStateChanged(int state) 
	{
		onPageScrollStateChangedCalled = true;
	}
	
	/**
	 * The close type is ignored; only the fact that close was called is recorded.
	 */
	public void close(int val)
	{
		closeCalled = true;
	}
}
