package com.garrobex.productivityedge.content;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

/**
 * Data item holding an intent template and the profile to launch it in.
 */
public abstract class IntentData implements Data {

    private final Intent intentTemplate;
    public final Profile profile;
    public RecyclerView.ViewHolder viewHolder;

    public IntentData(Profile profile, Intent source) {
        this.profile = profile;
        this.intentTemplate = source;
    }

    public UserIntent getUserIntent(Context context) {
        // Returns a copy each time, so callers can add extras or flags without changing the shared
        // template.
        return new UserIntent(new Intent(intentTemplate), profile);
    }

}
