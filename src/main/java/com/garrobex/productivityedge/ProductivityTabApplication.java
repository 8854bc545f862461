package com.garrobex.productivityedge;

import android.app.Application;

/**
 * Overrides Android application, to provide relevant app-wide functionality.
 */
public class ProductivityTabApplication extends Application {
    public static final String LOG_TAG = "ProductivityTabApplication";

    public ProductivityTabApplication() {
        super();
    }

    /**
     * Respond to low memory condition.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Low memory is handled as TRIM_MEMORY_COMPLETE, which here only reports memory and does
        // not schedule a collection.
        onTrimMemory(TRIM_MEMORY_COMPLETE);
    }

    /**
     * Respond to receiving a request to trim memory.
     *
     * @param level of the trim memory request
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Only RUNNING_LOW, RUNNING_CRITICAL, UI_HIDDEN and BACKGROUND schedule a garbage
        // collection. RUNNING_MODERATE, MODERATE and COMPLETE only report memory, and any other
        // level does nothing.
        switch (level) {
            case TRIM_MEMORY_RUNNING_MODERATE:
                // The process is nearing the background LRU list, and if more memory isn't found
                // soon it will be killed.
                Utilities.reportMemory("onTrimMemory: TRIM_MEMORY_RUNNING_MODERATE: ");

                break;
            case TRIM_MEMORY_RUNNING_LOW:
                // The process is not an easy kill candidate; however, the device is running low
                // on memory. Clean up resources as much as possible.
                Utilities.reportMemory("onTrimMemory: TRIM_MEMORY_RUNNING_LOW: ");
                Utilities.runDelayedGarbageCollector();

                break;
            case TRIM_MEMORY_RUNNING_CRITICAL:
                // The process is not an easy kill candidate; however, the device is running out of
                // memory. Clean up as much as possible or risk being terminated.
                Utilities.reportMemory("onTrimMemory: TRIM_MEMORY_RUNNING_CRITICAL: ");
                Utilities.runDelayedGarbageCollector();

                break;
            case TRIM_MEMORY_UI_HIDDEN:
                // Release resources that are used for the UI.
                Utilities.reportMemory("onTrimMemory: TRIM_MEMORY_UI_HIDDEN: ");
                Utilities.runDelayedGarbageCollector();

                break;
            case TRIM_MEMORY_BACKGROUND:
                // The process is nearing the background LRU list. Clean up resources that can
                // easily be restored, to make it more likely that your application will be left
                // running for the user.
                Utilities.reportMemory("onTrimMemory: TRIM_MEMORY_BACKGROUND: ");
                Utilities.runDelayedGarbageCollector();

                break;
            case TRIM_MEMORY_MODERATE:
                // The process is around the middle of the background LRU list.
                Utilities.reportMemory("onTrimMemory: TRIM_MEMORY_MODERATE: ");

                break;
            case TRIM_MEMORY_COMPLETE:
                // The process is going to be one of the first ones to be killed if the system
                // runs low on memory.
                Utilities.reportMemory("onTrimMemory: TRIM_MEMORY_COMPLETE: ");

                break;
        }
    }
}
