package com.garrobex.message.service;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.garrobex.provider.MessageContract.Message;

/**
 * Operations on the messages of the message provider.
 */
public final class MessageValue {

    private static final String[] STATE_PROJECTION = {Message._ID, Message.STATE};

    private MessageValue() {
    }

    /**
     * Marks the message as read or unread: sets one of the read and unread state bits and clears
     * the other, keeping the other bits.
     *
     * @param entityUri the entity URI of the message; its query parameters (such as
     *                  user_action=true) go with the update to the provider
     */
    public static void setRead(Context context, Uri entityUri, boolean read) {
        final ContentResolver cr = context.getContentResolver();
        final Cursor c = cr.query(Message.CONTENT_URI, STATE_PROJECTION, Message.ENTITY_URI + "=?",
                new String[]{String.valueOf(entityUri.buildUpon().clearQuery().build())}, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    final long state = c.getLong(1) & ~(Message.State.READ | Message.State.UNREAD);
                    final ContentValues cv = new ContentValues(1);
                    cv.put(Message.STATE, state | (read ? Message.State.READ : Message.State.UNREAD));
                    cr.update(ContentUris.withAppendedId(Message.CONTENT_URI, c.getLong(0)).buildUpon()
                            .encodedQuery(entityUri.getEncodedQuery()).build(), cv, null, null);
                }
            } finally {
                c.close();
            }
        }
    }
}
