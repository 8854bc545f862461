package stubs.device;

import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.TableProvider;

/**
 * Stand-in for the device's contacts provider, content://com.android.contacts: "contacts"
 * (display_name, photo_uri, photo_thumb_uri, lookup, starred, times_contacted, last_time_contacted;
 * a contact given no lookup key gets "0r" and its id) and "data" rows (contact_id, mimetype,
 * data1..data5, data15, is_primary, is_super_primary, times_used, last_time_used), each data row
 * belonging straight to a contact (no raw contacts); contacts/&lt;id&gt;/photo opens the bytes (data15)
 * of the contact's photo row. As the real Data view does, a data query joins each row
 * with its contact's columns; phone_lookup/&lt;number&gt; answers the PhoneLookup columns (_id being
 * the contact's, number/type/label the phone row's) of each phone row whose number
 * PhoneNumberUtils.compare matches.
 */
public class ContactsProvider extends TableProvider {

    /**
     * Installs a provider under the given authorities ("10@com.android.contacts" for profile 10's),
     * or under com.android.contacts.
     */
    public static ContactsProvider register(String... authorities) {
        return register(ContactsProvider.class,
                authorities.length == 0 ? new String[] {ContactsContract.AUTHORITY} : authorities);
    }

    @Override
    protected String[] schema() {
        return new String[] {
                "CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, photo_uri TEXT,"
                        + " photo_thumb_uri TEXT, lookup TEXT, starred INTEGER NOT NULL DEFAULT 0,"
                        + " times_contacted INTEGER NOT NULL DEFAULT 0, last_time_contacted INTEGER NOT NULL DEFAULT 0)",
                "CREATE TRIGGER contacts_lookup AFTER INSERT ON contacts WHEN NEW.lookup IS NULL"
                        + " BEGIN UPDATE contacts SET lookup = '0r' || NEW._id WHERE _id = NEW._id; END",
                "CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
                        + " data1, data2, data3, data4, data5, data15 BLOB, is_primary INTEGER NOT NULL DEFAULT 0,"
                        + " is_super_primary INTEGER NOT NULL DEFAULT 0, times_used INTEGER NOT NULL DEFAULT 0,"
                        + " last_time_used INTEGER NOT NULL DEFAULT 0)",
                "CREATE VIEW view_data AS SELECT data.*, display_name, photo_uri, photo_thumb_uri, lookup,"
                        + " starred, times_contacted, last_time_contacted"
                        + " FROM data JOIN contacts ON contacts._id = contact_id",
                "CREATE VIEW view_phone_lookup AS SELECT contact_id AS _id, contact_id, _id AS data_id,"
                        + " display_name, photo_uri, photo_thumb_uri, lookup, starred, times_contacted,"
                        + " last_time_contacted, data1 AS number, data2 AS type, data3 AS label,"
                        + " data4 AS normalized_number FROM view_data WHERE mimetype = '"
                        + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'"};
    }

    @Override
    protected String view(Uri uri) {
        return "data".equals(table(uri)) ? "view_data" : table(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (!"phone_lookup".equals(table(uri))) {
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
        String number = uri.getLastPathSegment();
        List<String> ids = new ArrayList<>();
        try (Cursor c = db().query("view_phone_lookup", new String[] {"data_id", "number"}, null, null,
                null, null, null)) {
            while (c.moveToNext()) {
                if (PhoneNumberUtils.compare(number, c.getString(1))) {
                    ids.add(c.getString(0));
                }
            }
        }
        Cursor c = db().query("view_phone_lookup", projection,
                where("data_id IN (" + TextUtils.join(",", Collections.nCopies(ids.size(), "?")) + ")", selection),
                args(ids.toArray(new String[0]), selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> path = uri.getPathSegments();
        if (path.size() == 3 && "contacts".equals(path.get(0)) && "photo".equals(path.get(2))) {
            try (Cursor c = db().query("data", new String[] {"data15"}, "contact_id = ? AND mimetype = ?",
                    new String[] {path.get(1), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE},
                    null, null, null)) {
                if (c.moveToFirst() && c.getBlob(0) != null) {
                    File file = File.createTempFile("photo", null, getContext().getCacheDir());
                    Files.write(file.toPath(), c.getBlob(0));
                    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                }
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
        }
        throw new FileNotFoundException(uri.toString());
    }
}
