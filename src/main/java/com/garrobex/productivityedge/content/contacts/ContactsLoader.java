/*
 * Builds one list of contact entries in a background load: starred contacts first, then recent
 * calls, then recent SMS correspondents, joined in that order. Favourites come from one contacts
 * query. Two Data-table queries keyed by their contact ids then enrich them: one attaches phone
 * and email usage counts, the other sets a phone type label. Call and SMS rows are each resolved
 * to a contact through a phone lookup, then reduced to the newest distinct numbers. A query that
 * yields no cursor sets the inherited mReload flag, and a failed stage or a disabled or cancelled
 * load leaves the returned list empty.
 */
package com.garrobex.productivityedge.content.contacts;

import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.garrobex.productivityedge.R;
import com.garrobex.productivityedge.Utilities;
import com.garrobex.productivityedge.content.Data;
import com.garrobex.productivityedge.content.DataLoader;
import com.garrobex.productivityedge.content.Profile;
import com.garrobex.productivityedge.content.SettableAdapter;
import com.garrobex.productivityedge.service.EdgeService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Load contacts information (favourite contact as well as recent call log and sms interactions).
 */
public class ContactsLoader extends DataLoader {
    /** Sort order for contact methods, most used first. */
    private static final String TIMES_USED_SORT_ORDER = ContactsContract.CommonDataKinds.Phone.TIMES_USED + " DESC";

    /** Filter for only favourites. */
    private static final String SELECTION = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + "<>''"
            + " AND " + ContactsContract.CommonDataKinds.Phone.STARRED + "=1";

    /**
     * Column name used only to find the times-used column index in queryForAllMostUsed; it is the
     * same column named in TIMES_USED_SORT_ORDER.
     */
    private static final String TIMES_USED = ContactsContract.CommonDataKinds.Phone.TIMES_USED;

    /** Projection fields required for favourite contact list. */
    private static String PROJECTION[] = {
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.TIMES_CONTACTED,
            ContactsContract.Contacts.STARRED
    };

    /**
     * Number of rows read from each of the call log and SMS providers, enforced through the LIMIT
     * clause appended to their sort orders.
     */
    private static final int MAX_RECENT_TO_RETRIEVE = 10;
    /**
     * Number of distinct phone numbers kept per source after filterDuplicateInteractions; for
     * example ten call rows covering three numbers yield three entries, and ten rows covering
     * eight numbers yield the first five.
     */
    private static final int MAX_RECENT_INTERACTIONS = 5;

    /** Field constants for retrieval of favourite contact data. */
    private static String TIMES_USED_PROJECTION[] ={
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.MIMETYPE,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TIMES_USED,
    };

    /**
     * The %s is filled by String.format with one ? per favourite, for example "?,?,?" for three
     * contacts, so the ids themselves travel as selection arguments; phone and email rows both
     * match.
     */
    private static final String TIMES_USED_SELECTION =
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " IN (%s) "
                    + " AND ("
                    + ContactsContract.CommonDataKinds.Phone.MIMETYPE + " = '"
                    + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' OR "
                    + ContactsContract.CommonDataKinds.Phone.MIMETYPE + " = '"
                    + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'"
                    + ")";

    /** Field constants for retrieval of favourite contact data. */
    private static String CONTACT_DATA_PROJECTION[] ={
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.MIMETYPE,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL,
    };

    /**
     * Same id placeholder scheme as TIMES_USED_SELECTION but limited to phone rows, because only
     * the phone type is read from this query.
     */
    private static final String CONTACT_DATA_SELECTION =
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " IN (%s) "
                    + " AND ("
                    + ContactsContract.CommonDataKinds.Phone.MIMETYPE + " = '"
                    + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'"
                    + ")";

    private static final String[] CALL_LOG_PROJECTION = {
            CallLog.Calls.NUMBER,
            CallLog.Calls.DATE
    };

    /**
     * Positions in CALL_LOG_PROJECTION, read with getString and getLong directly, so they must
     * follow that array's order.
     */
    private static final int CALL_LOG_NUMBER = 0;
    private static final int CALL_LOG_DATE = 1;
    /**
     * The LIMIT is appended to the sort order string, giving date DESC LIMIT 10, so the provider
     * returns only the ten newest calls.
     */
    private static final String CALL_LOG_ORDEBY_AND_LIMIT = CallLog.Calls.DATE + " DESC LIMIT "
            + MAX_RECENT_TO_RETRIEVE;

    private static final String[] SMS_LOG_PROJECTION = {
            Telephony.TextBasedSmsColumns.ADDRESS,
            Telephony.TextBasedSmsColumns.DATE
    };

    /**
     * Positions in SMS_LOG_PROJECTION; the address column holds the other party's number.
     */
    private static final int SMS_LOG_NUMBER = 0;
    private static final int SMSL_LOG_DATE = 1;
    /**
     * Same trick as the call log sort order: the ten newest messages by date.
     */
    private static final String SMS_LOG_ORDEBY_AND_LIMIT = Telephony.TextBasedSmsColumns.DATE
            + " DESC LIMIT "
            + MAX_RECENT_TO_RETRIEVE;

    /**
     * Columns read from a PhoneLookup row; the CONTACT_INFO_* indexes below depend on this exact
     * order.
     */
    private static final String CONTACT_INFO_PROJECTION[] = new String[] {
            ContactsContract.PhoneLookup.DISPLAY_NAME,
            ContactsContract.PhoneLookup.PHOTO_URI,
            ContactsContract.PhoneLookup.TYPE,
            ContactsContract.PhoneLookup.LABEL
    };

    /**
     * Used with getString and getInt without getColumnIndex, so reordering CONTACT_INFO_PROJECTION
     * silently reads the wrong columns.
     */
    private static final int CONTACT_INFO_DISPLAY_NAME = 0;
    private static final int CONTACT_INFO_PHOTO_URI = 1;
    private static final int CONTACT_INFO_PHONE_TYPE = 2;
    private static final int CONTACT_INFO_PHONE_TYPE_LABEL = 3;

    private final Context mContext;
    private final Uri mQueryUri;
    /**
     * Built from the same Data URI and profile as mDataUri; one serves the usage-count query and
     * the other the phone type query.
     */
    private final Uri mCommunicationMethodsUri;
    private final Uri mDataUri;
    private final ContactsContent mContent;
    private final Uri mContactInfoQueryUri;
    private final Uri mCallLogQueryUri;
    private final Uri mSmsLogQueryUri;
    /**
     * Provider clients keyed by ContactsContent constants; each query fetches its client from this
     * caller-supplied map by the key for its provider.
     */
    private final HashMap<String, ContentProviderClient> mContentProviderClientMap;

    /**
     * Resolves every query URI once. Contact URIs go through Utilities.getProfileUri with
     * mQueryProfile, which is read after the super call, while the call log and SMS URIs are used
     * unchanged.
     */
    public ContactsLoader(
            @NonNull ContactsContent content,
            @NonNull EdgeService service,
            @NonNull Context context,
            @NonNull Profile profile,
            HashMap<String, ContentProviderClient> contentProviderClientMap,
            @Nullable SettableAdapter adapter,
            boolean refreshAfterLoad
            ) {
        // Initialise the base class
        super(content, service, content.profileHelper, profile, adapter, refreshAfterLoad, R.string.type_contacts);

        mContext = context;
        mContentProviderClientMap = contentProviderClientMap;
        mContent = content;

        // Correct URI for getting favourite information
        mQueryUri = Utilities.getProfileUri(
                ContactsContract.Contacts.CONTENT_URI, mQueryProfile);

        // Correct URI for getting "most used" information
        mCommunicationMethodsUri = Utilities.getProfileUri(
                ContactsContract.Data.CONTENT_URI, mQueryProfile);

        // Data uri, for getting contact data
        mDataUri = Utilities.getProfileUri(
                ContactsContract.Data.CONTENT_URI, mQueryProfile);

        // Get URI to refresh info from recent
        mContactInfoQueryUri = Utilities.getProfileUri(PhoneLookup.CONTENT_FILTER_URI, mQueryProfile);

        //Call log query URI
        mCallLogQueryUri = CallLog.Calls.CONTENT_URI;

        //SMS query URI
        mSmsLogQueryUri = Telephony.Sms.CONTENT_URI;
    }

    /**
     * Runs the three stages in order and rechecks mContent.isEnabled() and isCancelled() before
     * each later stage, so a disabled or cancelled load stops issuing queries. Results are added
     * only when all three stages return lists, so one null stage gives an empty result even if
     * earlier stages succeeded.
     */
    @Override
    protected List<Data> background(Void... params) {
        List<Data> returnValue = new ArrayList<>();
        List<FavouriteContactData> favouriteContacts = loadFavouriteData();

        if (favouriteContacts != null && mContent.isEnabled() && !isCancelled()) {
            List<ContactInteraction> callInteractions = loadCallLogInteractions();

            if (callInteractions != null && mContent.isEnabled() && !isCancelled()) {
                List<ContactInteraction> smsInteractions = loadSMSInteractions();

                if (smsInteractions != null && mContent.isEnabled() && !isCancelled()) {
                    returnValue.addAll(favouriteContacts);
                    returnValue.addAll(callInteractions);
                    returnValue.addAll(smsInteractions);
                }
            }
        }

        return returnValue;
    }

    /**
     * Returns the favourites in provider order, or null when the contacts query gave no cursor.
     * Both follow-up queries are called in either case; they return at once on a null or empty
     * list.
     */
    private List<FavouriteContactData> loadFavouriteData() {
        Cursor cursor;
        List<FavouriteContactData> favouriteContacts = null;

        cursor = Utilities.safeQuery(mContentProviderClientMap.get(ContactsContent.DEFAULT_CONTENT_PROVIDER),
                mQueryUri,
                PROJECTION,
                SELECTION,
                null,
                null);
        if (cursor != null) {
            favouriteContacts = new ArrayList<>();
            // Column indexes are resolved once per cursor. The loop then walks getCount rows from
            // the first one, advancing with moveToNext at the end of each pass.
            if (cursor.moveToFirst()) {


                // This Contacts _ID is the value later matched against Data.CONTACT_ID in both
                // follow-up queries.
                final int contactIdIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                final int lookupKeyIndex = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
                final int displayNameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                final int photoUriIndex = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);
                final int timesContactedIndex = cursor.getColumnIndex(ContactsContract.Contacts.TIMES_CONTACTED);

                for (int i=0; i<cursor.getCount(); ++i) {
                    Long contactId = cursor.getLong(contactIdIndex);
                    String displayName = cursor.getString(displayNameIndex);
                    String photoUriString = cursor.getString(photoUriIndex);
                    String lookupKey = cursor.getString(lookupKeyIndex);
                    int timesContacted = cursor.getInt(timesContactedIndex);

                    // The lookup URI combines id and lookup key and becomes the target of the
                    // entry's view intent.
                    final Uri lookupUri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
                    // The thumbnail is loaded inside the loop, once per favourite, using the same
                    // profile as the query.
                    Bitmap thumbnail = ContactsUtilities.getContactBitmap(
                            mContext,
                            photoUriString,
                            mQueryProfile);

                    FavouriteContactData contactsData =
                            new FavouriteContactData(mQueryProfile, contactId, displayName, lookupUri, thumbnail, timesContacted);
                    favouriteContacts.add(contactsData);

                    cursor.moveToNext();
                }
            }

            cursor.close();
        } else {
            // Something went wrong so set the reload flag which will cause a fresh from loading to occur
            mReload = true;
        }

        // Must run after the list is complete, because each follow-up query sends every favourite
        // id at once in a single IN clause.
        queryForAllMostUsed(favouriteContacts);
        queryForContactData(favouriteContacts);

        return favouriteContacts;
    }

    /**
     * Find a favourite contact by id within list
     * @param id Id to look for
     * @param contacts List to look in
     * @return Contact or null if not found
     */
    private static FavouriteContactData findById(long id, @NonNull List<FavouriteContactData> contacts) {
        // Linear scan returning the first match, so attaching m data rows to n favourites costs up
        // to m times n comparisons.
        for (FavouriteContactData data : contacts) {
            if (data.id == id) return data;
        }

        return null;
    }

    /**
     * Attaches every phone and email row of the favourites as a ContactMethod. Rows arrive most
     * used first, so each contact's methods are added in descending times-used order. A null
     * cursor sets mReload but keeps the contacts, just without methods.
     */
    private void queryForAllMostUsed(@Nullable List<FavouriteContactData> contacts) {
        if (contacts != null && contacts.size() != 0) {
            // For ids 7 and 12 this yields placeholders {"?","?"} and arguments {"7","12"}, so the
            // selection reads contact_id IN (?,?).
            String[] questionMarks = new String[contacts.size()];
            String[] selectionArgs = new String[contacts.size()];

            for (int i = 0; i < contacts.size(); i++) {

                questionMarks[i] = "?";
                selectionArgs[i] = String.valueOf(contacts.get(i).id);
            }

            String questionMarksString = TextUtils.join(",", questionMarks);
            String selection = String.format(TIMES_USED_SELECTION, questionMarksString);


            Cursor cursor = Utilities.safeQuery(mContentProviderClientMap.get(ContactsContent.DEFAULT_CONTENT_PROVIDER),
                    mCommunicationMethodsUri,
                    TIMES_USED_PROJECTION,
                    selection,
                    selectionArgs,
                    TIMES_USED_SORT_ORDER);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    final int contactIdIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                    final int mimeIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.MIMETYPE);
                    final int dataIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    final int timesUsedIndex = cursor.getColumnIndex(TIMES_USED);

                    for (int i=0; i<cursor.getCount(); ++i) {
                        long contactId = cursor.getLong(contactIdIndex);
                        String mime = cursor.getString(mimeIndex);
                        String data = cursor.getString(dataIndex);
                        int timesUsed = cursor.getInt(timesUsedIndex);

                        // A ContactMethod is built for every row; a row whose contact id matches
                        // no favourite is dropped.
                        FavouriteContactData.ContactMethod contactMethod = new FavouriteContactData.ContactMethod(mime, data, timesUsed);
                        FavouriteContactData contact = findById(contactId, contacts);
                        if (contact != null) {
                            contact.addContactMethod(contactMethod);
                        }

                        cursor.moveToNext();
                    }
                }

                cursor.close();
            } else {
                mReload = true;
            }
        }
    }

    /**
     * Sets each favourite's phone type from its phone rows. No sort order is given, so for a
     * contact with several numbers the last row returned overwrites the earlier labels.
     */
    private void queryForContactData(@Nullable List<FavouriteContactData> contacts) {
        if (contacts != null && contacts.size() != 0) {
            String[] questionMarks = new String[contacts.size()];
            String[] selectionArgs = new String[contacts.size()];

            for (int i = 0; i < contacts.size(); i++) {

                questionMarks[i] = "?";
                selectionArgs[i] = String.valueOf(contacts.get(i).id);
            }

            String questionMarksString = TextUtils.join(",", questionMarks);
            String selection = String.format(CONTACT_DATA_SELECTION, questionMarksString);


            Cursor cursor = Utilities.safeQuery(mContentProviderClientMap.get(ContactsContent.DEFAULT_CONTENT_PROVIDER),
                    mDataUri,
                    CONTACT_DATA_PROJECTION,
                    selection,
                    selectionArgs,
                    null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    final int contactIdIndex = cursor.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID);
                    final int phoneTypeIndex = cursor.getColumnIndex(CommonDataKinds.Phone.TYPE);

                    for (int i=0; i<cursor.getCount(); ++i) {
                        long contactId = cursor.getLong(contactIdIndex);
                        // getTypeLabel turns the stored type code into a label from the app's
                        // resources; the empty string is the label it falls back to for a custom
                        // type.
                        String phoneType =
                                CommonDataKinds.Phone.getTypeLabel(
                                        mContext.getResources(),
                                        cursor.getInt(phoneTypeIndex),
                                        "").toString();

                        // For TYPE_CUSTOM the label the contact entry stores in the LABEL column
                        // replaces the generic one.
                        if (cursor.getInt(phoneTypeIndex) == CommonDataKinds.Phone.TYPE_CUSTOM) {
                            final int phoneTypeLabelIndex = cursor.getColumnIndex(CommonDataKinds.Phone.LABEL);
                            phoneType = cursor.getString(phoneTypeLabelIndex);
                        }

                        FavouriteContactData contact = findById(contactId, contacts);
                        if (contact != null) {
                            contact.setPhoneType(phoneType);
                        }

                        cursor.moveToNext();
                    }
                }

                cursor.close();
            } else {
                mReload = true;
            }
        }
    }

    /**
     * Returns null and sets mReload when the call log query gives no cursor, an empty list when
     * there are no calls, and otherwise up to MAX_RECENT_INTERACTIONS distinct numbers, newest first.
     */
    private List<ContactInteraction> loadCallLogInteractions() {
        Cursor cursor;
        List<ContactInteraction> list = null;
        cursor = Utilities.safeQuery(mContentProviderClientMap.get(ContactsContent.CALL_LOG_CONTENT_PROVIDER),
                mCallLogQueryUri,
                CALL_LOG_PROJECTION,
                null,
                null,
                CALL_LOG_ORDEBY_AND_LIMIT
        );

        // Returning null rather than an empty list lets background() tell a failed query apart
        // from an empty call log.
        if (cursor == null) {
            if (cursor != null) {
                cursor.close();
            }

            mReload = true;
            return null;
        }

        try {
            list = new ArrayList<>();
            // moveToNext from the starting position before the first row visits every row; with
            // zero rows the list stays empty and is not filtered.
            if (cursor.getCount() >= 1) {
                while (cursor.moveToNext()) {
                    String phoneNumber = cursor.getString(CALL_LOG_NUMBER);
                    // Each call row gets its own lookup query, so one load can run up to ten
                    // lookups.
                    Cursor phoneLookupCursor = getPhoneLookupCursor(phoneNumber);
                    CallLogInteraction callLogInteraction = null;
                    // The finally block closes the lookup cursor even when reading it or loading
                    // the photo throws.
                    try {
                        if (phoneLookupCursor != null) {
                            // Only the first lookup row is used; it supplies the name, the type
                            // label and the photo URI.
                            if (phoneLookupCursor.moveToFirst()) {
                                String phoneType =
                                        CommonDataKinds.Phone.getTypeLabel(mContext.getResources(),
                                                phoneLookupCursor.getInt(CONTACT_INFO_PHONE_TYPE),
                                                "").toString();

                                if (phoneLookupCursor.getInt(CONTACT_INFO_PHONE_TYPE) == CommonDataKinds.Phone.TYPE_CUSTOM) {
                                    phoneType = phoneLookupCursor.getString(CONTACT_INFO_PHONE_TYPE_LABEL);
                                }

                                callLogInteraction = new CallLogInteraction(
                                        phoneLookupCursor.getString(CONTACT_INFO_DISPLAY_NAME),
                                        phoneNumber,
                                        phoneType,
                                        cursor.getLong(CALL_LOG_DATE),
                                        ContactsUtilities.getContactBitmap(
                                                mContext,
                                                phoneLookupCursor.getString(CONTACT_INFO_PHOTO_URI),
                                                mQueryProfile
                                        )
                                );
                            }
                        }

                        // Numbers with no matching contact, or whose lookup failed, still get an
                        // entry with no name or type, so every call row is listed before
                        // deduplication.
                        if (callLogInteraction == null) {
                            callLogInteraction = new CallLogInteraction(
                                    null,
                                    phoneNumber,
                                    null,
                                    cursor.getLong(CALL_LOG_DATE),
                                    ContactsUtilities.getContactBitmap(mContext, null, null)
                            );
                        }

                        list.add(callLogInteraction);
                    } finally {
                        if (phoneLookupCursor != null) {
                            phoneLookupCursor.close();
                        }

                    }
                }
                // Call rows are newest first, so the filter keeps each number's most recent call.
                list = filterDuplicateInteractions(list);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Keeps the first interaction for each number and stops once five are kept. Numbers are
     * compared with PhoneNumberUtils.compare, so different formats of one number count as the
     * same. Example: numbers A, B, A, C, D, E, F give A, B, C, D, E. The cost is quadratic in list
     * size, which here is at most ten.
     */
    private List<ContactInteraction> filterDuplicateInteractions(List<ContactInteraction> callInteractions) {
        List<ContactInteraction> subsetInteractions = new ArrayList<>();

        search:
        for (ContactInteraction uniqueInteraction : callInteractions) {
            boolean hasSamePhoneNumber = false;

            for (ContactInteraction interaction : subsetInteractions) {
                if (PhoneNumberUtils.compare(uniqueInteraction.phoneNumber, interaction.phoneNumber)) {
                    hasSamePhoneNumber = true;
                    break;
                }
            }

            if (!hasSamePhoneNumber) {
                subsetInteractions.add(uniqueInteraction);
            }

            // Checked after every pass, so the result never holds more than
            // MAX_RECENT_INTERACTIONS entries.
            if (subsetInteractions.size() >= MAX_RECENT_INTERACTIONS) {
                break search;
            }
        }

        return subsetInteractions;
    }

    /**
     * Mirrors loadCallLogInteractions for the SMS provider, with two differences: it skips rows
     * with a null address instead of listing them, and it filters the list even when it is empty.
     * It returns null and sets mReload only when no cursor is returned.
     */
    private List<ContactInteraction> loadSMSInteractions() {
        Cursor cursor;
        List<ContactInteraction> list = null;

        cursor = Utilities.safeQuery(mContentProviderClientMap.get(ContactsContent.SMS_CONTENT_PROVIDER),
                mSmsLogQueryUri,
                SMS_LOG_PROJECTION,
                null,
                null,
                SMS_LOG_ORDEBY_AND_LIMIT);

        if (cursor != null) {
            try {
                List<ContactInteraction> contactInteractions = new ArrayList<>();
                while (cursor.moveToNext()) {
                    // Try and populate it with data from the cursor
                    String phoneNumber = cursor.getString(SMS_LOG_NUMBER);
                    Cursor phoneLookupCursor = getPhoneLookupCursor(phoneNumber);

                    SmsInteraction smsLogInteraction = null;
                    try {
                        if (phoneLookupCursor != null) {
                            if (phoneLookupCursor.moveToFirst()) {
                                String phoneType = String.valueOf(CommonDataKinds.Phone.getTypeLabel(
                                        mContext.getResources(),
                                        phoneLookupCursor.getInt(CONTACT_INFO_PHONE_TYPE),
                                        ""));

                                if (phoneLookupCursor.getInt(CONTACT_INFO_PHONE_TYPE) == CommonDataKinds.Phone.TYPE_CUSTOM) {
                                    phoneType = phoneLookupCursor.getString(CONTACT_INFO_PHONE_TYPE_LABEL);
                                }

                                // A null address never reaches SmsInteraction, whose intent builds
                                // an smsto URI from the number.
                                if (phoneNumber != null) {
                                    smsLogInteraction = new SmsInteraction(
                                            phoneLookupCursor.getString(CONTACT_INFO_DISPLAY_NAME),
                                            phoneNumber,
                                            phoneType,
                                            cursor.getLong(SMSL_LOG_DATE),
                                            ContactsUtilities.getContactBitmap(
                                                    mContext,
                                                    phoneLookupCursor.getString(CONTACT_INFO_PHOTO_URI),
                                                    mQueryProfile
                                            )
                                    );
                                }

                            }
                        }

                        if (smsLogInteraction == null) {
                            if (phoneNumber != null) {
                                smsLogInteraction = new SmsInteraction(
                                        null,
                                        phoneNumber,
                                        null,
                                        cursor.getLong(SMSL_LOG_DATE),
                                        ContactsUtilities.getContactBitmap(mContext, null, null)
                                );
                            }
                        }

                        // Rows with a null address leave smsLogInteraction null and are skipped
                        // here.
                        if (smsLogInteraction != null) {
                            contactInteractions.add(smsLogInteraction);
                        }
                    } finally {
                        if (phoneLookupCursor != null) {
                            phoneLookupCursor.close();
                        }
                    }
                }
                // SMS rows arrive newest first, so the newest message per address is kept.
                list = filterDuplicateInteractions(contactInteractions);
            } finally {
                cursor.close();
            }
        } else {
            // Something went wrong so set the reload flag which will cause a fresh from loading to occur
            mReload = true;
        }

        return list;
    }

    /**
     * Returns null for a null or empty number; otherwise it returns the PhoneLookup cursor for
     * that number, which the caller must close.
     */
    private Cursor getPhoneLookupCursor(String number) {
        Cursor c = null;
        if (!TextUtils.isEmpty(number)) {
            String contactNumber = number;
            // get the users country iso
            String iso = ContactsUtilities.getCurrentCountryIso(mContext);

            if (!TextUtils.isEmpty(iso)) {
                // normalize the number to E164 if iso is provided.
                // Lookup numbers in contact database will also be looked up based
                // on E164 standard.
                String normalizedNumber = PhoneNumberUtils.formatNumberToE164(contactNumber, iso);
                // formatNumberToE164 returns null for a number it cannot parse; in that case the
                // raw number is queried instead.
                if (!TextUtils.isEmpty(normalizedNumber)) {
                    contactNumber = normalizedNumber;
                }
            }

            // The number is URI-encoded so characters such as + or # stay inside one path segment
            // of the filter URI.
            Uri phoneLookupUri = Uri.withAppendedPath(mContactInfoQueryUri, Uri.encode(contactNumber));
            c = Utilities.safeQuery(
                        mContentProviderClientMap.get(ContactsContent.DEFAULT_CONTENT_PROVIDER),
                        phoneLookupUri,
                        CONTACT_INFO_PROJECTION,
                        null,
                        null,
                        null);
        }

        return c;
    }
}
