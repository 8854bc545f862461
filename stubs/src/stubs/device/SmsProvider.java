package stubs.device;

import android.net.Uri;
import android.provider.Telephony;

import stubs.TableProvider;

/**
 * Stand-in for the device's SMS store, content://sms: one row per message (thread_id, address,
 * date, date_sent, type, read, seen, body). Only the whole store is served, not its boxes
 * (content://sms/inbox etc.).
 */
public class SmsProvider extends TableProvider {

    /**
     * Installs a store under the given authorities ("10@sms" for profile 10's), or under sms.
     */
    public static SmsProvider register(String... authorities) {
        return register(SmsProvider.class,
                authorities.length == 0 ? new String[] {Telephony.Sms.CONTENT_URI.getAuthority()} : authorities);
    }

    @Override
    protected String[] schema() {
        return new String[] {
                "CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT,"
                        + " date INTEGER NOT NULL, date_sent INTEGER NOT NULL DEFAULT 0,"
                        + " type INTEGER NOT NULL DEFAULT 1, read INTEGER NOT NULL DEFAULT 0,"
                        + " seen INTEGER NOT NULL DEFAULT 0, body TEXT)"};
    }

    @Override
    protected String table(Uri uri) {
        return uri.getPathSegments().isEmpty() ? "sms" : super.table(uri);
    }
}
