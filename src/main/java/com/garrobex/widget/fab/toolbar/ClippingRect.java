/*
 * A RelativeLayout whose width and margins are animated through its layout params to reveal or
 * clip its content. getShowAnimatorSet and getHideAnimatorSet each pair an inflated margin
 * animator with an ObjectAnimator that drives the "widthInPx" property through setWidthInPx. Every
 * setter and margin getter casts getLayoutParams to RelativeLayout.LayoutParams, so the view must
 * already hold such params before any of them runs.
 */
package com.garrobex.widget.fab.toolbar;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.garrobex.widget.fab.R;

public class ClippingRect extends RelativeLayout {

    public ClippingRect(final Context context) {
        this(context, null);
    }

    public ClippingRect(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClippingRect(final Context context, final AttributeSet attrs, final int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public ClippingRect(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @SuppressWarnings("unused")
    public void setVerticalMarginInPx(int marginInPx) {
        LayoutParams params = (LayoutParams) getLayoutParams();
        params.topMargin = marginInPx;
        params.bottomMargin = marginInPx;
        // Writing the params back through setLayoutParams makes the view lay out again, so the new
        // margins take effect.
        setLayoutParams(params);
    }

    @SuppressWarnings("unused")
    public int getVerticalMarginInPx() {
        LayoutParams params = (LayoutParams) getLayoutParams();
        // Only bottomMargin is read because the setter always keeps top and bottom equal.
        return params.bottomMargin;
    }

    @SuppressWarnings("unused")
    public void setHorizontalMarginInPx(int marginInPx) {
        LayoutParams params = (LayoutParams) getLayoutParams();
        params.leftMargin = marginInPx;
        params.rightMargin = marginInPx;
        setLayoutParams(params);
    }

    @SuppressWarnings("unused")
    public int getHorizontalMarginInPx() {
        LayoutParams params = (LayoutParams) getLayoutParams();
        // rightMargin stands for both sides because the setter writes left and right together.
        return params.rightMargin;
    }

    // Driven by ObjectAnimator through the "widthInPx" property.
    @SuppressWarnings("unused")
    public void setWidthInPx(int widthInPx) {
        LayoutParams params = (LayoutParams) getLayoutParams();
        params.width = widthInPx;
        setLayoutParams(params);
    }

    @SuppressWarnings("unused")
    public int getWidthInPx() {
        // This reports the measured width rather than params.width, so an animator given one end
        // value starts from the real laid-out size even when params.width is MATCH_PARENT or
        // WRAP_CONTENT.
        return getMeasuredWidth();
    }

    AnimatorSet getShowAnimatorSet(int destinationRectWidthPx) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setTarget(this);
        AnimatorSet expandedMargins = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.clipping_rect_expand);
        expandedMargins.setTarget(this);
        ObjectAnimator expand = ObjectAnimator.ofInt(this, "widthInPx", destinationRectWidthPx);
        expand.setPropertyName("widthInPx");
        expand.setDuration(200);
        animatorSet.play(expandedMargins).with(expand);
        return animatorSet;
    }

    int getHiddenWidth() {
        // This needs at least one measured child; the collapsed width is that child plus its side
        // margins, so a 56 px child with 8 px margins gives 72 px.
        View child = getChildAt(0);
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        return child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
    }

    AnimatorSet getHideAnimatorSet() {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setTarget(this);
        AnimatorSet hiddenMargins = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(),R.animator.clipping_rect_contract);
        hiddenMargins.setTarget(this);
        ObjectAnimator contract = ObjectAnimator.ofInt(this, "widthInPx", getHiddenWidth());
        contract.setPropertyName("widthInPx");
        contract.setDuration(200);
        // Unlike the expand, the width contraction waits 150 ms after the margin animation starts.
        contract.setStartDelay(150);
        animatorSet.play(hiddenMargins).with(contract);
        return animatorSet;
    }
}
