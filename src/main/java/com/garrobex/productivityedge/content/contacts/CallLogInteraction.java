/*
 * Represents one call log entry among contact interactions, using the call icon and colour and an
 * ACTION_DIAL intent for its number. matches treats two entries as the same call when
 * PhoneNumberUtils considers their numbers equal and their timestamps are identical.
 */
package com.garrobex.productivityedge.content.contacts;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import com.garrobex.productivityedge.R;

public class CallLogInteraction extends ContactInteraction {
    private static final int CALL_LOG_ICON_RES = R.drawable.ic_call_white_24dp;
    private static final int CALL_LOG_ICON_COLOR = R.color.list_item_contact_phone_action_icon_mask_color;
    private static final String URI_TARGET_PREFIX = "tel";

    public CallLogInteraction(String name, String phoneNumber, String phoneType, long date,
                              Bitmap thumbnail) {
        // Uri.fromParts builds a tel URI with the number as the scheme-specific part and no
        // fragment. ACTION_DIAL opens the dialer with the number filled in rather than placing the
        // call.
        super(name, phoneNumber, phoneType, date, CALL_LOG_ICON_RES, CALL_LOG_ICON_COLOR, thumbnail,
                new Intent(Intent.ACTION_DIAL).setData(Uri.fromParts(URI_TARGET_PREFIX, phoneNumber,
                        null)));
    }

    @Override
    public int getDataType() {
        return TYPE_CALL_LOG_INTERACTION;
    }

    @Override
    public boolean matches(Object obj) {
        boolean returnValue = false;
        // Any object that is not a CallLogInteraction, including null, never matches.
        if (obj instanceof CallLogInteraction) {
            CallLogInteraction callLogInteractionList = (CallLogInteraction) obj;
            // The number comparison allows for formatting differences, so "555-0100" and "5550100"
            // can match. The date, however, must be equal to the millisecond.
            if (PhoneNumberUtils.compare(callLogInteractionList.phoneNumber, phoneNumber) &&
                callLogInteractionList.date == date) {
                returnValue = true;
            }
        }
        return returnValue;
    }

}
