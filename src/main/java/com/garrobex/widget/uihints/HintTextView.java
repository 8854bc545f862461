package com.garrobex.widget.uihints;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The view of a {@link Callout}: its text in a rounded bubble whose arrow points at the callout's
 * point, or at the bottom centre of its anchor view. Points are screen coordinates; the decor
 * offset (the screen y of the HintLayout) turns them into layout coordinates. The bubble sits
 * below the point, or above it when it does not fit below, and is kept inside the layout.
 */
class HintTextView extends TextView {
    private static final int BUBBLE_COLOR = 0xF0263238;
    private static final int ARROW_DP = 10;
    private static final int CORNER_DP = 6;
    private static final int MARGIN_DP = 8;
    private static final int PADDING_DP = 12;

    private final View mAnchorView;
    private final int mPointX;
    private final int mPointY;
    private ArrayList<OnCalloutDismissListener> mListeners;
    private int mDecorOffset = 0;
    private boolean mArrowVisible = true;
    private boolean mDismissed = false;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mBody = new RectF();
    private final int mArrow;
    private final int mCorner;
    private final int mMargin;
    private boolean mArrowUp = true;
    private float mArrowX;

    HintTextView(Context context, View anchorView, CharSequence text, ArrayList<OnCalloutDismissListener> listeners) {
        this(context, anchorView, 0, 0, text, listeners);
    }

    HintTextView(Context context, int x, int y, CharSequence text, ArrayList<OnCalloutDismissListener> listeners) {
        this(context, null, x, y, text, listeners);
    }

    private HintTextView(Context context, View anchorView, int x, int y, CharSequence text,
                         ArrayList<OnCalloutDismissListener> listeners) {
        super(context);
        mAnchorView = anchorView;
        mPointX = x;
        mPointY = y;
        mListeners = listeners;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        mArrow = dp(ARROW_DP, metrics);
        mCorner = dp(CORNER_DP, metrics);
        mMargin = dp(MARGIN_DP, metrics);
        int padding = dp(PADDING_DP, metrics);
        // The arrow strip is reserved above and below, so the text never moves when the bubble flips.
        setPadding(padding, padding + mArrow, padding, padding + mArrow);
        setMaxWidth(metrics.widthPixels * 3 / 4);
        setGravity(Gravity.CENTER_VERTICAL);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        setText(text);
        mPaint.setColor(BUBBLE_COLOR);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        setVisibility(View.INVISIBLE);
    }

    private static int dp(int value, DisplayMetrics metrics) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics);
    }

    void show() {
        mDismissed = false;
        setVisibility(View.VISIBLE);
    }

    /**
     * Hides the view and tells each listener once. The listeners are walked over a copy, because a
     * listener may remove itself from the callout's list while it is told.
     */
    void dismiss() {
        setVisibility(View.GONE);
        if (!mDismissed) {
            mDismissed = true;
            for (OnCalloutDismissListener listener : new ArrayList<>(mListeners)) {
                listener.onCalloutDismiss();
            }
        }
    }

    void updateListenerList(ArrayList<OnCalloutDismissListener> listeners) {
        mListeners = listeners;
    }

    void setDecorOffset(int decorOffset) {
        mDecorOffset = decorOffset;
        place();
    }

    void setArrowVisible(boolean visible) {
        mArrowVisible = visible;
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        place();
    }

    /**
     * Moves the bubble next to its point and works out where the arrow meets the bubble.
     */
    private void place() {
        int width = getWidth();
        int height = getHeight();
        View parent = (View) getParent();
        if (width == 0 || parent == null) {
            return;
        }
        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();

        int pointX = mPointX;
        int pointY = mPointY;
        boolean below = true;
        if (mAnchorView != null) {
            int[] location = new int[2];
            mAnchorView.getLocationOnScreen(location);
            pointX = location[0] + mAnchorView.getWidth() / 2;
            pointY = location[1] + mAnchorView.getHeight();
            if (pointY - mDecorOffset + height > parentHeight) {
                pointY = location[1];
                below = false;
            }
        } else if (pointY - mDecorOffset + height > parentHeight) {
            below = false;
        }
        pointY -= mDecorOffset;

        float left = Math.max(mMargin, Math.min(pointX - width / 2f, parentWidth - width - mMargin));
        setX(left);
        setY(below ? pointY : pointY - height);
        mArrowUp = below;
        mArrowX = Math.max(mCorner + mArrow, Math.min(pointX - left, width - mCorner - mArrow));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mBody.set(0, mArrow, getWidth(), getHeight() - mArrow);
        canvas.drawRoundRect(mBody, mCorner, mCorner, mPaint);
        if (mArrowVisible) {
            float edge = mArrowUp ? mBody.top : mBody.bottom;
            float tip = mArrowUp ? 0 : getHeight();
            mPath.reset();
            mPath.moveTo(mArrowX - mArrow, edge);
            mPath.lineTo(mArrowX, tip);
            mPath.lineTo(mArrowX + mArrow, edge);
            mPath.close();
            canvas.drawPath(mPath, mPaint);
        }
        super.onDraw(canvas);
    }
}
