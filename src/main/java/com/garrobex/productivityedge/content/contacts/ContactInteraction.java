/*
 * Abstract base for contact interactions that adds a phone number, number type, timestamp and icon
 * details to ContactsData, and turns the timestamp into a relative-time label. Subclasses supply
 * the icon resource, colour and intent, and they decide through matches when two interactions are
 * the same.
 */
package com.garrobex.productivityedge.content.contacts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.format.DateUtils;

import com.garrobex.productivityedge.content.DataAdapter;

public abstract class ContactInteraction extends ContactsData {
    public final String phoneNumber;
    public final String phoneType;
    public final long date;
    public final int iconResourceId;
    public final int iconColour;
    public DataAdapter.ContactInteractionViewHolder viewHolder;

    protected ContactInteraction(String displayName, String phoneNumber, String phoneType,
                                 long date, int iconResourceId, int iconColour, Bitmap thumbnail,
                                 Intent intentTemplate) {
        // The third ContactsData argument is always null for interactions.
        super(displayName, thumbnail, null, intentTemplate);
        this.phoneNumber = phoneNumber;
        this.phoneType = phoneType;
        this.date = date;
        this.iconResourceId = iconResourceId;
        this.iconColour = iconColour;
    }

    /**
     * A date of 0 gives null instead of a label. Otherwise the time is shown relative to now in
     * whole minutes and abbreviated; a call made five minutes ago, for example, gives a short "5
     * min. ago" style string.
     */
    public String getFormattedDate(Context context) {
        return (date == 0) ? null : (DateUtils.getRelativeTimeSpanString(date, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString());
    }

    /**
     * Each subclass defines its own identity test. CallLogInteraction, for example, compares the
     * phone number and the date.
     */
    abstract public boolean matches(Object o);
}
