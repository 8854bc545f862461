/*
 * Holds one starred contact for display: its contact id, lookup URI and times-contacted count,
 * with a view intent on the lookup URI handed to the base class. ContactsLoader adds contact
 * methods through addContactMethod and sets the phone type after construction. Both therefore stay
 * empty or null until those queries have run.
 */
package com.garrobex.productivityedge.content.contacts;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garrobex.productivityedge.content.Profile;

import java.util.ArrayList;
import java.util.List;

/**
 * Data structure class for holding and populating favourite contact information.
 */
public class FavouriteContactData extends ContactsData {
    /**
     * One phone or email Data row: its MIME type, the number or address, and its times-used count.
     */
    public static class ContactMethod {
        public final String mime;
        public final String data;
        public final int timesUsed;

        public ContactMethod(String mime, String data, int timesUsed) {
            this.mime = mime;
            this.data = data;
            this.timesUsed = timesUsed;
        }
    }

    public final int timesContacted;
    /**
     * Contacts row id; ContactsLoader matches Data rows to this entry by it.
     */
    public final long id;
    public final Uri lookupUri;

    private String mPhoneType;
    /**
     * Starts empty, so getMostUsedContactMethod returns null for a contact without phone or email
     * rows.
     */
    private List<ContactMethod> mContactMethods = new ArrayList<>();



    public FavouriteContactData(Profile profile, long id, String displayName, Uri lookupUri, Bitmap thumbnail, int timesContacted) {
        super(displayName, thumbnail, profile, new Intent(Intent.ACTION_VIEW).setData(lookupUri));
        this.id = id;
        this.lookupUri = lookupUri;
        this.timesContacted = timesContacted;
    }

    @Override
    public int getDataType() {
        return TYPE_FAVOURITE_CONTACT;
    }


    public void addContactMethod(@NonNull ContactMethod contactMethod) {
        mContactMethods.add(contactMethod);
    }

    /**
     * Return the most used contact method (highest times used).
     * @return Most used contact method or null if none recorded.
     */
    @Nullable
    public ContactMethod getMostUsedContactMethod() {
        ContactMethod mostUsedContactMethod = null;


        for (ContactMethod contactMethod : mContactMethods) {
            // The strict greater-than keeps the earliest-added method on ties; for example counts
            // 4, 9, 9 select the first 9.
            if (mostUsedContactMethod == null || contactMethod.timesUsed > mostUsedContactMethod.timesUsed) {
                mostUsedContactMethod = contactMethod;
            }
        }

        return mostUsedContactMethod;
    }

    public void setPhoneType(String phoneType) {
        mPhoneType = phoneType;
    }

    public String getPhoneType() {
        return mPhoneType;
    }
}
