/*
 * Supplies the contacts intents for the toolbar's create action and the app launch entry.
 * ContactsContentByProfile checks the launch intent's availability for each profile.
 */
package com.garrobex.productivityedge.content.contacts;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;

import com.garrobex.productivityedge.content.IntentHelper;

public class ContactsIntentHelper extends IntentHelper {

    public ContactsIntentHelper(Context context) {
        super(context);
    }

    /**
     * Opens the contacts app's editor for a new contact.
     */
    @Override
    public Intent getActionIntent() {
        // The helper is built with the service context, and starting an activity from outside an
        // activity needs FLAG_ACTIVITY_NEW_TASK.
        return new Intent(ContactsContract.Intents.Insert.ACTION)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setType(ContactsContract.RawContacts.CONTENT_TYPE);
    }

    /**
     * Opens whichever app handles the contacts category.
     */
    @Override
    public Intent getAppLaunchIntent() {
        return Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_CONTACTS);
    }
}
