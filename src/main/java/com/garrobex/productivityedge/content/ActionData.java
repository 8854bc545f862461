/*
 * Holds an action's icon, colour and content-description resource ids with the IntentHelper and
 * Profile it belongs to, and reports itself as an action item through getDataType.
 */
package com.garrobex.productivityedge.content;

/**
 * Used for storing generic action information
 */
public class ActionData implements Data {
    public final int iconResourceId;
    /**
     * Not final, unlike the other resource ids, so the colour can be reassigned after
     * construction.
     */
    public int colourResourceId;
    public final int contentDescriptionResourceId;
    public final int contentDescriptionParameterResourceId;
    public final IntentHelper intentHelper;
    public final Profile profile;

    public ActionData(final int iconResourceId, final int colourResourceId,
                      final int contentDescriptionResourceId, final int contentDescriptionParameterResourceId,
                      final IntentHelper intentHelper, final Profile profile) {
        this.iconResourceId = iconResourceId;
        this.colourResourceId = colourResourceId;
        this.contentDescriptionResourceId = contentDescriptionResourceId;
        this.contentDescriptionParameterResourceId = contentDescriptionParameterResourceId;
        this.intentHelper = intentHelper;
        this.profile = profile;
    }

    @Override
    public int getDataType() {
        return TYPE_ACTION;
    }

    /**
     * Returns the same reference held in the public intentHelper field.
     */
    public IntentHelper getIntentHelper() {
        return intentHelper;
    }
}
