package com.garrobex.productivityedge.content;

public interface Data {
    int TYPE_APP_LAUNCH = 0;
    int TYPE_HEADER = 1;
    int TYPE_EMPTY = 2;
    int TYPE_ACTION = 3;
    int TYPE_PERMISSION_REQUEST = 4;
    int TYPE_EVENT = 5;
    int TYPE_MESSAGE = 6;
    int TYPE_TASK = 7;
    int TYPE_FAVOURITE_CONTACT = 8;
    int TYPE_CALL_LOG_INTERACTION = 9;
    int TYPE_SMS_INTERACTION = 10;
    int TYPE_TASK_UPDATE = 11;
    int TYPE_SPACER = 12;
    int TYPE_RUNNABLE = 13;
    int TYPE_WIDGET_PREVIEW = 14;
    int TYPE_WIDGET = 15;
    int TYPE_SUBHEADING = 16;
    int TYPE_PANEL_HEADING = 17;
    int TYPE_ALERT = 18;
    /**
     * One more than the highest type (TYPE_ALERT = 18). A new type needs a value below it, and
     * this constant must be raised to match.
     */
    int MAX_TYPE = 19;

    // If two neighbouring items both have a type in this array, a divider is drawn between
    // them even if their types are different.
    int[] DETAIL_TYPES = { TYPE_EVENT, TYPE_MESSAGE, TYPE_TASK, TYPE_FAVOURITE_CONTACT,
            TYPE_CALL_LOG_INTERACTION, TYPE_SMS_INTERACTION,
            TYPE_TASK_UPDATE, TYPE_WIDGET_PREVIEW, TYPE_WIDGET };

    /**
     * Returns one of the TYPE_ values. It serves as the RecyclerView view type and drives the
     * divider rules.
     */
    int getDataType();
}
