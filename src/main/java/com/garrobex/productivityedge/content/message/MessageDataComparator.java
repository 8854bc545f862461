/*
 * Orders messages newest first by comparing timestamps in reverse, and equal timestamps compare as
 * 0.
 */
package com.garrobex.productivityedge.content.message;

import java.util.Comparator;

public class MessageDataComparator implements Comparator<MessageData> {
    @Override
    public int compare(MessageData lhs, MessageData rhs) {
        if (rhs.timestamp < lhs.timestamp) {
            return -1;
        } else if (rhs.timestamp > lhs.timestamp) {
            return 1;
        } else {
            return 0;
        }
    }
}
