package com.garrobex.widget.fab;

import android.animation.AnimatorInflater;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * This class implements generic functionality for any FAB-like button.
 */
public abstract class AbstractFloatingButton extends View
    implements View.OnKeyListener
{
    /**
     * Layer 0 is the GradientDrawable that holds the button colour, and setColorInternal casts to
     * that type. The ripple colour is the highlight.
     */
    private RippleDrawable mDrawable;
    private int mHighlight;
    private int mColor;
    private int mIconRes;
    private int mIconColor;
    /**
     * Holds an alpha-only mask, so the colour drawn comes entirely from mIconPaint.
     */
    private Bitmap mIcon;
    private float mIconSide;
    private Paint mIconPaint;
    /**
     * Half of the diameter dimension, in pixels. It is set by setSize and read by onMeasure and by
     * the outline providers of the subclasses.
     */
    private float radius;

    /**
     * Enumeration of possible sizes for the new floating action buttons.
     */
    public enum Size
    {
        LARGE,
        SMALL
    }

    /**
     * Constructor usually called from the constructors of derived classes.
     *
     * @param ctx the context this view currently resides in.
     * @param attrs set of attributes for this view.
     * @param defStyleAttr The default style to apply to this view.
     * @param defStyveRes a resource identifier of a style resource that supplies default values for this view.
     */
    public AbstractFloatingButton(final Context ctx, final AttributeSet attrs, final int defStyleAttr, final int defStyveRes)
    {
        super(ctx, attrs, defStyleAttr, defStyveRes);
        // mIconSide is used only by setIcon, to report icons whose side differs from this value.
        mIconSide = getResources().getDimensionPixelSize(R.dimen.fab_icon_side);

        // set size before since it affects next methods calls
        setSize(Size.LARGE);

        // This must run before mDrawable is dereferenced below, and before the subclass
        // constructors call setColor and setHighlightColor.
        createDrawable();

        mIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // The callback lets the ripple animation invalidate this view; verifyDrawable accepts
        // mDrawable to match.
        mDrawable.setCallback(this);
        mDrawable.setState(getDrawableState());

        setStateListAnimator(AnimatorInflater.loadStateListAnimator(ctx,R.animator.anim));

        // ensure the FAB is set to clickable in its own right
        setClickable(true);

        // The view is its own key listener, so Enter presses go through onKey.
        setOnKeyListener(this);
    }

    /**
     * Sets the colour of the fab.
     *
     * @param color the new colour to assign to the fab, expressed in argb space.
     */
    public void setColor(final int color)
    {
        // The base colour is stored apart from the applied one, so a subclass can mix towards
        // another colour without losing it.
        mColor = color;
        setColorInternal(mColor);
    }

    /**
     * Gets the current colour of the fab.
     *
     * @return the current colour of the fab, expressed in argb space.
     */
    public int getColor()
    {
        return mColor;
    }

    /**
     * Sets the colour of the radiating highlight on the fab when it is pressed.
     *
     * @param color the colour of the highlight, expressed in argb space.
     */
    public void setHighlightColor(final int color)
    {
        mHighlight = color;
        setHighlightInternal(mHighlight);
    }

    /**
     * Ascertains the currently selected highlight colour for the fab.
     *
     * @return the current colour of the highlight, expressed in argb space.
     */
    public int getHighlightColor()
    {
        return mHighlight;
    }

    /**
     * Allows the colour of the icon to be assigned.
     *
     * @param color the colour of the icon, expressed in argb space.
     */
    public void setIconColor(final int color)
    {
        // Because mIcon is an alpha mask, changing the paint colour recolours the icon without
        // reloading it.
        mIconPaint.setColor(color);
        invalidate();
        mIconColor = color;
    }

    /**
     * Returns the icon colour for the fab.
     *
     * @return the colour of the fab icon, expressed in argb space.
     */
    public int getIconColor()
    {
        return mIconColor;
    }

    /**
     * Sets the supplied resource as the icon for the fab, using the view's own resources.
     *
     * @param res the id of the resource that *hopefully* represents an icon of type bitmap.
     */
    public void setIcon(final int res)
    {
        setIcon(null, res);
    }

    /**
     * Sets the supplied resource from the given set of resources as a fab icon.
     *
     * @param resources the set of resources that we can pull an icon from.
     * @param res that identifier of the resource that *hopefully* represents an icon of type
     *            bitmap.
     */
    public void setIcon(final Resources resources, final int res)
    {
        // The previous bitmap is freed first. If the new load fails, mIcon stays null rather than
        // pointing at a recycled bitmap.
        if (mIcon != null)
        {
            mIcon.recycle();
            mIcon = null;
            mIconRes = 0;
        }

        Resources resourcesToUse = resources;
        if (resourcesToUse == null)
        {
            resourcesToUse = getResources();
        }

        // try to load icon
        final Bitmap into = BitmapFactory.decodeResource(resourcesToUse, res);

        if (into != null)
        {
            // Only bitmaps with an alpha channel are kept. Opaque ones are logged and leave mIcon
            // null, so nothing is drawn.
            if (into.hasAlpha())
            {
                mIcon = into.extractAlpha();
            }
            else
            {
                Log.e(FloatingActionButton.class.getSimpleName(), "The provided icon does not have an alpha channel");
            }

            // The decoded source can be freed because extractAlpha produced a separate bitmap.
            into.recycle();
        }
        else
        {
            // otherwise use the standard grey.

            mIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_add_grey600_24dp).extractAlpha();
        }

        // if the icon is not the right size, then report it.

        if ((mIcon != null) && ((mIcon.getWidth() != mIconSide) || (mIcon.getHeight() != mIconSide)))
        {
            Log.d(FloatingActionButton.class.getSimpleName(), "The provided icon size is not correct. Each side should be: " + mIconSide + " pixels on this device.");
            Log.d(FloatingActionButton.class.getSimpleName(), "Provided icon size: " + mIcon.getWidth() + "x" + mIcon.getHeight());
        }

        // mIconRes records the requested id even when the fallback icon or no icon is in use.
        mIconRes = res;
        invalidate();
    }

    /**
     * Retrieves the resource ID of the attached fab icon.
     * @return a resource id of the icon attached to this fab.
     */
    public int getIcon()
    {
        return mIconRes;
    }

    /**
     * Sets the size of the fab.
     *
     * @param size a {@link Size} constant describing how big the new fab should be.
     */
    public void setSize(final Size size)
    {
        switch (size)
        {
            case SMALL:
                // The radius is half the diameter; for example, a 40 px diameter gives a radius of
                // 20.0f.
                radius = getResources().getDimensionPixelSize(R.dimen.fab_small_button_diameter) * 0.5f;
                break;

            // Any other value is treated as LARGE. A null size throws in the switch.
            default:
            case LARGE:
                radius = getResources().getDimensionPixelSize(R.dimen.fab_large_button_diameter) * 0.5f;
                break;
        }

        // somewhat expensive method since the whole view layout tree is started from scratch
        requestLayout();

        // re-calculate the new button shape
        invalidateOutline();
        // invalidateOutline makes the outline provider recompute the circle from the new radius.
        invalidate();
    }

    /**
     * Assigns a colour internally (not recommended to do this in client code).
     *
     * @param color the colour (expressed in argb space) to assign to this button.
     */
    protected void setColorInternal(final int color)
    {
        // This relies on layer 0 being the GradientDrawable built in createDrawable.
        final GradientDrawable gd = (GradientDrawable) mDrawable.getDrawable(0);
        gd.setColor(ColorStateList.valueOf(color));
        invalidate();
    }

    /**
     * Assigns a radial colour highlight (not recommended to do this in client code).
     *
     * @param color the colour (expressed in argb space) to assign to the highlight that radiates out when pressed.
     */
    protected void setHighlightInternal(final int color)
    {
        // This sets the ripple colour, not the fill colour.
        mDrawable.setColor(ColorStateList.valueOf(color));
        invalidate();
    }

    /**
     * Creates a new fab drawable.
     */
    private void createDrawable()
    {
        // The drawable is built only once, so a repeated call keeps the colours already set.
        if (mDrawable == null)
        {
            final GradientDrawable grad = new GradientDrawable();
            grad.setColor(ColorStateList.valueOf(getResources().getColor(R.color.fab_default_color)));

            mDrawable = new RippleDrawable(ColorStateList.valueOf(getResources().getColor(R.color.fab_default_highlight)), grad, null);
        }
    }

    /**
     * Lets the view know that the fab drawable belongs to it.
     *
     * @param who the drawable to check.
     * @return true if the drawable is displayed by this view.
     */
    @Override
    protected boolean verifyDrawable(final Drawable who)
    {
        // Without this, invalidations that mDrawable sends through its callback would not redraw
        // this view.
        return who == mDrawable || super.verifyDrawable(who);
    }

    /**
     * Called when the button's state changes.
     */
    @Override
    protected void drawableStateChanged()
    {
        // Keeps the ripple's pressed and focused look in step with the view state.
        mDrawable.setState(getDrawableState());
        super.drawableStateChanged();
    }

    /**
     * Measures the attached views and obtains a viable size for the fab.
     * @param widthMeasureSpec determines how to measure the fab in terms of width.
     * @param heightMeasureSpec determines how to measure the fab in terms of height.
     */
    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        // For example, a radius of 28.0f gives 56 px.
        final int desiredSize = (int) (radius * 2);
        int widthRes = desiredSize;
        int heightRes = desiredSize;

        switch (MeasureSpec.getMode(widthMeasureSpec))
        {
            case MeasureSpec.AT_MOST:
                // AT_MOST can shrink the view below the diameter, but it never grows it.
                widthRes = Math.min(desiredSize, MeasureSpec.getSize(widthMeasureSpec));
                break;

            case MeasureSpec.EXACTLY:
                // EXACTLY can make the view larger than the circle; the outline providers then
                // centre the circle inside it.
                widthRes = MeasureSpec.getSize(widthMeasureSpec);
                break;
            default:
            case MeasureSpec.UNSPECIFIED:
                widthRes = desiredSize;
                break;
        }

        switch (MeasureSpec.getMode(heightMeasureSpec))
        {
            case MeasureSpec.AT_MOST:
                heightRes = Math.min(desiredSize, MeasureSpec.getSize(heightMeasureSpec));
                break;

            case MeasureSpec.EXACTLY:
                heightRes = MeasureSpec.getSize(heightMeasureSpec);
                break;
            default:
            case MeasureSpec.UNSPECIFIED:
                heightRes = desiredSize;
                break;
        }

        setMeasuredDimension(widthRes, heightRes);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(@NonNull final MotionEvent e)
    {
        // Moves the ripple's origin to the touch point.
        mDrawable.setHotspot(e.getX(), e.getY());
        return super.onTouchEvent(e);
    }

    /**
     * Handles key up/down events. Only the enter key is handled: it presses
     * the button on key down and clicks it on key up.
     * @param v the view that generated the event
     * @param keyCode return code of the keypress
     * @param event the actual key event
     * @return true if the event was handled, false if it wasn't handled
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        // Other keys return false so default key handling continues. Every Enter action is
        // consumed.
        boolean handled = true;

        // Handle only the enter key
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_ENTER:
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    setPressed(true);
                }
                else if ((event.getAction() == KeyEvent.ACTION_UP))
                {
                    // The button is released before the click, and the subclass hook runs last.
                    setPressed(false);
                    performClick();
                    onKeyUpInternal();
                }
                break;
            default:
                handled = false;
        }
        return handled;
    }

    /**
     * Draws the fab on the screen.
     * @param canvas the canvas used to draw on screen.
     */
    @Override
    public void onDraw(final Canvas canvas)
    {
        // The bounds follow the canvas size on every draw, so the drawable fills the whole view.
        mDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        mDrawable.draw(canvas);
    }

    /**
     * Reveals the radius of the fab.
     * @return the radius of the fab.
     */
    protected float getButtonRadius()
    {
        return radius;
    }

    /**
     * Reveals the bitmap representation of the current fab icon.
     * @return the bitmap used for the fab.
     */
    protected Bitmap getIconBitmap()
    {
        return mIcon;
    }

    /**
     * Reveals the paint structure used by the fab.
     * @return the paint object used to paint the fab icon.
     */
    protected Paint getIconPaint()
    {
        return mIconPaint;
    }

    /**
     * Called when the fab has detected that a user has released an activation key.
     */
    protected abstract void onKeyUpInternal();
}
