/*
 * Gathers facts about the running device once and exposes them as final fields on a single shared
 * instance. getInstance creates that instance on first call from build properties, a device ID
 * lookup, the LED table in LedUtil and the consumer IR service, then returns the same object every
 * time after. Phone details are kept apart in PhoneInformation and are built fresh on each
 * getPhoneInformation call, which needs the phone-state permission. A protected constructor lets
 * tests supply the identity fields directly.
 */
package com.garrobex.common;

import android.content.Context;
import android.hardware.ConsumerIrManager;
import android.os.Build;
import android.support.annotation.RequiresPermission;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;

/**
 * The purpose of this class is to provide information about the current device
 * in a reasonably lightweight fashion.
 */
public class DeviceInformation {

    private static final String BLACKBERRY = "BlackBerry";
    private static final String ANDROID = "Android";
    private static final String MODEL_UNKNOWN = "Unknown";
    /**
     * Created lazily by getDeviceInformation and then kept for the life of the process.
     */
    private static DeviceInformation sDeviceInformation = null;

    /**
     * A meaningful/friendly name for this device.
     */
    public final String friendlyName;

    /**
     * The device type (e.g. "Android", "BlackBerry")
     */
    public final String type;

    /**
     * The device's unique ID.
     */
    public final String id;

    /**
     * The human/user understandable model.
     */
    public final String model;

    /**
     * The name of the OS (e.g. Android 6.0.1).
     */
    public final String osName;

    /**
     * The user agent for this device, built from type, model and OS version.
     */
    public final String userAgent;
    /**
     * Information about the LED for this device.
     */
    public final LedUtil.LedSupport ledSupport;
    /**
     * If the device has an IR blaster or not.
     */
    public final boolean hasIrDA;

    /**
     * Runs only once, from getDeviceInformation, so every field reflects the Context passed on
     * that first call.
     */
    private DeviceInformation(Context context) {
        this.id = getDeviceId(context);
        this.osName = ANDROID + " " + Build.VERSION.RELEASE;

        // The brand must be exactly lowercase "blackberry" to match; any other brand, including
        // other casings, is typed as Android.
        if ("blackberry".equals(Build.BRAND)) {
            this.type = BLACKBERRY;
        } else {
            this.type = ANDROID;
        }

        // A null or empty model falls back to "Unknown", which then also serves as the friendly
        // name and feeds the user agent.
        if (Build.MODEL == null || TextUtils.isEmpty(Build.MODEL)) {
            this.model = MODEL_UNKNOWN;
            this.friendlyName = this.model;
        } else {
            this.friendlyName = Build.MODEL;
            this.model = Build.MODEL;
        }

        // Spaces become underscores and apostrophes become dashes, so model "My Phone's X" on
        // release "7.0" gives "Android-My_Phone-s_X/7.0".
        userAgent = this.type + "-" + model.replace(" ", "_").replace("'", "-") + "/" +
                Build.VERSION.RELEASE;

        this.ledSupport = LedUtil.getLedFunctionality();
        // The service lookup can return null, and hasIrDA is then false rather than failing.
        ConsumerIrManager irm = (ConsumerIrManager) context.getSystemService(Context.CONSUMER_IR_SERVICE);
        this.hasIrDA = irm != null && irm.hasIrEmitter();
    }

    /**
     * Builds the user agent from the given osVersion and turns spaces into dashes, but osName
     * still comes from the running build's release.
     */
    @VisibleForTesting
    protected DeviceInformation(String id, String type, String friendlyName, String model, String osVersion) {
        this.id = id;
        this.type = type;
        this.friendlyName = friendlyName;
        this.model = model;
        this.ledSupport = LedUtil.getLedFunctionality();
        this.userAgent = this.type + "-" + model.replaceAll(" ", "-") + "/" + osVersion;
        this.hasIrDA = false;
        this.osName = ANDROID + " " + Build.VERSION.RELEASE;
    }

    public static DeviceInformation getInstance(Context context) {
        return getDeviceInformation(context);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; later Context
     * arguments are ignored.
     */
    private static synchronized DeviceInformation getDeviceInformation(Context context) {
        if (sDeviceInformation == null) {
            sDeviceInformation = new DeviceInformation(context);
        }

        return sDeviceInformation;
    }

    /**
     * Returns if this device supports encryption
     */
    public static boolean deviceSupportsEncryption(Context context) {
        return Device.deviceSupportsEncryption(context);
    }

    /**
     * An IOException from the lookup yields the ID "0" instead of propagating.
     */
    private String getDeviceId(Context context) {
        try {
            return Device.getDeviceId(context);
        } catch (IOException e) {
            return "0";
        }
    }

    @RequiresPermission(android.Manifest.permission.READ_PHONE_STATE)
    public PhoneInformation getPhoneInformation(Context context) {
        return new PhoneInformation(context);
    }

    /**
     * Each field may be null when the telephony service is unavailable.
     */
    public static class PhoneInformation {
        public final String phoneNumber;
        public final String operator;
        public final String iMEI;

        private PhoneInformation(Context context) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                iMEI = tm.getDeviceId();          // IMEI
                phoneNumber = tm.getLine1Number();
                String operatorName = tm.getNetworkOperatorName();    // name of the network operator
                String operatorNumber = tm.getNetworkOperator();
                // Name "Net" with number "12345" gives "Net (12345)"; with no name the number
                // alone is used, even if it is empty or null.
                if (!TextUtils.isEmpty(operatorName) && !TextUtils.isEmpty(operatorNumber)) {
                    operator = operatorName + " (" + operatorNumber + ")";
                } else if (!TextUtils.isEmpty(operatorName)) {
                    operator = operatorName;
                } else {
                    operator = operatorNumber;
                }
            } else {
                iMEI = null;
                phoneNumber = null;
                operator = null;
            }
        }

        @VisibleForTesting
        protected PhoneInformation(String phoneNumber, String imei, String operator) {
            this.phoneNumber = phoneNumber;
            iMEI = imei;
            this.operator = operator;
        }
    }
}
