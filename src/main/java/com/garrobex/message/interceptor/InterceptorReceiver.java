package com.garrobex.message.interceptor;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.garrobex.concierge.Concierge;
import com.garrobex.concierge.ConciergePermissionCheckResult;

import java.util.ArrayList;

/**
 * This class needs to be inherited by classes with-in the scope of an Interceptor package.
 * They will be able to use this to register their interception code for the
 * messages as well as use the helper methods to fetch all of their content sources via URIs.
 */

public abstract class InterceptorReceiver extends BroadcastReceiver {

    private static final String TAG = "InterceptorReceiver";
    /**
     * Set only after the permission check passes. Until then every getter returns null.
     */
    private Intent mReceivedIntent = null;

    /**
     * Final so that subclasses cannot bypass the permission check. They put their work in
     * onInterceptReceive instead.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {

        Log.i(TAG, this.getClass().getSimpleName() + "::OnReceive()->begin");

        // build an explicit intent to permission check ourself.
        Concierge concierge = Concierge.getInstance();
        // This changes the received intent in place. The same object is stored below and passed to
        // onInterceptReceive.
        intent.setClass(context, this.getClass());
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        // If permissions are missing, the hook is not called and mReceivedIntent stays unset. The
        // broadcast then moves on to the next receiver unchanged.
        ConciergePermissionCheckResult result = concierge.checkRuntimePermissions(context, pi, intent);

        if (result.hasPermissions()) {
            // we have the required permissions, let's invoke the space that has all the Interceptor specific
            // functionality being invoked
            mReceivedIntent = intent;
            // mReceivedIntent must be set before this call because the getters and
            // cpUpdate/cpDelete read it during the callback.
            onInterceptReceive(context, intent);
            Log.i(TAG, this.getClass().getSimpleName() + "::OnReceive()->end");
        } else {
            Log.w(TAG, "missing BBCI essential permissions, skipping");
        }
    }

    /**
     * Called only after runtime permissions are confirmed.
     */
    public abstract void onInterceptReceive(Context context, Intent intent);

    /**
     * This method is used to halt the interception chain. No further interceptor processing will
     * inter-op one another. The remaining code execution will continue to live code though.
     */
    public final void stopInterceptionChain() {
        Log.i(TAG, this.getClass().getSimpleName() + "::stopInterceptionChain()");
        // This has an effect only during an ordered broadcast. Later interceptors are skipped, but
        // this method still returns and the caller's code keeps running.
        abortBroadcast();
    }

    /**
     * Returns whatever ContentResolver.query returns, which can be null. The caller owns the
     * cursor and must close it.
     */
    public final Cursor cpQuery(final Context context, final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        final ContentResolver cr = context.getContentResolver();
        return cr.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    public final Uri cpInsert(final Context context, final Uri url, final ContentValues values){
        final ContentResolver cr = context.getContentResolver();
        return cr.insert(url, values);
    }

    public final int cpUpdate(final Context context, final Uri uri, final ContentValues values, final String where, final String[] selectionArgs) {
        Log.i(TAG, this.getClass().getSimpleName() + "::cpUpdate()");
        final ContentResolver cr = context.getContentResolver();
        final int result = cr.update(uri, values, where, selectionArgs);

        if (result > 0) {
            // Clearing the result extras drops all values saved earlier in the chain, including
            // the dirty list. Calling saveMessageValues before cpUpdate on the message URI
            // therefore loses those values; calling it after keeps them.
            if(isChangeOnCurrentIntentUri(uri)) {
                //if the current data has been updated, we don't have to pass any data back to the MTA
                setResultExtras(null);
            }
        }
        return result;
    }

    public final int cpDelete(final Context context, final Uri url, final String where, final String[] selectionArgs){
        Log.i(TAG, this.getClass().getSimpleName() + "::cpDelete()");
        final ContentResolver cr = context.getContentResolver();
        final int result = cr.delete(url, where, selectionArgs);

        if (result > 0) {
            // Only a delete of the intent's own data URI that removes at least one row ends the
            // chain. A delete of any other URI just returns the count.
            if(isChangeOnCurrentIntentUri(url)) {
                //if the current data has been deleted, there is no data to pass back
                setResultExtras(null);

                // stop the rest of the interception chain
                abortBroadcast();

                // Set after abortBroadcast, which ends the chain but does not stop this method
                // from finishing.
                setResultCode(InterceptorIntent.RESULT_MGS_DELETED);
            }
        }
        return result;
    }

    //******************************************************************************************
    // Getters used by all Interceptors to fetch data in an efficient manner that might have been stuffed
    // into the Intent from the Trigger.
    //******************************************************************************************
    public final Uri getBodyUri() {
        Uri bodyUri = null;
        if (mReceivedIntent != null) {
            // Null when the sender put no body URI.
            bodyUri = mReceivedIntent.getParcelableExtra(InterceptorIntent.EXTRA_MESSAGE_BODY_URI);
        }
        return bodyUri;
    }

    public final Uri[] getAttachmentUris() {
        // Returns null, not an empty array, when the extra is missing or empty. An element that is
        // not a Uri throws ClassCastException.
        Uri[] attachmentUris = null;
        if (mReceivedIntent != null) {
            Parcelable[] values = mReceivedIntent.getParcelableArrayExtra(InterceptorIntent
                    .EXTRA_ATTACHEMNT_URIS);
            if (values != null && values.length > 0) {
                attachmentUris = new Uri[values.length];
                for (int x = 0; x < values.length; x++) {
                    attachmentUris[x] = (Uri) values[x];
                }
            }
        }
        return attachmentUris;
    }

    /**
     * Returns the URI for the message which caused this Interceptor to be invoked
     *
     * @return - uri to pass to CP service to get actual bytes
     */
    public final Uri getMessageUri() {
        Uri msgUri = null;
        if (mReceivedIntent != null) {
            msgUri = mReceivedIntent.getData();
        }
        return msgUri;
    }

    /**
     * Returns the an {@link android.content.ContentValues ContentValues} object corresponding to the
     * associated message that is to be transitioned.
     *
     * @return - ContentValues object containing the properties of the associated message
     */
    public final ContentValues getMessageValues() {
        // Read from the ordered broadcast's result extras rather than the intent. It therefore
        // reflects values saved by earlier interceptors.
        return getObjectValues(InterceptorIntent.EXTRA_MESSAGE_VALUES);
    }

    /**
     * Returns the an {@link android.content.ContentValues ContentValues} object for the associated
     * message that is to be transitioned. These contain additional (deeper) values such as messages
     * headers
     *
     * @return - ContentValues object containing the extra values associated with the message
     */
    public final ContentValues getExtraMessageValues() {
        return getObjectValues(InterceptorIntent.EXTRA_MESSAGE_EXTRAS);
    }

    /**
     * Saves to the result bundle the message values and set the result code.
     *
     * @param values - The message values to set back to the system
     * @return True if successfully set in the result bundle. False otherwise.
     */
    public final boolean saveMessageValues(final ContentValues values) {
        Log.i(TAG, this.getClass().getSimpleName() + "::saveMessageValues()");
        boolean result = false;
        result = saveObjectValues(InterceptorIntent.EXTRA_MESSAGE_VALUES, values);
        // The result code changes only if the save succeeded.
        if (result) {
            setResultCode(InterceptorIntent.RESULT_MGS_UPDATED);
        }
        return result;
    }

    /**
     * Saves to the result bundle the extra message values and set the result code.
     *
     * @param values - The extra message values to set back to the system
     * @return True if successfully set in the result bundle. False otherwise.
     */
    public final boolean saveExtraMessageValues(final ContentValues values) {
        Log.i(TAG, this.getClass().getSimpleName() + "::saveExtraMessageValues()");
        boolean result = false;
        result = saveObjectValues(InterceptorIntent.EXTRA_MESSAGE_EXTRAS, values);
        if (result) {
            setResultCode(InterceptorIntent.RESULT_MGS_UPDATED);
        }
        return result;
    }

    /**
     * Fetches from the result bundle the value associated with the object passed as an argument.
     *
     * @param objectKey - Key of the value which maps to an existing bundle key
     * @return - ContentValues object containing the value of the argument requested or null
     * if the argument is not found.
     */
    public final ContentValues getObjectValues(final String objectKey) {
        ContentValues values = null;
        // false means no bundle is created when none exists; the method then returns null.
        final Bundle bundle = getResultExtras(false);
        if (bundle != null) {
            values = bundle.getParcelable(objectKey);
        }
        return values;
    }

    /**
     * This method will save the values associated with the given object name to the result bundle
     * and mark the object as dirty for the receiving Interceptors.
     *
     * @param objectKey - Key of the value which maps to the bundle key
     * @param values    - ContentValues to associate with the object name requested
     * @return True if set to the bundle returned by {@link #getResultExtras(boolean)} successfully
     * or false it set fails.
     */
    public final boolean saveObjectValues(final String objectKey, final ContentValues values) {
        boolean result = false;

        // true creates an empty result bundle when none exists yet.
        Bundle bundle = getResultExtras(true);
        if (bundle != null) {
            // A null values argument is stored as null and still marked dirty.
            bundle.putParcelable(objectKey, values);
            setObjectAsDirty(bundle, objectKey);
            // Hands the updated bundle on to the next receiver in the chain.
            setResultExtras(bundle);
            result = true;
        }
        return result;
    }

    /**
     * This method will fetch from the result bundle a list of all keys/objects which have been set
     * by this or a previous Interceptor and returned the list to the calling Interceptor.
     *
     * @return An {@link java.util.ArrayList Array list} of {@link java.lang.String Strings} containing
     * all of the object names found in the result bundle.
     * If no objects exist in the bundle, the returned {@link java.util.ArrayList Array list} will
     * be empty and not NULL.
     */
    public ArrayList<String> getDirtyObjectList() {
        ArrayList<String> results;
        final Bundle bundle = getResultExtras(false);
        if (bundle != null) {
            results = getDirtyList(bundle);
        } else {
            results = new ArrayList<>();
        }

        return results;
    }

    private boolean isChangeOnCurrentIntentUri(Uri changedUri) {
        boolean result = false;
        if(mReceivedIntent != null) {
            Uri intentUri = mReceivedIntent.getData();
            // Requires an exact match of the whole URI. A child URI, such as a body or attachment
            // URI, does not count.
            result = intentUri != null && intentUri.equals(changedUri);
        }
        return result;
    }

    private void setObjectAsDirty(Bundle bundle, String objectName) {
        ArrayList<String> objectList = getDirtyList(bundle);

        // Keep an object that is already dirty at its place, otherwise append it
        int i = objectList.indexOf(objectName);
        // Setting the same string again leaves the list unchanged. This keeps each key once and
        // preserves its original position.
        if (i > -1 && i < objectList.size()) {
            objectList.set(i, objectName);
        } else {
            objectList.add(objectName);
        }

        //put the dirty list into the Bundle
        bundle.putStringArrayList(InterceptorIntent.EXTRA_DIRTY_OBJECTS, objectList);
    }

    private ArrayList<String> getDirtyList(Bundle bundle) {

        // Fetch the existing list from the bundle (if it exists)
        ArrayList<String> objectList = bundle.getStringArrayList(InterceptorIntent.EXTRA_DIRTY_OBJECTS);

        // The new list is only written into the bundle by setObjectAsDirty.
        if (objectList == null) {
            objectList = new ArrayList<>();
        }

        return objectList;
    }

}
