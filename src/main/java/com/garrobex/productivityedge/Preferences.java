package com.garrobex.productivityedge;

import android.content.SharedPreferences;
import android.graphics.Point;
import android.view.Display;
import android.view.Surface;

import com.garrobex.productivityedge.service.EdgeService;
import com.garrobex.productivityedge.telemetry.events.SettingChangedEvent;

import java.util.HashSet;
import java.util.Set;

/**
 * Access to the shared preference values of the edge.
 */
public class Preferences {

    /**
     * The key to access whether or not this is the first time this application has been run.
     */
    public static final String KEY_FIRST_TIME = "is_first_time";

    /**
     * The key to access whether or not this is the first time the intro swiping guide has been
     * shown.
     */
    public static final String KEY_FIRST_SWIPE = "is_first_swipe";

    /**
     * The key to access whether or not this is the first time the intro tabs guide has been
     * shown.
     */
    public static final String KEY_FIRST_TABS = "is_first_tabs";

    /**
     * The key to access whether or not this is the second time the intro tabs guide has been
     * shown.
     */
    public static final String KEY_SECOND_TABS = "is_second_tabs";

    /**
     * The key to access whether or not this is the third time the intro tabs guide has been
     * shown.
     */
    public static final String KEY_THIRD_TABS = "is_third_tabs";

    /**
     * The key to access the handle's affinity (left or right).
     */
    public static final String KEY_TAB_AFFINITY = "tab_affinity";

    /**
     * The key to access the height of the handle.
     */
    public static final String KEY_HANDLE_HEIGHT = "pedge_height";

    /**
     * The key to access how much transparent the handle is.
     */
    public static final String KEY_HANDLE_TRANSPARENCY = "pedge_transparency";

    /**
     * The key to access the hiding handle's vertical offset.
     */
    public static final String KEY_HANDLE_OFFSET_VERTICAL = "pedge_offset_vertical";

    /**
     * The key to access the exception count.
     */
    public static final String KEY_EXCEPTION_COUNT = "exception_count";

    /**
     * The key to access the MIIT generic.
     */
    public static final String KEY_MIIT_GENERIC = "miit_generic";

    /**
     * The key to access the start time in milliseconds.
     */
    public static final String KEY_START_TIME_MILLIS = "start_time_millis";

    // The min, max, and default sizes of the handle, as fractions (0-1) of the display height.
    private static final float HANDLE_SIZE_MIN = 0.1f;
    private static final float HANDLE_SIZE_MAX = 0.3f;
    private static final float HANDLE_SIZE_DEFAULT = 0.2f;

    /**
     * Default vertical offset of the handle in dp, returned until the user stores one.
     */
    private static final int DEFAULT_Y_DP = 170;

    private static final float DEFAULT_TRANSPARENCY = 0.0f;

    private final SharedPreferences mPreferences;

    private final EdgeService mService;

    private int mDisplayHeight = 1;

    /**
     * Listeners registered on the shared preferences.
     */
    private Set<SharedPreferences.OnSharedPreferenceChangeListener> mListeners;

    /**
     * Construct with the given service and shared preferences.
     * @param service used to measure the display and to report setting changes.
     * @param preferences the underlying shared preferences.
     */
    public Preferences(EdgeService service, SharedPreferences preferences) {
        mService = service;
        mPreferences = preferences;
        mListeners = new HashSet<>();

        Point displaySize = new Point();
        Display display = mService.getWindowManager().getDefaultDisplay();
        display.getRealSize(displaySize);

        // Gives the height in the device's natural orientation whatever the rotation: a 1080x1920
        // device at ROTATION_90 reports 1920x1080, so x = 1920. It is measured once, so later
        // rotations do not change the handle limits.
        switch (display.getRotation()) {
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                mDisplayHeight = displaySize.x;
                break;

            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
            default:
                mDisplayHeight = displaySize.y;
                break;
        }
    }

    /**
     * The set keeps a strong reference, because SharedPreferences holds its listeners only weakly.
     * Adding the same listener twice keeps a single entry.
     */
    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mListeners.add(listener);
        mPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mListeners.remove(listener);
        mPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Checks if this is the first time the intro tutorial swipe guide is being shown.
     *
     * @return true if this is the first time the guide is shown.
     */
    public boolean isFirstSwipe() {
        return mPreferences.getBoolean(KEY_FIRST_SWIPE, true);
    }

    /**
     * Sets if the swipe guide has been seen previously or not.
     *
     * @param firstSwipe the new state of whether or not the swipe guide has been shown
     */
    public void setFirstSwipe(boolean firstSwipe) {
        // commit() writes synchronously, unlike the apply() used by the handle setters, so the
        // guide flags are on disk when this returns.
        mPreferences.edit().putBoolean(KEY_FIRST_SWIPE, firstSwipe).commit();
    }

    /**
     * Checks if this is the first time the intro tutorial tab guide is being shown.
     *
     * @return true if this is the first time the guide is shown.
     */
    public boolean isFirstTabs() {
        return mPreferences.getBoolean(KEY_FIRST_TABS, true);
    }

    /**
     * Sets if the tabs guide has been seen previously or not.
     *
     * @param firstTabs the new state of whether or not the tabs guide has been shown
     */
    public void setFirstTabs(boolean firstTabs) {
        mPreferences.edit().putBoolean(KEY_FIRST_TABS, firstTabs).commit();
    }

    /**
     * Checks if the second intro tutorial tab guide is still to be shown.
     *
     * @return true if the second guide has not been shown yet.
     */
    public boolean isSecondTabs() {
        return mPreferences.getBoolean(KEY_SECOND_TABS, true);
    }

    /**
     * Sets if the second tabs guide has been seen previously or not.
     *
     * @param secondTabs the new state of whether or not the tabs guide has been shown
     */
    public void setSecondTabs(boolean secondTabs) {
        mPreferences.edit().putBoolean(KEY_SECOND_TABS, secondTabs).commit();
    }

    /**
     * Checks if the third intro tutorial tab guide is still to be shown.
     *
     * @return true if the third guide has not been shown yet.
     */
    public boolean isThirdTabs() {
        return mPreferences.getBoolean(KEY_THIRD_TABS, true);
    }

    /**
     * Sets if the third tabs guide has been seen previously or not.
     *
     * @param thirdTabs the new state of whether or not the tabs guide has been shown
     */
    public void setThirdTabs(boolean thirdTabs) {
        mPreferences.edit().putBoolean(KEY_THIRD_TABS, thirdTabs).commit();
    }

    public boolean isIntroComplete() {
        // KEY_FIRST_TIME defaults to true, so a fresh install reports the intro as not complete.
        return !mPreferences.getBoolean(KEY_FIRST_TIME, true);
    }

    public void setIntroComplete(boolean introComplete) {
        // Stored inverted, as the "first time" flag.
        mPreferences.edit().putBoolean(KEY_FIRST_TIME, !introComplete).commit();
    }

    public int getHandleVerticalOffset() {
        return mPreferences.getInt(KEY_HANDLE_OFFSET_VERTICAL, DEFAULT_Y_DP);
    }

    /**
     * Stored in dp with apply(). Every call fires a "location" telemetry event, even when the
     * value is unchanged.
     */
    public void setHandleVerticalOffset(int dpY) {
        mPreferences.edit().putInt(KEY_HANDLE_OFFSET_VERTICAL, dpY).apply();
        SettingChangedEvent.fire(mService, "location");
    }

    public int getHandleHeight() {
        // Without a stored value this falls back to 20% of the display height, converted to dp.
        return mPreferences.getInt(KEY_HANDLE_HEIGHT, getDefaultHandleHeight());
    }

    public void setHandleHeight(int dpHeight) {
        // The value is stored as given and is not clamped to the min and max helpers.
        mPreferences.edit().putInt(KEY_HANDLE_HEIGHT, dpHeight).apply();
        SettingChangedEvent.fire(mService, "height");
    }

    public float getHandleTransparency() {
        return mPreferences.getFloat(KEY_HANDLE_TRANSPARENCY, DEFAULT_TRANSPARENCY);
    }

    public void setHandleTransparency(float transparency) {
        mPreferences.edit().putFloat(KEY_HANDLE_TRANSPARENCY, transparency).apply();
        SettingChangedEvent.fire(mService, "transparency");
    }

    public TabAffinity getTabAffinity() {
        // A stored int that does not match any side maps back to TabAffinity.DEFAULT.
        return TabAffinity.fromInteger(
                mPreferences.getInt(KEY_TAB_AFFINITY, TabAffinity.DEFAULT.intValue()));
    }

    public void setTabAffinity(TabAffinity affinity) {
        mPreferences.edit().putInt(KEY_TAB_AFFINITY, affinity.intValue()).apply();
        SettingChangedEvent.fire(mService, "affinity");
    }

    public int getMinHandleHeight() {
        // Fractions of the pixel height are rounded and then converted. On a 1920 px display that
        // is 192 px min, 576 px max and 384 px default.
        return Utilities.pxToDp(Math.round(mDisplayHeight * HANDLE_SIZE_MIN));
    }

    public int getMaxHandleHeight() {
        return Utilities.pxToDp(Math.round(mDisplayHeight * HANDLE_SIZE_MAX));
    }

    public int getDefaultHandleHeight() {
        return Utilities.pxToDp(Math.round(mDisplayHeight * HANDLE_SIZE_DEFAULT));
    }

    public int getExceptionCount() {
        return mPreferences.getInt(KEY_EXCEPTION_COUNT, 0);
    }

    public void setExceptionCount(int exceptionCount) {
        mPreferences.edit().putInt(KEY_EXCEPTION_COUNT, exceptionCount).apply();
    }

    public void setMIITGeneric(boolean result) {
        mPreferences.edit().putBoolean(KEY_MIIT_GENERIC, result).apply();
    }

    public boolean getMIITGeneric() {
        return mPreferences.getBoolean(KEY_MIIT_GENERIC, false);
    }

    public long getLastOpenedTimeMillis() {
        // Returns -1 when no time has been stored yet.
        long startTimeMillis = -1;
        if (mPreferences.contains(KEY_START_TIME_MILLIS)) {
            startTimeMillis = mPreferences.getLong(KEY_START_TIME_MILLIS, startTimeMillis);
        }
        return startTimeMillis;
    }

    public void setLastOpenedTimeMillis(long startTimeMillis) {
        mPreferences.edit().putLong(KEY_START_TIME_MILLIS, startTimeMillis).apply();
    }
}
