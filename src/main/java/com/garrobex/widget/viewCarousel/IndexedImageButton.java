/*
 * An image button that carries a page index; the carousel's click listener jumps to that page when
 * it is clicked.
 */
package com.garrobex.widget.viewCarousel;

import android.content.Context;
import android.widget.ImageButton;

class IndexedImageButton extends ImageButton {
	/**
	 * Stays -1 until setIndex is called.
	 */
	int mIndex = -1;
	
	public IndexedImageButton(Context context) {
		super(context);
	}
	
	public void setIndex(int index) {
		mIndex = index;
	}
	
	public int getIndex(){
		return mIndex;
	}
}
