/*
 * Immutable value for one user profile: its handle, user id and serial number, plus a description
 * string built once. Two profiles are equal when both user id and serial number match. The hash
 * comes from the description, which also includes the handle's text.
 */
package com.garrobex.productivityedge.content;

import android.os.UserHandle;

public class Profile {

    public static final long INVALID_PROFILE = -1L;

    public final UserHandle userHandle;

    public final int userId;

    public final long userSerialNumber;

    public final String description;

    private final int hash;

    public Profile(final UserHandle userHandle,
            final int userId,
            final long userSerialNumber) {
        this.userHandle = userHandle;
        this.userId = userId;
        this.userSerialNumber = userSerialNumber;

        // For example, id 10 and serial 3 give a description starting
        // "Profile{id:10,serialNumber:3,handle:"; a null handle throws here.
        description = String.format("Profile{id:%d,serialNumber:%d,handle:%s}",
                this.userId, this.userSerialNumber, this.userHandle.toString());

        hash = description.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        boolean returnValue = false;

        if (other instanceof Profile) {
            final Profile otherProfile = (Profile)other;

            if (otherProfile.userId == userId && otherProfile.userSerialNumber == userSerialNumber) {
                returnValue = true;
            } else {
                returnValue = false;
            }
        }
        return returnValue;
    }

    @Override
    public int hashCode() {
        return hash;
    }
}
