package com.garrobex.hybridagentclient;

import android.support.annotation.Keep;

/**
 * Enum to indicate the state of cross profile communication, i.e. whether
 * cross profile communication is enabled for this profile.
 */
@Keep
public enum CrossProfileState {
    /**
     * State is unknown; no cross profile communication is allowed.
     */
    UNKNOWN( 0),
    /**
     * Cross profile communication is enabled and allowed.
     */
    ENABLED( 1),
    /**
     * Cross profile communication is disabled and not allowed.
     */
    DISABLED( 2),
    /**
     * Cross profile communication may be disabled, but should be rechecked
     * later.
     */
    DISABLED_RECHECK( 3);

    /**
     * A fixed code is stored per constant so the numbers stay the same if the constants are
     * reordered. Keep each code unique.
     */
    private final int mValue;

    private CrossProfileState(int value) {
        mValue = value;
    }

    /**
     * Returns the explicit code (0 to 3), not ordinal().
     */
    public int getValue() {
        return mValue;
    }
}
