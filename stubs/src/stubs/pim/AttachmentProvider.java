/*
 * Stand-in for the attachment provider (com.garrobex.attachment.provider): stores attachment data
 * in files. "/account/name/RAW" is the file "name" in the account's store (the database folder's
 * "account.db_att"), "/TMP_name" a file of the temporary store (the cache folder's
 * "tempAttachments"). A file is written once: opening an existing one for writing fails with
 * "File already exists".
 */
package stubs.pim;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class AttachmentProvider extends ContentProvider {

    public static AttachmentProvider register() {
        return Robolectric.setupContentProvider(AttachmentProvider.class, "com.garrobex.attachment.provider");
    }

    private File file(Uri uri) throws FileNotFoundException {
        final List<String> path = uri.getPathSegments();
        if (path.size() == 1 && path.get(0).startsWith("TMP_")) {
            return new File(new File(getContext().getCacheDir(), "tempAttachments"), path.get(0));
        }
        if (path.size() == 3 && path.get(0).matches("\\d+") && "RAW".equals(path.get(2))) {
            return new File(getContext().getDatabasePath(path.get(0) + ".db_att"), path.get(1));
        }
        throw new FileNotFoundException("No attachment at " + uri);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        final File file = file(uri);
        if (mode.contains("w")) {
            if (file.exists()) {
                throw new FileNotFoundException("File already exists");
            }
            file.getParentFile().mkdirs();
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
