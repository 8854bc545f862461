package com.garrobex.message.interceptor;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;

/**
 * The static class provides utility methods that can be used to
 * create a message intent to be broadcasted to those interceptors that have registerred themselves
 * based on a particular action which correspond to a messages state.
 *
 */
public final class InterceptorUtilities {

    private static final String TAG = "InterceptorUtilities";

    //prevent instantiation
    private InterceptorUtilities() {

    }

    /**
     * Builds and returns an intent to be used to signal to the interceptor framework that a state
     * transition has occurred.
     *
     * @param action        The {@link com.garrobex.message.interceptor.InterceptorIntent} action to signal the
     *                      message state change that should trigger
     *                      currently registered interceptors
     * @param accountId     The account id of the message
     * @param messageUri    The Uri for the message that is changing state
     * @param bodyUri       The URI for the body of the message
     * @param attachmentUri An array of Uris for each attachment for this message
     * @return A newly formatted intent containing all of our extras
     */
    public static Intent buildInterceptorIntent(final String action, final long accountId, final Uri messageUri, final Uri bodyUri, final Uri[] attachmentUri) {
        // Delegates with a null MIME type, so the intent carries data but no explicit type.
        return buildInterceptorIntent(action, accountId, messageUri, null, bodyUri, attachmentUri);
    }

    /**
     * Builds and returns an intent to be used to signal to the interceptor framework that a state
     * transition has occurred.
     *
     * @param action        The {@link com.garrobex.message.interceptor.InterceptorIntent InterceptorIntent}
     *                      action to signal the message state
     *                      change that should trigger currently registered interceptors
     * @param accountId     The account id of the message
     * @param messageUri    The Uri for the message that is changing state
     * @param messageMimetype    The forced MIME type to associate with the accompanying URI
     * @param bodyUri       The URI for the body of the message
     * @param attachmentUri An array of Uris for each attachment for this message
     * @return A newly formatted intent containing all of our extras
     */
    public static Intent buildInterceptorIntent(final String action, final long accountId, final Uri messageUri, final String messageMimetype, final Uri bodyUri, final Uri[] attachmentUri) {
        Intent clvIntent = new Intent(action);
        // setData and setType each clear the other, so both must be set in one call.
        clvIntent.setDataAndType(messageUri, messageMimetype);
        clvIntent.putExtra(InterceptorIntent.EXTRA_ACCOUNT_ID, accountId);
        // Null body or attachment arguments are still stored as extras with null values. The
        // receiver getters then return null.
        clvIntent.putExtra(InterceptorIntent.EXTRA_MESSAGE_BODY_URI, bodyUri);
        clvIntent.putExtra(InterceptorIntent.EXTRA_ATTACHEMNT_URIS, attachmentUri);
        return clvIntent;
    }

    /**
     * Create the necessary intent extras that will hold all of the message data. This is used to
     * build the intent that is sent out to the registered interceptors for an existing message.
     *
     * @param messageValues The existing message ContentValues (optional).
     * @param extraValues   Extra message properties (optional).
     * @return Bundle containing the extra message data.
     */
    public static Bundle buildInterceptorExtrasData(final ContentValues messageValues, final ContentValues extraValues) {

        // Never returns null; with both arguments null the bundle is empty. The keys match those
        // that InterceptorReceiver reads from its result extras.
        Bundle extras = new Bundle();

        if(messageValues != null) {
            extras.putParcelable(InterceptorIntent.EXTRA_MESSAGE_VALUES, messageValues);
        }

        if(extraValues != null) {
            extras.putParcelable(InterceptorIntent.EXTRA_MESSAGE_EXTRAS, extraValues);
        }

        return extras;
    }

    /**
     * The incoming bit is tested first, so a state with both bits maps to the incoming action. A
     * state with neither, including 0, maps to the ATL action; for example, 3 maps to incoming.
     */
    public static String getActionForMessageState(long newState) {
        String action;
        // incoming and outgoing message state flags
        if((newState & 2L) != 0) {
            action = InterceptorIntent.ACTION_INTERCEPT_INCOMING_MESSAGE;
        } else if ((newState & 0x40000000000L) != 0) {
            action = InterceptorIntent.ACTION_INTERCEPT_OUTGOING_MESSAGE;
        } else {
            action = InterceptorIntent.ACTION_INTERCEPT_ATL_STATE_MESSAGE;
        }
        return action;
    }

    /**
     * Matches without a MIME type, so receivers whose filters require one may not be found.
     */
    public static boolean hasRegisteredInterceptors(Context context, String action, Uri uri) {
        Intent interceptIntent = new Intent(action);
        interceptIntent.setData(uri);
        return hasRegisteredInterceptors(context, interceptIntent);
    }

    public static boolean hasRegisteredInterceptors(Context context, String action, Uri uri, String mimeType) {
        Intent interceptIntent = new Intent(action);
        interceptIntent.setDataAndType(uri, mimeType);
        return hasRegisteredInterceptors(context, interceptIntent);
    }

    private static boolean hasRegisteredInterceptors(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> receivers;
        // GET_SIGNATURES only adds detail to the results. Any resolving receiver counts.
        receivers = pm.queryBroadcastReceivers(intent, PackageManager.GET_SIGNATURES);
        boolean result = false;
        // True when at least one receiver resolves. This does not show that it holds the runtime
        // permissions InterceptorReceiver checks.
        if (receivers.size() > 0) {
            result = true;
        }
        return result;
    }
}
