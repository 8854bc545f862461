package com.garrobex.concierge.internal;

/**
 * Parsed version.
 * It only captures major, minor, patch and build levels.
 * Version string values must match REGEX ^(\d+)(\.\d+){0,3}(-.*)?$
 */
public final class Version {

    private int mMajor;
    private int mMinor;
    private int mPatch;
    private int mBuild;

    /**
     * Creates a new version from a string with format "major[.minor[.patch[.build]]][-suffix]"
     */
    public static Version parseVersion(String versionStr) throws IllegalArgumentException {
        if (versionStr == null) {
            throw new IllegalArgumentException("Argument 'versionStr' cannot be null");
        }

        // Everything from the first hyphen on is dropped, so "1.2.3-beta" and "1.2.3" parse the
        // same; "-x" leaves an empty string, which fails the check below.
        int i = versionStr.indexOf('-');
        if (i > -1) {
            versionStr = versionStr.substring(0, i); // Now without the suffix
        }

        // String.matches must match the whole string, so "1.2.3.4.5" and "1..2" are rejected; a
        // part too large for an int still throws NumberFormatException from parseInt, which is
        // also an IllegalArgumentException.
        if (!versionStr.matches("(\\d+)(\\.\\d+){0,3}")) {
            throw new IllegalArgumentException("Malformed 'versionStr' argument: " + versionStr);
        }

        final String [] toks = versionStr.split("\\.");

        Version v = new Version();

        // Cases fall through from the highest level present downward: "4.5.6" has three tokens, so
        // patch becomes 6, then minor becomes 5, then break.
        switch (toks.length) {
        case 4: v.mBuild = Integer.parseInt(toks[3]); //$FALL-THROUGH$
        case 3: v.mPatch = Integer.parseInt(toks[2]); //$FALL-THROUGH$
        case 2: v.mMinor = Integer.parseInt(toks[1]); break;
        case 1: break; // Nothing to do.
        default:
            throw new IllegalArgumentException("Malformed 'versionStr' arg: " + versionStr);
        }

        // Major is always token 0, so it is set after the switch for every token count.
        v.mMajor = Integer.parseInt(toks[0]);

        return v;
    }

    // Avoid instances of this class by any other means
    private Version() {

    }

    /**
     * Compares this Version against another one
     *
     * @param other the Version to compare with
     *
     * @throws IllegalArgumentException if 'other' is null.
     */
    public boolean isGreaterThan(Version other) throws IllegalArgumentException {
        if (other == null) {
            throw new IllegalArgumentException("Argument 'other' cannot be null");
        }

        boolean rc = true;

        // The first level that differs decides, compared as numbers: 1.10 against 1.9 compares
        // minors 10 > 9 and gives true. Two equal versions give false.
        if (mMajor != other.mMajor) {
            rc = mMajor > other.mMajor;
        }
        else {
            if (mMinor != other.mMinor) {
                rc = mMinor > other.mMinor;
            }
            else {
                if (mPatch != other.mPatch) {
                    rc = mPatch > other.mPatch;
                }
                else {
                    rc = mBuild > other.mBuild;
                }
            }
        }

        return rc;
    }


    public boolean isGreaterOrEqualTo(Version other) throws IllegalArgumentException {
        if (other == null) {
            throw new IllegalArgumentException("Argument 'other' cannot be null");
        }

        boolean rc = true;

        if (mMajor != other.mMajor) {
            rc = mMajor > other.mMajor;
        }
        else {
            if (mMinor != other.mMinor) {
                rc = mMinor > other.mMinor;
            }
            else {
                if (mPatch != other.mPatch) {
                    rc = mPatch > other.mPatch;
                }
                else {
                    // This is the only step that differs from isGreaterThan, so two equal versions
                    // give true here.
                    rc = mBuild >= other.mBuild;
                }
            }
        }

        return rc;
    }

    @Override
    public String toString() {
        return mMajor + "." + mMinor + "." + mPatch + "." + mBuild;
    }

    @Override
    public int hashCode() {
        // Hashes the same text that toString builds, so versions that are equal under equals get
        // the same hash.
        return (mMajor + "." + mMinor + "." + mPatch + "." + mBuild).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof Version)) return false;
        Version other = (Version) obj;
        return mMajor == other.mMajor && mMinor == other.mMinor && mPatch == other.mPatch && mBuild == other.mBuild;
    }
}
