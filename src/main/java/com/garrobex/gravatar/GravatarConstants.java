/*
 * Holds the string keys and default values that GravatarUtils uses to create the sync account and
 * record that setup ran; the class has no behaviour of its own.
 */
package com.garrobex.gravatar;

public final class GravatarConstants {
    public static final String ACCOUNT_TYPE = "com.garrobex.gravatar";
    public static final String ACCOUNT_NAME = "Gravatar";

    /**
     * Keys under which createSyncAccount stores each default in the account's user data; every
     * value goes in as a string, so readers must parse it back.
     */
    public static final String OPTIONS_SYNCINTERVAL = "syncinterval";
    public static final String OPTIONS_SYNC_ENABLE = "syncenable";
    public static final String OPTIONS_SYNC_MOBILE_ENABLE = "mobileenable";
    public static final String OPTIONS_IMAGESIZE = "imagesize";

    /*
     * Account Settings
     */
    public static final String PREFERENCE_SYNC_ENABLE = "com.garrobex.gravatar.sync.enable";
    public static final boolean SYNC_ENABLE_TRUE = true;
    public static final boolean SYNC_ENABLE_PERSONAL_DEFAULT = true;

    public static final String PREFERENCE_SYNC_INTERVAL = "com.garrobex.gravatar.sync.interval";
    /**
     * Seconds, since createSyncAccount hands SYNC_INTERVAL_DEFAULT straight to addPeriodicSync:
     * 1800 s is 30 minutes.
     */
    public static final int SYNC_INTERVAL_30_MINUTES = 1800;
    public static final int SYNC_INTERVAL_DEFAULT = SYNC_INTERVAL_30_MINUTES;

    public static final String PREFERENCE_SYNC_IMAGE_SIZE = "com.garrobex.gravatar.sync.image.size";
    public static final int SYNC_IMAGE_SIZE_MEDIUM = 2;
    public static final int SYNC_IMAGE_SIZE_DEFAULT = SYNC_IMAGE_SIZE_MEDIUM;

    public static final String PREFERENCE_SYNC_MOBILE_ENABLE = "com.garrobex.gravatar.sync.mobile.enable";
    public static final boolean SYNC_ENABLE_MOBILE_DEFAULT = false;

    /*
     * General Settings
     */
    public static final String PREFERENCEKEY_LEARN = "open_gravatar_website";

    /*
     * Preferences
     */
    public static final String PREF_SETUP_COMPLETE = "com.garrobex.gravatar.setup.complete";

    /**
     * Private so this holder of constants is never instantiated.
     */
    private GravatarConstants() {
    }
}
