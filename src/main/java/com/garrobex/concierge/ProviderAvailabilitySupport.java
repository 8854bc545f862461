package com.garrobex.concierge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows a blocking notice whose only exit is the OK button. The class holds no state.
 */
public class ProviderAvailabilitySupport {


	/**
	 * Callback used by a calling application.
	 */
	public static interface ConciergeUserPromptOkCallback {

		/**
		 * Invoked by concierge when the user has selected the ok button of the
		 * prompt dialog.
		 */
		public void onUserPromptOk();
	}

	/**
	 * Display to the user a prompt dialog.
	 *
	 * @param context
	 *            An Activity context.
	 * @param callback
	 *            A non-null instance which will be callback based on user
	 *            interaction with dialog (dialogs are modal).
	 * @param title
	 *            Optional title of the dialog, or null.
	 * @param message
	 *            message to be shown to the user.
	 * @param okButtonLabel
	 *            the user wording on the ok button.
	 * @return the created Dialog.
	 *
	 * @exception IllegalArgumentException
	 *                if context, callback, message or okButtonLabel are null.
	 */
	public static Dialog promptUserProvidersLocked(final Context context,
												   final ConciergeUserPromptOkCallback callback,
												   final String title, 
												   final String message,
												   final String okButtonLabel) {

		// Checked up front so a missing argument fails here rather than inside the dialog builder
		// or the click handler.
		if( context == null || callback == null ) {
			throw new IllegalArgumentException("context and callback cannot be null");
		}

		if( message == null || okButtonLabel == null) {
			throw new IllegalArgumentException("message and okButtonLabel cannot be null.");
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if( title != null ) {
			builder.setTitle(title);
		}
		// Not cancelable, so back or an outside tap cannot dismiss it. OK is the only way out and
		// always reaches the callback.
		builder.setMessage(message).setCancelable(false);

		builder.setPositiveButton(
				okButtonLabel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						callback.onUserPromptOk();
					}
				});

		final AlertDialog dialog = builder.create();
		// Shown before returning, so the caller receives a live dialog it can dismiss. The context
		// must be an Activity for show() to succeed.
		dialog.show();
		return dialog;
	}
}
