/*
 * Holds a Runnable with the icon and colour resource ids the toolbar controller reads for its
 * buttons.
 */
package com.garrobex.productivityedge.content;

public class RunnableData implements Data {
    public final int iconResourceId;
    /**
     * Not final, unlike the other fields, so it can change after construction.
     */
    public int colourResourceId;
    public final Runnable runnable;

    public RunnableData(int iconResourceId, int colourResourceId, Runnable runnable) {
        this.iconResourceId = iconResourceId;
        this.colourResourceId = colourResourceId;
        this.runnable = runnable;
    }

    public Runnable getRunnable() { return runnable; }

    @Override
    public int getDataType() {
        return TYPE_RUNNABLE;
    }
}
