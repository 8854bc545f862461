/*
 * Checks several provider helpers: CallLogUtils formatting and data-graph link lookups,
 * CertificateUtilities sync requests and their listener, and AvailabilityUtilities sync support
 * and extras. It also checks how SectionUtilities groups rows into section titles and counts. Each
 * test registers the providers it uses and inserts its own rows through the content resolver or an
 * in-memory database. Sync requests are checked by reading back the extras recorded by
 * ShadowContentResolver for the matching account and authority.
 */
package com.garrobex.provider.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;

import com.garrobex.common.database.comparator.AbstractCursorComparator;
import com.garrobex.common.database.comparator.ColumnComparator;
import com.garrobex.datagraph.provider.DataGraphContract;
import com.garrobex.provider.AccountContract;
import com.garrobex.provider.MessageContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubs.pim.AccountProvider;
import stubs.pim.CertificateProvider;
import stubs.pim.DataGraphProvider;

/** Call log formats and data-graph links, certificate syncs, sections, availability requests. */
@RunWith(RobolectricTestRunner.class)
public class ProviderHelpersTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void callLogDurationsAndNumbersAreFormatted() {
        // Units are singular only at 1, zero seconds still print after whole minutes, and a
        // negative duration gives an empty string.
        assertEquals("0 seconds", CallLogUtils.getFormattedDuration(mApp, 0));
        assertEquals("1 second", CallLogUtils.getFormattedDuration(mApp, 1));
        assertEquals("1 minute, 1 second", CallLogUtils.getFormattedDuration(mApp, 61));
        assertEquals("1 minute, 0 seconds", CallLogUtils.getFormattedDuration(mApp, 60));
        assertEquals("2 minutes, 1 second", CallLogUtils.getFormattedDuration(mApp, 121));
        assertEquals("2 minutes, 5 seconds", CallLogUtils.getFormattedDuration(mApp, 125));
        assertEquals("", CallLogUtils.getFormattedDuration(mApp, -1));

        // Unknown and restricted presentations hide the number. Payphone shows "Payphone" only
        // when the number is empty, and otherwise formats the number like an allowed one.
        assertEquals("Unknown", CallLogUtils.getFormattedNumber(mApp, "5551212", CallLog.Calls.PRESENTATION_UNKNOWN));
        assertEquals("Private number", CallLogUtils.getFormattedNumber(mApp, "5551212", CallLog.Calls.PRESENTATION_RESTRICTED));
        assertEquals("Payphone", CallLogUtils.getFormattedNumber(mApp, "", CallLog.Calls.PRESENTATION_PAYPHONE));
        // The formatted number starts with U+200E, the left-to-right mark.
        assertEquals("\u200E(650) 555-1212", CallLogUtils.getFormattedNumber(mApp, "6505551212", CallLog.Calls.PRESENTATION_ALLOWED));
        assertEquals("\u200E(650) 555-1212", CallLogUtils.getFormattedNumber(mApp, "6505551212", CallLog.Calls.PRESENTATION_PAYPHONE));
    }

    @Test
    public void callLogEntitiesFollowTheirDataGraphLinks() {
        DataGraphProvider.register();
        ContentValues values = new ContentValues();
        values.put("account_id", 2);
        values.put("mime_type", "vnd.calllog/group");
        values.put("duid", "g7");
        values.put("primary_text", "Ann");
        mApp.getContentResolver().insert(DataGraphContract.ENTITY_CONTENT_URI, values);
        // The entity is looked up by account id as a string, MIME type and duid, and its _id
        // column carries the duid "g7".
        try (Cursor group = CallLogUtils.getEntityCursor(mApp, "2", "vnd.calllog/group", "g7")) {
            assertTrue(group.moveToFirst());
            assertEquals("g7", group.getString(group.getColumnIndex("_id")));
            assertEquals("Ann", group.getString(group.getColumnIndex("primary_text")));
        }
        // Two links into "call:9": type 1 from contact c42 and type 2 from group g7.
        link("content://com.garrobex.datagraph/entity/contact/c42", "call:9", 1);
        link("content://com.garrobex.datagraph/entity/group/g7", "call:9", 2);
        assertEquals("content://com.garrobex.datagraph/entity/group/g7", CallLogUtils.getFromEntityUri(mApp, "call:9", 2));
        assertEquals("c42", CallLogUtils.getFromEntityDuid(mApp, "call:9"));
        // Without a type, both lookups return the type-1 contact link.
        assertEquals("content://com.garrobex.datagraph/entity/contact/c42", CallLogUtils.getFromEntityUri(mApp, "call:9"));
        // An entity with no links, or a null context, gives "" instead of null.
        assertEquals("", CallLogUtils.getFromEntityUri(mApp, "call:10", 1));
        assertEquals("", CallLogUtils.getFromEntityDuid(null, "call:9"));
    }

    /**
     * Inserts one data-graph link row from the given entity URI to the target, with the given link
     * type.
     */
    private void link(String from, String to, int type) {
        ContentValues values = new ContentValues();
        values.put("from_entity_uri", from);
        values.put("to_entity_uri", to);
        values.put("link_type", type);
        mApp.getContentResolver().insert(DataGraphContract.LINK_CONTENT_URI, values);
    }

    @Test
    public void missingCertificatesAreSynced() {
        AccountProvider.register();
        CertificateProvider.register();
        ContentValues values = new ContentValues();
        values.put("name", "me@work");
        values.put("type", "com.garrobex.mail");
        Uri account = mApp.getContentResolver().insert(AccountContract.Account.CONTENT_URI, values);
        List<String> emails = Arrays.asList("ann@x.com", "bob@x.com");
        final List<String> results = new ArrayList<>();
        CertificateUtilities.CertificateSyncListener listener = new CertificateUtilities.CertificateSyncListener() {
            @Override
            public void onSyncComplete() {
                results.add("complete");
            }

            @Override
            public void onSyncError() {
                results.add("error");
            }
        };
        // The request goes to the account's name and type under MessageContract.AUTHORITY, with
        // the addresses joined by ";" in the email-list extra.
        CertificateUtilities.requestSync(emails, account.getLastPathSegment(), mApp.getContentResolver(), listener,
                new Handler(Looper.getMainLooper()));
        Account me = new Account("me@work", "com.garrobex.mail");
        Bundle extras = ShadowContentResolver.getStatus(me, MessageContract.AUTHORITY).syncExtras;
        assertEquals("ann@x.com;bob@x.com", extras.getString(CertificateUtilities.RESOLVE_RECIPIENTS_CERTIFICATES_EMAIL_LIST));
        Map<String, String> server = new HashMap<>();
        server.put("ann@x.com", "MIIB...");
        server.put("bob@x.com", "MIIC...");
        CertificateProvider.SyncAdapter adapter = new CertificateProvider.SyncAdapter(mApp, server);
        adapter.onPerformSync(me, extras, MessageContract.AUTHORITY, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Running the same sync a second time adds nothing, so the listener reports once for this
        // request, not once per run.
        adapter.onPerformSync(me, extras, MessageContract.AUTHORITY, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("complete"), results);
        // Both certificates the server held are now stored; an address never synced has none.
        assertTrue(CertificateUtilities.hasCerts(mApp.getContentResolver(), "bob@x.com"));
        assertFalse(CertificateUtilities.hasCerts(mApp.getContentResolver(), "cy@x.com"));

        CertificateUtilities.requestSync(Collections.singletonList("cy@x.com"), account.getLastPathSegment(),
                mApp.getContentResolver(), listener, new Handler(Looper.getMainLooper()));
        adapter.onPerformSync(me, ShadowContentResolver.getStatus(me, MessageContract.AUTHORITY).syncExtras,
                MessageContract.AUTHORITY, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("complete", "error"), results);
        try {
            // Account id 99 has no row, so requestSync rejects it before any handler is needed.
            CertificateUtilities.requestSync(emails, "99", mApp.getContentResolver(), listener, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }

        MatrixCursor known = new MatrixCursor(new String[] {"email"});
        known.addRow(new Object[] {"ann@x.com"});
        known.moveToFirst();
        // Only addresses absent from the cursor's email column are returned, and the cursor is
        // left at position 0, where it was.
        assertEquals(Collections.singletonList("bob@x.com"), CertificateUtilities.getListOfMissingEmails(emails, known));
        assertEquals(0, known.getPosition());
    }

    @Test
    public void availabilityIsRequestedForSupportingAccounts() {
        AccountProvider.register();
        ContentValues values = new ContentValues();
        // Only the account whose capabilities include 131072 besides 1 reports sync support; an id
        // with no row gives false.
        values.put("capabilities", 131072 | 1);
        Uri supporting = mApp.getContentResolver().insert(AccountContract.Account.CONTENT_URI, values);
        values.put("capabilities", 1);
        Uri other = mApp.getContentResolver().insert(AccountContract.Account.CONTENT_URI, values);
        assertTrue(AvailabilityUtilities.isSyncSupported(mApp, Long.parseLong(supporting.getLastPathSegment())));
        assertFalse(AvailabilityUtilities.isSyncSupported(mApp, Long.parseLong(other.getLastPathSegment())));
        assertFalse(AvailabilityUtilities.isSyncSupported(mApp, 99));

        AvailabilityUtilities.requestSync("me@work", "com.garrobex.mail", 1000, 2000, Arrays.asList("a@x", "b@y"));
        Bundle extras = ShadowContentResolver.getStatus(new Account("me@work", "com.garrobex.mail"), "com.android.calendar").syncExtras;
        // The contacts are joined with a trailing ";", the end time is passed through, and a
        // 36-character query id is added.
        assertEquals("a@x;b@y;", extras.getString("__contacts__"));
        assertEquals(2000, extras.getLong("__endTime__"));
        assertEquals(36, extras.getString(AvailabilityUtilities.QUERY_ID).length());
    }

    /**
     * Milliseconds in one day.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Test
    public void sectionsCountTheRowsOfEachDay() {
        // A null path gives an in-memory database.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE msg (ts INTEGER, subject TEXT)");
        // Pinning now to noon keeps now - 1000 on the same calendar day and puts now - DAY on the
        // previous one.
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        long now = noon.getTimeInMillis();
        for (long ts : new long[] {now, now - 1000, now - DAY}) {
            db.execSQL("INSERT INTO msg VALUES (?, 'x')", new Object[] {ts});
        }
        // Sorted newest first, the titles are the yyyyMMdd days in row order, with counts 2 for
        // today and 1 for yesterday.
        Cursor c = SectionUtilities.getCursorWithSection(db, new SectionUtilities.TimeStampTitleCreator("ts"), "msg",
                new String[] {"ts", "subject"}, null, null, null, null, "ts DESC", null);
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        List<String> days = new ArrayList<>(Arrays.asList(day.format(new Date(now)), day.format(new Date(now - DAY))));
        assertEquals(3, c.getCount());
        assertEquals(days, c.getExtras().getStringArrayList("sect_titles"));
        assertEquals(Arrays.asList(2, 1), c.getExtras().getIntegerArrayList("sect_counts"));
        // The section query leaves no transaction open.
        assertFalse(db.inTransaction());

        // The title creator only names the column, "subject".
        SectionUtilities.SectionTitleCreator bySubject = () -> "subject";
        db.execSQL("INSERT INTO msg VALUES (1, NULL)");
        Cursor first = SectionUtilities.getCursorWithSection(db, bySubject, "SELECT ts, subject FROM msg WHERE ts > 1",
                null, "subject");
        Cursor second = SectionUtilities.getCursorWithSection(db, bySubject, "SELECT ts, subject FROM msg WHERE ts = 1",
                null, "subject");
        // A NULL subject gets the title " ".
        assertEquals(Collections.singletonList(" "), second.getExtras().getStringArrayList("sect_titles"));
        Cursor merged = new MergeCursor(new Cursor[] {first, second});
        // The comparator orders the two cursors' sections by subject, descending, giving "x" with
        // all 3 earlier rows and then " " with 1.
        SectionUtilities.addMergedHeadersBundle(merged, new Cursor[] {first, second},
                new ColumnComparator("subject", true, AbstractCursorComparator.SortOrder.DESCENDING));
        assertEquals(Arrays.asList("x", " "), merged.getExtras().getStringArrayList("sect_titles"));
        assertEquals(Arrays.asList(3, 1), merged.getExtras().getIntegerArrayList("sect_counts"));
        try {
            // An empty section column is rejected, and the database is still not left in a
            // transaction.
            SectionUtilities.getCursorWithSection(db, bySubject, "SELECT * FROM msg", null, "");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertFalse(db.inTransaction());
    }

    @Test
    public void aCursorWithoutSectionsAddsNoneToTheMergedSections() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE msg (ts INTEGER, subject TEXT)");
        db.execSQL("INSERT INTO msg VALUES (1, 'x')");
        MatrixCursor plain = new MatrixCursor(new String[] {"ts", "subject"});
        plain.addRow(new Object[] {2, "y"});
        // Only this cursor carries section extras.
        Cursor sectioned = SectionUtilities.getCursorWithSection(db, () -> "subject", "SELECT ts, subject FROM msg",
                null, "subject");
        Cursor merged = new MergeCursor(new Cursor[] {plain, sectioned});
        SectionUtilities.addMergedHeadersBundle(merged, new Cursor[] {plain, sectioned},
                new ColumnComparator("subject", true, AbstractCursorComparator.SortOrder.DESCENDING));
        // The plain cursor's row "y" adds no title or count, so the merged bundle holds only the
        // sectioned cursor's "x" with 1 row.
        assertEquals(Collections.singletonList("x"), merged.getExtras().getStringArrayList("sect_titles"));
        assertEquals(Collections.singletonList(1), merged.getExtras().getIntegerArrayList("sect_counts"));
    }
}
