/*
 * List item for a heading row, labelled by a string resource id or by text set later, with its row
 * type chosen from two flags.
 */
package com.garrobex.productivityedge.content;

public class HeaderData implements Data {
    public final int mLabelResourceId;
    /**
     * Not final, unlike the other fields: every constructor leaves it null until setLabelText is
     * called.
     */
    public String mLabelText;
    public final boolean mSubHeading;
    public final boolean mPanelHeading;

    public HeaderData(int labelResourceId) {
        mLabelResourceId = labelResourceId;
        mLabelText = null;
        mSubHeading = false;
        mPanelHeading = false;
    }

    public HeaderData(int labelResourceId, boolean subHeading) {
        mLabelResourceId = labelResourceId;
        mLabelText = null;
        mSubHeading = subHeading;
        mPanelHeading = false;
    }

    public HeaderData(int labelResourceId, boolean subHeading, boolean panelHeading) {
        mLabelResourceId = labelResourceId;
        mLabelText = null;
        mSubHeading = subHeading;
        mPanelHeading = panelHeading;
    }

    @Override
    public int getDataType() {
        // The panel flag is checked first, so it wins when both flags are true; when neither is
        // set, the result is the plain header type.
        return (mPanelHeading) ? TYPE_PANEL_HEADING : (mSubHeading)
                ? TYPE_SUBHEADING
                : TYPE_HEADER;
    }

    public void setLabelText(String label) {
        mLabelText = label;
    }
}
