// Stands for the infrastructure app's licensing service provider, content://com.garrobex.licensing.service.
package stubs.concierge;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.concierge.ConciergeContract.ConciergeLicenseQueryResult;
import com.garrobex.concierge.ConciergeLicenseResult;

import stubs.TableProvider;

/**
 * Never grants a licence: every package is NOT_PAID with no trial days. Table "licences"
 * (package, nag_state) holds the nag state the purchase screens stored per package; table
 * "extensions" records each trial extension asked for.
 */
public class LicensingServiceProvider extends TableProvider {
    public static final String AUTHORITY = ConciergeContract.LICENSING_AUTHORITY;

    public static LicensingServiceProvider start() {
        return register(LicensingServiceProvider.class, AUTHORITY);
    }

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE licences (_id INTEGER PRIMARY KEY, package TEXT UNIQUE, nag_state INTEGER)",
            "CREATE TABLE extensions (_id INTEGER PRIMARY KEY, time INTEGER)"};
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (Integer.toString(ConciergeContract.ACTION_EXTEND_TRIALS).equals(method)) {
            ContentValues values = new ContentValues();
            values.put("time", System.currentTimeMillis());
            db().insert("extensions", null, values);
            return new Bundle();
        } else if (!Integer.toString(ConciergeContract.ACTION_GET_LICENSE_INFO).equals(method)) {
            return super.call(method, arg, extras);
        }
        ConciergeLicenseQueryResult licence = new ConciergeLicenseQueryResult();
        licence.packageName = arg;
        licence.licenseState = ConciergeLicenseResult.NOT_PAID;
        licence.trialExtended = DatabaseUtils.queryNumEntries(db(), "extensions") > 0;
        try (Cursor c = db().query("licences", new String[] {"nag_state"}, "package = ?",
                new String[] {arg}, null, null, null)) {
            licence.nagState = c.moveToFirst() ? c.getInt(0) : 0;
        }
        Bundle result = new Bundle();
        result.putBundle(ConciergeContract.EXTRA_RESULT, licence.toBundle());
        return result;
    }
}
