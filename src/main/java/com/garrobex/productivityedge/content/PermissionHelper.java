/*
 * Checks which runtime permissions the app still lacks for each kind of permission request, and
 * starts the screens that ask for them. A request type is looked up in PERMISSION_NEEDED_MAP to
 * get its permission strings, and getPermissionsNeeded filters those down to the ones not yet
 * granted. requestPermissions then routes to either the MIIT dialog activity or
 * PermissionRequestActivity with that list. One shared instance is kept; it holds the latest
 * service and a MIIT flag that is loaded from preferences once and written back by
 * setMIITPermission. The label and icon lookups supply the rows of PermissionListAdapter.
 */
package com.garrobex.productivityedge.content;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.garrobex.productivityedge.MIITPermissionDialogActivity;
import com.garrobex.productivityedge.PermissionRequestActivity;
import com.garrobex.productivityedge.Preferences;
import com.garrobex.productivityedge.R;
import com.garrobex.productivityedge.Utilities;
import com.garrobex.productivityedge.service.EdgeService;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

public class PermissionHelper {

    private static final String PERMISSION_ANDROID_READ_CONTACTS = "android.permission.READ_CONTACTS";
    private static final String PERMISSION_ANDROID_READ_CALL_LOG = "android.permission.READ_CALL_LOG";
    private static final String PERMISSION_ANDROID_READ_SMS = "android.permission.READ_SMS";
    private static final String PERMISSION_ANDROID_READ_CALENDAR = "android.permission.READ_CALENDAR";
    private static final String PERMISSION_BLACKBERRY_READ_ACCOUNTS = "com.garrobex.pim.permission.READ_ACCOUNTS";
    private static final String PERMISSION_MIIT_GENERIC = "com.garrobex.miit.generic";

    /**
     * Contacts requests also need the call log and SMS permissions, so all three are checked
     * together for the CONTACTS type.
     */
    public static final String[] PERMISSION_NEED_READ_CONTACTS = { PERMISSION_ANDROID_READ_CONTACTS,
        PERMISSION_ANDROID_READ_CALL_LOG, PERMISSION_ANDROID_READ_SMS };
    public static final String[] PERMISSION_NEED_READ_CALENDAR = {PERMISSION_ANDROID_READ_CALENDAR};
    /**
     * Tasks and messages share one custom permission string, so granting it satisfies both types.
     */
    public static final String[] PERMISSION_NEED_READ_TASKS = {PERMISSION_BLACKBERRY_READ_ACCOUNTS};
    public static final String[] PERMISSION_NEED_READ_MESSAGES = {PERMISSION_BLACKBERRY_READ_ACCOUNTS};
    public static final String[] PERMISSION_NEED_MIIT_GENERIC = { PERMISSION_MIIT_GENERIC };
    /**
     * Union of the Android and custom permissions. The MIIT permission is not part of it;
     * requestPermissions handles it separately.
     */
    public static final String[] PERMISSION_NEED_ALL = { PERMISSION_ANDROID_READ_CONTACTS,
        PERMISSION_ANDROID_READ_CALL_LOG, PERMISSION_ANDROID_READ_SMS, PERMISSION_ANDROID_READ_CALENDAR,
        PERMISSION_BLACKBERRY_READ_ACCOUNTS };

    /**
     * Each of the six PermissionRequestType values has an entry, so get() in the lookups below
     * returns an array for every type. The double-brace initializer fills the map in an anonymous
     * subclass when the class loads.
     */
    public static final EnumMap<PermissionRequestData.PermissionRequestType, String[]> PERMISSION_NEEDED_MAP = new EnumMap<PermissionRequestData.PermissionRequestType, String[]>(
            PermissionRequestData.PermissionRequestType.class) {

        {
            put(PermissionRequestData.PermissionRequestType.CALENDAR, PERMISSION_NEED_READ_CALENDAR);
            put(PermissionRequestData.PermissionRequestType.MESSAGE, PERMISSION_NEED_READ_MESSAGES);
            put(PermissionRequestData.PermissionRequestType.TASK, PERMISSION_NEED_READ_TASKS);
            put(PermissionRequestData.PermissionRequestType.CONTACTS, PERMISSION_NEED_READ_CONTACTS);
            put(PermissionRequestData.PermissionRequestType.MIIT_GENERIC, PERMISSION_NEED_MIIT_GENERIC);
            put(PermissionRequestData.PermissionRequestType.ALL, PERMISSION_NEED_ALL);
        }
    };

    /**
     * Extra keys read by the launched activities. The request type is stored as the enum itself,
     * and the list as a String array of the still-missing permissions.
     */
    public static final String INTENT_EXTRA_PERMISSION_TYPE = "PermissionType";
    public static final String INTENT_EXTRA_PERMISSIONS_LIST = "PermissionsList";

    private EdgeService mService;
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static PermissionHelper singleton = null;

    /**
     * Cached copy of the MIIT preference. It is read from preferences only when the singleton is
     * built, and kept in sync through setMIITPermission.
     */
    private boolean mMIITPermissionSet = false;

    private PermissionHelper(EdgeService service) {
        mService = service;
        Preferences pref = mService.getPreferences();
        // Without preferences the flag stays false, so the MIIT dialog can still be requested.
        if(pref != null){
            mMIITPermissionSet = pref.getMIITGeneric();
        }
    }

    public static PermissionHelper getInstance(EdgeService service) {
        if (singleton == null) {
            singleton = new PermissionHelper(service);
        }
        // The service is replaced on every call, even when the instance already exists, so later
        // checks and launches use the most recent service. The cached MIIT flag is not reloaded.
        singleton.mService = service;
        return singleton;
    }

    /**
     * Keeps input order and returns only the permissions that checkSelfPermission reports as not
     * granted; an empty array, or one whose permissions are all granted, gives an empty list. For
     * example, with contacts granted but call log and SMS denied, the CONTACTS array yields
     * [READ_CALL_LOG, READ_SMS].
     */
    public List<String> getPermissionsNeeded(String[] perms) {
        List<String> permissionsNeeded = new ArrayList<String>();

        for (String perm : perms) {
            if (mService.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(perm);
        }
        }

        return permissionsNeeded;
    }

    public List<String> getPermissionsNeeded(
        PermissionRequestData.PermissionRequestType permissionRequestType) {
        return getPermissionsNeeded(PERMISSION_NEEDED_MAP.get(permissionRequestType));
    }

    /**
     * True when nothing is missing, which includes the case of an empty array.
     */
    public boolean isAllPermissionsGranted(final String [] perms) {
        List<String> permissionsNeeded = getPermissionsNeeded(perms);
        return permissionsNeeded.size() == 0;
    }

    public boolean isAllPermissionsGranted(
        PermissionRequestData.PermissionRequestType permissionRequestType) {
        return isAllPermissionsGranted(PERMISSION_NEEDED_MAP.get(permissionRequestType));
    }

    public void requestPermissions(
        PermissionRequestData.PermissionRequestType permissionRequestType) {

        // The MIIT dialog is shown only while the flag is unset and Utilities reports Google
        // services disabled. Otherwise MIIT_GENERIC goes straight to showing content, and ALL
        // moves on to the normal Android request.
        switch (permissionRequestType) {
          case MIIT_GENERIC:
            if(!mMIITPermissionSet && Utilities.isGoogleServicesDisabled()){
                requestMIITPermission(permissionRequestType);
            }
            else{
                mService.showContentAfterRequestingPermissions(permissionRequestType);
            }
            break;
          case ALL:
            if(!mMIITPermissionSet && Utilities.isGoogleServicesDisabled()){
                requestMIITPermission(permissionRequestType);
            }
            else{
                requestAndroidPermissions(permissionRequestType);
            }
            break;
            // CALENDAR, MESSAGE, TASK and CONTACTS go straight to the Android permission request.
            default:
                requestAndroidPermissions(permissionRequestType);
        }
    }

  private void requestAndroidPermissions(PermissionRequestData.PermissionRequestType permissionRequestType) {
      List<String> permissionsNeeded = getPermissionsNeeded(permissionRequestType);

      // When every permission is already granted, nothing is launched and the service is not told
      // to show content by this method.
      if (permissionsNeeded != null && permissionsNeeded.size() > 0) {
          Intent mainIntent = new Intent(mService, PermissionRequestActivity.class);
          // NEW_TASK is needed because the activity is started from a service context. The added
          // flags clear activities above an existing instance, skip the transition animation and
          // keep the screen out of recents.
          mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
          mainIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
          mainIntent.putExtra(INTENT_EXTRA_PERMISSION_TYPE, permissionRequestType);
          mainIntent.putExtra(INTENT_EXTRA_PERMISSIONS_LIST,
                              permissionsNeeded.toArray(new String[permissionsNeeded.size()]));
          mService.startActivityAsNewTask(new UserIntent(mainIntent, null),
                                          "permissions", null);
      }
  }

  public void requestMIITPermission(
      PermissionRequestData.PermissionRequestType permissionRequestType) {

      // Uses the same flags as the Android request, but passes only the request type and no
      // permission list.
      Intent mainIntent = new Intent(mService, MIITPermissionDialogActivity.class);
      mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      mainIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
      mainIntent.putExtra(INTENT_EXTRA_PERMISSION_TYPE, permissionRequestType);
      mService.startActivityAsNewTask(new UserIntent(mainIntent, null),
                                      "permissions", null);
  }

    /**
     * The cached flag is updated first and then saved when preferences exist, so this instance
     * keeps the new value even if saving is skipped.
     */
    public void setMIITPermission(boolean val){
        mMIITPermissionSet = val;
        if(mService.getPreferences() != null){
            mService.getPreferences().setMIITGeneric(mMIITPermissionSet);
        }
    }

    /**
     * Prefers the permission group's label over the permission's own label when the permission
     * belongs to a group. Returns null if either the permission or its group is unknown to the
     * package manager.
     */
    public String getPermissionLabel(String perm) {
        String label = null;
        try {
            PackageManager packageManager = mService.getPackageManager();

            PermissionInfo permissionInfo = packageManager.getPermissionInfo(perm,
                                                                             PackageManager.GET_META_DATA);

            String group = permissionInfo.group;
            if (TextUtils.isEmpty(group)) {
                label = permissionInfo.loadLabel(packageManager).toString();
            } else {
                PermissionGroupInfo permissionGroupInfo =
                    packageManager.getPermissionGroupInfo(
                    group, PackageManager.GET_META_DATA);
                label = permissionGroupInfo.loadLabel(packageManager).toString();
            }
        } catch (PackageManager.NameNotFoundException exception) {
            Utilities.log(exception.getMessage());
        }
        return label;
    }

    /**
     * Starts from the permission's icon id and replaces it with the group icon when the group
     * defines a non-zero one. The drawable is loaded from the resources of the package that
     * declares the permission, because the icon id belongs to that package.
     */
    public Drawable getPermissionIcon(String perm) {
        Drawable icon = null;
        try {
            PackageManager packageManger = mService.getPackageManager();

            PermissionInfo permissionInfo = packageManger
                .getPermissionInfo(perm, PackageManager.GET_META_DATA);

            int iconId = permissionInfo.icon;
            if (!TextUtils.isEmpty(permissionInfo.group)) {
                PermissionGroupInfo permissionGroupInfo = packageManger
                    .getPermissionGroupInfo(permissionInfo.group, PackageManager.GET_META_DATA);

                if (permissionGroupInfo.icon != 0) {
                    iconId = permissionGroupInfo.icon;
                }
            }

            String packageName = permissionInfo.packageName;
            icon = mService.getPackageManager()
                .getResourcesForApplication(packageName).getDrawable(iconId, null);
        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
            Utilities.log(e.getMessage());
        }

        // Covers an unknown permission, an unknown package or group, and a missing or zero icon
        // id, which the resource lookup rejects. In each case the default drawable is used instead
        // of null.
        if(icon == null){
            icon = mService.getDrawable(R.drawable.ic_permission_request_default);
        }
        return icon;
    }

    /**
     * Opens the system app-details screen for this package. Together with NEW_TASK, CLEAR_TASK
     * clears any existing task for that activity before it starts; the action string is also
     * passed as the second argument of startActivityAsNewTask.
     */
    public void openAppSettings(){
        String action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
        Intent appSettingsIntent = new Intent(action);
        Uri uri = Uri.fromParts("package", mService.getPackageName(), null);
        appSettingsIntent.setData(uri);
        appSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mService.startActivityAsNewTask(new UserIntent(appSettingsIntent, null), action, null);
    }
}
