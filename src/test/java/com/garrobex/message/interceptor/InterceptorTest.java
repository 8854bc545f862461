/*
 * Runs message interceptors through a real ordered broadcast. intercept() registers the given
 * receivers with priorities, then sends an ordered broadcast whose result extras carry the message
 * values. mSeen records what each receiver and the final result receiver saw, in order. The other
 * tests check the intent and extras builders, the mapping from state value to action, and the
 * package-manager lookup of interceptors.
 */
package com.garrobex.message.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.provider.MessageContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.concierge.ConciergeServiceProvider;
import stubs.pim.MessageProvider;

/** Interceptors change or delete a message along an ordered broadcast; intents, actions and lookups. */
@RunWith(RobolectricTestRunner.class)
public class InterceptorTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final Uri mMessage = Uri.parse("content://com.garrobex.message.provider/message/4");
    /**
     * The assertions compare this whole list, so the order of entries matters.
     */
    private final List<String> mSeen = new ArrayList<>();

    /** Tags the subject with the number of attachments, or deletes the message when it is spam. */
    private class Tagger extends InterceptorReceiver {
        @Override
        public void onInterceptReceive(Context context, Intent intent) {
            // The values come from the result extras handed down the chain, not from the provider.
            ContentValues values = getMessageValues();
            if ("spam".equals(values.getAsString("subject"))) {
                // Once cpDelete runs, the result code is 1001 and the result extras are null, as
                // the test asserts. No later receiver sees the subject.
                cpDelete(context, getMessageUri(), null, null);
                mSeen.add("deleted " + getResultCode() + " " + getResultExtras(false));
            } else {
                // One attachment is sent, so "Hi" becomes "[1] Hi". saveMessageValues writes the
                // new values into the result so the next receiver reads them.
                values.put("subject", "[" + getAttachmentUris().length + "] " + values.getAsString("subject"));
                saveMessageValues(values);
            }
        }
    }

    private class Auditor extends InterceptorReceiver {
        @Override
        public void onInterceptReceive(Context context, Intent intent) {
            // After the Tagger saved its values, the dirty list names the EXTRA_MESSAGE_VALUES
            // key.
            mSeen.add(getMessageValues().getAsString("subject") + " " + getDirtyObjectList());
        }
    }

    /**
     * Ordered broadcasts go to higher priorities first, so a Tagger (2) runs before an Auditor
     * (1).
     */
    private void intercept(String subject, BroadcastReceiver... interceptors) {
        String action = InterceptorIntent.ACTION_INTERCEPT_INCOMING_MESSAGE;
        for (BroadcastReceiver receiver : interceptors) {
            IntentFilter filter = new IntentFilter(action);
            // The intent data is a content URI, so the filter must list that scheme to match.
            filter.addDataScheme("content");
            filter.setPriority(receiver instanceof Tagger ? 2 : 1);
            mApp.registerReceiver(receiver, filter);
        }
        ContentValues values = new ContentValues();
        values.put("subject", subject);
        // The result receiver runs after the whole chain and logs the final code and subject, or
        // null when there are no extras.
        BroadcastReceiver result = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mSeen.add(getResultCode() + " " + (getResultExtras(false) == null ? null
                        : ((ContentValues) getResultExtras(false).getParcelable(InterceptorIntent.EXTRA_MESSAGE_VALUES))
                                .getAsString("subject")));
            }
        };
        // The arguments are account id 1, the message URI, no MIME type and one attachment. The
        // result starts as RESULT_OK with the subject in the extras.
        mApp.sendOrderedBroadcast(InterceptorUtilities.buildInterceptorIntent(action, 1, mMessage, null,
                new Uri[] {Uri.parse("content://com.garrobex.attachment.provider/1/a/RAW")}), null, result, null,
                InterceptorIntent.RESULT_OK, null, InterceptorUtilities.buildInterceptorExtrasData(values, null));
        // Delivery happens on the main looper; idling runs every receiver before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void interceptorsChangeTheMessageInTurn() {
        ConciergeServiceProvider.start();
        // The concierge permissions are granted here; without them (see the skip test) the Tagger
        // is passed over.
        shadowOf(mApp).grantPermissions(ConciergeContract.REQUIRED_PERMISSIONS);
        intercept("Hi", new Tagger(), new Auditor());
        // The Auditor sees the tagged subject and the dirty key, and the result receiver ends with
        // code 1000 and the tagged subject.
        assertEquals(Arrays.asList("[1] Hi [" + InterceptorIntent.EXTRA_MESSAGE_VALUES + "]", "1000 [1] Hi"), mSeen);
    }

    @Test
    public void anInterceptorDeletingTheMessageEndsTheChain() {
        ConciergeServiceProvider.start();
        shadowOf(mApp).grantPermissions(ConciergeContract.REQUIRED_PERMISSIONS);
        MessageProvider.register();
        ContentValues values = new ContentValues();
        values.put("_id", 4);
        // Row 4 matches mMessage, so the delete has a real row to remove, and the query afterwards
        // counts 0.
        mApp.getContentResolver().insert(MessageContract.Message.CONTENT_URI, values);
        intercept("spam", new Tagger(), new Auditor());
        assertEquals("deleted 1001 null", mSeen.get(0));
        assertFalse(mSeen.toString().contains("spam"));
        try (Cursor c = mApp.getContentResolver().query(mMessage, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void interceptorsWithoutPermissionsAreSkipped() {
        ConciergeServiceProvider.start();
        intercept("Hi", new Tagger());
        // With no permissions granted, the chain ends with code -1 and the subject unchanged.
        assertEquals(Arrays.asList("-1 Hi"), mSeen);
    }

    @Test
    public void interceptorIntentCarriesTheMessage() {
        Uri body = Uri.parse("content://com.garrobex.message.provider/body/4");
        Uri[] attachments = {Uri.parse("content://com.garrobex.attachment.provider/1/a/RAW")};
        // The arguments map to data, type, account extra, body extra and attachment array extra,
        // in that order.
        Intent intent = InterceptorUtilities.buildInterceptorIntent(InterceptorIntent.ACTION_INTERCEPT_OUTGOING_MESSAGE,
                1, mMessage, "message/rfc822", body, attachments);
        assertEquals(mMessage, intent.getData());
        assertEquals("message/rfc822", intent.getType());
        assertEquals(1, intent.getLongExtra(InterceptorIntent.EXTRA_ACCOUNT_ID, 0));
        assertEquals(body, intent.getParcelableExtra(InterceptorIntent.EXTRA_MESSAGE_BODY_URI));
        assertEquals(attachments[0], intent.getParcelableArrayExtra(InterceptorIntent.EXTRA_ATTACHEMNT_URIS)[0]);

        ContentValues values = new ContentValues();
        values.put("subject", "Hi");
        Bundle extras = InterceptorUtilities.buildInterceptorExtrasData(values, null);
        assertEquals(values, extras.getParcelable(InterceptorIntent.EXTRA_MESSAGE_VALUES));
        // A null extras argument leaves the EXTRA_MESSAGE_EXTRAS key absent, not present with a
        // null value.
        assertFalse(extras.containsKey(InterceptorIntent.EXTRA_MESSAGE_EXTRAS));
    }

    @Test
    public void messageStateChoosesTheAction() {
        // These pairs show 3 and 2 (with the 0x40000000000 bit) giving incoming, 1 with that bit
        // giving outgoing, and 0 giving the ATL-state action.
        assertEquals(InterceptorIntent.ACTION_INTERCEPT_INCOMING_MESSAGE, InterceptorUtilities.getActionForMessageState(3));
        assertEquals(InterceptorIntent.ACTION_INTERCEPT_INCOMING_MESSAGE,
                InterceptorUtilities.getActionForMessageState(2 | 0x40000000000L));
        assertEquals(InterceptorIntent.ACTION_INTERCEPT_OUTGOING_MESSAGE,
                InterceptorUtilities.getActionForMessageState(0x40000000000L | 1));
        assertEquals(InterceptorIntent.ACTION_INTERCEPT_ATL_STATE_MESSAGE, InterceptorUtilities.getActionForMessageState(0));
    }

    @Test
    public void registeredInterceptorsAreFound() {
        String action = InterceptorIntent.ACTION_INTERCEPT_INCOMING_MESSAGE;
        // No receiver is declared yet. The lookup counts only package-manager receivers whose
        // filter matches both the action and the URI's scheme.
        assertFalse(InterceptorUtilities.hasRegisteredInterceptors(mApp, action, mMessage));
        ComponentName receiver = new ComponentName("com.example.dlp", "com.example.dlp.Scanner");
        shadowOf(mApp.getPackageManager()).addReceiverIfNotPresent(receiver);
        IntentFilter filter = new IntentFilter(action);
        filter.addDataScheme("content");
        shadowOf(mApp.getPackageManager()).addIntentFilterForReceiver(receiver, filter);
        assertTrue(InterceptorUtilities.hasRegisteredInterceptors(mApp, action, mMessage));
        assertFalse(InterceptorUtilities.hasRegisteredInterceptors(mApp, InterceptorIntent.ACTION_INTERCEPT_OUTGOING_MESSAGE, mMessage));
    }
}
