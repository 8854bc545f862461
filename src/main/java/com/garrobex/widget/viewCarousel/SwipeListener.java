package com.garrobex.widget.viewCarousel;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Tells the direction of the last fling fed to its GestureDetector: 1 up, 2 down, 3 left, 4 right,
 * 0 while none has been seen since the last down event.
 */
class SwipeListener extends GestureDetector.SimpleOnGestureListener {
    private int mDirection = 0;

    int getDirection() {
        return mDirection;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        mDirection = 0;
        return false;
    }

    /**
     * The larger axis of the velocity decides, so a mostly sideways fling counts as left or right.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (Math.abs(velocityX) > Math.abs(velocityY)) {
            mDirection = (velocityX < 0) ? 3 : 4;
        } else {
            mDirection = (velocityY < 0) ? 1 : 2;
        }
        return true;
    }
}
