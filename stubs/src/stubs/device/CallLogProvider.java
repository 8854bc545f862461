package stubs.device;

import android.provider.CallLog;

import stubs.TableProvider;

/**
 * Stand-in for the device's call log, content://call_log/calls: one row per call (number, date,
 * duration, type, new, name, presentation, features, subscription_id).
 */
public class CallLogProvider extends TableProvider {

    /**
     * Installs a call log under the given authorities ("10@call_log" for profile 10's), or under
     * call_log.
     */
    public static CallLogProvider register(String... authorities) {
        return register(CallLogProvider.class,
                authorities.length == 0 ? new String[] {CallLog.AUTHORITY} : authorities);
    }

    @Override
    protected String[] schema() {
        return new String[] {
                "CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER NOT NULL,"
                        + " duration INTEGER NOT NULL DEFAULT 0, type INTEGER NOT NULL DEFAULT 1,"
                        + " new INTEGER NOT NULL DEFAULT 0, name TEXT, presentation INTEGER NOT NULL DEFAULT 1,"
                        + " features INTEGER NOT NULL DEFAULT 0, subscription_id TEXT)"};
    }
}
