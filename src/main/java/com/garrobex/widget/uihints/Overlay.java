package com.garrobex.widget.uihints;

import android.content.Context;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay that dims the {@link HintLayout}, shows a title and a text, and leaves holes over the
 * highlighted areas, through which those areas can still be touched.
 */
public class Overlay {

    /**
     * The shape of a highlighted area.
     */
    public enum HighlightShape {
        CIRCLE, RECTANGLE
    }

    private final Context mContext;
    private final CharSequence mTitle;
    private final CharSequence mText;
    private final List<HighlightItem> mHighlights = new ArrayList<>();
    private OverlayView mView = null;

    /**
     * @param context context used to create the overlay's views
     * @param title   the title of the overlay
     * @param text    the content of the overlay
     */
    public Overlay(Context context, CharSequence title, CharSequence text) {
        mContext = context;
        mTitle = title;
        mText = text;
    }

    /**
     * Adds a highlighted area. Areas added after the overlay was first shown are not drawn.
     *
     * @param rect  the area, in the layout's coordinates
     * @param shape the shape drawn into the area
     * @return this overlay
     */
    public Overlay addHighlight(Rect rect, HighlightShape shape) {
        mHighlights.add(new HighlightItem(mContext, rect, shape, mContext.getResources().getDisplayMetrics()));
        return this;
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    public CharSequence getText() {
        return mText;
    }

    /**
     * Gets the underlying view to be used inside the {@link HintLayout}, creating it once.
     */
    OverlayView getOverlayView() {
        if (mView == null) {
            mView = new OverlayView(mContext, mTitle, mText, mHighlights);
        }
        return mView;
    }
}
