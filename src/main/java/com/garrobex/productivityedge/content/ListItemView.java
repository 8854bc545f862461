/*
 * A FrameLayout row that inflates a layout into itself and watches the touches headed for its
 * children without consuming them. Each event goes to an optional GestureDetector built by
 * setGestureListener. When the row's data is a Widget, a down press inside a centred area tells
 * the service's content view that the widget has focus, and an up or cancel clears that focus.
 * setData must be called before the widget handling applies.
 */
package com.garrobex.productivityedge.content;

import android.os.Parcelable;
import android.support.v4.view.MotionEventCompat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garrobex.productivityedge.content.widgets.Widget;
import com.garrobex.productivityedge.content.widgets.WidgetsContent;
import com.garrobex.productivityedge.service.EdgeService;

public class ListItemView extends FrameLayout {

    private GestureDetector mGestureDetector;
    private GestureDetector.OnGestureListener mGestureListener;

    private EdgeService mService;
    private View itemView;
    private Data mData;

    private int mStartX, mStartY;

    public ListItemView(LayoutInflater inflater, int type, ViewGroup parent) {
        super(inflater.getContext());
        // The inflater's context must be the EdgeService itself; any other context makes this cast
        // throw ClassCastException.
        mService = (EdgeService)inflater.getContext();
        mGestureDetector = null;
        mGestureListener = null;

        // The type argument is used as a layout resource id, and with this view as the root, the
        // inflated views are attached inside the frame.
        inflate(mService, type, this);

        FrameLayout.LayoutParams itemLP = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        setLayoutParams(itemLP);
    }

    public void setData(Data data) {
        mData = data;
    }

    public void setGestureListener(GestureDetector.OnGestureListener gestureListener) {

        mGestureListener = gestureListener;

        // A null listener drops the detector, so touches are then only checked for widget focus.
        if (mGestureListener != null)
            mGestureDetector = new GestureDetector(getContext(),
                    mGestureListener);
        else
            mGestureDetector = null;
    }

    /*
     * Process touch events
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {

        // Masking strips the pointer index, so secondary-finger down and up events fall through to
        // the default branch.
        final int action = MotionEventCompat.getActionMasked(e);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {

                // Pass the event to the gesture detector
                if (mGestureDetector != null)
                    mGestureDetector.onTouchEvent(e);

                mStartX = (int)e.getX();
                mStartY = (int)e.getY();

                if(mData instanceof Widget)
                {
                    Widget dataWidget = (Widget)mData;
                    if(!dataWidget.enableEdit)
                    {
                        int startY = 0;
                        // For example, with 4 desktop columns, a column span of 4, a cell width of
                        // 100 px, a row span of 2 and a cell height of 150 px, x runs from
                        // ((4-2)*100)/2=100 to ((4+2)*100)/2=300 and y from 0 to 300. Half the
                        // span is truncated, so a span of 3 counts as 1.
                        int endY = dataWidget.getRowSpan() * WidgetsContent.getDesktopCellHeightPx();
                        int startX = ((WidgetsContent.getDesktopColumns() - (int)(dataWidget.getColumnSpan()*0.5))
                                        * WidgetsContent.getDesktopCellWidthPx())/2;
                        int endX = ((WidgetsContent.getDesktopColumns() + (int)(dataWidget.getColumnSpan()*0.5))
                                        * WidgetsContent.getDesktopCellWidthPx())/2;

                        if((e.getY() >= startY) && (e.getY() <= endY) && (e.getX() >= startX) && (e.getX() <= endX))
                            mService.getMainView().getContentView().setWidgetHasFocus(true);
                    } else {
                        // With editing enabled, a down press never gives the widget focus,
                        // wherever it lands.
                        mService.getMainView().getContentView().setWidgetHasFocus(false);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {

                // Pass the event to the gesture detector
                if (mGestureDetector != null)
                    mGestureDetector.onTouchEvent(e);

                // Focus is cleared for any widget row, even if the press that started the gesture
                // fell outside the focus area.
                if(mData instanceof Widget)
                    mService.getMainView().getContentView().setWidgetHasFocus(false);

                break;
            }

            case MotionEvent.ACTION_MOVE: {

                // Pass the event to the gesture detector
                if (mGestureDetector != null)
                    mGestureDetector.onTouchEvent(e);

            }
            break;

            default:
                // Pass any other event to the gesture detector
                if (mGestureDetector != null)
                    mGestureDetector.onTouchEvent(e);
                break;
        }

        // Returning false lets every event carry on to the children, and the parent keeps calling
        // this method for the rest of the gesture unless a child disallows intercepting.
        return false;
    }
    /**
     * Only the FrameLayout state is saved; the data, the listener and the detector are not kept
     * across a save and restore.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable state = super.onSaveInstanceState();
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

}
