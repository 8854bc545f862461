/*
 * Stand-in for the account provider (com.garrobex.account.provider) and, under the same store, the
 * unified account provider of the profiles (com.garrobex.unified.account.provider): accounts,
 * account attributes and the global attributes, which are keyed by name (a new value of a name
 * replaces the old one). An account row carries the serial number of the profile holding it.
 */
package stubs.pim;

import android.content.Context;
import android.os.Process;
import android.os.UserManager;

import stubs.TableProvider;

public class AccountProvider extends TableProvider {

    public static AccountProvider register() {
        return register(AccountProvider.class, "com.garrobex.account.provider",
                "com.garrobex.unified.account.provider");
    }

    @Override
    protected String[] schema() {
        final UserManager um = (UserManager) getContext().getSystemService(Context.USER_SERVICE);
        return new String[] {
                "CREATE TABLE account (_id INTEGER PRIMARY KEY, name TEXT, type TEXT, color INTEGER,"
                        + " application_icon TEXT, package_name TEXT, capabilities INTEGER DEFAULT 0,"
                        + " profile_id INTEGER DEFAULT " + um.getSerialNumberForUser(Process.myUserHandle()) + ")",
                "CREATE TABLE account_attribute (_id INTEGER PRIMARY KEY, account_key INTEGER,"
                        + " pim_type TEXT, name TEXT, value TEXT)",
                "CREATE TABLE global_account_attribute (_id INTEGER PRIMARY KEY,"
                        + " name TEXT UNIQUE ON CONFLICT REPLACE, value BLOB)"
        };
    }
}
