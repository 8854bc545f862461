/*
 * Reports a changed setting as a "settings"/"changed" event in one of two shapes. The first fire
 * reads the handle settings from the service preferences (height, tab affinity, transparency,
 * vertical offset) along with whether the service is enabled. The second fire copies the
 * visible-message counts from a MessagePreferences object. Each fire uses its own constructor,
 * which zeroes the fields of the other shape, and prepareBundle picks the shape to send by whether
 * affinity is set.
 */
package com.garrobex.productivityedge.telemetry.events;

import android.os.Bundle;

import com.garrobex.productivityedge.Preferences;
import com.garrobex.productivityedge.Utilities;
import com.garrobex.productivityedge.content.message.MessagePreferences;
import com.garrobex.productivityedge.service.EdgeService;

public class SettingChangedEvent extends ReportableEvent {
    private static final String CATEGORY = "settings";
    private static final String ACTION = "changed";

    public static final String KEY_LOCATION = "location";
    public static final String KEY_HEIGHT = "height";
    public static final String KEY_AFFINITY = "affinity";
    public static final String KEY_TRANSPARENCY = "transparency";
    public static final String KEY_DISABLED = "disabled";

    public static final String KEY_UNREAD_VISIBLE_MESSAGES = "unread_messages";
    public static final String KEY_READ_VISIBLE_MESSAGES = "read_messages";
    public static final String KEY_FLAGGED_VISIBLE_MESSAGES = "flagged_messages";


    public final String property;
    public final int height;
    public final String affinity;
    public final float transparency;
    /**
     * Holds the handle's vertical offset, sent under the location key.
     */
    public final int location;
    /**
     * The inverse of whether the service is enabled, as computed in the first constructor.
     */
    public final boolean disabled;

    /**
     * Message counts, set only by the message-preferences form and zero otherwise.
     */
    int unreadVisibleMessages;
    int readVisibleMessages;
    int flaggedVisibleMessages;

    /**
     * property names the setting that changed, but the event carries a snapshot of all handle
     * settings at call time; the affinity enum's name gives a non-null string, which routes this
     * event to the handle branch of prepareBundle.
     */
    public static void fire(EdgeService service, String property) {
        Preferences pref = service.getPreferences();
        report(service,
                new SettingChangedEvent(
                        System.currentTimeMillis(),
                        property,
                        pref.getHandleHeight(),
                        pref.getTabAffinity().name(),
                        pref.getHandleTransparency(),
                        pref.getHandleVerticalOffset(),
                        Utilities.isServiceEnabled(service)
                )
        );
    }

    public static void fire(EdgeService service, MessagePreferences messagePreferences, String property) {
        report(service,
                new SettingChangedEvent(
                        System.currentTimeMillis(),
                        property,
                        messagePreferences.getUnreadVisibleMessages(),
                        messagePreferences.getReadVisibleMessages(),
                        messagePreferences.getFlaggedVisibleMessages()
                )
        );
    }

    private SettingChangedEvent(Long timestamp,
                                String property,
                                int height,
                                String affinity,
                                float transparency,
                                int location,
                                boolean isHandleEnabled) {
        super(CATEGORY, ACTION, timestamp);
        this.property = property;
        this.height = height;
        this.affinity = affinity;
        this.transparency = transparency;
        this.location = location;
        // Stored negated so the payload key reads as disabled: an enabled service gives
        // disabled=false.
        this.disabled = !isHandleEnabled;

        this.unreadVisibleMessages = 0;
        this.readVisibleMessages = 0;
        this.flaggedVisibleMessages = 0;
    }

    private SettingChangedEvent(Long timestamp,
                                String property,
                                int unreadVisibleMessages,
                                int readVisibleMessages,
                                int flaggedVisibleMessages) {
        super(CATEGORY, ACTION, timestamp);
        this.property = property;
        this.unreadVisibleMessages = unreadVisibleMessages;
        this.readVisibleMessages = readVisibleMessages;
        this.flaggedVisibleMessages = flaggedVisibleMessages;

        this.height = 0;
        // A null affinity marks this event as a message-settings change for prepareBundle.
        this.affinity = null;
        this.transparency = 0;
        this.location = 0;
        this.disabled = false;
    }

    @Override
    protected Bundle prepareBundle() {
        Bundle data = new Bundle();
        // For example, a message change with counts 3, 0 and 1 has a null affinity and sends
        // property with unread_messages=3, read_messages=0 and flagged_messages=1. A handle change
        // sends property with height, affinity, transparency, location and disabled. Both shapes
        // include property.
        if (affinity != null) {
            data.putString(KEY_PROPERTY, property);
            data.putInt(KEY_HEIGHT, height);
            data.putString(KEY_AFFINITY, affinity);
            data.putFloat(KEY_TRANSPARENCY, transparency);
            data.putInt(KEY_LOCATION, location);
            data.putBoolean(KEY_DISABLED, disabled);
        } else {
            data.putString(KEY_PROPERTY, property);
            data.putInt(KEY_UNREAD_VISIBLE_MESSAGES, unreadVisibleMessages);
            data.putInt(KEY_READ_VISIBLE_MESSAGES, readVisibleMessages);
            data.putInt(KEY_FLAGGED_VISIBLE_MESSAGES, flaggedVisibleMessages);
        }
        return data;
    }
}
