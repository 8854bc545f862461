/*
 * Registers a content observer on a URI for a specific user by passing every argument straight
 * through to the ContentResolver.
 */
package bb.aosp21.android.content;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

public class BbContentResolver {

    public static final void registerContentObserver(ContentResolver contentResolver, Uri uri, boolean notifyForDescendents, ContentObserver observer, int userHandle) {
        contentResolver.registerContentObserver(uri, notifyForDescendents, observer, userHandle);
    }

}
