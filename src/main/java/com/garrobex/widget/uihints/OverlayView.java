package com.garrobex.widget.uihints;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The view of an {@link Overlay}: a dimmed layer over the whole layout, with the title and text at
 * its bottom. Its highlight items draw with a clearing paint inside the same off-screen layer, so
 * each one cuts a hole in the dimming, grown in by its own animation. Touches inside a hole are
 * left to the views beneath; all other touches are taken.
 */
class OverlayView extends FrameLayout {
    private static final int DIM_COLOR = 0xC0000000;
    private static final int PADDING_DP = 24;
    private static final int HIGHLIGHT_STAGGER_MS = 100;

    private final List<HighlightItem> mHighlights;

    OverlayView(Context context, CharSequence title, CharSequence text, List<HighlightItem> highlights) {
        super(context);
        mHighlights = highlights;
        setWillNotDraw(false);
        setVisibility(View.INVISIBLE);

        for (HighlightItem item : highlights) {
            addView(item);
        }

        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING_DP,
                context.getResources().getDisplayMetrics());
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(padding, padding, padding, padding);
        texts.addView(newTextView(context, title, 22));
        texts.addView(newTextView(context, text, 16));
        addView(texts, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
    }

    private static TextView newTextView(Context context, CharSequence text, int sizeSp) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        return view;
    }

    void show() {
        setVisibility(View.VISIBLE);
        for (int i = 0; i < mHighlights.size(); i++) {
            mHighlights.get(i).startAnimation(i * HIGHLIGHT_STAGGER_MS);
        }
    }

    void dismiss() {
        setVisibility(View.GONE);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int save = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(DIM_COLOR);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }

    /**
     * A highlight item is drawn scaled about its centre by its animation progress.
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (!(child instanceof HighlightItem)) {
            return super.drawChild(canvas, child, drawingTime);
        }
        float progress = ((HighlightItem) child).getAnimationProgress();
        int save = canvas.save();
        canvas.scale(progress, progress, child.getX() + child.getWidth() / 2f, child.getY() + child.getHeight() / 2f);
        boolean result = super.drawChild(canvas, child, drawingTime);
        canvas.restoreToCount(save);
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        for (HighlightItem item : mHighlights) {
            if (item.isScreenCoordsWithinBounds((int) event.getX(), (int) event.getY())) {
                return false;
            }
        }
        return true;
    }
}
