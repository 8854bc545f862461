package com.garrobex.alert;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

/**
 * This class holds the information required to send an in-line alert message.
 * Once created and configured using the supplied setters, the alert can
 * be shown on screen using the sendAlertMessage method, which requires
 * a Context.
 */
public final class AlertMessage implements Parcelable {

    private AlertMode mAlertMode;
    private CharSequence mMessage;
    private String mInfoIconResourceString;
    private boolean mIsNotificationAccessAlert;
    /**
     * This is set only by sendAlertMessage, so it stays null until the first send. After that it
     * holds the most recently sent Intent.
     */
    private Intent alertIntent;

    /**
     * Creates an alert with the default mode and an empty message.
     */
    private AlertMessage() {
        mAlertMode = AlertMode.DEFAULT;
        mMessage = "";
    }

    /**
     * Returns an enum value representing the type of alert to be presented.
     */
    public AlertMode getAlertMode() {
        return mAlertMode;
    }

    /**
     * Returns the alert mMessage as a {@link CharSequence}.
     */
    public CharSequence getMessage() {
        return mMessage;
    }

    /**
     * Returns the alert icon Resource as a String.
     */
    public String getInfoIconResourceString() {
        return mInfoIconResourceString;
    }

    /**
     * Sends the alert mMessage using the values currently set to the appropriate targets.
     *
     * @param context - The Android Context from which to send the alert.
     */
    public void sendAlertMessage(Context context) {
        alertIntent = new Intent();
        alertIntent.putExtra("info_icon", mInfoIconResourceString);
        alertIntent.putExtra("package_name", context.getPackageName());
        alertIntent.setComponent(new ComponentName("com.garrobex.hub", "com.garrobex.hub.ui.HubBroadcastReceiver"));
        alertIntent.setAction("com.garrobex.hub.ui.IN_LINE_ALERT");
        // AlertMode is an enum and therefore Serializable, so it is stored as a Serializable
        // extra. Receivers must read it back as AlertMode.
        alertIntent.putExtra("type", mAlertMode);
        alertIntent.putExtra("message", mMessage);
        alertIntent.putExtra("notificationAccessAlert", mIsNotificationAccessAlert);

        // The alert is broadcast once per profile. A null list falls back to a single plain
        // broadcast, while an empty array sends nothing at all.
        ProfileValue[] profileList = ProfileManager.getProfiles(context);
        if (profileList != null) {
            for (int i = 0; i < profileList.length; i++) {
                ProfileManager.sendBroadcast(context, profileList[i], alertIntent);
            }
        } else {
            context.sendBroadcast(alertIntent);
        }
    }

    @VisibleForTesting
    Intent getAlertIntent() {
        return alertIntent;
    }

    /**
     * This rejects both null and empty input. Note that the default constructor still starts with
     * an empty message; only the setters enforce this check.
     */
    void assertValidCharSequence(CharSequence string) {
        if (string == null) {
            throw new IllegalArgumentException("Cannot set null string");
        }
        if (string.length() == 0) {
            throw new IllegalArgumentException("Cannot set an empty string");
        }
    }

    /**
     * Sets the {@link AlertMessage.AlertMode} of the alert to be presented.
     */
    public void setMode(AlertMode alertMode) {
        // There is no null check here. A null mode makes writeToParcel throw a
        // NullPointerException when it calls ordinal().
        this.mAlertMode = alertMode;
    }

    /**
     * Sets the mMessage to be presented.
     */
    public void setMessage(CharSequence message) {
        assertValidCharSequence(message);
        this.mMessage = message;
    }

    public void setIsNotificationAccessAlert(boolean enable) {
        mIsNotificationAccessAlert = enable;
    }

    /**
     * Sets an info icon resource string for an alert mMessage.
     */
    public void setInfoIconResourceString(String iconResourceString) {
        assertValidCharSequence(iconResourceString);
        this.mInfoIconResourceString = iconResourceString;
    }


    public static final Creator<AlertMessage> CREATOR = new Creator<AlertMessage>() {
        @Override
        public AlertMessage createFromParcel(Parcel parcel) {
            return new AlertMessage(parcel);
        }

        @Override
        public AlertMessage[] newArray(int size) {
            return new AlertMessage[size];
        }
    };

    private AlertMessage(Parcel parcel) {
        // The mode is parceled by ordinal. Reordering or removing AlertMode constants changes the
        // meaning of already-written parcels, and an out-of-range index throws
        // ArrayIndexOutOfBoundsException.
        mAlertMode = AlertMode.values()[parcel.readInt()];
        mMessage = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(mAlertMode.ordinal());
        // The CharSequence is flattened to a String, so any styling spans are lost. After
        // unparceling, mMessage is a plain String.
        parcel.writeString(mMessage.toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int hashCode() {
        // Equal alerts always have equal message text, so hashing the text alone keeps hashCode
        // consistent with equals.
        return this.toString().hashCode();
    }

    @Override
    public boolean equals(Object object) {
        boolean equal = false;
        if (object instanceof AlertMessage) {
            AlertMessage other = (AlertMessage)object;
            if (other.mAlertMode == mAlertMode) {
                if (other.mMessage.equals(mMessage)) {
                    equal = true;
                }
            }
        }
        return equal;
    }

    @Override
    public String toString() {
        return mMessage.toString();
    }

    /**
     * The configurations set up for building an alert mMessage.
     */
    public enum AlertMode {
        /**
         * Parceling depends on this order. Append new modes at the end only.
         */
        DEFAULT, COACH_MARK, HIGH_PRIORITY, CONFIRMATION, ATTENTION, IFTTT
    }

    /**
     * A convenience class for creating an {@link AlertMessage} using a fluid API. Example:
     * <pre>
     * {@code
     * AlertMessage.Builder alertBuilder = new AlertMessage.Builder();
     * AlertMessage alert = alertBuilder.setType(AlertMessage.AlertMode.COACH_MARK).setMessage(message).build();
     * }
     * </pre>
     */
    public static final class Builder {
        AlertMessage alertMessage;

        /**
         * Default constructor for creating a new AlertMessage.
         */
        public Builder() {
            alertMessage = new AlertMessage();
        }

        public Builder(AlertMessage alertMessage) {
            // The builder keeps the given instance rather than copying it, so every setter
            // modifies that caller's object.
            Preconditions.checkNotNull(alertMessage, "Intent cannot be null");
            this.alertMessage = alertMessage;
        }

        /**
         * Convenience method to call {@link AlertMessage#setMode(AlertMessage.AlertMode)}
         */
        public Builder setType(AlertMode alertMode) {
            alertMessage.setMode(alertMode);
            return this;
        }

        /**
         * Convenience method to call {@link AlertMessage#setMessage(CharSequence)}
         */
        public Builder setMessage(CharSequence message) {
            alertMessage.setMessage(message);
            return this;
        }

        public Builder setIsNotificationAccessAlert(boolean enable) {
            alertMessage.setIsNotificationAccessAlert(enable);
            return this;
        }

        /**
         * Convenience method to call {@link AlertMessage#setInfoIconResourceString(String)}
         */
        public Builder setInfoIconResourceString(String iconResourceString) {
            alertMessage.setInfoIconResourceString(iconResourceString);
            return this;
        }

        /**
         * Called after the alert has been built to return the inline alert mMessage object.
         */
        public AlertMessage build() {
            // This returns the same instance on every call. Calling builder setters after build()
            // changes alerts that were already built.
            return alertMessage;
        }
    }
}
