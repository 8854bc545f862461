/*
 * Static pass-throughs to View: one checks for right-to-left layout, the other tests whether a
 * point in local coordinates lies inside the view, allowing a slop tolerance.
 */
package bb.aosp19.android.view;

import android.view.View;

public final class BbView {

    private BbView() {
    }
	
	/**
	 * @see View#isLayoutRtl()
	 */
	public static boolean isLayoutRtl(View view) {
    	return view.isLayoutRtl();
	}
	
	/**
	 * @see View#pointInView(float, float, float)
	 */
	public static boolean pointInView(View view, float localX, float localY, float slop) {
		return view.pointInView(localX, localY, slop);
	}
}
