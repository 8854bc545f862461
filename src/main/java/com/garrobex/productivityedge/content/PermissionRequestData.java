package com.garrobex.productivityedge.content;

/**
 * This class details the information relevant to a specific permission request.
 */
public class PermissionRequestData implements Data {

    public final PermissionRequestType permissionRequestType;
    public final int permissionRequestTitleResourceId;
    public final int permissionRequestTypeResourceId;

    /**
     * Get the data type identifier.
     *
     * @return The data type identifier of a permission request.
     */
    @Override
    public int getDataType() {
        return TYPE_PERMISSION_REQUEST;
    }

    /**
     * Every value needs an entry in PermissionHelper.PERMISSION_NEEDED_MAP; a missing one makes
     * the lookups there throw.
     */
    @SuppressWarnings("unused")
    public enum PermissionRequestType {
        /**
         * ALL covers the Android and account permissions, and routes through the MIIT dialog first
         * when that gate applies.
         */
        CALENDAR, MESSAGE, TASK, CONTACTS, MIIT_GENERIC, ALL
    }

    /**
     * Create a new instance of {@link PermissionRequestData}.
     *
     * @param permissionRequestType the permission request type.
     * @param permissionRequestTitleResourceId resource Id for the permission request title.
     * @param permissionRequestTypeResourceId resource Id for the permission request type.
     */
    public PermissionRequestData(final PermissionRequestType permissionRequestType,
            final int permissionRequestTitleResourceId,
            final int permissionRequestTypeResourceId) {
        this.permissionRequestType = permissionRequestType;
        this.permissionRequestTitleResourceId = permissionRequestTitleResourceId;
        this.permissionRequestTypeResourceId = permissionRequestTypeResourceId;
    }
}
