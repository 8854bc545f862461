/*
 * Holds one message's fields as an immutable record, and its methods work out the actions, icon
 * and date grouping for it. Action methods resolve UserIntents through the menu-provider helpers
 * in Utilities, keyed by mimetype, uri, state and account, and the mimetype and bit 0 of state
 * decide which actions exist. The icon is chosen in three tiers: a per-state resource from
 * mimetypeInfo, then the account package's icon (cached into mimetypeInfo), then one static
 * default shared by every instance. getBestMatchIconAdjustment reads adjustments in the same
 * order, so it only sees the default tier after getBestMatchIconDrawable has created it. The date
 * helpers sort the timestamp into today, yesterday or older in the device's default time zone.
 */
package com.garrobex.productivityedge.content.message;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;

import com.garrobex.message.service.MessageValue;
import com.garrobex.productivityedge.R;
import com.garrobex.productivityedge.Utilities;
import com.garrobex.productivityedge.content.IntentData;
import com.garrobex.productivityedge.content.Profile;
import com.garrobex.productivityedge.content.UserIntent;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class MessageData extends IntentData {
    public final String mimetype;
    public final Uri uri;
    public final long timestamp;
    /**
     * Only bit 0 is read in this class, where it removes the primary triage action.
     */
    public final long state;
    public final String sender;

    public final String subject;
    public final String preview;

    public final MessageAccountInfo accountInfo;  // An object containing info about the account associated with this message
    public final MessageMimetypeInfo mimetypeInfo; // An object containing info about the mimetype and its icons

    private static MessageMimetypeStateResource defaultStateResource = null;  // The default message icon resource

    private static final String TAG = "MessageData";

    public MessageData(Profile profile, Uri uri, String mimetype, long timestamp, long state,
            String sender, String subject, String preview, MessageAccountInfo accountInfo,
            MessageMimetypeInfo mimetypeInfo) {
        // The base class gets an empty Intent, and every action is instead looked up from the menu
        // provider when requested.
        super(profile, new Intent());

        this.sender = sender;
        this.subject = subject;
        this.preview = preview;
        this.uri = uri;
        this.mimetype = mimetype;
        this.state = state;
        this.timestamp = timestamp;
        // An account missing from the accounts table has no id, colour, icon or package.
        this.accountInfo = accountInfo != null ? accountInfo : new MessageAccountInfo(-1, null, 0, null);
        this.mimetypeInfo = mimetypeInfo;
    }

    @Override
    public int getDataType() {
        return TYPE_MESSAGE;
    }

    /**
     * Default action from application data provider
     */
    @Override
    public UserIntent getUserIntent(Context context) {
        // accountInfo is never null here, because the constructor puts a placeholder in place of a
        // missing account.
        return Utilities.getDefaultActionFromMenuProvider(context.getContentResolver(),
                context.getClassLoader(), profile, mimetype, uri, state, accountInfo.account);
    }

    /**
     * Is there a Primary triage intent
     */
    public boolean hasPrimaryTriageIntent() {
        // mimetype must be non-null, or this throws NullPointerException. For example, state 3
        // gives 3 & 1 = 1 and returns false, while state 2 gives 0 and returns true unless the
        // mimetype matches one of the listed ones.
        if (mimetype.equals("vnd.android.cursor.item/vnd.bb.meeting-message")
                || mimetype.equals("vnd.android-dir/mms-sms")
                || mimetype.startsWith("vnd.android.cursor.item/vnd.com.blackberry.bbsis")
                || mimetype.startsWith("com.garrobex.bbsis.notification")
                || (state & 1L) > 0
                ) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Primary Triage Action from application data provider
     */
    public UserIntent getPrimaryTriageIntent(Context context) {
        // Returns null when no primary action exists, so callers must check the result.
        if (hasPrimaryTriageIntent()) {
            return Utilities.getActionFromMenuProvider(context.getContentResolver(),
                    context.getClassLoader(), profile, mimetype, uri, state, accountInfo.account,
                    10);
        }
        return null;
    }

    /**
     * Is there a Secondary triage intent
     */
    public boolean hasSecondaryTriageIntent() {
        // Only the meeting-message mimetype lacks a secondary action.
        return !mimetype.equals("vnd.android.cursor.item/vnd.bb.meeting-message");
    }

    /**
     * Secondary Triage Action from application data provider
     */
    public UserIntent getSecondaryTriageIntent(Context context) {
        if (hasSecondaryTriageIntent()) {
            return Utilities.getActionFromMenuProvider(context.getContentResolver(),
                    context.getClassLoader(), profile, mimetype, uri, state, accountInfo.account,
                    1);
        }
        return null;
    }

    /**
     * Mark as read
     */
    public UserIntent getMarkAsReadIntent(Context context) {
        // Unlike the triage actions, this is requested for every mimetype without a guard.
        return Utilities.getActionFromMenuProvider(context.getContentResolver(),
                context.getClassLoader(), profile, mimetype, uri, state, accountInfo.account,
                2);
    }

    public void markAsReadIfNecessary(Context context) {
        // Only the two notification mimetype prefixes are marked read here, and other messages are
        // left untouched.
        if (mimetype.startsWith("vnd.android.cursor.item/vnd.com.blackberry.bbsis")
                || mimetype.startsWith("com.garrobex.bbsis.notification")) {
            try {
                // The uri gets a user_action=true query parameter before being passed on. A
                // SecurityException is caught and logged, so the caller carries on without an
                // error.
                MessageValue.setRead(context, uri.buildUpon()
                        .appendQueryParameter("user_action", "true")
                        .build(), true);
            } catch (SecurityException e) {
                Log.e(TAG, "Productivity Tab does not have the permission to mark this item as read: "
                        + e.getLocalizedMessage());
            }
        }
    }

    public Drawable getBestMatchIconDrawable(Context context) {
        Drawable result = null;
        if (mimetypeInfo != null) {
            // getBestResource picks the mimetype's resource that matches this message's state.
            final MessageMimetypeStateResource stateResource = mimetypeInfo.getBestResource(state);
            if (stateResource != null) {
                // Normalization is only requested while adjustment is still 0, which keeps
                // repeated calls from normalizing the same icon again.
                if (stateResource.adjustment == 0.0f && stateResource.icon != null) {
                    Utilities.normalizeIconBitmap(stateResource.icon, context, stateResource);
                }
                result = stateResource.icon;
            }
        }

        try {
            // The package tier runs only when the state tier produced no icon.
            if (result == null && mimetypeInfo != null) {
                Drawable packageDrawable = null;
                MessageMimetypeStateResource packageStateResource =
                        mimetypeInfo.getPackageResource(accountInfo.packageName);
                if (packageStateResource == null) {
                    // If the account package can't be found, this throws NameNotFoundException,
                    // which the outer catch swallows, leaving result null for the default tier.
                    Resources resources =
                            context.getPackageManager().getResourcesForApplication(accountInfo.packageName);
                    try {
                        // Any failure loading the account icon is ignored, leaving packageDrawable
                        // null and skipping the cache step.
                        packageDrawable =
                                resources.getDrawable(accountInfo.iconResourceId, null);
                    } catch (Exception ex) {
                        // icon not available, fall back below
                    }
                    if (packageDrawable != null) {
                        // Caching the icon in mimetypeInfo lets later calls take the else branch
                        // instead of loading package resources again; the cached resource is the
                        // one normalized below, so the adjustment lookups find its adjustment.
                        mimetypeInfo.addResource(context, 0, packageDrawable, accountInfo.packageName);
                        packageStateResource = mimetypeInfo.getPackageResource(accountInfo.packageName);
                    }
                } else {
                    packageDrawable = packageStateResource.icon;
                }
                // packageDrawable is read again from the resource after normalization, so the
                // normalized icon is the one returned.
                if (packageDrawable != null && packageStateResource != null
                        && packageStateResource.adjustment == 0.0f) {
                    Utilities.normalizeIconBitmap(packageStateResource.icon, context,
                            packageStateResource);
                    packageDrawable = packageStateResource.icon;
                }
                result = packageDrawable;
            }

        } catch (PackageManager.NameNotFoundException e1) {
            // do nothing
        }
        if (result == null) {
            // The default resource is created lazily on the first message that needs it, and then
            // reused by every later instance.
            if (defaultStateResource == null) {
                Drawable stateIconDrawable =
                        context.getDrawable(R.drawable.emailprovider_ca_message_unread);

                defaultStateResource =
                        new MessageMimetypeStateResource(0, stateIconDrawable, "");
                if (defaultStateResource.adjustment == 0.0f) {
                    Utilities.normalizeIconBitmap(defaultStateResource.icon, context,
                            defaultStateResource);
                }
            }
            result = defaultStateResource.icon;
        }
        return result;
    }

    /**
     * A tier whose adjustment is 0 is skipped. For example, a state resource at 0 and a package
     * resource at 0.8 give 0.8, and if all three are 0 or missing the result is 0.
     */
    public float getBestMatchIconAdjustment(Context context) {
        float result = 0;
        if (mimetypeInfo != null) {
            final MessageMimetypeStateResource stateResource = mimetypeInfo.getBestResource(state);
            if (stateResource != null) {
                result = stateResource.adjustment;
            }
        }
        if (result == 0 && mimetypeInfo != null) {
            MessageMimetypeStateResource packageStateResource = mimetypeInfo.getPackageResource(accountInfo.packageName);
            if (packageStateResource != null) {
                result = packageStateResource.adjustment;
            }
        }
        // defaultStateResource stays null until getBestMatchIconDrawable has fallen back to it, so
        // before then this tier adds nothing.
        if (result == 0 && defaultStateResource != null) {
            result = defaultStateResource.adjustment;
        }
        return result;
    }

    public boolean isToday() {
        // DateUtils.isToday compares against the current date in the device's time zone.
        return DateUtils.isToday(timestamp);
    }

    public boolean isYesterday() {
        Calendar thatDay = new GregorianCalendar(TimeZone.getDefault());
        thatDay.setTimeInMillis(timestamp);
        Calendar yesterdayDay = new GregorianCalendar(TimeZone.getDefault());
        yesterdayDay.add(Calendar.DATE, -1);

        // Year and day-of-year are both compared so that a date exactly a year away doesn't match.
        // On January 1, yesterdayDay is December 31 of the previous year.
        return (thatDay.get(Calendar.YEAR) == yesterdayDay.get(Calendar.YEAR)) &&
                thatDay.get(Calendar.DAY_OF_YEAR) == yesterdayDay.get(Calendar.DAY_OF_YEAR);
    }

    public boolean isOlder() {
        Calendar yesterday = new GregorianCalendar(TimeZone.getDefault());
        yesterday.add(Calendar.DATE, -1);
        // These set calls move the cutoff back to midnight at the start of yesterday.
        yesterday.set(Calendar.HOUR_OF_DAY, 0);
        yesterday.set(Calendar.MINUTE, 0);
        yesterday.set(Calendar.SECOND, 0);
        yesterday.set(Calendar.MILLISECOND, 0);
        // A message counts as older only if it is strictly before that midnight. At 10:00 on day
        // 15 the cutoff is 00:00 on day 14, so 23:59 on day 13 counts as older.
        return timestamp < yesterday.getTime().getTime();
    }
}
