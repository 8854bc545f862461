package com.garrobex.message.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The outcome of a call to a remote service, which the service fills in: a response code (0 for
 * success) and a message.
 */
public class ServiceResult implements Parcelable {

    private int mResponseCode;
    private String mResponseMessage;

    public static final Creator<ServiceResult> CREATOR = new Creator<ServiceResult>() {
        @Override
        public ServiceResult createFromParcel(Parcel source) {
            final ServiceResult result = new ServiceResult();
            result.readFromParcel(source);
            return result;
        }

        @Override
        public ServiceResult[] newArray(int size) {
            return new ServiceResult[size];
        }
    };

    public ServiceResult() {
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public void setResponseCode(int responseCode) {
        mResponseCode = responseCode;
    }

    public String getResponseMessage() {
        return mResponseMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mResponseCode);
        dest.writeString(mResponseMessage);
    }

    /**
     * Reads what {@link #writeToParcel(Parcel, int)} wrote; AIDL calls it to return an out or inout
     * argument.
     */
    public void readFromParcel(Parcel source) {
        mResponseCode = source.readInt();
        mResponseMessage = source.readString();
    }
}
