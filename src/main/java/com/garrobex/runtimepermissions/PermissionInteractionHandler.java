package com.garrobex.runtimepermissions;

//
// Callbacks for the outcome of a permission request.
//

interface PermissionInteractionHandler {
    /**
     * One callback per outcome. Each receives the request it concerns.
     */
    void onGranted(PermissionRequest permissionRequest);
    void onDenied(PermissionRequest permissionRequest);
    void onBlocked(PermissionRequest permissionRequest);
}
