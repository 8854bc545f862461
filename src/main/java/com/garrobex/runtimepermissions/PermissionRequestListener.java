package com.garrobex.runtimepermissions;

/**
 * Listener notified of the outcome of a {@code PermissionRequest}.
 */
public interface PermissionRequestListener {

    /**
     * Called when the permissions in the request have been granted.
     * 
     * @param request The request that has been granted
     */
    void onPermissionGranted(PermissionRequest request);

    /**
     * Called when optional permissions have been denied.
     * 
     * @param request The permission request that contained the denied permission
     * @param permission The denied permissions
     */
    void onOptionalPermissionDenied(PermissionRequest request, RuntimePermission[] permission);

    /**
     * Called when essential permissions have been denied.
     * 
     * @param request The permission request that contained the denied permission
     * @param permission The denied permissions
     */
    void onEssentialPermissionDenied(PermissionRequest request, RuntimePermission[] permission);
}
