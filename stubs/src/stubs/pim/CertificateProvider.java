/*
 * Stand-in for the certificate provider (com.garrobex.cert.provider, also reached through the
 * unified com.garrobex.unified.cert.provider): the certificates known on the device, by email.
 * Its SyncAdapter stands for the message account's sync adapter resolving recipients'
 * certificates.
 */
package stubs.pim;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import stubs.TableProvider;

import java.util.Map;

public class CertificateProvider extends TableProvider {

    public static CertificateProvider register() {
        return register(CertificateProvider.class, "com.garrobex.cert.provider", "com.garrobex.unified.cert.provider");
    }

    @Override
    protected String[] schema() {
        return new String[] {"CREATE TABLE Certificates (_id INTEGER PRIMARY KEY, email TEXT, certificate TEXT)"};
    }

    /**
     * A sync that asks to resolve recipients' certificates looks each address up in the server's
     * directory and stores the certificates found; it then announces the end on Sync/query id, or
     * on SyncError/query id when an address has no certificate on the server.
     */
    public static class SyncAdapter extends AbstractThreadedSyncAdapter {
        private final Map<String, String> mDirectory;

        public SyncAdapter(Context context, Map<String, String> serverDirectory) {
            super(context, false);
            mDirectory = serverDirectory;
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority,
                ContentProviderClient provider, SyncResult syncResult) {
            if (extras.getInt("ResolveRecipientsCertificates") != 1) {
                return;
            }
            boolean found = true;
            for (String email : TextUtils.split(extras.getString("ResolveRecipientsCertificatesEmailList"), ";")) {
                final String certificate = mDirectory.get(email);
                if (certificate == null) {
                    found = false;
                    continue;
                }
                final ContentValues values = new ContentValues();
                values.put("email", email);
                values.put("certificate", certificate);
                getContext().getContentResolver().insert(Uri.parse("content://com.garrobex.cert.provider/Certificates"), values);
            }
            getContext().getContentResolver().notifyChange(Uri.parse("content://com.garrobex.cert.provider/"
                    + (found ? "Sync/" : "SyncError/") + extras.getString("QueryID")), null);
        }
    }
}
