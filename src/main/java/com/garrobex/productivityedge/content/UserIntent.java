/*
 * Pairs an Intent with the Profile it belongs to, both fixed at construction.
 */
package com.garrobex.productivityedge.content;

import android.content.Intent;

public class UserIntent {
    public final Intent intent;
    public final Profile profile;

    public UserIntent(Intent intent, Profile profile) {
        this.intent = intent;
        this.profile = profile;
    }
}
