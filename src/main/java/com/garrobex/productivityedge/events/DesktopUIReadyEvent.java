/*
 * Carries the profiles, widget content and grid and cell sizes of a desktop that has become ready,
 * from fire to DataAgent's handler, which passes them on to every listener. fire posts nothing
 * when the service is null, and the service doubles as the Context the getters return.
 */
package com.garrobex.productivityedge.events;

import android.content.Context;

import com.garrobex.productivityedge.content.Profile;
import com.garrobex.productivityedge.content.widgets.WidgetsContent;
import com.garrobex.productivityedge.service.EdgeService;

public class DesktopUIReadyEvent {
    private EdgeService mService;
    private Profile mProfile;
    private Profile mCurrentProfile;
    private WidgetsContent mWidgetsContent;
    private int mGridWidth;
    private int mGridHeight;
    private int mCellWidth;
    private int mCellHeight;

    /**
     * The protected constructor leaves fire as the way other classes normally create and post this
     * event.
     */
    public static void fire(EdgeService service, Profile profile, Profile currentProfile, WidgetsContent widgetsContent,
            int gridWidth, int gridHeight, int cellWidth,
            int cellHeight) {
        if (service != null) {
            EdgeService.getEventBus().post(
                new DesktopUIReadyEvent(service, profile, currentProfile, widgetsContent, gridWidth, gridHeight, cellWidth, cellHeight));
        }
    }

    protected DesktopUIReadyEvent(EdgeService service, Profile profile, Profile currentProfile, WidgetsContent widgetsContent,
            int gridWidth, int gridHeight, int cellWidth, int cellHeight) {
        mService = service;
        mProfile = profile;
        mCurrentProfile = currentProfile;
        mWidgetsContent = widgetsContent;
        mGridWidth = gridWidth;
        mGridHeight = gridHeight;
        mCellWidth = cellWidth;
        mCellHeight = cellHeight;
    }

    /**
     * The service is returned as the Context, since EdgeService is used as one.
     */
    public Context getContext() {
        return mService;
    }

    public WidgetsContent getWidgetsContent() {
        return mWidgetsContent;
    }

    public Profile getProfile() {
        return mProfile;
    }

    public Profile getCurrentProfile() {
        return mCurrentProfile;
    }

    public int getGridWidth() {
        return mGridWidth;
    }

    public int getGridHeight() {
        return mGridHeight;
    }

    public int getCellWidth() {
        return mCellWidth;
    }

    public int getCellHeight() {
        return mCellHeight;
    }
}
