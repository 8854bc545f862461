package com.garrobex.message.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** L9: interceptor intents, the actions for message states and the interceptors found for them. */
@RunWith(RobolectricTestRunner.class)
public class InterceptorTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final Uri mMessage = Uri.parse("content://com.garrobex.message.provider/message/4");

    @Test
    public void interceptorIntentCarriesTheMessage() {
        Uri body = Uri.parse("content://com.garrobex.message.provider/body/4");
        Uri[] attachments = {Uri.parse("content://com.garrobex.attachment.provider/1/a/RAW")};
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
        assertFalse(extras.containsKey(InterceptorIntent.EXTRA_MESSAGE_EXTRAS));
    }

    @Test
    public void messageStateChoosesTheAction() {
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
