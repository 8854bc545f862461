package com.garrobex.widget.uihints;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.OvershootInterpolator;

/**
 * The HighlightItem class is a base class for all highlighters. This class extends View and
 * draws a circular or rectangular shape that clears what lies beneath it.
 */
class HighlightItem extends View {
    private Rect mLayoutRect = null;
    private Overlay.HighlightShape mHLShape;
    DisplayMetrics mDisplayMetrics = null;
    private float mHoleScaleProgression = 0.0f;

    private Point mPosition;
    private ShapeDrawable mDrawable;
    
    HighlightItem(Context ctx) {
        super(ctx);
    }

    /**
     * rect is split into a size at the origin plus a position. For example, rect (10,20,50,80)
     * gives layout rect (0,0,40,60) and position (10,20).
     */
    HighlightItem(Context ctx, Rect rect, Overlay.HighlightShape shape, DisplayMetrics displayMetrics){
        this(ctx);
        mDisplayMetrics = displayMetrics;
        mHLShape = shape;
        mLayoutRect = new Rect(0, 0, rect.width(), rect.height());
        mPosition = new Point(rect.left, rect.top);

        if(shape == Overlay.HighlightShape.CIRCLE) {
            mDrawable = new ShapeDrawable(new OvalShape());
        } else if(shape == Overlay.HighlightShape.RECTANGLE) {
            mDrawable = new ShapeDrawable(new RectShape());
        } else {
            // Any shape other than CIRCLE or RECTANGLE is rejected.
            throw new UnsupportedOperationException("This shape is not supported");
        }

        mDrawable.setBounds(mLayoutRect);
        Paint paint = mDrawable.getPaint();
        paint.setAntiAlias(true);
        paint.setColor(0xc0ffffff);
        // With CLEAR the color has no effect on the result: the covered pixels become transparent,
        // punching a hole in what is beneath.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        setX(rect.left);
        setY(rect.top);
    }

    @SuppressWarnings("SameParameterValue")
    HighlightItem(Context ctx, Point center, int radius, Overlay.HighlightShape shape, DisplayMetrics displayMetrics) {
        // Converts a center and radius to a bounding square. For example, center (100,100) with
        // radius 30 gives (70,70,130,130).
        this(ctx, new Rect(center.x - radius, center.y - radius, center.x + radius, center.y + radius), shape, displayMetrics);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measured size is always the layout rect size, whatever the specs allow.
        setMeasuredDimension(mLayoutRect.width(), mLayoutRect.height());  // Highlighter is not a container for other views.
    }

    protected final void updateLayoutRect(int left, int top, int right, int bottom) {
        mLayoutRect.set(left, top, right, bottom);
        mDrawable.setBounds(mLayoutRect);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // After a changed layout, the drawable bounds follow the new layout rect.
            updateLayoutRect(0, 0, right - left, bottom - top);
        }
    }

    /**
     * Keeps mPosition in step with the view translation, because isScreenCoordsWithinBounds relies
     * on mPosition.
     */
    protected final void updatePosition(int x, int y) {
        mPosition.set(x, y);
        setX(x);
        setY(y);
    }

    /**
     * Starts entering animation for this highlighter
     * @param delay amount of time in ms to wait before animation starts
     */
    public void startAnimation(int delay) {
        ValueAnimator va = ValueAnimator.ofFloat(0.0f, 1.0f);
        va.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
        // The overshoot makes the progress briefly exceed 1.0 before it settles.
        va.setInterpolator(new OvershootInterpolator());
        va.setStartDelay(delay);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mHoleScaleProgression = (float) animation.getAnimatedValue();
                // The parent is invalidated so it redraws with the new progress. This requires the
                // item to be attached to a View parent while the animation runs.
                View parent = (View) getParent();
                parent.invalidate();
            }
        });
        va.start();
    }

    public float getAnimationProgress() {
        return mHoleScaleProgression;
    }

    public void update(){
        //nothing to do
    }

    /**
     * The method returns the rectangle of the visible area of an unobscured, untransformed HighlightItem.
     * In general, any item is drawn on the canvas at its (x, y) position.
     * We assume that draw(Canvas) draws the item around its own (0,0) position. In order to get border
     * values of any item regardless of its position, we use getLayoutRect() of item and add its current
     * (x,y) position to them.
     *
     * @return Rect containing position-less rectangle of this HighlightItem
     */
    public Rect getLayoutRect(){
        return mLayoutRect;
    }

    /**
     * Returns the shape, which the builder intends to draw around the target object
     *
     * @return {@link Overlay.HighlightShape} which defines the shape of HighlightItem
     */
    public Overlay.HighlightShape getShape() {
        return mHLShape;
    }

    public final Point getPosition(){
        return mPosition;
    }

    /**
     * Draws the shape of this HighlightItem on canvas.
     *
     * @param canvas the canvas to draw on
     */
    @Override
    public void draw(@NonNull Canvas canvas) {
        mDrawable.draw(canvas);
    }

    /**
     * Test whether the HighlightItem overlaps the screen position around the x and y parameters
     *
     * @param x The x coordinate in screen pixels around which the test will be performed
     * @param y The y coordinate in screen pixels around which the test will be performed
     * @return true if HighlightItem overlaps the x and y location, false otherwise
     */
    boolean isScreenCoordsWithinBounds(int x, int y){
        // Converts to item-local coordinates. For example, position (10,20) and point (15,30) give
        // (5,10), inside (0,0,40,60). Right and bottom edges are excluded.
        x -= mPosition.x;
        y -= mPosition.y;
        return mLayoutRect.contains(x, y);
    }
}
