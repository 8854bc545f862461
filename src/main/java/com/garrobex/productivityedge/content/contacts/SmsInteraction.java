/*
 * Represents one recent SMS correspondent. It gives the ContactInteraction base an SMS icon and
 * colour, plus a view intent on an smsto URI for the number, and identifies itself by number and
 * date.
 */
package com.garrobex.productivityedge.content.contacts;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import com.garrobex.productivityedge.R;

/**
 * Data structure class for holding and populating a recent SMS contact interaction.
 */
public class SmsInteraction extends ContactInteraction {
    private final static int SMS_ICON_RES = R.drawable.ic_message_white_24dp;
    private static final int SMS_ICON_COLOR = R.color.list_item_contact_sms_action_icon_mask_color;
    /**
     * Scheme passed to Uri.fromParts, which yields smsto:<number> with the number encoded as the
     * scheme-specific part.
     */
    private final static String URI_TARGET_PREFIX = "smsto";

    public SmsInteraction(String name, String phoneNumber, String phoneType, long date, Bitmap thumbnail) {
        super(name, phoneNumber, phoneType, date,
                SMS_ICON_RES,
                SMS_ICON_COLOR,
                thumbnail,
                new Intent(Intent.ACTION_VIEW).setData(Uri.fromParts(URI_TARGET_PREFIX, phoneNumber, null)));
    }

    @Override
    public int getDataType() {
        return TYPE_SMS_INTERACTION;
    }

    /**
     * Matches only another SmsInteraction whose number compares equal under
     * PhoneNumberUtils.compare and whose date is identical, so two messages from one number at
     * different times do not match.
     */
    @Override
    public boolean matches(Object obj) {
        if (obj instanceof SmsInteraction) {
            SmsInteraction interaction = (SmsInteraction)obj;
            return PhoneNumberUtils.compare(interaction.phoneNumber, phoneNumber) && interaction.date == date;
        }

        return false;
    }
}
