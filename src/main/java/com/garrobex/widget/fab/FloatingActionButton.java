package com.garrobex.widget.fab;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * A round floating action button with an icon, which can animate into a closed state
 * showing a close icon.
 */
public class FloatingActionButton extends AbstractFloatingButton
{
    /**
     * Interface used for communicating the key up events to the parent view.
     */
    interface InternalKeyPressHandler
    {
        void informKeyUp(View view);
    }

    /**
     * Interface used for communicating a button being pressed to the parent view.
     */
    interface InternalClickHandler
    {
        void informButtonClicked(View view);
    }

    private Paint mCloseIconPaint;
    private int mClosedColor;
    private Bitmap mCloseIcon;
    private Matrix mIconRenderMatrix;
    /**
     * Ranges from 0 (open) to 1 (fully closed). It drives the icon fade and rotation, the mixed
     * colours and the outline radius.
     */
    private float mClosedState = 0;

    private InternalClickHandler mInternalClick;
    private InternalKeyPressHandler mInternalKey;

    /**
     * Provides an implementation of a ViewOutline
     */
    private class CircleOutline extends ViewOutlineProvider
    {

        @Override
        public void getOutline(final View view, final Outline outline)
        {
            final float radius;

            final float normalSize = FloatingActionButton.this.getButtonRadius();
            final float smallSize = getResources().getDimensionPixelSize(R.dimen.fab_small_button_diameter) * 0.5f;

            // This is a linear step from the normal radius to the small one. For example, normal
            // 28, small 20 and state 0.5 give 24.
            radius = normalSize - ((normalSize - smallSize) * mClosedState);

            // The insets centre the circle in the view. They are clamped at 0 when the view is
            // smaller than the circle.
            final int inset = Math.max(0, (int) ((view.getWidth() - (2f * radius)) * 0.5f));
            final int inset2 = Math.max(0, (int) ((view.getHeight() - (2f * radius)) * 0.5f));

            // centre the round outline within the view
            outline.setRoundRect(inset, inset2, (int) (inset + (radius * 2f)), (int) (inset2 + (radius * 2f)), radius);
        }
    }

    /**
     * Constructor for the FloatingActionButton from code.
     * @param ctx the context that will host this view.
     */
    public FloatingActionButton(final Context ctx)
    {
        this(ctx, null, 0, 0);
    }

    /**
     * Constructor for the FloatingActionButton that is typically invoked from the layout engine.
     * @param ctx the context that will host this view (quite likely the calling activity)
     * @param attrs reveals a set of attributes that are important to the new button.
     */
    public FloatingActionButton(final Context ctx, final AttributeSet attrs)
    {
        this(ctx, attrs, 0, 0);
    }

    /**
     * Constructor for the FloatingActionButton that is typically invoked from the layout engine.
     * @param ctx the context that will host this view (quite likely the calling activity)
     * @param attrs reveals a set of attributes that are important to the new button
     * @param defStyle provides some style selection attributes for the new fab.
     */
    public FloatingActionButton(final Context ctx, final AttributeSet attrs, final int defStyle)
    {
        this(ctx, attrs, defStyle, 0);
    }

    /**
     * Constructor for the FloatingActionButton that is typically invoked from the layout engine.
     * @param ctx the context that will host this view (quite likely the calling activity)
     * @param attrs reveals a set of attributes that are important to the new button
     * @param defStyle provides some style selection attributes for the new fab.
     * @param defStyleRes provides some style selection attributes for the new fab.
     */
    public FloatingActionButton(final Context ctx, final AttributeSet attrs, final int defStyle, final int defStyleRes)
    {
        super(ctx, attrs, defStyle, defStyleRes);
        // The closed-state colour is the target that setCloseState mixes towards.
        mClosedColor = getResources().getColor(R.color.fab_closed_state_color);

        int color1 = getResources().getColor(R.color.fab_default_color);
        int highlight = getResources().getColor(R.color.fab_default_highlight);
        int color2 = getResources().getColor(R.color.fab_default_icon_color);
        int icon = 0;
        int sizeInt = 0;

        TypedArray typedArray = null;

        if (attrs != null)
        {
            typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.FloatingActionButton, defStyle, defStyleRes);
            // android:focusable is read straight from the attribute set and defaults to true.
            boolean focusable = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "focusable", true);

            setFocusable(focusable);
        }
        else
        {
            setFocusable(true);
        }

        if (typedArray != null)
        {
            color1 = typedArray.getColor(R.styleable.FloatingActionButton_fabColor, color1);
            icon = typedArray.getResourceId(R.styleable.FloatingActionButton_fabIcon, icon);
            highlight = typedArray.getColor(R.styleable.FloatingActionButton_fabHighlightColor, highlight);
            color2 = typedArray.getColor(R.styleable.FloatingActionButton_fabIconColor, color2);
            // A value of 1 selects SMALL; any other value selects LARGE.
            sizeInt = typedArray.getInt(R.styleable.FloatingActionButton_bbFabSize, sizeInt);

            typedArray.recycle();
        }

        switch (sizeInt)
        {
            case 1:
                setSize(AbstractFloatingButton.Size.SMALL);
                break;

            default:
            case 0:
                setSize(AbstractFloatingButton.Size.LARGE);
                break;
        }

        // When no fabIcon attribute is given, icon is 0 and setIcon falls back to the default icon
        // if decoding returns null.
        setColor(color1);
        setIcon(icon);
        setHighlightColor(highlight);
        setIconColor(color2);

        setOutlineProvider(new CircleOutline());
        // Drawing is clipped to the circle that CircleOutline reports.
        setClipToOutline(true);
    }

    /**
     * Handles clicking; this is done in an internal handler to allow hosted views to deal with changes.
     *
     * @return false if the click went to the internal handler, otherwise the result of the normal click handling.
     */
    @Override
    public boolean performClick()
    {
        // When a handler is set, the click goes only to it and the normal click listener is not
        // called here. internalSignalClicked runs the normal path later.
        if (mInternalClick != null )
        {
            mInternalClick.informButtonClicked(this);
            return false;
        }
        else
        {
            // send up the event the normal way
            return super.performClick();
        }
    }

    /**
     * Calls the super of the perform click to ensure it gets to the parent class.
     */
    void internalSignalClicked()
    {
        // This bypasses the override above, so the internal handler is not called again.
        super.performClick();
    }

    /**
     * Assigns an internal key press handler to this fab.
     * @param handler the handler that will interpret key press events from this fab.
     */
    void setInternalKey(final InternalKeyPressHandler handler)
    {
        mInternalKey = handler;
    }

    /**
     * Sets the internal click handler for this button.
     * @param handler the handler implementation that will interpret clicks.
     */
    void setInternalClickHandler(final InternalClickHandler handler)
    {
        mInternalClick = handler;
    }

    /**
     * Loads the close icon and the paint and matrix used to draw the closed state.
     */
    private void createClosedStateResources()
    {
        // try to load icon
        final Bitmap into = BitmapFactory.decodeResource(getResources(), R.drawable.ic_close_grey600_18dp);

        if (into != null)
        {
            if (into.hasAlpha())
            {
                // If decoding fails or the bitmap has no alpha, mCloseIcon stays null and this
                // method runs again on the next setCloseState.
                mCloseIcon = into.extractAlpha();
            }
            else
            {
                Log.e(FloatingActionButton.class.getSimpleName(), "The closed state icon does not have an alpha channel");
            }

            into.recycle();
        }

        mCloseIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCloseIconPaint.setColor(getResources().getColor(R.color.fab_closed_state_icon_color));

        // allows for image manipulation
        mIconRenderMatrix = new Matrix();
    }

    /**
     * Calls the internal key up notification when the fab has been released.
     */
    @Override
    protected void onKeyUpInternal()
    {
        // only pass the signal up the parent chain if
        // there is a handler to use.

        if (mInternalKey != null)
        {
            mInternalKey.informKeyUp(this);
        }
    }

    /**
     * Draws the fab icon and also manages the animation of the close
     * icon when in the closed state.
     * @param canvas the canvas used to draw the new fab.
     */
    @Override
    public void onDraw(final Canvas canvas)
    {
        super.onDraw(canvas);
        final Bitmap icon = getIconBitmap();

        if (icon != null)
        {
            final Paint iconPaint = getIconPaint();
            // The icon fades as the close state rises; for example, 0.25 gives an alpha of 191.
            iconPaint.setAlpha((int) (255f * (1f - mClosedState)));

            if (mClosedState > 0)
            {
                // The icon rotates about its own centre and is then moved to the canvas centre. A
                // state of 1 gives 135 degrees.
                mIconRenderMatrix.setRotate(135f * mClosedState, icon.getWidth() * 0.5f, icon.getHeight() * 0.5f);

                mIconRenderMatrix.postTranslate((canvas.getWidth() * 0.5f) - (icon.getWidth() * 0.5f), (canvas.getHeight() * 0.5f) - (icon.getHeight() * 0.5f));

                canvas.drawBitmap(icon, mIconRenderMatrix, iconPaint);
            }
            else
            {
                // no transformation required (simpler)
                canvas.drawBitmap(icon, (canvas.getWidth() * 0.5f) - (icon.getWidth() * 0.5f), (canvas.getHeight() * 0.5f) - (icon.getHeight() * 0.5f), iconPaint);
            }
        }

        // draw the close icon!
        if (mClosedState > 0)
        {
            // draw it spinning the other way!
            mCloseIconPaint.setAlpha((int) (255f * mClosedState));
            // The close icon starts at -135 degrees and reaches 0 at state 1. For example, 0.5
            // gives -67.5 degrees.
            mIconRenderMatrix.setRotate(-135f + (135f * mClosedState), mCloseIcon.getWidth() * 0.5f, mCloseIcon.getHeight() * 0.5f);
            mIconRenderMatrix.postTranslate((canvas.getWidth() * 0.5f) - (mCloseIcon.getWidth() * 0.5f), (canvas.getHeight() * 0.5f) - (mCloseIcon.getHeight() * 0.5f));
            canvas.drawBitmap(mCloseIcon, mIconRenderMatrix, mCloseIconPaint);
        }
    }

    /**
     * Interpolates two colours by a factor.
     * @param color1 the first colour to interpolate.
     * @param color2 the second colour to interpolate.
     * @param factor a number greater than 0 and less than 1 that represent a 'weighting' between the two colours.
     * @return the colour that represents the factor in a given colour range.
     */
    private int mixColors(final int color1, final int color2, final float factor)
    {
        // factor weights color1. For example, factor 0.25 with reds 200 and 100 gives 125. Alpha
        // always comes from color2.
        final int colorR = (int)((Color.red(color1) * factor) + (Color.red(color2) * (1f - factor)));
        final int colorG = (int)((Color.green(color1) * factor) + (Color.green(color2) * (1f - factor)));
        final int colorB = (int)((Color.blue(color1) * factor) + (Color.blue(color2) * (1f - factor)));

        return Color.argb(Color.alpha(color2), colorR, colorG, colorB);
    }

    /**
     * Assigns a close state to the button.
     * @param closeState a value ranging from 0 (uncommitted) to 1 (fully committed).
     */
    void setCloseState(final float closeState)
    {
        // The value is not clamped here.
        mClosedState = closeState;

        // enables the buttons cancel animation
        if (mCloseIcon == null)
        {
            createClosedStateResources();
        }

        // This mixes from the stored base colours, so repeated calls do not compound earlier
        // mixes.
        int mixColor = mixColors(mClosedColor, getColor(), mClosedState);
        setColorInternal(mixColor);

        mixColor = mixColors(mClosedColor, getHighlightColor(), mClosedState);
        setHighlightInternal(mixColor);

        invalidate();

        // The outline radius depends on mClosedState, so it must be recomputed.
        invalidateOutline();
    }

    /**
     * Lays out the FAB so that the current rendering position is assumed within the host view.
     * @param rect the physical bounding rectangle to assign to this FAB.
     */
    void layout(final Rect rect)
    {
        // A convenience overload of View.layout that takes a Rect.
        layout(rect.left, rect.top, rect.right, rect.bottom);
    }

}
