/*
 * Stores the message panel's settings in a private SharedPreferences file: a visibility time range
 * for each of unread, read and flagged messages, and the serial number of the user profile to
 * view. Each range setter writes synchronously and then fires a SettingChangedEvent through the
 * service, while the profile setter writes asynchronously and fires nothing. Callers observe
 * changes by registering SharedPreferences listeners through this class.
 */
package com.garrobex.productivityedge.content.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;

import com.garrobex.productivityedge.content.Profile;
import com.garrobex.productivityedge.service.EdgeService;
import com.garrobex.productivityedge.telemetry.events.SettingChangedEvent;

import java.util.HashSet;
import java.util.Set;

public class MessagePreferences {

    /**
     * Key for the viewed profile's serial number; when the key is absent, no profile is chosen.
     */
    private static final String KEY_VIEW_USER_PROFILE = "view";

    private static final String PREFERENCES_MESSAGE = "preferences_message";
    public static final String KEY_UNREAD_VISIBLE_MESSAGES = "unread_visible_messages";
    public static final String KEY_READ_VISIBLE_MESSAGES = "read_visible_messages";
    public static final String KEY_FLAGGED_VISIBLE_MESSAGES = "flagged_visible_messages";


    // Time range constants for messages
    public static final int VISIBLE_MESSAGES_TODAY_YESTERDAY_ONLY = 1;
    public static final int VISIBLE_MESSAGES_ALL = 2;
    public static final int VISIBLE_MESSAGES_NONE = 3;

    private final EdgeService mService;
    private final SharedPreferences mPreferences;
    /**
     * Each registered listener is also kept here, which gives it a strong reference, because
     * SharedPreferences holds registered listeners only weakly; a listener with no other owner
     * could otherwise be collected and stop receiving changes.
     */
    private Set<OnSharedPreferenceChangeListener> mListeners;

    public MessagePreferences(EdgeService service) {
        mService = service;
        mPreferences = mService.getSharedPreferences(PREFERENCES_MESSAGE, Context.MODE_PRIVATE);
        mListeners = new HashSet<>();
    }

    public void registerListener(OnSharedPreferenceChangeListener listener) {
        mListeners.add(listener);
        mPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterListener(OnSharedPreferenceChangeListener listener) {
        mListeners.remove(listener);
        mPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Unread messages default to the today-and-yesterday range when never set, while read and
     * flagged messages default to none.
     */
    public int getUnreadVisibleMessages() {
        return mPreferences.getInt(KEY_UNREAD_VISIBLE_MESSAGES, VISIBLE_MESSAGES_TODAY_YESTERDAY_ONLY);
    }
    public void setUnreadVisibleMessages(int viewMessageTimeRange) {
        // commit writes to disk before returning, so the setting is already stored when the change
        // event is fired.
        mPreferences.edit().putInt(KEY_UNREAD_VISIBLE_MESSAGES, viewMessageTimeRange).commit();
        SettingChangedEvent.fire(mService, this, "unread_messages");
    }

    public int getReadVisibleMessages() {
        return mPreferences.getInt(KEY_READ_VISIBLE_MESSAGES, VISIBLE_MESSAGES_NONE);
    }
    public void setReadVisibleMessages(int viewMessageTimeRange) {
        mPreferences.edit().putInt(KEY_READ_VISIBLE_MESSAGES, viewMessageTimeRange).commit();
        SettingChangedEvent.fire(mService, this, "read_messages");
    }

    public int getFlaggedVisibleMessages() {
        return mPreferences.getInt(KEY_FLAGGED_VISIBLE_MESSAGES, VISIBLE_MESSAGES_NONE);
    }
    public void setFlaggedVisibleMessages(int viewMessageTimeRange) {
        mPreferences.edit().putInt(KEY_FLAGGED_VISIBLE_MESSAGES, viewMessageTimeRange).commit();
        SettingChangedEvent.fire(mService, this, "flagged_messages");
    }

    /**
     * Returns the stored serial number, or -1 when no profile has been chosen.
     */
    public long getViewUserProfile() {
        long profile = -1L;
        if (mPreferences.contains(KEY_VIEW_USER_PROFILE)) {
            profile = mPreferences.getLong(KEY_VIEW_USER_PROFILE, -1L);
        }
        return profile;
    }

    /**
     * A null profile removes the key, so the getter falls back to -1; apply writes asynchronously,
     * and no change event is fired here.
     */
    public void setViewUserProfile(Profile profile) {
        if (profile == null) {
            mPreferences.edit().remove(KEY_VIEW_USER_PROFILE).apply();
        }
        else {
            mPreferences.edit().putLong(KEY_VIEW_USER_PROFILE, profile.userSerialNumber).apply();
        }
    }

}
