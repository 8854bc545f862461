package com.garrobex.productivityedge.content.intro;

import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.garrobex.productivityedge.R;
import com.garrobex.productivityedge.Utilities;
import com.garrobex.productivityedge.service.EdgeService;
import com.garrobex.widget.uihints.Callout;
import com.garrobex.widget.uihints.HintLayout;
import com.garrobex.widget.uihints.OnCalloutDismissListener;

/**
 * This class displays callouts and hints over the application.
 */
public class HintView extends FrameLayout implements OnCalloutDismissListener {

    // Fraction from zero to one that defines the intensity of the background dimming effect when hints are visible
    private static final float DIM_AMOUNT = 0.5F;

    // Handle to main EdgeService object
    private EdgeService mService;

    // Reference to the HintLayout instance
    private HintLayout mHintLayout;

    // Reference to the currently visible Callout instance
    private Callout mCallout;

    // Flag indicating whether the display is currently dimmed or not
    private boolean mDimmed;

    //Flag indicating whether dimming of the display is disabled
    private boolean mNoDim;

    /**
     * This constructor initializes the hint layout instance and stores a reference to the main service object.
     */
    public HintView(EdgeService service) {
        super(service);
        mService = service;
        mHintLayout = new HintLayout(service);
        addView(mHintLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mDimmed = false;
        mNoDim = false;
    }

    /**
     * Constructor sets the nodim parameter
     */
    public HintView(EdgeService service, boolean nodim) {
        this(service);
        mNoDim = nodim;
    }

    /**
     * Shows a callout at the default edge-handle position, but only when none is visible; a second
     * call while one is up does nothing.
     */
    public void showCallout(String text) {
        if (mCallout == null) {

            // Create a callout using default position
            int width = this.getResources().getDisplayMetrics().widthPixels;
            // The arrow points at the handle's inner edge, e.g. a 1080 px wide display with a 40
            // px handle gives x = 1040.
            int x = width - (int)getResources().getDimension(R.dimen.edge_handle_width);
            int y = Utilities.dpToPx(mService.getPreferences().getHandleVerticalOffset());
            showAtPosition(text, x, y);
        }
    }

    /**
     * Puts up a new callout for the specified text and from the specified horizontal position.
     */
    public void showAtPosition(String text, int x, int y) {
        Log.d("HintView", "showAtPosition: x: " + x + " y: " + y + " text: " + text);
        if (y <= 0) {
            // A y value of 0 or less indicates the handle vertical offset specified in settings should be used.
            y = Utilities.dpToPx(mService.getPreferences().getHandleVerticalOffset());
        }

        // Create a callout using custom position
        mCallout = new Callout(x, y, text);
        // The arrow visibility is set before the callout is handed to the layout in the block
        // below.
        mCallout.setArrowVisibility(true);

        // Create an overlay window to display the callout
        try {

            // Configure a full screen, non-focusable window
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);

            // Configure the new window to dim the background
            if (!mDimmed && !mNoDim) {
                // Dimming applies only if this view is not already dimmed and dimming was not
                // turned off in the constructor. Otherwise an amount of 0 makes FLAG_DIM_BEHIND
                // have no visible effect.
                params.dimAmount = DIM_AMOUNT;
            }
            else {
                params.dimAmount = 0.0f;
            }

            // Configure the new window to set the position to the top left of the display
            params.gravity = Gravity.LEFT | Gravity.TOP;

            // Add the new view to the window
            mService.getWindowManager().addView(this, params);
            // This is set only after addView succeeds, so a failed add leaves the flag unchanged.
            mDimmed = true;

            // Added as a dismiss listener for the callout
            mCallout.addOnDismissListener(this);

            // Display the callout
            mHintLayout.showCallout(mCallout);

            mService.requestShowEdge();

        } catch (Exception e) {

            // Log a message to indicate the callout window could not be shown
            Utilities.log("Failed to show callout window.", e);
            // Clearing the callout keeps isCalloutVisible() false and lets a later showCallout()
            // try again.
            mCallout = null;
        }
    }

    @Override
    public void onCalloutDismiss() {
        // The listener is dropped before hide(), which removes it a second time on success.
        mCallout.removeOnDismissListener(this);
        hide();
    }

    public void hide() {
        // Only hide the callout if it is visible
        if (mCallout != null) {

            // Hide the callout overlay
            try {
                // Running animations are ended before the overlay window is removed.
                mService.getMainView().getContentView().endAnimations();
                mService.getWindowManager().removeView(this);
                mCallout.removeOnDismissListener(this);
                // The callout is cleared only after removeView succeeds. If removal throws, the
                // callout still counts as visible and hide() can be retried.
                mCallout = null;

                mDimmed = false;
            } catch (Exception e) {
                // Log a message to indicate the callout window could not be hidden
                Utilities.log("Failed to hide callout window.", e);
            }
        }
    }

    /**
     * Returns a value indicating whether the hint layout is currently visible or not.
     */
    public boolean isCalloutVisible() {
        return mCallout != null;
    }
}
