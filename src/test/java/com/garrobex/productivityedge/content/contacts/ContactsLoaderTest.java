/*
 * Tests ContactsLoader.background() against the contacts, call log and SMS providers from
 * stubs.device, registered for the personal profile, with LoaderBed clients stored under the keys
 * the loader uses. One test builds starred and unstarred contacts with phone, email and postal
 * data, then adds a call log and two messages. It then checks the combined row list: favourite
 * contacts first, then recent calls, then the message, with each call and message matched to a
 * contact by phone number where one fits.
 */
package com.garrobex.productivityedge.content.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.Telephony;

import com.garrobex.productivityedge.content.BaseContent;
import com.garrobex.productivityedge.content.Data;
import com.garrobex.productivityedge.content.LoaderBed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.device.CallLogProvider;
import stubs.device.ContactsProvider;
import stubs.device.SmsProvider;

@RunWith(RobolectricTestRunner.class)
public class ContactsLoaderTest {
    private ContentResolver mResolver;
    private ContactsLoader mLoader;

    @Before
    public void setUp() {
        // Each provider is registered under its authority and the user-0 form of it.
        ContactsProvider.register(ContactsContract.AUTHORITY, "0@" + ContactsContract.AUTHORITY);
        CallLogProvider.register(CallLog.AUTHORITY, "0@" + CallLog.AUTHORITY);
        SmsProvider.register("sms", "0@sms");
        LoaderBed bed = new LoaderBed()
                .client(BaseContent.DEFAULT_CONTENT_PROVIDER, ContactsContract.Contacts.CONTENT_URI)
                .client(ContactsContent.CALL_LOG_CONTENT_PROVIDER, CallLog.Calls.CONTENT_URI)
                .client(ContactsContent.SMS_CONTENT_PROVIDER, Telephony.Sms.CONTENT_URI);
        mResolver = bed.resolver;
        ContactsContent content = new ContactsContent(bed.service, mResolver, bed.inflater,
                bed.service.getResources(), bed.root);
        mLoader = new ContactsLoader(content, bed.service, bed.service, bed.profile, bed.clients, null, false);
    }

    @Test
    public void loadsStarredContactsThenRecentCallsAndMessagesByTheirContacts() {
        // Ann's phone is used 2 times, her email 7 and her postal address 9.
        long ann = contact("Ann", 1);
        data(ann, Phone.CONTENT_ITEM_TYPE, "+1 555 010 0111", Phone.TYPE_MOBILE, null, 2);
        data(ann, Email.CONTENT_ITEM_TYPE, "ann@example.com", Email.TYPE_WORK, null, 7);
        data(ann, StructuredPostal.CONTENT_ITEM_TYPE, "1 Main St", StructuredPostal.TYPE_HOME, null, 9);
        long bob = contact("Bob", 1);
        // TYPE_CUSTOM with the label "Boat", which the loader should report as the phone type.
        data(bob, Phone.CONTENT_ITEM_TYPE, "555-010-0222", Phone.TYPE_CUSTOM, "Boat", 1);
        // Cid is not starred and has no call or message, so no row is expected for Cid.
        data(contact("Cid", 0), Phone.CONTENT_ITEM_TYPE, "555-010-0333", Phone.TYPE_HOME, null, 5);
        // A starred contact with an empty name and no data; the row count below leaves no row for
        // it.
        contact("", 1);
        String[] calls = {"5550100111", "5550100201", "(555) 010-0111", "5550100202", "5550100203",
                "5550100204", "5550100205"};
        // Dates run from 1000 down to 994, so index order is newest first; "(555) 010-0111" has
        // the same digits as the first number.
        for (int i = 0; i < calls.length; i++) {
            ContentValues values = new ContentValues();
            values.put(CallLog.Calls.NUMBER, calls[i]);
            values.put(CallLog.Calls.DATE, 1000 - i);
            mResolver.insert(CallLog.Calls.CONTENT_URI, values);
        }
        ContentValues sms = new ContentValues();
        // Bob's number in another format, so matching must ignore the +1 prefix and the
        // punctuation.
        sms.put(Telephony.Sms.ADDRESS, "+15550100222");
        sms.put(Telephony.Sms.DATE, 500);
        mResolver.insert(Telephony.Sms.CONTENT_URI, sms);
        // The same values are reused with the address cleared, giving a newer message that has no
        // address.
        sms.putNull(Telephony.Sms.ADDRESS);
        sms.put(Telephony.Sms.DATE, 600);
        mResolver.insert(Telephony.Sms.CONTENT_URI, sms);

        List<Data> rows = mLoader.background();

        // 8 rows = Ann and Bob as favourites, five calls and Bob's message.
        assertEquals(8, rows.size());
        FavouriteContactData first = (FavouriteContactData) rows.get(0);
        assertEquals("Ann", first.displayName);
        // The email, used 7 times, wins over the phone, used 2 times; the postal address, used 9
        // times, is not chosen.
        assertEquals("ann@example.com", first.getMostUsedContactMethod().data);
        assertEquals("Mobile", first.getPhoneType());
        assertEquals(ContactsContract.Contacts.getLookupUri(ann, "0r" + ann), first.lookupUri);
        assertEquals("Boat", ((FavouriteContactData) rows.get(1)).getPhoneType());
        // Expected: the second entry for Ann's number, written in another format, and the oldest
        // call, 5550100205, are both absent, leaving five calls, and only the first matches a
        // contact.
        String[] callers = {"Ann", null, null, null, null};
        String[] numbers = {"5550100111", "5550100201", "5550100202", "5550100203", "5550100204"};
        for (int i = 0; i < 5; i++) {
            CallLogInteraction call = (CallLogInteraction) rows.get(2 + i);
            assertEquals(callers[i], call.displayName);
            assertEquals(numbers[i], call.phoneNumber);
        }
        assertEquals("Mobile", ((CallLogInteraction) rows.get(2)).phoneType);
        // A caller with no matching contact has no phone type.
        assertNull(((CallLogInteraction) rows.get(3)).phoneType);
        // Only Bob's message, the one with an address, is expected; the newer message without an
        // address is not.
        SmsInteraction message = (SmsInteraction) rows.get(7);
        assertEquals("Bob", message.displayName);
        assertEquals("Boat", message.phoneType);
    }

    private long contact(String name, int starred) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        values.put(ContactsContract.Contacts.STARRED, starred);
        return Long.parseLong(mResolver.insert(ContactsContract.Contacts.CONTENT_URI, values).getLastPathSegment());
    }

    /**
     * DATA1 holds the value, DATA2 the type and DATA3 the label, as the phone, email and postal
     * kinds use them.
     */
    private void data(long contact, String mimetype, String data, int type, String label, int timesUsed) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.CONTACT_ID, contact);
        values.put(ContactsContract.Data.MIMETYPE, mimetype);
        values.put(ContactsContract.Data.DATA1, data);
        values.put(ContactsContract.Data.DATA2, type);
        values.put(ContactsContract.Data.DATA3, label);
        values.put(ContactsContract.Data.TIMES_USED, timesUsed);
        mResolver.insert(ContactsContract.Data.CONTENT_URI, values);
    }
}
