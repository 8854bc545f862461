/*
 * An immutable value key that pairs a mimetype string with a numeric account. Two keys are equal
 * when both fields match, and the hash is built from the same two fields, so equal keys always
 * hash alike.
 */
package com.garrobex.productivityedge.content.message;

/**
 * Composite key of mimetype and account for messages.
 */
public class MessageMimetypeCompositeKey {

    private final String mimetype;
    private final long account;

    public MessageMimetypeCompositeKey(final String mimetype, final long account) {
        this.mimetype = mimetype;
        this.account = account;
    }

    @Override
    public boolean equals(Object object) {
        boolean returnValue = false;

        if (object instanceof MessageMimetypeCompositeKey) {
            MessageMimetypeCompositeKey compositeObject = (MessageMimetypeCompositeKey) object;

            // A null mimetype matches only another null mimetype, and null never matches a
            // non-null one, so the comparison never calls equals on null.
            returnValue = (
                    compositeObject.account == account &&
                            (
                                    (compositeObject.mimetype == null && mimetype == null) ||
                                            (compositeObject.mimetype != null && mimetype != null && compositeObject.mimetype.equals(mimetype))
                            )
            );
        }

        return returnValue;
    }

    @Override
    public int hashCode() {
        // The hash comes from a formatted string such as "text/plain:5". A null mimetype is
        // written as "null:5".
        return String.format("%s:%d", mimetype, account).hashCode();
    }

}
