package com.garrobex.message.utilities;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.provider.MessageContract;

/**
 * Abstract observer class designed to simplify monitoring of the
 * MessageAttachment.CONTENT_NOTIFIER_URI.
 * <p/>
 * Once an attachment download is underway, a single instance can be used to
 * provide callbacks for state change, download progress change, flags change
 * and attachment not found.
 */
public abstract class MessageAttachmentDownloadObserver extends
        ContentObserver {
    /**
     * The MessageAttachmentValue(cursor) constructor in handleChange reads only these columns, so
     * a field compared there must be listed here too.
     */
    private static final String[] DOWNLOAD_PROJECTION =
            new String[] { "state",
                    "size", "flags",
                    "downloaded_size",
                    "uri" };
    public final Context mContext;
    public final MessageAttachmentValue mAttachment;
    public final Handler mHandler;
    public final ProfileValue mProfile;
    private final Handler mCheckHandler;
    private final Runnable mDelayedCheck = new Runnable() {
        @Override
        public void run() {
            onChange(true);
        }
    };

    /**
     * @deprecated Use the constructor taking a profile
     */
    @Deprecated
    public MessageAttachmentDownloadObserver(final Context context,
            final MessageAttachmentValue attachment, final Handler handler) {
        // A null profile makes every register, unregister and query go through the plain
        // ContentResolver.
        this(context, attachment, handler, null);
    }

    public MessageAttachmentDownloadObserver(final Context context,
            final MessageAttachmentValue attachment, final Handler handler,
            final ProfileValue profile) {
        // The handler is passed to ContentObserver so change notifications arrive on it.
        // startObserving also uses it, or the main looper if it is null, to post the delayed check.
        super(handler);
        mContext = context;
        mAttachment = attachment;
        mHandler = handler;
        mProfile = profile;
        mCheckHandler = handler != null ? handler : new Handler(Looper.getMainLooper());
    }

    /**
     * Register to monitor the attachment
     *
     * @return true if the attachment can be monitored
     */
    public boolean startObserving() {
        boolean success = false;
        // An id of -1 means the attachment has no row, so nothing is registered and false is
        // returned.
        if (mAttachment.mId != -1) {
            final Uri uri = ContentUris.withAppendedId(MessageContract.MessageAttachment.CONTENT_NOTIFIER_URI,
                    mAttachment.mId);
            if (mProfile != null) {
                // stopObserving picks the same profile or resolver path, because mProfile is
                // final.
                ProfileManager.registerContentObserver(mContext, mProfile.mSerialNumber, uri, false,
                        this);
            } else {
                mContext.getContentResolver().registerContentObserver(uri, false, this);
            }
            // For an attachment in state 2, check it manually after one second
            // instead of waiting for a provider notification
            if (mAttachment.mState == 2) {
                // This 1000 ms check goes through onChange(boolean), which re-queries the content
                // URI rather than the notifier URI.
                mCheckHandler.postDelayed(mDelayedCheck, 1 * 1000);
            }
            success = true;
        }
        return success;
    }

    /**
     * Stop listening for attachment state changes
     */
    public void stopObserving() {
        mCheckHandler.removeCallbacks(mDelayedCheck);
        if (mProfile != null) {
            ProfileManager.unregisterContentObserver(mContext, mProfile.mSerialNumber, this);
        } else {
            mContext.getContentResolver().unregisterContentObserver(this);
        }
    }

    /**
     * Return the URI for the attachment notifier, or null if the attachment has no id
     */
    private Uri getAttachmentNotifierUri() {
        return mAttachment.mId == -1 ? null : ContentUris.withAppendedId(
                MessageContract.MessageAttachment.CONTENT_NOTIFIER_URI, mAttachment.mId);
    }

    /**
     * Return the URI for the attachment, or null if the attachment has no id
     */
    private Uri getAttachmentUri() {
        return mAttachment.mId == -1 ? null : ContentUris.withAppendedId(
                MessageContract.MessageAttachment.CONTENT_URI, mAttachment.mId);
    }

    /**
     * Raised if the download state of the attachment changes
     */
    public void onStateChange(final int oldState, final int newState) {
    }

    /**
     * Raised if the flags of the attachment changes
     */
    public void onFlagsChange(final int oldFlags, final int newFlags) {
    }

    /**
     * Raised if size downloaded changes
     */
    public void onDownloadedSizeChange(final long oldDownloadedSize, final long newDownloadedSize,
            final long size) {
    }

    /**
     * Raised if the attachment has been deleted
     */
    public void onNotFound() {
        // By default a missing attachment ends observation. An override that drops this call
        // leaves the observer registered.
        stopObserving();
    }

    @Override
    public void onChange(final boolean selfChange) {
        // For an id of -1 this does nothing, so a delayed or stray call is harmless.
        final Uri uri = getAttachmentUri();
        if (uri != null) {
            onChange(selfChange, uri);
        }
    }

    @Override
    public void onChange(final boolean selfChange, final Uri uri) {
        // Perform the actual processing on a background thread, so as not to
        // stall the calling thread
        final BackgroundChangeHandler backgroundChangeHandler = new BackgroundChangeHandler();
        // An AsyncTask instance can run only once, so each notification creates its own task.
        backgroundChangeHandler.execute(uri);
    }

    /**
     * Process the callback on the background thread
     */
    private void handleChange(final Uri uri) {
        // The attachment is always re-queried, whatever uri was notified
        Cursor cursor;
        // The uri argument is ignored. The row is always looked up by mAttachment.mId, so notifier
        // and content URIs behave the same.
        if (mProfile != null) {
            cursor = ProfileManager.query(mContext, mProfile.mSerialNumber, getAttachmentUri(),
                    DOWNLOAD_PROJECTION, null, null, null);
        } else {
            cursor = mContext.getContentResolver().query(getAttachmentUri(), DOWNLOAD_PROJECTION,
                    null, null, null);
        }
        if (cursor != null) {
            try {
                // An empty result means the row was deleted.
                if (cursor.moveToFirst()) {
                    // Found - process any state changes
                    final MessageAttachmentValue updated = new MessageAttachmentValue(cursor);
                    // Size
                    if (updated.mDownloadedSize != mAttachment.mDownloadedSize) {
                        // mAttachment is updated in place, so later calls compare against the
                        // newest values. The object is shared with whoever passed it in. Only a
                        // change in downloaded size triggers this; mSize is refreshed alongside
                        // it.
                        final long oldDownloadedSize = mAttachment.mDownloadedSize;
                        mAttachment.mDownloadedSize = updated.mDownloadedSize;
                        mAttachment.mSize = updated.mSize;
                        dispatchDownloadedSizeChange(oldDownloadedSize, mAttachment.mDownloadedSize,
                                mAttachment.mSize);
                    }
                    // State
                    if (updated.mState != mAttachment.mState) {
                        final int oldState = mAttachment.mState;
                        // mDataUri is refreshed only when the state changes, not on size or flag
                        // changes.
                        mAttachment.mState = updated.mState;
                        // Update the data URI along with the state
                        mAttachment.mDataUri = updated.mDataUri;
                        // Callbacks are dispatched in the order size, state, flags. With a handler
                        // they also run in that order.
                        dispatchStateChange(oldState, mAttachment.mState);
                    }
                    // Flags
                    if (updated.mFlags != mAttachment.mFlags) {
                        final int oldFlags = mAttachment.mFlags;
                        mAttachment.mFlags = updated.mFlags;
                        dispatchFlagsChange(oldFlags, mAttachment.mFlags);
                    }
                } else {
                    dispatchNotFound();
                }
            } finally {
                // The cursor is closed even if a direct (handler-less) callback throws.
                cursor.close();
            }
        } else {
            // A null cursor is treated like a deleted row, so by default observation stops.
            dispatchNotFound();
        }
    }

    /**
     * Dispatch the size update({@link #onDownloadedSizeChange(long, long, long)})
     * on the handler's thread, or directly if there is no handler
     */
    private void dispatchDownloadedSizeChange(final long oldDownloadedSize, final long newDownloadedSize,
            final long size) {
        // Without a handler the callback runs on the AsyncTask background thread.
        if (mHandler == null) {
            onDownloadedSizeChange(oldDownloadedSize, newDownloadedSize, size);
        } else {
            // The old and new values are captured now. A later change to mAttachment does not
            // alter what this callback receives.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onDownloadedSizeChange(oldDownloadedSize, newDownloadedSize, size);
                }
            });
        }
    }

    /**
     * Dispatch the state update {@link #onStateChange(int, int)} on the handler's
     * thread, or directly if there is no handler
     */
    private void dispatchStateChange(final int oldState, final int newState) {
        if (mHandler == null) {
            onStateChange(oldState, newState);
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onStateChange(oldState, newState);
                }
            });
        }
    }

    /**
     * Dispatch the flags update {@link #onFlagsChange(int, int)} on the handler's
     * thread, or directly if there is no handler
     */
    private void dispatchFlagsChange(final int oldFlags, final int newFlags) {
        if (mHandler == null) {
            onFlagsChange(oldFlags, newFlags);
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onFlagsChange(oldFlags, newFlags);
                }
            });
        }
    }

    /**
     * Dispatch the not found callback {@link #onNotFound()}
     */
    private void dispatchNotFound() {
        if (mHandler == null) {
            onNotFound();
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onNotFound();
                }
            });
        }
    }

    /**
     * Handle the callback on a background thread
     */
    private class BackgroundChangeHandler extends AsyncTask<Uri, Void, Void> {
        @Override
        protected Void doInBackground(final Uri... params) {
            // Only a single uri is expected; any other count is ignored.
            if (params.length == 1) {
                handleChange(params[0]);
            }
            return null;
        }
    }
}
