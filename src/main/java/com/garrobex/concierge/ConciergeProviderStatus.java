package com.garrobex.concierge;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

/**
 * Abstract class for providing the concierge providers status.
 *
 * If providers are locked, it will prompt the UI to tell the user.
 */
public abstract class ConciergeProviderStatus
        implements ProviderAvailabilitySupport.ConciergeUserPromptOkCallback {

    private Context mContext;
    private String mLogTag;
    private String mPublicName;
    private Uri mContentUri;
    private String mContentProviderCallKey;

    /**
     * Constructor of Concierge providers status.
     *
     * @param context the context, used to check the provider status and to
     *                display the dialog if it is necessary.
     * @param logTag the log tag to be displayed in logs as the heading of
     *               each log message.
     * @param publicName the public name of the provider.
     * @param contentUri Content Uri to fire with ContentProviderCall for Concierge
     * @param contentProviderCallKey Key parameter for ContentProviderCall for Concierge
     */
    public ConciergeProviderStatus(Context context, String logTag, String publicName, Uri contentUri, String contentProviderCallKey) {
        // Only context and logTag are checked; publicName, contentUri and contentProviderCallKey
        // may be null and are passed on as given.
        if (context == null || logTag == null) {
            // context and log tag cannot be null
            throw new IllegalArgumentException("context, logTag and callback cannot be null.");
        }

        mContext = context;
        mLogTag = logTag;
        mPublicName = publicName;
        mContentUri = contentUri;
        mContentProviderCallKey = contentProviderCallKey;
    }

    /**
     * Call this function when providers are not available.
     * If the providers are locked, a dialog is shown to prompt the user.
     *
     * @return If providers are locked, a {@link Dialog} will be returned. Otherwise, {@literal null} is returned.
     */
    public final Dialog onProvidersUnavailable() {
        // The status is queried on every call; it is never cached.
        ConciergeProviderStatusResult providerStatus =
                Concierge.getInstance().checkProviderStatus(mContext, mContentUri, mContentProviderCallKey);

        Dialog d;
        if (!providerStatus.isLocked()) {
            Log.i(mLogTag, "Providers are unlocked.");
            d = null;
        } else {
            // get resources from context to display
            Resources res = mContext.getResources();
            // The resource strings are format strings whose placeholder is filled with the public
            // name.
            String title =
                    String.format(res.getString(R.string.apiconcierge_bbci_providers_locked_title),
                            mPublicName);
            String message = String.format(res.getString(R.string.apiconcierge_bbci_providers_locked),
                    mPublicName);
            String mcLabel = res.getString(R.string.apiconcierge_dlg_ok_btn_lbl);
            // This object is passed as the OK callback, so the subclass's callback implementation
            // handles the user's confirmation.
            d = ProviderAvailabilitySupport.promptUserProvidersLocked(mContext, this, title, message,
                    mcLabel);
        }
        // Null when unlocked; callers must check it before using the dialog.
        return d;
    }
}
