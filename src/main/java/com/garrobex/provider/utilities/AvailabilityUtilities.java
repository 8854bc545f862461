/*
 * Builds and submits a calendar sync request that asks for recipients' availability over a time
 * window, and checks whether an account supports such requests. requestSync packs the start and
 * end times, a semicolon-joined email list and a fresh random query id into a bundle via
 * createSyncBundle, then hands it to ContentResolver for the given account. isSyncSupported loads
 * the stored account by id and tests one capability flag; a missing account counts as unsupported.
 */
package com.garrobex.provider.utilities;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.garrobex.message.service.AccountValue;

import java.util.List;
import java.util.UUID;

/**
 * Utility class for queries generation for availability provider
 */
public class AvailabilityUtilities {
    public static final String QUERY_ID                     = "QueryID";
    public static final String RESOLVE_RECIPIENTS_AVAILABILITY = "ResolveRecipientsAvailability";
    public static final String AVAILABILITY                 = "Availability";
    public static final String AVAILABILITY_STATUS          = "AvailabilityStatus";
    public static final int AVAILABILITY_STATUS_PROTOCOL_ERROR = 5;
    public static final int AVAILABILITY_STATUS_NO_ERROR = 1;
    public static final int AVAILABILITY_STATUS_SERVER_ERROR = 6;
    public static final String AVAILABILITY_READY_ACTION = "com.garrobex.calendar.availability.AvailabilityService";

    private AvailabilityUtilities() {
    }

    private static Bundle createSyncBundle(long startTime, long endTime, List<String> emails) {
        Bundle bundle = new Bundle();
        bundle.putLong(RESOLVE_RECIPIENTS_AVAILABILITY, 1);
        bundle.putLong("__startTime__", startTime);
        bundle.putLong("__endTime__", endTime);
        StringBuilder contacts = new StringBuilder();
        for (String email : emails) {
            // Each email gets a trailing ';', so ["a@x", "b@y"] becomes "a@x;b@y;" and an empty
            // list gives "".
            contacts.append(email).append(";");

        }
        bundle.putString("__contacts__", contacts.toString());
        // Sync params require a generated query id
        bundle.putString(AvailabilityUtilities.QUERY_ID, UUID.randomUUID().toString());
        return bundle;
    }

    public static void requestSync(String accountName, String accountType, long startTime,
                                   long endTime,
                                   List<String> emails) {
        // Each call gets a new query id, so two requests with identical inputs still carry
        // different bundles.
        ContentResolver.requestSync(new Account(accountName, accountType), "com.android.calendar",
                createSyncBundle(startTime, endTime, emails));
    }

    public static boolean isSyncSupported(Context context, long accountId) {
        AccountValue accValue = AccountValue.restoreAccountWithId(context, accountId);
        return (accValue != null) &&
               accValue.getCapabilitySupport(131072L);
    }
}
