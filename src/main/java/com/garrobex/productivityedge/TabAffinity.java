package com.garrobex.productivityedge;

/**
 * An enum for which side the tab is associated with; this is saved as an integer, so you can
 * get the int value with {@link TabAffinity#intValue()}.
 */
public enum TabAffinity {
    /**
     * These ints are what Preferences stores, so changing them would remap sides that have already
     * been saved.
     */
    Left(0),
    Right(1);

    public static final TabAffinity DEFAULT = Right;

    private int intValue;

    TabAffinity(int value) {
        intValue = value;
    }

    public int intValue() {
        return intValue;
    }

    /**
     * Looks up the {@link TabAffinity} that matches the integer value.  This defaults to the
     * {@link #DEFAULT} value if it can't find anything.
     *
     * @param value which value to look up.
     * @return the {@link TabAffinity} that belongs to the int value.
     */
    public static TabAffinity fromInteger(int value) {
        // Any other value, such as 2 or -1, yields Right.
        TabAffinity returnValue = DEFAULT;
        switch (value) {
            case 0:
                returnValue = Left;
                break;
            case 1:
                returnValue = Right;
                break;
            default:
                break;
        }

        return returnValue;
    }
}
