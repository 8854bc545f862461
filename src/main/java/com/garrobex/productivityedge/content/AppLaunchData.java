package com.garrobex.productivityedge.content;

import java.util.List;

/**
 * Stores and holds Data required for the Application Package Data/ App Launch Data
 */
public class AppLaunchData implements Data {
    public final String iconPackageName;
    public final int iconResourceId;
    public final List<Profile> profileList;
    /**
     * ViewHolder attached to this data.
     */
    public DataAdapter.AppLaunchViewHolder viewHolder;

    public AppLaunchData(final String iconPackageName, final int iconResourceId,
                         final List<Profile> profileList) {
        this.iconPackageName = iconPackageName;
        this.iconResourceId = iconResourceId;
        this.profileList = profileList;
    }

    /**
     * Fixed type code; differs from the other Data classes shown.
     */
    @Override
    public int getDataType() {
        return TYPE_APP_LAUNCH;
    }
}
