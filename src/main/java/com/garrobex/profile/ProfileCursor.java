package com.garrobex.profile;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Bundle;

/**
 * A cursor that knows the profile its rows came from. It answers a {@link Cursor#respond(Bundle)}
 * request holding {@link ProfileManager#EXTRAS_PROFILE_ID} with that profile's serial number, which
 * {@link ProfileManager#getProfile(Context, Cursor)} reads.
 */
public class ProfileCursor extends CursorWrapper {
    private final ProfileValue mProfile;

    public ProfileCursor(Context context, Cursor cursor, ProfileValue profile) {
        super(cursor);
        mProfile = profile;
    }

    @Override
    public Bundle respond(Bundle extras) {
        if (extras != null && extras.containsKey(ProfileManager.EXTRAS_PROFILE_ID)) {
            Bundle response = new Bundle();
            response.putLong(ProfileManager.EXTRAS_PROFILE_ID, mProfile.mSerialNumber);
            return response;
        }
        return super.respond(extras);
    }
}
