package com.garrobex.account.registry;

import android.graphics.drawable.Drawable;

/**
 * An icon decor element, loaded from the resources of the package that registered it.
 */
public class IconData {

    private final Drawable mDrawable;

    public IconData(Drawable drawable) {
        mDrawable = drawable;
    }

    public Drawable drawable() {
        return mDrawable;
    }
}
