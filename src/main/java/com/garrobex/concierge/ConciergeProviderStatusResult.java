package com.garrobex.concierge;

public final class ConciergeProviderStatusResult {
    /**
     * True means locked. The value is set at construction; nothing in this class changes it
     * afterwards.
     */
    protected boolean mLocked;

    /**
    * Constructor of the providers status. The Boolean must represent whether the providers
    * are locked ({@code true}) or unlocked ({@code false}).
    * @param bool whether the providers are locked
    */
    public ConciergeProviderStatusResult(boolean bool) {
        mLocked = bool;
    }

    /**
     * Whether providers are locked or not.
     *
     * @return {@code true} if the providers are locked,
     *      {@code false} if the providers are unlocked.
     */
    public boolean isLocked() {
        return mLocked;
    }
}
