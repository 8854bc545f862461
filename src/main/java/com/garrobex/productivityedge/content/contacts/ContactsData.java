package com.garrobex.productivityedge.content.contacts;

import android.content.Intent;
import android.graphics.Bitmap;

import com.garrobex.productivityedge.content.IntentData;
import com.garrobex.productivityedge.content.Profile;

/**
 * A row of the contacts panel: a name and a picture, either of which may be null, and the intent
 * a tap starts in the profile.
 */
public abstract class ContactsData extends IntentData {
    public final String displayName;
    public final Bitmap thumbnail;

    protected ContactsData(String displayName, Bitmap thumbnail, Profile profile, Intent intentTemplate) {
        super(profile, intentTemplate);
        this.displayName = displayName;
        this.thumbnail = thumbnail;
    }
}
