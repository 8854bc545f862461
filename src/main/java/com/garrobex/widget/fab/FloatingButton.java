package com.garrobex.widget.fab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * A round floating button that draws its icon centred and allows the icon's alpha to be adjusted.
 */
public class FloatingButton extends AbstractFloatingButton
{
    /**
     * This value is kept for the getter; the alpha actually applied lives on the icon paint.
     */
    private float mIconAlpha = 1f;

    /**
     * Constructor for the FloatingButton from code.
     * @param ctx the context that will host this view.
     */
    public FloatingButton(final Context ctx)
    {
        this(ctx, null, 0, 0);
    }

    /**
     * Constructor for the FloatingButton that is typically invoked from the layout engine.
     * @param ctx the context that will host this view (quite likely the calling activity)
     * @param attrs reveals a set of attributes that are important to the new button
     */
    public FloatingButton(final Context ctx, final AttributeSet attrs)
    {
        this(ctx, attrs, 0, 0);
    }

    /**
     * Constructor for the FloatingButton that is typically invoked from the layout engine.
     * @param ctx the context that will host this view (quite likely the calling activity)
     * @param attrs reveals a set of attributes that are important to the new button.
     * @param defStyle provides some style selection attributes for the new fab.
     */
    public FloatingButton(final Context ctx, final AttributeSet attrs, final int defStyle)
    {
        this(ctx, attrs, defStyle, 0);
    }

    /**
     * Constructor for the FloatingButton that is typically invoked from the layout engine.
     * @param ctx the context that will host this view (quite likely the calling activity).
     * @param attrs reveals a set of attributes that are important to the new button.
     * @param defStyle provides some style selection attributes for the new fab.
     * @param defStyleRes provides some style selection attributes for the new fab.
     */
    public FloatingButton(final Context ctx, final AttributeSet attrs, final int defStyle, final int defStyleRes)
    {
        super(ctx, attrs, defStyle, defStyleRes);

        // The same centred circle as FloatingActionButton's, but the radius comes only from the
        // size and never shrinks.
        setOutlineProvider(new CircleOutline());
        setClipToOutline(true);
    }

    /**
     * Provides an implementation of a ViewOutline.
     */
    private class CircleOutline extends ViewOutlineProvider
    {
        @Override
        public void getOutline(final View view, final Outline outline)
        {
            final float radius;

            radius = FloatingButton.this.getButtonRadius();

            // The insets centre the circle and are clamped at 0 when the view is smaller than it.
            final int inset = Math.max(0, (int) ((view.getWidth() - (2f * radius)) * 0.5f));
            final int inset2 = Math.max(0, (int) ((view.getHeight() - (2f * radius)) * 0.5f));

            // centre the round outline within the view
            outline.setRoundRect(inset, inset2, (int) (inset + (radius * 2f)), (int) (inset2 + (radius * 2f)), radius);
        }
    }

    /**
     * There is no key-up hook; Enter still presses and clicks through the base onKey.
     */
    @Override
    protected void onKeyUpInternal()
    {

    }

    /**
     * Draws the button background and its centred icon.
     * @param canvas the canvas detailing the limit of this host view.
     */
    @Override
    public void onDraw(final Canvas canvas)
    {
        super.onDraw(canvas);
        final Bitmap icon = getIconBitmap();

        if (icon != null)
        {
            // no transformation required (simpler)
            canvas.drawBitmap(icon, (canvas.getWidth() * 0.5f) - (icon.getWidth() * 0.5f), (canvas.getHeight() * 0.5f) - (icon.getHeight() * 0.5f), getIconPaint());
        }
    }

    /**
     * Reveals how much opacity has been applied to the icon of the fab.
     * @return a value ranging from 0 (transparent) to 1 (opaque).
     */
    public float getIconAlpha()
    {
        return mIconAlpha;
    }

    /**
     * Adjusts the alpha of the fab's icon.
     * @param iconAlpha the new alpha value for the icon (a value from 0 (transparent) to 1 (opaque)).
     */
    public void setIconAlpha(final float iconAlpha)
    {
        mIconAlpha = iconAlpha;
        // For example, 0.5 gives 127. The value is not clamped here.
        getIconPaint().setAlpha((int) (255f * mIconAlpha));
        invalidate();
    }
}
